/*
 * Fills a list of detected Java runtimes, with one row per runtime and a button to pick it for
 * launching. populate clears and rebuilds the list held in the shared SettingsState, showing a
 * search-or-count status line and sorting rows by the recommendation for the profile's required
 * Java version. Choosing a runtime stores it as the enabled runtime, refreshes the summary, and
 * rebuilds the list so the labels and buttons move to the new choice. It then persists the config.
 * The Host interface lists what the section needs from its container.
 */
package calderia.loli.ui.launcher.settings.section;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.settings.SettingsOptionsHelper;
import calderia.loli.ui.launcher.settings.state.SettingsState;
import calderia.loli.ui.theme.LauncherTheme;

public final class SettingsRuntimeSection {
    private final Host host;
    private final LauncherUiKit uiKit;
    private final SettingsState state;

    public SettingsRuntimeSection(Host host, SettingsState state) {
        this.host = host;
        this.uiKit = host.uiKit();
        this.state = state;
    }

    /**
     * Does nothing until the view has created both the list and the status label. Clearing first
     * lets it be called repeatedly without duplicating rows.
     */
    public void populate() {
        if (state.runtimesList == null || state.runtimeStatusLabel == null) return;
        state.runtimesList.getChildren().clear();
        int requiredJavaVersion = SettingsOptionsHelper.requiredJavaVersion();
        // The status can say searching while runtimes already found are still listed below it.
        state.runtimeStatusLabel.setText(JavaRuntime.Collection.isSearching()
                ? host.tr("ui.settings.runtime.status.searching")
                : host.tr("ui.settings.runtime.status.detected", JavaRuntime.Collection.get().size()));
        if (JavaRuntime.Collection.get().isEmpty()) {
            state.runtimesList.getChildren().add(uiKit.paragraph(host.tr("ui.settings.runtime.status.empty")));
            return;
        }
        // getIfEnabled is used so that a runtime stored but switched off does not count as
        // selected.
        JavaRuntime selected = host.currentLaunchOptions().javaRuntime.getIfEnabled();
        // The recommended runtime and the sort order both come from the same required version and
        // current selection, so the row marked auto matches the ordering used.
        JavaRuntime recommended = JavaRuntime.Collection.getRecommended(requiredJavaVersion, selected);
        JavaRuntime.Collection.sortRecommended(requiredJavaVersion, selected)
                .forEach(runtime -> state.runtimesList.getChildren().add(runtimeRow(runtime, selected, recommended)));
    }

    private HBox runtimeRow(JavaRuntime runtime, JavaRuntime selectedRuntime, JavaRuntime recommendedRuntime) {
        // Requires both a match and the enabled flag, so a disabled stored runtime is never
        // highlighted.
        boolean selected = runtime.equals(selectedRuntime) && host.currentLaunchOptions().javaRuntime.enabled;
        boolean recommended = runtime.equals(recommendedRuntime);
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(6, 10, 6, 10));
        row.setStyle(
                "-fx-background-color: " + LauncherTheme.rgba(LauncherTheme.SURFACE, 0.52) + ";"
                        + "-fx-border-color: " + LauncherTheme.rgba(LauncherTheme.GOLD_DARK, 0.32) + ";"
                        + "-fx-border-width: 1;"
                        + "-fx-background-radius: 5;"
                        + "-fx-border-radius: 5;"
        );

        Label title = uiKit.secondaryLabel(host.tr("ui.settings.runtime.row", runtime.version(), runtimeStateText(selected, recommended)));
        title.setFont(uiKit.scaleFont(UISettings.fontStyle.bold, 14));
        Label path = uiKit.secondaryLabel(runtime.executable().getAbsolutePath());
        path.setFont(uiKit.scaleFont(UISettings.fontStyle.simple, 12));
        path.setStyle("-fx-opacity: 0.86;");
        VBox info = new VBox(2, title, path);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // The selected row gets a different color, a wider button and the selected caption; other
        // rows get a use button.
        AnchorPane choose = LauncherButtons.textButton(
                selected ? UISettings.colorStyle.getSwitch().launch : UISettings.colorStyle.getSwitch().simple,
                selected ? 120 : 90,
                30,
                selected ? host.tr("ui.settings.runtime.selected") : host.tr("ui.settings.runtime.use"),
                UISettings.fontStyle.title,
                event -> {
                    LaunchOptions options = host.currentLaunchOptions();
                    options.javaRuntime.set(runtime);
                    options.javaRuntime.enabled = true;
                    host.refreshLaunchSummary();
                    // Rebuilds every row before persisting, so the selected and auto labels
                    // reflect the new choice right away.
                    populate();
                    host.persistLauncherConfigAsync();
                    host.setFeedback(host.tr("ui.settings.runtime.feedback.selected", runtime.version()), false);
                }
        );

        row.getChildren().addAll(info, spacer, choose);
        return row;
    }

    /**
     * Yields the bracketed suffix after the version: both marks, one of them, or an empty string.
     */
    private String runtimeStateText(boolean selected, boolean recommended) {
        if (selected && recommended) return " (" + host.tr("generic.auto") + ", " + host.tr("ui.settings.runtime.selected") + ")";
        if (recommended) return " (" + host.tr("generic.auto") + ")";
        if (selected) return " (" + host.tr("ui.settings.runtime.selected") + ")";
        return "";
    }

    /**
     * Callbacks the section needs: the live launch options, a summary refresh, asynchronous
     * saving, and a message line where the boolean marks an error.
     */
    public interface Host extends UiKitProvider, TranslationProvider {
        LaunchOptions currentLaunchOptions();

        void refreshLaunchSummary();

        void persistLauncherConfigAsync();

        void setFeedback(String message, boolean error);
    }
}
