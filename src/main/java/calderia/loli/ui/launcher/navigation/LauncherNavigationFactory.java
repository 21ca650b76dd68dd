/*
 * Builds the launcher sidebar: it styles the navigation column, makes a brand block of logo and
 * title, and makes one fixed-size button per page. The caller owns the VBox and the action that
 * switches pages. The factory keeps only the shared kit, the title color and the sidebar width
 * used to size each button.
 */
package calderia.loli.ui.launcher.navigation;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.page.Page;
import calderia.loli.ui.theme.ColorStyle;
import calderia.loli.ui.theme.LauncherTheme;
import calderia.loli.utils.Translation;

public final class LauncherNavigationFactory {
    private final LauncherUiKit uiKit;
    private final Color titleColor;
    private final int sidebarWidth;

    public LauncherNavigationFactory(LauncherUiKit uiKit, Color titleColor, int sidebarWidth) {
        this.uiKit = uiKit;
        this.titleColor = titleColor;
        this.sidebarWidth = sidebarWidth;
    }

    public void configureSidebar(VBox navigation) {
        // With snapping off, child positions are not rounded to whole pixels, so fractional layout
        // values are kept as computed.
        navigation.setSnapToPixel(false);
        navigation.setAlignment(Pos.TOP_CENTER);
        navigation.setPadding(new Insets(14, 12, 16, 12));
        navigation.setStyle(LauncherTheme.SIDEBAR);
    }

    public VBox createBrand() {
        VBox brand = new VBox(8);
        brand.setAlignment(Pos.CENTER);
        brand.setPadding(new Insets(12, 8, 16, 8));
        brand.setStyle(LauncherTheme.SIDEBAR_BRAND);

        ImageView navigationLogo = new ImageView(uiKit.assetImage("assets/textures/warlords_icon.png"));
        navigationLogo.setFitWidth(LauncherTheme.SIDEBAR_LOGO_SIZE);
        navigationLogo.setFitHeight(LauncherTheme.SIDEBAR_LOGO_SIZE);
        // Keeping the ratio fits the image inside the square box. With smoothing off, scaling uses
        // the faster unfiltered mode, so pixel edges stay hard instead of blurring.
        navigationLogo.setPreserveRatio(true);
        navigationLogo.setSmooth(false);

        Label nameLabel = new Label("WLauncher");
        nameLabel.setFont(uiKit.scaleFont(UISettings.fontStyle.title, 24));
        nameLabel.setTextFill(titleColor);
        nameLabel.setWrapText(true);
        nameLabel.setAlignment(Pos.CENTER);
        nameLabel.setTextAlignment(TextAlignment.CENTER);
        nameLabel.setEffect(new DropShadow(7, Color.rgb(0, 0, 0, 0.55)));

        brand.getChildren().addAll(navigationLogo, nameLabel);
        return brand;
    }

    public AnchorPane createNavButton(Page page, Runnable activatePage) {
        // This switch expression must cover every Page constant, so a new page will not compile
        // until it gets a style here. MODS and WARDROBE share the simple style.
        ColorStyle.ButtonStyle style = switch (page) {
            case LAUNCH -> UISettings.colorStyle.getSwitch().launch;
            case ACCOUNTS -> UISettings.colorStyle.getSwitch().account;
            case MODS, WARDROBE -> UISettings.colorStyle.getSwitch().simple;
            case SETTINGS -> UISettings.colorStyle.getSwitch().background;
        };

        // Button width is the sidebar width minus the horizontal inset; with, say, a 220 sidebar
        // and a 24 inset, the button is 196 wide. The label is the translated page key, and a
        // click only runs the supplied action.
        return style.render(sidebarWidth - LauncherTheme.SIDEBAR_BUTTON_HORIZONTAL_INSET, LauncherTheme.SIDEBAR_BUTTON_HEIGHT)
                .text(Translation.get(page.translationKey()), UISettings.fontStyle.title)
                .cursor(Cursor.HAND)
                .clickHandler(event -> activatePage.run())
                .build();
    }
}
