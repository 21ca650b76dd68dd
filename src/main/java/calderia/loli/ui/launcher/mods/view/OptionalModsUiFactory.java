/*
 * Builds the JavaFX card for one optional-mod entry: an icon frame, a text block and a toggle
 * button laid out in a fixed-height row. Styles and opacities are chosen from the entry's enabled
 * flag at build time, so a card shows the state it was built with and must be rebuilt to show a
 * change. Clicking the button hands the entry back to the caller's toggle handler, and the factory
 * keeps no state between cards.
 */
package calderia.loli.ui.launcher.mods.view;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.components.LauncherTooltips;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.mods.model.OptionalModEntry;
import calderia.loli.ui.theme.LauncherTheme;

public final class OptionalModsUiFactory {

    private final LauncherUiKit uiKit;
    private final TranslationProvider translations;
    private final Color bodyColor;

    public OptionalModsUiFactory(LauncherUiKit uiKit, TranslationProvider translations, Color bodyColor) {
        this.uiKit = uiKit;
        this.translations = translations;
        this.bodyColor = bodyColor;
    }

    /**
     * The text block is set to grow horizontally, so it takes the space between the fixed 56-pixel
     * icon frame and the 132-pixel button. The hover handlers capture the enabled flag as it was
     * when the card was built and change only the background and border alpha.
     */
    public HBox card(OptionalModEntry entry, Consumer<OptionalModEntry> toggleHandler) {
        HBox card = new HBox(14);
        card.setAlignment(Pos.CENTER_LEFT);
        card.setPadding(new Insets(9, 14, 9, 14));
        card.setMinHeight(82);
        card.setPrefHeight(82);
        card.setMaxWidth(Double.MAX_VALUE);
        card.setStyle(cardStyle(entry.enabled(), false));
        card.setOnMouseEntered(event -> card.setStyle(cardStyle(entry.enabled(), true)));
        card.setOnMouseExited(event -> card.setStyle(cardStyle(entry.enabled(), false)));

        VBox text = textBlock(entry);
        HBox.setHgrow(text, Priority.ALWAYS);
        card.getChildren().addAll(iconFrame(entry), text, actionButton(entry, toggleHandler));
        return card;
    }

    private StackPane iconFrame(OptionalModEntry entry) {
        // A bundled asset image is used when the entry has no icon.
        ImageView icon = new ImageView(entry.iconImage() != null
                ? entry.iconImage()
                : uiKit.assetImage("assets/textures/warlords_icon.png"));
        icon.setFitWidth(48);
        icon.setFitHeight(48);
        icon.setPreserveRatio(true);
        // With smoothing off, scaling the icon to 48 pixels uses a faster filter that does not
        // blend neighbouring pixels.
        icon.setSmooth(false);
        icon.setOpacity(entry.enabled() ? 1.0 : 0.72);

        StackPane frame = new StackPane(icon);
        // Setting min, pref and max all to 56 keeps the frame from stretching or shrinking with
        // the row.
        frame.setPrefSize(56, 56);
        frame.setMinSize(56, 56);
        frame.setMaxSize(56, 56);
        frame.setAlignment(Pos.CENTER);
        frame.setStyle("-fx-background-color: " + LauncherTheme.rgba(LauncherTheme.SURFACE_RAISED, entry.enabled() ? 0.24 : 0.14)
                + ";-fx-border-color: " + LauncherTheme.rgba(LauncherTheme.GOLD, entry.enabled() ? 0.22 : 0.14)
                + "; -fx-border-width: 1;");
        return frame;
    }

    private VBox textBlock(OptionalModEntry entry) {
        Label title = uiKit.headerLabel(entry.displayName());
        title.setFont(uiKit.scaleFont(UISettings.fontStyle.simple, 19));
        title.setWrapText(false);
        title.setTextOverrun(OverrunStyle.ELLIPSIS);
        title.setMaxWidth(Double.MAX_VALUE);
        title.setOpacity(entry.enabled() ? 1.0 : 0.8);
        // The full name is offered as a tooltip for the case where the ellipsis cuts the title
        // short.
        LauncherTooltips.installWhenTruncated(title, entry.displayName());

        VBox text = new VBox(2);
        text.setAlignment(Pos.CENTER_LEFT);
        text.setFillWidth(true);
        text.getChildren().add(title);

        // The version line is left out when it is blank. The version must not be null, because
        // isBlank is called on it directly.
        if (!entry.version().isBlank()) {
            Label version = uiKit.secondaryLabel(entry.version());
            version.setFont(uiKit.scaleFont(UISettings.fontStyle.simple, 12));
            version.setTextFill(LauncherTheme.GOLD_LIGHT);
            version.setWrapText(false);
            version.setTextOverrun(OverrunStyle.ELLIPSIS);
            version.setMaxWidth(260);
            version.setOpacity(entry.enabled() ? 0.74 : 0.58);
            LauncherTooltips.installWhenTruncated(version, entry.version());
            text.getChildren().add(version);
        }

        Label summary = uiKit.paragraph(entry.description());
        summary.setFont(uiKit.scaleFont(UISettings.fontStyle.simple, 14));
        summary.setTextFill(bodyColor);
        summary.setWrapText(false);
        summary.setTextOverrun(OverrunStyle.ELLIPSIS);
        // A maximum height of 18 keeps the description to a single line inside the 82-pixel card.
        summary.setMaxHeight(18);
        summary.setMaxWidth(Double.MAX_VALUE);
        // The placeholder description is shown more faintly than a real one
        boolean emptyDescription = entry.description().equals(tr("ui.mods.no_description"));
        // The placeholder is detected by comparing against the translated text, so it only matches
        // when the entry carries exactly that string. Resulting opacities: an enabled entry gets
        // 0.82 for a real description and 0.56 for the placeholder; a disabled entry gets 0.64 and
        // 0.48.
        summary.setOpacity(entry.enabled() ? (emptyDescription ? 0.56 : 0.82) : (emptyDescription ? 0.48 : 0.64));
        LauncherTooltips.installWhenTruncated(summary, entry.description());
        text.getChildren().add(summary);
        return text;
    }

    /**
     * The button offers the opposite action. An enabled entry gets the disable text and the simple
     * switch colour; a disabled entry gets the enable text and the launch colour. The handler
     * receives the entry as it was when the card was built.
     */
    private AnchorPane actionButton(OptionalModEntry entry, Consumer<OptionalModEntry> toggleHandler) {
        boolean enabled = entry.enabled();
        return LauncherButtons.textButton(
                enabled ? UISettings.colorStyle.getSwitch().simple : UISettings.colorStyle.getSwitch().launch,
                132,
                34,
                tr(enabled ? "ui.mods.action.disable" : "ui.mods.action.enable"),
                UISettings.fontStyle.title,
                event -> toggleHandler.accept(entry));
    }

    /**
     * The gradient direction flips with the enabled flag, and its right end is 0.08 less opaque
     * than its left end. When idle this gives 0.40 to 0.32, and when hovered 0.56 to 0.48. Only a
     * bottom border is drawn, and its alpha rises from 0.24 to 0.42 on hover.
     */
    private String cardStyle(boolean enabled, boolean hovered) {
        Color start = enabled ? LauncherTheme.SURFACE_ALT_DEEP : LauncherTheme.SURFACE_DEEP;
        Color end = enabled ? LauncherTheme.SURFACE_DEEP : LauncherTheme.SURFACE_ALT_DEEP;
        double backgroundAlpha = hovered ? 0.56 : 0.40;
        double borderAlpha = hovered ? 0.42 : 0.24;
        return "-fx-background-color: linear-gradient(to right, "
                + LauncherTheme.rgba(start, backgroundAlpha) + ", "
                + LauncherTheme.rgba(end, backgroundAlpha - 0.08) + ");"
                + "-fx-border-color: " + LauncherTheme.rgba(LauncherTheme.GOLD, borderAlpha)
                + "; -fx-border-width: 0 0 1 0;";
    }

    /**
     * Forwards the key and any format arguments to the translation provider.
     */
    private String tr(String key, Object... args) {
        return translations.tr(key, args);
    }
}
