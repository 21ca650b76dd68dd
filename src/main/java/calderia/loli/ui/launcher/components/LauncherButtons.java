/*
 * Builds the launcher's styled action panes and a log glyph to place in them. textButton and
 * iconButton both call the ButtonStyle render chain (size, text, hand cursor, click handler,
 * build). iconButton then lays a click-through StackPane holding the given node inside the built
 * pane and adds a tooltip through LauncherTooltips. shareLogGlyph returns such a node, and
 * bindStyledButtonClick later replaces the click handler on an already built pane. The class keeps
 * no state.
 */
package calderia.loli.ui.launcher.components;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.theme.ColorStyle;
import calderia.loli.ui.theme.LauncherTheme;

/** Shared styled button builders for launcher-owned text and icon actions. */
public final class LauncherButtons {
    private LauncherButtons() {
    }

    /** Creates a styled text action button. */
    public static AnchorPane textButton(ColorStyle.ButtonStyle base, int width, int height,
                                        String text, Font font,
                                        EventHandler<MouseEvent> onClick) {
        return base.render(width, height)
                .text(text, font)
                .cursor(Cursor.HAND)
                .clickHandler(onClick)
                .build();
    }

    /** Creates a styled icon action button with a tooltip. */
    public static AnchorPane iconButton(ColorStyle.ButtonStyle base, int width, int height,
                                        Node iconOrGlyph, String tooltip,
                                        EventHandler<MouseEvent> onClick) {
        // The pane is rendered with empty text, so the overlay added below supplies the visible
        // content.
        AnchorPane button = base.render(width, height)
                .text("", UISettings.fontStyle.title)
                .cursor(Cursor.HAND)
                .clickHandler(onClick)
                .build();
        StackPane overlay = new StackPane(iconOrGlyph);
        // A StackPane added to an AnchorPane without anchors sits at the top left, so this height
        // leaves a strip of UISettings.bottomThickness at the bottom uncovered.
        overlay.setPrefSize(width, height - UISettings.bottomThickness);
        overlay.setMaxSize(width, height - UISettings.bottomThickness);
        // Without this the icon would take mouse events and clicks would not reach the pane's
        // handler.
        overlay.setMouseTransparent(true);
        // Inserting at size minus one keeps the pane's last child above the icon, so build() must
        // have produced at least one child or the index of -1 is rejected.
        button.getChildren().add(button.getChildren().size() - 1, overlay);
        LauncherTooltips.install(button, tooltip);
        return button;
    }

    /** Creates the vector log glyph used by the share-log action. */
    public static VBox shareLogGlyph(Paint strokeColor) {
        Rectangle page = new Rectangle(30, 36);
        page.setArcWidth(5);
        page.setArcHeight(5);
        page.setFill(LauncherTheme.SURFACE_ALT_DEEP.deriveColor(0, 1, 1, 0.62));
        page.setStroke(LauncherTheme.GOLD_LIGHT.deriveColor(0, 1, 1, 0.94));
        page.setStrokeWidth(1.6);

        Group lines = new Group();
        double[] widths = {16, 16, 16, 10};
        for (int i = 0; i < widths.length; i++) {
            Rectangle line = new Rectangle(widths[i], 2, strokeColor);
            // Only the 10 px last line is moved: (10 - 16) / 2.0 is -3, while the 16 px lines get
            // 0.
            line.setTranslateX((widths[i] - 16) / 2.0);
            line.setTranslateY(i * 6 - 9);
            line.setOpacity(0.80);
            lines.getChildren().add(line);
        }

        StackPane glyph = new StackPane(page, lines);
        glyph.setPrefSize(40, 36);
        glyph.setMaxSize(40, 36);

        VBox wrap = new VBox(glyph);
        wrap.setAlignment(Pos.CENTER);
        wrap.setMouseTransparent(true);
        return wrap;
    }

    /** Binds a click handler to the hidden button inside a styled action pane, or to the pane itself. */
    public static void bindStyledButtonClick(AnchorPane button, EventHandler<MouseEvent> onClick) {
        // If either argument is null, nothing is bound and any existing handler stays.
        if (button == null || onClick == null) {
            return;
        }
        // Only the first Button child gets the handler, and the method returns there; a pane
        // without one gets the handler itself.
        for (Node child : button.getChildren()) {
            if (child instanceof Button hiddenButton) {
                hiddenButton.setOnMouseClicked(onClick);
                return;
            }
        }
        button.setOnMouseClicked(onClick);
    }
}
