/*
 * Fills the launch summary labels from the launch options, the resolved account and the modpack
 * build check. refreshBuildStatusAsync runs the build inspection on a daemon thread and hands the
 * result back through Platform.runLater. There, a generation counter discards answers from
 * superseded requests. Each label is optional, and a null label is skipped.
 */
package calderia.loli.ui.launcher.launch.view;

import java.io.File;

import javafx.application.Platform;

import calderia.loli.launcher.app.LauncherBranding;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.launcher.update.modpack.ModpackSynchronizer;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.MemoryRange;
import calderia.loli.ui.launcher.launch.state.LaunchState;
import calderia.loli.utils.BackgroundTaskSupport;
import calderia.loli.utils.containers.Switchable;

public final class LaunchSummary {

    private final Host host;
    private final LaunchState state;
    /**
     * Incremented for each build status request; a callback whose captured value differs from it
     * belongs to an older request.
     */
    private long buildStatusGeneration;

    public LaunchSummary(Host host, LaunchState state) {
        this.host = host;
        this.state = state;
    }

    public interface Host {

        LaunchOptions currentLaunchOptions();

        Account resolveAccount();

        void setActiveLauncherAccount(Account account);

        String describeRuntime(Switchable<JavaRuntime> runtime);

        String describeMemory(Switchable<MemoryRange> range);

        String tr(String key, Object... args);

        void refreshAccountsSummary();

        void refreshLaunchActionAvailability();

        void setBuildStatusMessage(String message, boolean error);
    }

    public void refreshSummary() {
        LaunchOptions options = host.currentLaunchOptions();
        if (state.selectedProfileLabel != null) {
            state.selectedProfileLabel.setText(LauncherBranding.buildProfileSummary(state.activeRuntimeTarget));
        }
        // A resolved account is made the active launcher account; when none resolves, this method
        // leaves the active one unchanged.
        Account account = host.resolveAccount();
        if (account != null) {
            host.setActiveLauncherAccount(account);
        }
        if (state.selectedAccountLabel != null) {
            state.selectedAccountLabel.setText(account == null ? host.tr("ui.accounts.no_selected") : account.username());
        }
        if (state.selectedRuntimeLabel != null) {
            state.selectedRuntimeLabel.setText(host.describeRuntime(options.javaRuntime));
        }
        if (state.selectedMemoryLabel != null) {
            state.selectedMemoryLabel.setText(host.describeMemory(options.memoryRange));
        }
        if (state.selectedDirectoryLabel != null) {
            state.selectedDirectoryLabel.setText(resolveDirectoryPath(options));
        }
        host.refreshAccountsSummary();
        host.refreshLaunchActionAvailability();
    }

    public void refreshBuildStatusAsync() {
        long generation = ++buildStatusGeneration;
        // The checking message replaces only an empty label or a status never fetched, so an
        // existing result stays visible during a recheck.
        if (state.buildStatusLabel != null && (state.cachedBuildStatus == null || state.buildStatusLabel.getText().isBlank())) {
            host.setBuildStatusMessage(host.tr("ui.launch.status.checking_build"), false);
        }
        BackgroundTaskSupport.startDaemon("build-status-check", () -> {
            try {
                ModpackSynchronizer.BuildStatus status = ModpackSynchronizer.inspectBuildStatus();
                Platform.runLater(() -> {
                    // Two quick calls give generations 1 and 2; if the first check finishes last,
                    // its callback sees 1 != 2 and returns without touching the state.
                    if (generation != buildStatusGeneration) {
                        return;
                    }
                    // On success the status is cached and a full refreshSummary runs, which also
                    // refreshes button availability.
                    state.cachedBuildStatus = status;
                    updateBuildStatusSummary(status);
                    refreshSummary();
                });
            } catch (Exception ignored) {
                Platform.runLater(() -> {
                    if (generation != buildStatusGeneration) {
                        return;
                    }
                    state.cachedBuildStatus = null;
                    updateBuildStatusSummary(null);
                    host.refreshLaunchActionAvailability();
                });
            }
        });
    }

    public void updateBuildStatusSummary(ModpackSynchronizer.BuildStatus status) {
        if (state.buildStatusLabel == null) {
            return;
        }
        if (status == null) {
            host.setBuildStatusMessage(host.tr("ui.launch.status.unavailable"), false);
            return;
        }
        if (status.requiresUpdate()) {
            // Shown in the error style; the count is raised to at least 1, so an update with zero
            // missing files still reads as one.
            host.setBuildStatusMessage(host.tr("ui.launch.status.update_available", Math.max(status.missingFiles(), 1)), true);
            return;
        }
        host.setBuildStatusMessage("", false);
    }

    private String resolveDirectoryPath(LaunchOptions options) {
        // The custom game directory is used only when the setting exists, is enabled and holds a
        // value. Otherwise the standard root is shown, or the unavailable text if that root is
        // null.
        if (options.gameDir != null && options.gameDir.enabled && options.gameDir.get() != null) {
            return options.gameDir.get().root.getAbsolutePath();
        }
        return asPath(FileSettings.standardRoot);
    }

    private String asPath(File file) {
        return file == null ? host.tr("generic.unavailable") : file.getAbsolutePath();
    }
}
