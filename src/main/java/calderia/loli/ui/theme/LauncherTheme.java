/*
 * Defines the launcher's color palette as JavaFX Color constants and converts it into CSS color
 * text through rgba and rgb, which is then concatenated into ready-made inline -fx style strings
 * plus a few sizing and opacity numbers. Static finals initialize in textual order, so each color
 * a style string reads must be declared above that string, or rgba and rgb would receive null and
 * throw during class loading.
 */
package calderia.loli.ui.theme;

import javafx.scene.paint.Color;

public final class LauncherTheme {
  /**
   * The private constructor blocks instantiation; every member is static.
   */
  private LauncherTheme() {
  }

  public static final Color GOLD = Color.rgb(197, 160, 84);
  public static final Color GOLD_LIGHT = Color.rgb(207, 177, 109);
  public static final Color GOLD_DARK = Color.rgb(153, 121, 67);
  public static final Color SURFACE = Color.rgb(42, 29, 18);
  public static final Color SURFACE_DEEP = Color.rgb(18, 12, 8);
  public static final Color SURFACE_RAISED = Color.rgb(56, 38, 22);
  public static final Color SURFACE_ALT = Color.rgb(17, 31, 29);
  public static final Color SURFACE_ALT_DEEP = Color.rgb(15, 20, 21);
  public static final Color SUCCESS = Color.rgb(88, 214, 126);
  public static final Color SUCCESS_SOFT = Color.rgb(72, 182, 108);
  public static final Color DANGER = Color.rgb(219, 129, 129);
  public static final Color DANGER_SOFT = Color.rgb(190, 102, 96);
  public static final Color DANGER_SURFACE = Color.rgb(105, 38, 35);
  public static final Color TITLE_TEXT = Color.web("#E8D4A2");
  public static final Color BODY_TEXT = Color.web("#F1E8D6");
  public static final Color TEXT_BRIGHT = Color.rgb(255, 245, 218);
  public static final Color SHADOW = Color.BLACK;

  /**
   * getRed and the other channel getters return 0..1, so each is scaled by 255 and rounded back to
   * an integer, e.g. GOLD gives 197,160,84. The Color's own opacity is ignored; alpha is appended
   * unchecked through Java's double-to-string, so 0.42 becomes "0.42".
   */
  public static String rgba(Color color, double alpha) {
    return "rgba(" + (int) Math.round(color.getRed() * 255) + ","
        + (int) Math.round(color.getGreen() * 255) + ","
        + (int) Math.round(color.getBlue() * 255) + "," + alpha + ")";
  }

  /**
   * Same channel conversion as rgba with no alpha, so an opaque CSS color results even if the
   * Color has transparency.
   */
  public static String rgb(Color color) {
    return "rgb(" + (int) Math.round(color.getRed() * 255) + ","
        + (int) Math.round(color.getGreen() * 255) + ","
        + (int) Math.round(color.getBlue() * 255) + ")";
  }

  public static final int SIDEBAR_WIDTH = 260;
  public static final int SIDEBAR_LOGO_SIZE = 140;
  public static final int SIDEBAR_BUTTON_HEIGHT = 44;
  public static final int SIDEBAR_BUTTON_HORIZONTAL_INSET = 32;

  /**
   * Opacity factors in the 0..1 range.
   */
  public static final double INACTIVE_NAV_BUTTON_OPACITY = 0.78;
  public static final double LAUNCH_BACKGROUND_IMAGE_OPACITY = 0.42;
  public static final Color WINDOW_FILL = Color.rgb(24, 24, 24);
  /**
   * WINDOW_FILL sits directly above because this line reads it; the result is
   * "-fx-background-color: rgb(24,24,24);".
   */
  public static final String WINDOW_BACKGROUND =
      "-fx-background-color: " + rgb(WINDOW_FILL) + ";";

  public static final String CONTENT_AREA =
      "-fx-background-color: " + rgba(SURFACE_DEEP, 0.42) + ";";

  public static final String PAGE_BASE = "-fx-background-color: transparent;";

  /**
   * Border widths follow the top, right, bottom, left order, so only the right (2) and left (1)
   * edges draw the gold line.
   */
  public static final String SIDEBAR =
      "-fx-background-color: linear-gradient(to bottom, "
          + rgba(SURFACE, 0.97) + ", " + rgba(SURFACE_ALT, 0.94)
          + ");"
          + "-fx-border-color: " + rgba(GOLD, 0.58) + "; "
          + "-fx-border-width: 0 2 0 1;";

  public static final String SIDEBAR_BRAND =
      "-fx-background-color: linear-gradient(to bottom, "
          + rgba(SURFACE_DEEP, 0.68) + ", " + rgba(SURFACE_ALT, 0.48) + ");"
          + "-fx-background-radius: 8;"
          + "-fx-border-color: transparent; -fx-border-width: 0;";

  public static final String PAGE_HERO =
      "-fx-background-color: linear-gradient(to right, "
          + rgba(SURFACE, 0.78) + ", " + rgba(SURFACE_ALT, 0.64) + ");"
          + "-fx-background-radius: 10; "
          + "-fx-border-color: " + rgba(GOLD, 0.55) + ";"
          + "-fx-border-radius: 10; "
          + "-fx-border-width: 1;";

  /**
   * SHADOW is black, so the fill renders as rgba(0,0,0,0.18), a light darkening of whatever lies
   * behind.
   */
  public static final String SECTION_SURFACE =
      "-fx-background-color: " + rgba(SHADOW, 0.18) + "; "
          + "-fx-background-radius: 7; -fx-border-radius: 7;"
          + "-fx-border-color: " + rgba(GOLD, 0.26) + "; "
          + "-fx-border-width: 1;";

  public static final String ACCOUNT_CARD =
      "-fx-background-color: linear-gradient(to right, "
          + rgba(SURFACE, 0.58) + ", " + rgba(SURFACE_ALT, 0.42) + "); "
          + "-fx-background-radius: 7;";

  public static final String TEXT_FIELD =
      "-fx-background-color: " + rgba(SURFACE, 0.70) + ";"
          + "-fx-border-color: " + rgba(GOLD, 0.58) + "; -fx-border-width: 1;"
          + "-fx-background-radius: 6; -fx-border-radius: 6;"
          + "-fx-text-fill: " + rgb(BODY_TEXT) + "; "
          + "-fx-prompt-text-fill: " + rgba(BODY_TEXT, 0.58) + ";";

  public static final String TRANSPARENT_SCROLL =
      "-fx-background: transparent; -fx-background-color: transparent;";

  /**
   * Reuses TRANSPARENT_SCROLL, which must stay declared above, and adds zero background insets.
   */
  public static final String FLUSH_TRANSPARENT_SCROLL =
      TRANSPARENT_SCROLL + " -fx-background-insets: 0;";

  public static final String BACKDROP_BLEND =
      "-fx-background-color: linear-gradient(to bottom, "
          + rgba(SURFACE, 0.36) + ", "
          + rgba(SURFACE_ALT, 0.46) + ");";

  /**
   * The radial gradient runs from nearly clear at the center to 0.56 black at the rim, darkening
   * the edges.
   */
  public static final String BACKDROP_VIGNETTE =
      "-fx-background-color: "
          + "radial-gradient(center 50% 45%, radius 72%, "
          + rgba(SHADOW, 0.02) + ", "
          + rgba(SHADOW, 0.56) + ");";

  /**
   * Zero radii give square corners, matching ONBOARDING_SURFACE.
   */
  public static final String ONBOARDING_LOGO_FRAME =
      "-fx-background-color: radial-gradient(center 50% 45%, radius 72%, "
          + rgba(SURFACE_RAISED, 0.92) + ", "
          + rgba(SURFACE_ALT, 0.82) + ");"
          + "-fx-border-color: "
          + rgba(GOLD_LIGHT, 0.38) + "; "
          + "-fx-border-width: 1;"
          + "-fx-background-radius: 0; -fx-border-radius: 0;";

  public static final String ONBOARDING_BLEND =
      "-fx-background-color: linear-gradient(to bottom, "
          + rgba(SURFACE, 0.92) + ", "
          + rgba(SURFACE_ALT, 0.94) + ");";

  /**
   * Same stops as BACKDROP_VIGNETTE, with the center moved up to 34% and a wider 84% radius.
   */
  public static final String ONBOARDING_VIGNETTE =
      "-fx-background-color: "
          + "radial-gradient(center 50% 34%, radius 84%, "
          + rgba(SHADOW, 0.02) + ", "
          + rgba(SHADOW, 0.56) + ");";

  public static final String ONBOARDING_SURFACE =
      "-fx-background-color: " + rgba(SURFACE_DEEP, 0.96) + ";"
          + "-fx-border-color: " + rgba(GOLD, 0.52) + "; "
          + "-fx-border-width: 1;"
          + "-fx-background-radius: 0; -fx-border-radius: 0;";

  /**
   * Fades from a faint surface tint near the top center to almost fully transparent black.
   */
  public static final String ONBOARDING_CONTAINER =
      "-fx-background-color: radial-gradient(center 50% 30%, radius 80%, "
          + rgba(SURFACE, 0.22) + ", "
          + rgba(SHADOW, 0.01) + ");";
}
