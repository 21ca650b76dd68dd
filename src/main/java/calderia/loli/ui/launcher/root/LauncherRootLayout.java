/*
 * Sizes and anchors a two-column root, with a fixed-width sidebar on the left and a content area
 * filling the rest, and returns the size it actually used.
 */
package calderia.loli.ui.launcher.root;

import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public final class LauncherRootLayout {

    private LauncherRootLayout() {
    }

    public static AppliedLayout apply(
            AnchorPane root,
            VBox navigation,
            StackPane contentArea,
            int sidebarWidth,
            int renderedWidth,
            int renderedHeight
    ) {
        // A non-positive rendered size falls back to the smallest usable box: with sidebar 200 and
        // width 0 the root becomes 201 wide, and with height 0 it becomes 1 high.
        int effectiveWidth = renderedWidth > 0 ? renderedWidth : sidebarWidth + 1;
        int effectiveHeight = renderedHeight > 0 ? renderedHeight : 1;

        root.setPrefWidth(effectiveWidth);
        root.setPrefHeight(effectiveHeight);
        navigation.setPrefWidth(sidebarWidth);
        navigation.setPrefHeight(effectiveHeight);
        // Clamped at zero so a width narrower than the sidebar never gives a negative preferred
        // width.
        contentArea.setPrefWidth(Math.max(effectiveWidth - sidebarWidth, 0));
        contentArea.setPrefHeight(effectiveHeight);

        AnchorPane.setTopAnchor(navigation, 0.0);
        AnchorPane.setLeftAnchor(navigation, 0.0);
        AnchorPane.setBottomAnchor(navigation, 0.0);

        AnchorPane.setTopAnchor(contentArea, 0.0);
        // The content area's left edge is where the sidebar ends, so the two columns never
        // overlap.
        AnchorPane.setLeftAnchor(contentArea, (double) sidebarWidth);
        AnchorPane.setRightAnchor(contentArea, 0.0);
        AnchorPane.setBottomAnchor(contentArea, 0.0);

        return new AppliedLayout(effectiveWidth, effectiveHeight);
    }

    record AppliedLayout(int effectiveWidth, int effectiveHeight) {
    }
}
