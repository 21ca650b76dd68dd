/*
 * Assembles the launcher settings page: a hero header, a Java runtime section, memory, JVM
 * argument and game window sections, a feedback line and a footer, inside a scrollable backdrop.
 * Each build reads the launch options once and hands that same normalized object to all four
 * sections. The runtime section talks back through an adapter host built here, and the other
 * sections report through setFeedback, which writes to the label kept in the shared state. That
 * label is only assigned in buildPage, so feedback depends on the page having been built. The view
 * also turns a runtime choice and a memory range into short display text.
 */
package calderia.loli.ui.launcher.settings.view;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.MemoryRange;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.page.PageChrome;
import calderia.loli.ui.launcher.settings.SettingsOptionsHelper;
import calderia.loli.ui.launcher.settings.section.SettingsJvmArgsSection;
import calderia.loli.ui.launcher.settings.section.SettingsMemorySection;
import calderia.loli.ui.launcher.settings.section.SettingsMinecraftWindowSection;
import calderia.loli.ui.launcher.settings.section.SettingsRuntimeSection;
import calderia.loli.ui.launcher.settings.state.JavaRuntimeSummary;
import calderia.loli.ui.launcher.settings.state.SettingsState;
import calderia.loli.utils.BackgroundTaskSupport;
import calderia.loli.utils.containers.Switchable;

public final class SettingsView {
    private final Host host;
    private final LauncherUiKit uiKit;
    private final PageChrome pageChrome;
    private final SettingsState state;
    private final SettingsRuntimeSection runtimeController;
    private final SettingsMemorySection memorySection;
    private final SettingsJvmArgsSection jvmArgsSection;
    private final SettingsMinecraftWindowSection minecraftWindowSection;

    /**
     * Sections are created here but make their controls only when buildPage calls their build
     * methods.
     */
    public SettingsView(Host host, SettingsState state) {
        this.host = host;
        this.uiKit = host.uiKit();
        this.pageChrome = host.pageChrome();
        this.state = state;
        // The runtime section gets an adapter rather than the host itself, so options reach it
        // normalized and its feedback goes to this view's label.
        this.runtimeController = new SettingsRuntimeSection(createRuntimeHost(), state);
        this.memorySection = new SettingsMemorySection(host);
        this.jvmArgsSection = new SettingsJvmArgsSection(host, this::setFeedback);
        this.minecraftWindowSection = new SettingsMinecraftWindowSection(host, this::setFeedback);
    }

    /**
     * Forwards to the outer host, except that launch options pass through this view's
     * normalization and feedback goes through this view's setFeedback.
     */
    private SettingsRuntimeSection.Host createRuntimeHost() {
        return new SettingsRuntimeSection.Host() {
            @Override
            public LauncherUiKit uiKit() {
                return uiKit;
            }

            @Override
            public LaunchOptions currentLaunchOptions() {
                return SettingsView.this.currentLaunchOptions();
            }

            @Override
            public String tr(String key, Object... args) {
                return SettingsView.this.host.tr(key, args);
            }

            @Override
            public void refreshLaunchSummary() {
                SettingsView.this.host.refreshLaunchSummary();
            }

            @Override
            public void persistLauncherConfigAsync() {
                SettingsView.this.host.persistLauncherConfigAsync();
            }

            @Override
            public void setFeedback(String text, boolean error) {
                SettingsView.this.setFeedback(text, error);
            }
        };
    }

    public Parent buildPage() {
        VBox layout = pageChrome.basePageLayout();

        VBox hero = pageChrome.buildPageHero(
                host.tr("ui.page.settings"),
                host.tr("ui.hero.settings.subtitle")
        );

        // Read once, so every section below edits the same options object during this build.
        LaunchOptions options = currentLaunchOptions();
        // Assigned before the sections are added so their feedback callbacks have a label; it sits
        // below the last section in the layout.
        state.feedbackLabel = uiKit.messageLabel();
        layout.getChildren().addAll(
                hero,
                buildRuntimeSection(options),
                memorySection.build(options),
                jvmArgsSection.build(options),
                minecraftWindowSection.build(options),
                state.feedbackLabel,
                uiKit.paragraph(host.tr("ui.settings.footer"))
        );

        return pageChrome.wrapScrollableWithBackdrop(layout);
    }

    private VBox buildRuntimeSection(LaunchOptions options) {
        VBox section = uiKit.sectionLayout();

        Label runtimeHint = uiKit.sectionLabel(host.tr("ui.settings.runtime.title"));

        // Stored in the shared state, which the runtime section was also given, rather than kept
        // as a local.
        state.runtimeStatusLabel = uiKit.secondaryLabel("");
        state.runtimeStatusLabel.setFont(uiKit.scaleFont(UISettings.fontStyle.simple, 14.0));

        AnchorPane runtimeAutoButton = LauncherButtons.textButton(
                UISettings.colorStyle.getSwitch().simple,
                136,
                34,
                host.tr("ui.settings.runtime.auto"),
                UISettings.fontStyle.title,
                event -> {
                    // Switching off keeps any stored runtime but stops it being used, so
                    // describeRuntime falls back to the detected list; the summary and list are
                    // refreshed before the config is saved.
                    options.javaRuntime.enabled = false;
                    host.refreshLaunchSummary();
                    runtimeController.populate();
                    host.persistLauncherConfigAsync();
                    setFeedback(host.tr("ui.settings.runtime.feedback.auto"), false);
                }
        );

        AnchorPane runtimeRescanButton = LauncherButtons.textButton(
                UISettings.colorStyle.getSwitch().background,
                112,
                34,
                host.tr("ui.settings.runtime.rescan"),
                UISettings.fontStyle.title,
                event -> {
                    // The search runs on its own thread: populate shows it searching now, and
                    // again on the FX thread once it has ended, with the rescanned collection.
                    JavaRuntime.Collection.search();
                    runtimeController.populate();
                    setFeedback(host.tr("ui.settings.runtime.feedback.rescan"), false);
                    BackgroundTaskSupport.startDaemon("java-rescan", () -> {
                        // Waiting here rather than in the click handler keeps the FX thread free
                        // while the search runs.
                        JavaRuntime.Collection.awaitSearchCompletion(0);
                        Platform.runLater(runtimeController::populate);
                    });
                }
        );

        HBox runtimeControls = new HBox(8, runtimeAutoButton, runtimeRescanButton);
        runtimeControls.setAlignment(Pos.CENTER_LEFT);

        // Both state controls are assigned before the populate call below.
        state.runtimesList = new VBox(6);

        runtimeController.populate();
        section.getChildren().addAll(runtimeHint, state.runtimeStatusLabel, runtimeControls, state.runtimesList);
        return section;
    }

    /**
     * Returns the chosen runtime's version only when the switch is on and holds a runtime; null,
     * switched off or empty all fall back to the detected runtimes, e.g. "17, 21...".
     */
    public String describeRuntime(Switchable<JavaRuntime> runtime) {
        if (runtime == null) {
            return JavaRuntimeSummary.summarize();
        }

        if (runtime.enabled && runtime.get() != null) {
            return runtime.get().version().toString();
        }
        return JavaRuntimeSummary.summarize();
    }

    /**
     * Gives the translated auto text when no range is set or it is switched off; a positive
     * minimum gives e.g. "1024-4096 MB", while a minimum of 0 shows only "4096 MB".
     */
    public String describeMemory(Switchable<MemoryRange> memoryRange) {
        if (memoryRange == null || !memoryRange.enabled || memoryRange.get() == null) {
            return host.tr("generic.auto");
        }

        MemoryRange range = memoryRange.get();
        if (range.minimum() > 0) {
            return range.minimum() + "-" + range.maximum() + " MB";
        }
        return range.maximum() + " MB";
    }

    /**
     * Every read goes through SettingsOptionsHelper.normalize, so the page and the runtime adapter
     * both see normalized options.
     */
    private LaunchOptions currentLaunchOptions() {
        return SettingsOptionsHelper.normalize(host.currentLaunchOptions());
    }

    private void setFeedback(String text, boolean error) {
        uiKit.setMessage(state.feedbackLabel, text, error);
    }

    /**
     * Supplied by the owning window: besides the ui kit and translations it gives page chrome, the
     * current options, and hooks to refresh the launch summary and save the config in the
     * background.
     */
    public interface Host extends UiKitProvider, TranslationProvider {
        PageChrome pageChrome();

        LaunchOptions currentLaunchOptions();

        void refreshLaunchSummary();

        void persistLauncherConfigAsync();
    }
}
