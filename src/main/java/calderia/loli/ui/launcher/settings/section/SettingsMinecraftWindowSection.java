/*
 * Builds the Minecraft window-size block: width and height fields plus apply, reset and fullscreen
 * buttons. The fields start from the stored size, or the default when none is stored. Each button
 * replaces options.windowSize with a new value, refreshes the launch summary, persists the config,
 * and reports through the feedback callback. Only apply reads the fields, and only reset rewrites
 * them; fullscreen leaves whatever numbers they held.
 */
package calderia.loli.ui.launcher.settings.section;

import java.util.function.BiConsumer;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.settings.SettingsOptionsHelper;
import calderia.loli.ui.launcher.settings.view.SettingsView;

public final class SettingsMinecraftWindowSection {
    private final SettingsView.Host host;
    /**
     * Message plus error flag; true is passed only when applied input is rejected.
     */
    private final BiConsumer<String, Boolean> feedback;

    public SettingsMinecraftWindowSection(SettingsView.Host host, BiConsumer<String, Boolean> feedback) {
        this.host = host;
        this.feedback = feedback;
    }

    public VBox build(LaunchOptions options) {
        VBox section = host.uiKit().sectionLayout();
        Label hint = host.uiKit().sectionLabel(host.tr("ui.settings.window.title"));
        WindowSize currentSize = options.windowSize == null ? SettingsOptionsHelper.DEFAULT_MC_WINDOW_SIZE : options.windowSize;
        TextField widthField = host.uiKit().textField(host.tr("ui.settings.window.width"));
        TextField heightField = host.uiKit().textField(host.tr("ui.settings.window.height"));
        widthField.setPrefWidth(120);
        heightField.setPrefWidth(120);
        // Values below 1 are shown as 1, so the fields never start at zero or negative.
        widthField.setText(String.valueOf(Math.max(1, currentSize.width())));
        heightField.setText(String.valueOf(Math.max(1, currentSize.height())));

        HBox inputs = new HBox(8, widthField, heightField);
        inputs.setAlignment(Pos.CENTER_LEFT);

        HBox buttons = new HBox(8,
                applyButton(options, widthField, heightField),
                defaultButton(options, widthField, heightField),
                fullscreenButton(options)
        );
        buttons.setAlignment(Pos.CENTER_LEFT);

        section.getChildren().addAll(hint, inputs, buttons);
        return section;
    }

    private AnchorPane applyButton(LaunchOptions options, TextField widthField, TextField heightField) {
        return LauncherButtons.textButton(
                UISettings.colorStyle.getSwitch().simple,
                132,
                38,
                host.tr("ui.settings.window.apply"),
                UISettings.fontStyle.title,
                event -> {
                    // Parsing failures and the size check both land in the catch, and
                    // options.windowSize is assigned only after both pass, so rejected input
                    // leaves the stored size untouched.
                    try {
                        int width = Integer.parseInt(widthField.getText().trim());
                        int height = Integer.parseInt(heightField.getText().trim());
                        // Example: 300 by 480 is rejected for its width; 320 by 240 is the
                        // smallest accepted size. The exception text is not shown; the user sees
                        // the translated invalid message instead.
                        if (width < 320 || height < 240) throw new IllegalArgumentException("Minecraft window must be at least 320x240.");
                        options.windowSize = WindowSize.window(width, height);
                        host.refreshLaunchSummary();
                        host.persistLauncherConfigAsync();
                        feedback.accept(host.tr("ui.settings.window.feedback.set", width, height), false);
                    } catch (Exception ex) {
                        feedback.accept(host.tr("ui.settings.window.feedback.invalid"), true);
                    }
                }
        );
    }

    private AnchorPane defaultButton(LaunchOptions options, TextField widthField, TextField heightField) {
        return LauncherButtons.textButton(
                UISettings.colorStyle.getSwitch().launch,
                120,
                38,
                host.tr("ui.settings.window.default"),
                UISettings.fontStyle.title,
                event -> {
                    // Also rewrites both fields so a later apply does not restore the previous
                    // numbers.
                    options.windowSize = SettingsOptionsHelper.DEFAULT_MC_WINDOW_SIZE;
                    widthField.setText(String.valueOf(SettingsOptionsHelper.DEFAULT_MC_WINDOW_SIZE.width()));
                    heightField.setText(String.valueOf(SettingsOptionsHelper.DEFAULT_MC_WINDOW_SIZE.height()));
                    host.refreshLaunchSummary();
                    host.persistLauncherConfigAsync();
                    feedback.accept(host.tr("ui.settings.window.feedback.reset"), false);
                }
        );
    }

    private AnchorPane fullscreenButton(LaunchOptions options) {
        return LauncherButtons.textButton(
                UISettings.colorStyle.getSwitch().account,
                152,
                38,
                host.tr("ui.settings.window.fullscreen"),
                UISettings.fontStyle.title,
                event -> {
                    // The text fields are not changed, so pressing apply afterwards replaces
                    // fullscreen with the typed size.
                    options.windowSize = WindowSize.fullscreenWindow();
                    host.refreshLaunchSummary();
                    host.persistLauncherConfigAsync();
                    feedback.accept(host.tr("ui.settings.window.feedback.fullscreen"), false);
                }
        );
    }
}
