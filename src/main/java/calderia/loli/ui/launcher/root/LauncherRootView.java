/*
 * Owns the launcher's node tree: an AnchorPane holding a sidebar VBox and a StackPane content
 * area. The constructor seeds the sidebar with the brand and the content area with a backdrop.
 * Callers then append navigation buttons and page views. Sizing is delegated to LauncherRootLayout
 * with the same three nodes.
 */
package calderia.loli.ui.launcher.root;

import java.util.Collection;

import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import calderia.loli.ui.launcher.navigation.LauncherNavigationFactory;
import calderia.loli.ui.launcher.page.PageChrome;
import calderia.loli.ui.theme.LauncherTheme;

final class LauncherRootView {
    private final AnchorPane root = new AnchorPane();
    private final VBox navigation;
    private final StackPane contentArea;

    LauncherRootView(LauncherNavigationFactory navigationFactory, PageChrome pageChrome) {
        this.navigation = new VBox(10);
        this.contentArea = new StackPane();
        this.root.setSnapToPixel(false);
        navigationFactory.configureSidebar(this.navigation);
        // The brand is added first, so navigation buttons appended later appear below it.
        this.navigation.getChildren().add(navigationFactory.createBrand());

        this.contentArea.setSnapToPixel(false);
        this.contentArea.setStyle(LauncherTheme.CONTENT_AREA);
        // The backdrop goes in first, so page views added later stack above it in the StackPane.
        this.contentArea.getChildren().add(pageChrome.buildContentBackdrop());

        this.root.getChildren().addAll(this.navigation, this.contentArea);
    }

    void addNavigationButton(AnchorPane button) {
        this.navigation.getChildren().add(button);
    }

    void addPageViews(Collection<? extends Parent> pageViews) {
        this.contentArea.getChildren().addAll(pageViews);
    }

    LauncherRootLayout.AppliedLayout applyLayout(int sidebarWidth, int renderedWidth, int renderedHeight) {
        return LauncherRootLayout.apply(this.root, this.navigation, this.contentArea, sidebarWidth, renderedWidth, renderedHeight);
    }

    Parent root() {
        return this.root;
    }

    Window ownerWindow() {
        // Returns null until the root is attached to a scene, so callers must handle a missing
        // owner window.
        return this.root.getScene() == null ? null : this.root.getScene().getWindow();
    }
}
