/*
 * Builds JavaFX inline CSS strings and preview nodes for wardrobe cards and their delete buttons,
 * with every colour taken from LauncherTheme with an alpha. Each style method picks its colours
 * from the hover or selection flags and returns one string that callers set as a node style. The
 * preview and clip helpers size themselves from the card dimensions so that they line up with the
 * 10 px card corners.
 */
package calderia.loli.ui.launcher.wardrobe.card;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

import calderia.loli.ui.theme.LauncherTheme;

public final class WardrobeCardStyles {

    private WardrobeCardStyles() {
    }

    /**
     * The selected state wins over hover: a selected card keeps its success-coloured border and
     * sheen even while hovered. Only the alphas of the base gradient change between states, rising
     * slightly from idle to hover to selected.
     */
    public static String cardStyle(boolean selected, boolean hovered) {
        String border = selected
            ? LauncherTheme.rgba(LauncherTheme.SUCCESS, .92)
            : hovered
                ? LauncherTheme.rgba(LauncherTheme.GOLD_LIGHT, .56)
                : LauncherTheme.rgba(LauncherTheme.GOLD, .24);
        String sheen = selected
            ? "linear-gradient(to bottom right, " + LauncherTheme.rgba(LauncherTheme.SUCCESS_SOFT, .22) + ", " + LauncherTheme.rgba(LauncherTheme.SUCCESS_SOFT, .04) + ")"
            : hovered
                ? "linear-gradient(to bottom right, " + LauncherTheme.rgba(LauncherTheme.GOLD_LIGHT, .14) + ", " + LauncherTheme.rgba(LauncherTheme.GOLD_LIGHT, .02) + ")"
                : "linear-gradient(to bottom right, " + LauncherTheme.rgba(LauncherTheme.TEXT_BRIGHT, .035) + ", " + LauncherTheme.rgba(LauncherTheme.TEXT_BRIGHT, .01) + ")";
        String background = selected
            ? "linear-gradient(to bottom, " + LauncherTheme.rgba(LauncherTheme.SURFACE, .94) + ", " + LauncherTheme.rgba(LauncherTheme.SURFACE_ALT, .96) + ")"
            : hovered
                ? "linear-gradient(to bottom, " + LauncherTheme.rgba(LauncherTheme.SURFACE, .92) + ", " + LauncherTheme.rgba(LauncherTheme.SURFACE_ALT, .95) + ")"
                : "linear-gradient(to bottom, " + LauncherTheme.rgba(LauncherTheme.SURFACE, .90) + ", " + LauncherTheme.rgba(LauncherTheme.SURFACE_ALT, .94) + ")";
        // There are two background layers: the sheen is inset by 1 px over the base, so the base
        // shows as a 1 px rim. The first layer paints at the bottom, and the colour list and the
        // insets list must stay in the same order.
        return "-fx-background-color: " + background + ", " + sheen + ";" +
            "-fx-background-insets: 0, 1;" +
            "-fx-border-color: " + border + "; -fx-border-width: 1.2;" +
            "-fx-border-radius: 10; -fx-background-radius: 10;";
    }

    /**
     * The add card uses the same two-layer layout as cardStyle but has no selected state, and its
     * idle base is slightly more transparent.
     */
    public static String addCardStyle(boolean hovered) {
        String border = hovered
            ? LauncherTheme.rgba(LauncherTheme.GOLD_LIGHT, .56)
            : LauncherTheme.rgba(LauncherTheme.GOLD, .24);
        String sheen = hovered
            ? "linear-gradient(to bottom right, " + LauncherTheme.rgba(LauncherTheme.GOLD_LIGHT, .12) + ", " + LauncherTheme.rgba(LauncherTheme.GOLD_LIGHT, .02) + ")"
            : "linear-gradient(to bottom right, " + LauncherTheme.rgba(LauncherTheme.TEXT_BRIGHT, .03) + ", " + LauncherTheme.rgba(LauncherTheme.TEXT_BRIGHT, .01) + ")";
        return "-fx-background-color: " +
            "linear-gradient(to bottom, " + LauncherTheme.rgba(LauncherTheme.SURFACE, .88) + ", " + LauncherTheme.rgba(LauncherTheme.SURFACE_ALT, .94) + "), " + sheen + ";" +
            "-fx-background-insets: 0, 1;" +
            "-fx-border-color: " + border + "; -fx-border-width: 1.2;" +
            "-fx-border-radius: 10; -fx-background-radius: 10;";
    }

    /**
     * A single background layer, so no insets list is needed; its radius is 8 rather than the
     * card's 10.
     */
    public static String deleteButtonStyle(boolean hovered) {
        String border = hovered ? LauncherTheme.rgba(LauncherTheme.DANGER, .96) : LauncherTheme.rgba(LauncherTheme.DANGER, .82);
        String background = hovered
            ? "linear-gradient(to bottom, " + LauncherTheme.rgba(LauncherTheme.DANGER_SURFACE, .95) + ", " + LauncherTheme.rgba(LauncherTheme.DANGER_SURFACE, .98) + ")"
            : "linear-gradient(to bottom, " + LauncherTheme.rgba(LauncherTheme.DANGER_SURFACE, .94) + ", " + LauncherTheme.rgba(LauncherTheme.DANGER_SURFACE, .97) + ")";
        return "-fx-background-color: " + background + ";" +
            "-fx-border-color: " + border + "; -fx-border-width: 1.1;" +
            "-fx-border-radius: 8; -fx-background-radius: 8;";
    }

    /**
     * A radius far larger than the region makes both ends fully round, so the slash draws as a
     * pill whatever its size.
     */
    public static void applyDeleteSlashStyle(Region slash, boolean hovered) {
        String fill = hovered ? LauncherTheme.rgba(LauncherTheme.TEXT_BRIGHT, .98) : LauncherTheme.rgba(LauncherTheme.TEXT_BRIGHT, .94);
        slash.setStyle("-fx-background-color: " + fill + "; -fx-background-radius: 999;");
    }

    /**
     * The image is scaled to fit within the card minus 14 px of width and 6 px of height, keeping
     * its aspect ratio; a 168 by 230 card gives a 154 by 224 box. It is then shifted 8 px down.
     * Mouse events pass through it, so hover and clicks reach the card underneath.
     */
    public static ImageView createCardPreview(Image image, int cardWidth, int cardHeight) {
        ImageView preview = new ImageView(image);
        preview.setFitWidth(cardWidth - 14);
        preview.setFitHeight(cardHeight - 6);
        preview.setPreserveRatio(true);
        preview.setSmooth(true);
        preview.setMouseTransparent(true);
        preview.setTranslateY(8);
        return preview;
    }

    /**
     * The arc width and height of 20 give a 10 px corner radius, matching the card's border and
     * background radius. The clip sits at the origin and is 4 px smaller on each axis.
     */
    public static Rectangle createCardClip(int cardWidth, int cardHeight) {
        Rectangle clip = new Rectangle(cardWidth - 4, cardHeight - 4);
        clip.setArcWidth(20);
        clip.setArcHeight(20);
        return clip;
    }
}
