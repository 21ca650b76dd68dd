/*
 * Lists the launcher's pages, each paired with the translation key that LauncherNavigationFactory
 * uses as its sidebar button label.
 */
package calderia.loli.ui.launcher.page;

public enum Page {
    LAUNCH("ui.page.launch"),
    ACCOUNTS("ui.page.accounts"),
    MODS("ui.page.mods"),
    WARDROBE("ui.tab.accounts.wardrobe"),
    SETTINGS("ui.page.settings");

    private final String translationKey;

    Page(String translationKey) {
        this.translationKey = translationKey;
    }

    public String translationKey() {
        return translationKey;
    }
}
