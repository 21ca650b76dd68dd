/*
 * Builds the sidebar and page stack from every Page constant in declaration order. Each page gets
 * a nav button that activates it. The button is appended to the sidebar and registered with the
 * navigator together with the page's built view.
 */
package calderia.loli.ui.launcher.root;

import java.util.function.Function;

import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;

import calderia.loli.ui.launcher.navigation.LauncherNavigationFactory;
import calderia.loli.ui.launcher.navigation.PageNavigator;
import calderia.loli.ui.launcher.page.Page;

final class LauncherPageRegistrar {

    private LauncherPageRegistrar() {
    }

    static void registerAll(
            LauncherRootView rootView,
            LauncherNavigationFactory navigationFactory,
            PageNavigator pageNavigator,
            Function<Page, Parent> pageBuilder
    ) {
        for (Page page : Page.values()) {
            AnchorPane navButton = navigationFactory.createNavButton(page, () -> pageNavigator.activate(page));
            rootView.addNavigationButton(navButton);
            pageNavigator.register(page, navButton, pageBuilder.apply(page));
        }
        // Page views are collected from the navigator only after every page is registered, so the
        // content area receives them all in one call.
        rootView.addPageViews(pageNavigator.pageViews());
    }
}
