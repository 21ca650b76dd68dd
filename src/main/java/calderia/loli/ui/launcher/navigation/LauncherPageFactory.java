/*
 * Builds three page roots around content made elsewhere. Each page gets the shared base layout, a
 * hero with a translated title and subtitle, and then the caller's content. The accounts and
 * wardrobe layouts are returned as they are, while the mods layout is placed inside a scroll pane
 * that fits both width and height.
 */
package calderia.loli.ui.launcher.navigation;

import javafx.scene.Parent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.page.PageChrome;

public final class LauncherPageFactory {
    private final PageChrome pageChrome;
    private final LauncherUiKit ui;
    private final TranslationProvider translations;

    public LauncherPageFactory(PageChrome pageChrome, LauncherUiKit ui, TranslationProvider translations) {
        this.pageChrome = pageChrome;
        this.ui = ui;
        this.translations = translations;
    }

    public Parent buildAccountsPage(Parent accountsOverview) {
        VBox page = pageChrome.basePageLayout();
        VBox hero = pageChrome.buildPageHero(
                tr("ui.page.accounts"),
                tr("ui.hero.accounts.subtitle")
        );
        page.getChildren().addAll(hero, accountsOverview);
        return pageChrome.wrapWithBackdrop(page);
    }

    public Parent buildModsPage(Parent modsOverview) {
        VBox layout = pageChrome.basePageLayout();
        VBox hero = pageChrome.buildPageHero(
                tr("ui.page.mods"),
                tr("ui.hero.mods.subtitle")
        );
        layout.getChildren().addAll(
                hero,
                ui.paragraph(tr("ui.mods.description")),
                modsOverview
        );
        return pageChrome.wrapScrollableWithBackdrop(layout);
    }

    public Parent buildWardrobePage(Parent wardrobeOverview) {
        VBox layout = pageChrome.basePageLayout();
        // Setting the minimum height to zero and the maximum to unbounded lets the layout shrink
        // below, and stretch beyond, the size its children prefer.
        layout.setMinHeight(0);
        layout.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        VBox heroHeader = pageChrome.buildPageHero(
                tr("ui.tab.accounts.wardrobe"),
                tr("ui.wardrobe.hero.subtitle")
        );

        // Only a Region has min and max sizes to set. Every node still gets the ALWAYS grow
        // priority, so the overview takes the height left under the hero.
        if (wardrobeOverview instanceof Region region) {
            region.setMinHeight(0);
            region.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        }
        VBox.setVgrow(wardrobeOverview, Priority.ALWAYS);
        layout.getChildren().addAll(heroHeader, wardrobeOverview);
        return pageChrome.wrapWithBackdrop(layout);
    }

    /**
     * Passes the key and any format arguments to the shared translation provider.
     */
    private String tr(String key, Object... args) {
        return translations.tr(key, args);
    }
}
