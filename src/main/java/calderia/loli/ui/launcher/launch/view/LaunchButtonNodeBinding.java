/*
 * Finds the launch button's drawable parts by scanning the direct children of its AnchorPane.
 * Rectangles are collected in child order, and Text nodes are collected from one level down inside
 * StackPanes. Roles are given by position, so reordering children in the layout changes which node
 * becomes which part.
 */
package calderia.loli.ui.launcher.launch.view;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

public record LaunchButtonNodeBinding(
        Rectangle edgeRect,
        Rectangle majorRect,
        Rectangle bottomRect,
        Rectangle progressRect,
        Text shadowText,
        Text primaryText
) {

    public static LaunchButtonNodeBinding from(AnchorPane actionButton) {
        if (actionButton == null) {
            return null;
        }
        List<Text> texts = new ArrayList<>();
        List<Rectangle> rectangles = new ArrayList<>();
        for (Node child : actionButton.getChildren()) {
            if (child instanceof Rectangle rectangle) {
                rectangles.add(rectangle);
            }
            if (child instanceof StackPane pane) {
                for (Node nested : pane.getChildren()) {
                    if (nested instanceof Text text) {
                        texts.add(text);
                    }
                }
            }
        }
        // With no Text found, the button counts as unbound and null is returned, the same as for a
        // null pane.
        if (texts.isEmpty()) {
            return null;
        }
        // The first three rectangles fill edge, major and bottom only when at least three exist; a
        // fourth, if present, becomes the progress rectangle.
        Rectangle edgeRect = rectangles.size() >= 3 ? rectangles.get(0) : null;
        Rectangle majorRect = rectangles.size() >= 3 ? rectangles.get(1) : null;
        Rectangle bottomRect = rectangles.size() >= 3 ? rectangles.get(2) : null;
        Rectangle progressRect = rectangles.size() >= 4 ? rectangles.get(3) : null;
        Text shadowText = texts.size() >= 2 ? texts.getFirst() : null;
        // With one Text, it is the primary text and there is no shadow. With two or more, the
        // first is the shadow and the second is the primary.
        Text primaryText = texts.size() >= 2 ? texts.get(1) : texts.getFirst();
        return new LaunchButtonNodeBinding(edgeRect, majorRect, bottomRect, progressRect, shadowText, primaryText);
    }
}
