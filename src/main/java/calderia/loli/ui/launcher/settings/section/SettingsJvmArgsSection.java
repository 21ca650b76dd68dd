/*
 * Builds the settings block where JVM arguments are edited as one argument per line. The text area
 * starts with SettingsOptionsHelper.currentJavaArgs, so it shows whichever source currently wins.
 * Save parses the text into the options' javaArguments and enables it only when something was
 * entered. The second button switches back to the version-provided arguments. Both actions persist
 * through the host and report to the feedback callback, whose boolean is false here because
 * neither action is an error.
 */
package calderia.loli.ui.launcher.settings.section;

import java.util.List;
import java.util.function.BiConsumer;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.settings.SettingsOptionsHelper;
import calderia.loli.ui.launcher.settings.view.SettingsView;
import calderia.loli.ui.theme.LauncherTheme;

public final class SettingsJvmArgsSection {
    private final SettingsView.Host host;
    /**
     * Receives a message and an error flag; every call in this class passes false.
     */
    private final BiConsumer<String, Boolean> feedback;

    public SettingsJvmArgsSection(SettingsView.Host host, BiConsumer<String, Boolean> feedback) {
        this.host = host;
        this.feedback = feedback;
    }

    /**
     * Assumes options.javaArguments is non-null, as normalize guarantees, since both button
     * handlers dereference it.
     */
    public VBox build(LaunchOptions options) {
        VBox section = host.uiKit().sectionLayout();
        Label hint = host.uiKit().sectionLabel(host.tr("ui.settings.jvm.title"));
        TextArea argsArea = argsArea(options);

        AnchorPane applyButton = LauncherButtons.textButton(
                UISettings.colorStyle.getSwitch().simple,
                144,
                38,
                host.tr("ui.settings.jvm.save"),
                UISettings.fontStyle.title,
                event -> {
                    List<String> parsed = SettingsOptionsHelper.parseJvmArgsLines(argsArea.getText());
                    // An empty result is stored too and then disabled, so currentJavaArgs falls
                    // back to version or default arguments on the next lookup.
                    options.javaArguments.set(parsed);
                    options.javaArguments.enabled = !parsed.isEmpty();
                    host.persistLauncherConfigAsync();
                    feedback.accept(parsed.isEmpty() ? host.tr("ui.settings.jvm.feedback.disabled") : host.tr("ui.settings.jvm.feedback.saved"), false);
                }
        );

        AnchorPane versionButton = LauncherButtons.textButton(
                UISettings.colorStyle.getSwitch().account,
                128,
                38,
                host.tr("ui.settings.jvm.version"),
                UISettings.fontStyle.title,
                event -> {
                    // Must come before currentJavaArgs; otherwise the enabled custom list would
                    // win again and the area would just redisplay it. The stored list is not
                    // cleared, only switched off.
                    options.javaArguments.enabled = false;
                    // Refills the area with the version arguments, or the defaults when the
                    // version has none.
                    argsArea.setText(String.join("\n", SettingsOptionsHelper.currentJavaArgs(options)));
                    host.persistLauncherConfigAsync();
                    feedback.accept(host.tr("ui.settings.jvm.feedback.version"), false);
                }
        );

        HBox controls = new HBox(8, applyButton, versionButton);
        controls.setAlignment(Pos.CENTER_LEFT);

        section.getChildren().addAll(hint, argsArea, controls);
        return section;
    }

    /**
     * Wrapping is turned off so each visual line is exactly one argument, matching how
     * parseJvmArgsLines splits the text on Save.
     */
    private TextArea argsArea(LaunchOptions options) {
        TextArea argsArea = new TextArea();
        argsArea.setWrapText(false);
        argsArea.setPrefRowCount(8);
        argsArea.setMinHeight(176);
        argsArea.setPrefHeight(192);
        argsArea.setMaxWidth(Double.MAX_VALUE);
        argsArea.setFont(host.uiKit().scaleFont(UISettings.fontStyle.simple, 14));
        argsArea.setStyle(
                "-fx-control-inner-background: " + LauncherTheme.rgba(LauncherTheme.SURFACE_ALT_DEEP, 0.92) + ";"
                        + "-fx-background-color: " + LauncherTheme.rgba(LauncherTheme.SURFACE_ALT_DEEP, 0.82) + ";"
                        + "-fx-border-color: " + LauncherTheme.rgba(LauncherTheme.GOLD, 0.46) + ";"
                        + " -fx-border-width: 1;"
                        + "-fx-background-radius: 8; -fx-border-radius: 8;"
                        + "-fx-text-fill: " + LauncherTheme.rgb(LauncherTheme.BODY_TEXT) + ";"
                        + " -fx-prompt-text-fill: " + LauncherTheme.rgba(LauncherTheme.BODY_TEXT, 0.42) + ";"
                        + "-fx-highlight-fill: " + LauncherTheme.rgba(LauncherTheme.SUCCESS_SOFT, 0.38) + ";"
                        + " -fx-highlight-text-fill: " + LauncherTheme.rgb(LauncherTheme.TEXT_BRIGHT) + ";"
                        + "-fx-focus-color: " + LauncherTheme.rgba(LauncherTheme.GOLD, 0.26) + ";"
                        + " -fx-faint-focus-color: transparent;"
        );
        // Joined with newlines because Save splits on lines; this round-trips any list whose
        // entries contain no line breaks.
        argsArea.setText(String.join("\n", SettingsOptionsHelper.currentJavaArgs(options)));
        return argsArea;
    }
}
