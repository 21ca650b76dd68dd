/*
 * Builds a raised-looking button as an AnchorPane of stacked layers. The layers are an edge
 * rectangle, an inset face, a bottom strip, a zero-width progress tint, an offset shadow copy of
 * the text and the text itself, with a transparent Button on top that takes all mouse input. Sizes
 * come from the UISettings thicknesses, and the text colors come from the currently switched
 * global style, not from the ButtonStyle passed in. Only when the cursor is Cursor.HAND does the
 * pane get a drop shadow, a hover glow and a short press-down animation. Otherwise the mouse
 * handlers run with no visual feedback.
 */
package calderia.loli.ui.theme;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import calderia.loli.launcher.settings.UISettings;

final class ColorStyleButtonBuilder {
    private ColorStyleButtonBuilder() {
    }

    static AnchorPane build(
            ColorStyle.ButtonStyle style,
            int width,
            int height,
            Image icon,
            String text,
            Font font,
            Cursor cursor,
            Cursor cursorPressed,
            EventHandler<MouseEvent> clickHandler,
            EventHandler<MouseEvent> pressHandler,
            EventHandler<MouseEvent> dragHandler
    ) {
        // Opacity 0 hides the button but keeps it hit-testable, so it catches clicks over the
        // visual layers.
        Button button = new Button();
        button.setPrefSize(width, height);
        button.setOpacity(0);
        button.setCursor(cursor);

        // The face is inset by the edge thickness on the left, right and top, and sits above the
        // bottom strip. Example: width 100, height 40, edge 2, bottom 4 gives a 96×32 face at
        // (2,2), a 100×36 edge and a 100×4 strip at y=36.
        Rectangle majorRect = new Rectangle(width - UISettings.edgeThickness * 2.0D, height - UISettings.edgeThickness * 2.0D - UISettings.bottomThickness, style.major());
        Rectangle edgeRect = new Rectangle(width, height - UISettings.bottomThickness, style.edge());
        Rectangle bottomRect = new Rectangle(width, UISettings.bottomThickness, style.bottom());
        Font buttonFont = FontStyle.forButton(font, width, height);
        // Subtracting 12 leaves 6 pixels of padding on each side of the text.
        buttonFont = fitFontToWidth(buttonFont, text, width - 12.0D);
        Text textView = new Text(text);
        textView.setFont(buttonFont);
        // Text and shadow colors come from the global style switch, so the same ButtonStyle
        // renders with different text colors under different themes.
        textView.setFill(UISettings.colorStyle.getSwitch().text);
        textView.setTextAlignment(TextAlignment.CENTER);
        StackPane textPane = new StackPane(textView);
        textPane.setPrefSize(width, height - UISettings.bottomThickness);
        Text shadowView = new Text(text);
        shadowView.setFont(buttonFont);
        shadowView.setFill(UISettings.colorStyle.getSwitch().textShadow);
        shadowView.setTextAlignment(TextAlignment.CENTER);
        StackPane shadowPane = new StackPane(shadowView);
        // Shrinking the pane by twice the offset and anchoring it at twice the offset moves the
        // centered shadow text one offset right and down. With offset 1, the center moves from
        // width/2 to width/2+1.
        shadowPane.setPrefSize(width - UISettings.shadowOffset * 2.0D, height - UISettings.shadowOffset * 2.0D - UISettings.bottomThickness);
        // Starts at zero width, covering nothing. Any width given later tints the face from its
        // left side with the edge color at 0.55 opacity.
        Rectangle progressRect = new Rectangle(0.0D, height - UISettings.edgeThickness * 2.0D - UISettings.bottomThickness, style.edge());
        progressRect.setOpacity(0.55D);

        // Child order is paint order. The button must stay last so it sits on top and receives the
        // mouse events.
        AnchorPane pane = new AnchorPane(edgeRect, majorRect, bottomRect, progressRect, shadowPane, textPane, button);
        pane.setPrefSize(width, height);

        AnchorPane.setTopAnchor(majorRect, UISettings.edgeThickness * 1.0D);
        AnchorPane.setLeftAnchor(majorRect, UISettings.edgeThickness * 1.0D);
        AnchorPane.setTopAnchor(progressRect, UISettings.edgeThickness * 1.0D);
        AnchorPane.setLeftAnchor(progressRect, UISettings.edgeThickness * 1.0D);
        AnchorPane.setTopAnchor(bottomRect, height - UISettings.bottomThickness * 1.0D);
        AnchorPane.setTopAnchor(shadowPane, UISettings.shadowOffset * 2.0D);
        AnchorPane.setLeftAnchor(shadowPane, UISettings.shadowOffset * 2.0D);

        // Reference comparison, so only the exact Cursor.HAND instance enables the effects.
        boolean interactive = cursor == Cursor.HAND;
        // The press handler is called directly, so it must not be null. The pane sinks 2 pixels
        // over 70 ms, starting from wherever it currently is.
        button.setOnMousePressed(event -> {
            pressHandler.handle(event);
            if (cursorPressed != null) button.setCursor(cursorPressed);
            if (interactive) animateInteraction(pane, pane.getTranslateY(), 2.0D, 70);
        });
        button.setOnMouseReleased(event -> {
            // The original cursor is restored only if a pressed cursor was set. Release then
            // raises the pane back to 0 over 120 ms.
            if (cursorPressed != null) button.setCursor(cursor);
            if (interactive) animateInteraction(pane, pane.getTranslateY(), 0.0D, 120);
        });
        button.setOnMouseClicked(clickHandler);
        button.setOnMouseDragged(dragHandler);

        if (icon != null) {
            // The icon is square and sized from the shorter side of the area above the bottom
            // strip. It is centered in a length×length box at the top-left. Example: width 200,
            // height 40, bottom 4 and a factor of 0.5 give length 36, size 18 and anchors at 9, so
            // wide buttons show the icon at their left end.
            double length = Math.min(width, height - UISettings.bottomThickness);
            double iconSize = length * UISettings.iconSizeFactor;
            ImageView iconView = new ImageView(icon);
            iconView.setFitWidth(iconSize);
            iconView.setFitHeight(iconSize);
            // Inserted just before the button, so it draws over the text but cannot take clicks
            // away from the button.
            pane.getChildren().add(pane.getChildren().size() - 1, iconView);
            AnchorPane.setTopAnchor(iconView, (length - iconSize) / 2.0D);
            AnchorPane.setLeftAnchor(iconView, (length - iconSize) / 2.0D);
        }
        if (interactive) {
            pane.setEffect(new DropShadow(8.0D, Color.rgb(0, 0, 0, 0.28D)));
            button.setOnMouseEntered(event -> {
                // The hover glow uses the edge color with brightness ×1.1 and opacity ×0.48. Hover
                // and exit also animate back to 0, which cancels a press that is still sunk.
                pane.setEffect(new DropShadow(14.0D, style.edge().deriveColor(0.0D, 1.0D, 1.1D, 0.48D)));
                animateInteraction(pane, pane.getTranslateY(), 0.0D, 140);
            });
            button.setOnMouseExited(event -> {
                pane.setEffect(new DropShadow(8.0D, Color.rgb(0, 0, 0, 0.28D)));
                animateInteraction(pane, pane.getTranslateY(), 0.0D, 160);
            });
        }
        return pane;
    }

    /**
     * Returns the font unchanged for null font, null or blank text, or non-positive width.
     * Overflow of up to 8% is tolerated. Beyond that the font shrinks in proportion but never
     * below 90% of its size. Example: a 20 pt font with text 100 wide and 88 available fails 100 ≤
     * 95.04, and the scale of 0.88 is clamped to 0.90, giving 18 pt that may still overflow.
     */
    private static Font fitFontToWidth(Font baseFont, String value, double availableWidth) {
        if (baseFont == null || value == null || value.isBlank() || availableWidth <= 0.0D) return baseFont;
        Text measure = new Text(value);
        measure.setFont(baseFont);
        double textWidth = measure.getLayoutBounds().getWidth();
        if (textWidth <= availableWidth * 1.08D) return baseFont;
        double scale = Math.max(0.90D, Math.min(1.0D, availableWidth / textWidth));
        return FontStyle.resize(baseFont, baseFont.getSize() * scale);
    }

    /**
     * The frame at zero pins the starting offset, and the move eases to the target. A move still
     * running on the pane is stopped first, so it cannot finish later and undo this one.
     */
    private static void animateInteraction(AnchorPane pane, double fromTranslateY, double toTranslateY, int millis) {
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(pane.translateYProperty(), fromTranslateY, Interpolator.LINEAR)),
                new KeyFrame(Duration.millis(millis),
                        new KeyValue(pane.translateYProperty(), toTranslateY, Interpolator.EASE_BOTH))
        );
        // The same properties key is used by press, release, hover and exit, so only one of them
        // moves the pane at a time.
        if (pane.getProperties().put("interactionTimeline", timeline) instanceof Timeline running) {
            running.stop();
        }
        timeline.play();
    }
}
