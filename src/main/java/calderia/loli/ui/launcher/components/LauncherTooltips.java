/*
 * Creates launcher tooltips with one shared style and attaches them to nodes. install attaches one
 * permanently, while installWhenTruncated keeps a single Tooltip and adds or removes it whenever
 * the label's text no longer fits its width. Both skip null nodes and null or blank text. Font,
 * timings, wrapping and colours are all set in create.
 */
package calderia.loli.ui.launcher.components;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Duration;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.theme.FontStyle;
import calderia.loli.ui.theme.LauncherTheme;

/** Shared JavaFX tooltip factory for the launcher shell. */
public final class LauncherTooltips {
    /**
     * Maximum tooltip width in pixels; longer text wraps at this width.
     */
    private static final double MAX_WIDTH = 440.0;

    private LauncherTooltips() {
    }

    /** Installs a wrapped launcher tooltip on a node when text is present. */
    public static void install(Node node, String text) {
        if (node == null || text == null || text.isBlank()) {
            return;
        }
        Tooltip.install(node, create(text));
    }

    /** Installs the tooltip only while the label is actually truncated. */
    public static void installWhenTruncated(Label label, String text) {
        if (label == null || text == null || text.isBlank()) {
            return;
        }
        Tooltip tooltip = create(text);
        // The one-element array is a mutable flag that the lambda can capture, and comparing
        // against it skips repeated install or uninstall calls.
        boolean[] installed = {false};
        Runnable refresh = () -> {
            boolean truncated = isTruncated(label, text);
            if (truncated == installed[0]) {
                return;
            }
            if (truncated) {
                Tooltip.install(label, tooltip);
            } else {
                Tooltip.uninstall(label, tooltip);
            }
            installed[0] = truncated;
        };
        label.widthProperty().addListener((observable, oldValue, newValue) -> refresh.run());
        label.fontProperty().addListener((observable, oldValue, newValue) -> refresh.run());
        // Scene changes and the first check run on a later pulse, when layout may already have
        // given the label a real width.
        label.sceneProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(refresh));
        Platform.runLater(refresh);
    }

    /** Creates the standard launcher tooltip. */
    public static Tooltip create(String text) {
        // Null text becomes empty, and other text has surrounding whitespace trimmed.
        Tooltip tooltip = new Tooltip(text == null ? "" : text.trim());
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(MAX_WIDTH);
        // If scaling returns null, the tooltip keeps its default font.
        Font font = FontStyle.scale(UISettings.fontStyle.simple, 13.0);
        if (font != null) {
            tooltip.setFont(font);
        }
        // The tooltip appears after 420 ms of hovering, stays up to 30 s, and hides 100 ms after
        // the pointer leaves.
        tooltip.setShowDelay(Duration.millis(420));
        tooltip.setShowDuration(Duration.seconds(30));
        tooltip.setHideDelay(Duration.millis(100));
        tooltip.setStyle(
                "-fx-background-color: linear-gradient(to bottom, "
                        + LauncherTheme.rgba(LauncherTheme.SURFACE, 0.98) + ", "
                        + LauncherTheme.rgba(LauncherTheme.SURFACE_ALT_DEEP, 0.98) + ");"
                        + "-fx-background-radius: 4; -fx-border-radius: 4;"
                        + "-fx-border-color: " + LauncherTheme.rgba(LauncherTheme.GOLD_LIGHT, 0.68)
                        + "; -fx-border-width: 1;"
                        + "-fx-text-fill: " + LauncherTheme.rgb(LauncherTheme.BODY_TEXT) + "; -fx-padding: 9 11 9 11;");
        return tooltip;
    }

    private static boolean isTruncated(Label label, String text) {
        // Null padding counts as zero on both sides.
        Insets padding = label.getPadding() == null ? Insets.EMPTY : label.getPadding();
        double available = label.getWidth() - padding.getLeft() - padding.getRight();
        // A width of 1 px or less (for example 0 before layout) or a missing font counts as not
        // truncated, so no tooltip is installed yet.
        if (available <= 1 || label.getFont() == null) {
            return false;
        }
        Text measured = new Text(text);
        measured.setFont(label.getFont());
        // The extra 1 px absorbs rounding: with 100 px available, text 100.8 px wide counts as
        // fitting, but 101.5 px counts as truncated.
        return measured.getLayoutBounds().getWidth() > available + 1.0;
    }
}
