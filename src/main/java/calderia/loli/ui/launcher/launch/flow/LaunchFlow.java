/*
 * Drives the launcher's main action: installing a pending launcher update, launching the selected
 * profile, cancelling a launch in progress and stopping a running game. The long steps run on
 * daemon threads started through BackgroundTaskSupport. Their results reach the UI only through
 * Platform.runLater calls on the Host. LaunchState is shared between the FX thread and the worker:
 * the worker writes workerThread, activeWork, progressFraction and activeRuntimeTarget directly,
 * while a cancel from the FX thread sets cancelRequested and interrupts the worker. Cancellation
 * and errors end in LaunchFailures. A started game is handed to MinecraftProcessMonitor, which
 * clears activeMinecraftProcessId when the process exits.
 */
package calderia.loli.ui.launcher.launch.flow;

import javafx.application.Platform;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.auth.LaunchAccessDecision;
import calderia.loli.launcher.launch.LaunchPipelineCoordinator;
import calderia.loli.launcher.update.launcher.AvailableUpdate;
import calderia.loli.launcher.update.launcher.LauncherUpdateService;
import calderia.loli.launcher.update.launcher.UpdateProgressListener;
import calderia.loli.launcher.update.modpack.ModpackSynchronizer;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.ProcessListener;
import calderia.loli.minecraft.launch.loader.LoaderInstallationResult;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.ui.launcher.launch.state.LaunchState;
import calderia.loli.ui.launcher.launch.state.LaunchStateTransitions;
import calderia.loli.ui.launcher.page.Page;
import calderia.loli.utils.BackgroundTaskSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LaunchFlow {
    private static final Logger logger = LogManager.getLogger(LaunchFlow.class);

    private final Host host;
    private final LaunchState state;
    /**
     * Created once per flow and reused for every backend step of each launch attempt.
     */
    private final LaunchPipelineCoordinator pipelineCoordinator;

    public LaunchFlow(Host host, LaunchState state) {
        this.host = host;
        this.state = state;
        this.pipelineCoordinator = new LaunchPipelineCoordinator();
    }

    public void requestLaunchCancel() {
        // Does nothing when no work is running or a cancel is already pending, so repeated clicks
        // interrupt the worker only once.
        if (!state.busy || state.cancelRequested) {
            return;
        }
        state.cancelRequested = true;
        // The worker stores its own thread when it starts. It can still be null if a cancel
        // arrives first, and in that case only the flag is set.
        if (state.workerThread != null) {
            state.workerThread.interrupt();
        }
        host.setLaunchFeedback(host.tr("ui.launch.feedback.cancel_requested"), false);
        // Re-evaluates the buttons so they reflect the pending cancel.
        updateLaunchActionAvailability();
    }

    public void stopRunningGame() {
        long processId = state.activeMinecraftProcessId;
        // Long.MIN_VALUE means no game is running. MinecraftProcessMonitor sets it back to this
        // value when the process exits.
        if (processId == Long.MIN_VALUE) {
            return;
        }
        ProcessListener listener = ProcessListener.Collection.resolve(processId);
        // If the process is not registered in ProcessListener.Collection, nothing is shown or
        // stopped.
        if (listener == null) {
            return;
        }
        host.setLaunchFeedback(host.tr("ui.launch.feedback.stopping_game"), false);
        // Stops the process on a daemon thread so the FX thread is not held up while it shuts
        // down.
        BackgroundTaskSupport.startDaemon("stop-game", listener::stop);
    }

    public void beginLauncherUpdateCheck() {
        BackgroundTaskSupport.startDaemon("launcher-update-check", () -> {
            AvailableUpdate update = LauncherUpdateService.checkForUpdate();
            // A null result means no update is available, and then the UI is left untouched.
            if (update == null) {
                return;
            }
            Platform.runLater(() -> {
                // Stored on the FX thread, so launchSelectedProfile, which reads it, then routes
                // the next click to the update install.
                state.pendingLauncherUpdate = update;
                host.setLaunchFeedback(host.tr("ui.launch.status.launcher_update_available", update.version()), false);
                host.refreshLaunchSummary();
                updateLaunchActionAvailability();
            });
        });
    }

    public void installPendingLauncherUpdate() {
        AvailableUpdate update = state.pendingLauncherUpdate;
        // Skipped when there is nothing to install or when other launch or update work is already
        // running.
        if (update == null || state.busy) {
            return;
        }
        LaunchStateTransitions.setLaunchBusy(host, state, host.tr("ui.launch.progress.update_downloading"), LaunchState.Work.LAUNCHER_UPDATE);
        BackgroundTaskSupport.startDaemon("launcher-update-install", () -> {
            boolean restarting = LauncherUpdateService.downloadAndApply(update, (phase, completed, total) -> {
                String text = describeUpdatePhase(phase, completed, total);
                // A real fraction is reported only while downloading with a known total: 512 of
                // 2048 bytes gives 0.25. Any other phase, or a total of 0, gives -1.0. This is
                // written directly from the listener, outside Platform.runLater.
                state.progressFraction = phase == UpdateProgressListener.Phase.DOWNLOADING && total > 0
                        ? (double) completed / total
                        : -1.0D;
                Platform.runLater(() -> {
                    host.setLaunchFeedback(text, false);
                    host.refreshLaunchActionButtonStyle();
                });
            });
            Platform.runLater(() -> {
                if (restarting) {
                    // On success the JavaFX toolkit is shut down and the JVM exits with status 0,
                    // so the busy state is never cleared on this path.
                    logger.info("Launcher update installed. Exiting so the replacement can start.");
                    Platform.exit();
                    System.exit(0);
                } else {
                    // A failed install leaves pendingLauncherUpdate set, so the update can be
                    // tried again.
                    LaunchStateTransitions.clearLaunchBusy(host, state);
                    host.setLaunchFeedback(host.tr("ui.launch.feedback.update_failed"), true);
                    updateLaunchActionAvailability();
                }
            });
        });
    }

    private String describeUpdatePhase(UpdateProgressListener.Phase phase, long completed, long total) {
        return switch (phase) {
            // The percentage is multiplied before it is divided so integer division does not drop
            // it to zero: completed 512 and total 2048 give 51200 / 2048 = 25, shown as "… 25%".
            // With an unknown total (0 or less) only the label is shown.
            case DOWNLOADING -> total > 0
                    ? host.tr("ui.launch.progress.update_downloading") + " " + (completed * 100L / total) + "%"
                    : host.tr("ui.launch.progress.update_downloading");
            case VERIFYING -> host.tr("ui.launch.progress.update_verifying");
            case APPLYING -> host.tr("ui.launch.progress.update_applying");
        };
    }

    /**
     * Primary launch action. A pending launcher update takes priority if one is available;
     * otherwise resolves the active account, enforces the launch access check, synchronises
     * the build if needed, prepares the runtime, refreshes the session, and starts Minecraft
     * on a background thread.
     */
    public void launchSelectedProfile() {
        if (state.pendingLauncherUpdate != null) {
            installPendingLauncherUpdate();
            return;
        }
        // While a game process is tracked, a second launch is refused and the summary is only
        // refreshed.
        if (state.activeMinecraftProcessId != Long.MIN_VALUE) {
            host.refreshLaunchSummary();
            return;
        }
        Account account = host.resolveAccount();
        // With no usable account the user is sent to the accounts page before any busy state is
        // set.
        if (account == null) {
            host.refreshLaunchSummary();
            host.setActivePage(Page.ACCOUNTS);
            return;
        }
        // The first decision is computed before going busy. If it cannot be verified remotely, the
        // launch stops right away and navigates only when the account is signed out.
        LaunchAccessDecision cachedAccess = LauncherBackendClient.launchAccessDecision(account);
        if (!cachedAccess.canVerifyRemotely()) {
            host.refreshLaunchSummary();
            LaunchFailures.openAccountsPageIfSignInRequired(host, cachedAccess);
            return;
        }
        LaunchStateTransitions.setLaunchBusy(host, state, host.tr("ui.launch.feedback.checking_access"));
        BackgroundTaskSupport.startDaemon("launch-installer", () -> {
            // Recorded so requestLaunchCancel on the FX thread can interrupt this worker.
            state.workerThread = Thread.currentThread();
            // Declared outside the try so the Exception handler passes the most recently refreshed
            // account to handleLaunchFailure.
            Account workingAccount = account;
            try {
                LaunchStateTransitions.ensureLaunchNotCancelled(state);
                workingAccount = pipelineCoordinator.refreshAccountAccess(workingAccount);
                LaunchStateTransitions.ensureLaunchNotCancelled(state);
                // Effectively final copies such as this one, initialBuildStatus and sessionAccount
                // exist because the lambdas cannot capture the reassigned variables.
                Account accessCheckedAccount = workingAccount;
                Platform.runLater(() -> {
                    // Swaps the originally resolved account for its refreshed copy in the UI's
                    // account list.
                    host.replaceManagedAccount(account, accessCheckedAccount);
                    host.populateAccounts();
                    host.refreshLaunchSummary();
                });
                // The access decision is computed again from the refreshed account. A refusal here
                // clears the busy state without error feedback and ends the worker by returning.
                LaunchAccessDecision refreshedAccess = LauncherBackendClient.launchAccessDecision(accessCheckedAccount);
                if (!refreshedAccess.isAllowed()) {
                    Platform.runLater(() -> {
                        LaunchStateTransitions.clearLaunchBusy(host, state);
                        host.refreshLaunchSummary();
                        LaunchFailures.openAccountsPageIfSignInRequired(host, refreshedAccess);
                    });
                    return;
                }

                ModpackSynchronizer.BuildStatus buildStatus = pipelineCoordinator.inspectBuildStatus();
                LaunchStateTransitions.ensureLaunchNotCancelled(state);
                ModpackSynchronizer.BuildStatus initialBuildStatus = buildStatus;
                Platform.runLater(() -> {
                    state.cachedBuildStatus = initialBuildStatus;
                    host.updateBuildStatusSummary(initialBuildStatus);
                    host.refreshLaunchSummary();
                });

                // A sync runs when the build is not ready or is out of date. activeWork switches
                // to BUILD_SYNC so the button style shows sync progress with progressFraction.
                if (!buildStatus.ready() || buildStatus.requiresUpdate()) {
                    state.activeWork = LaunchState.Work.BUILD_SYNC;
                    Platform.runLater(() -> {
                        host.setLaunchFeedback(host.tr("ui.launch.feedback.updating_build"), false);
                        host.refreshLaunchActionButtonStyle();
                    });
                    ModpackSynchronizer.SyncSummary summary = pipelineCoordinator.syncBuildWithProgress(progress -> {
                        // The cancel check inside the progress callback lets a cancel end the sync
                        // partway through, not only after it.
                        LaunchStateTransitions.ensureLaunchNotCancelled(state);
                        state.progressFraction = progress.fraction();
                        Platform.runLater(() -> {
                            host.setLaunchFeedback(progress.message(), false);
                            host.refreshLaunchActionButtonStyle();
                        });
                    });
                    LaunchStateTransitions.ensureLaunchNotCancelled(state);
                    // Back to LAUNCH once the sync returns, before the build is inspected again.
                    state.activeWork = LaunchState.Work.LAUNCH;
                    Platform.runLater(host::refreshLaunchActionButtonStyle);
                    ModpackSynchronizer.BuildStatus refreshedBuildStatus = pipelineCoordinator.inspectBuildStatus();
                    LaunchStateTransitions.ensureLaunchNotCancelled(state);
                    buildStatus = refreshedBuildStatus;
                    Platform.runLater(() -> {
                        state.cachedBuildStatus = refreshedBuildStatus;
                        host.updateBuildStatusSummary(refreshedBuildStatus);
                        host.refreshOptionalMods();
                        host.refreshLaunchSummary();
                        // "build_updated" is shown when at least one file was downloaded or
                        // removed. Otherwise the sync only confirmed the build, and
                        // "build_checked" is shown.
                        String text = (summary.downloaded() > 0 || summary.removed() > 0)
                                ? host.tr("ui.launch.feedback.build_updated")
                                : host.tr("ui.launch.feedback.build_checked");
                        host.setLaunchFeedback(text, false);
                    });
                    // If the build is still not usable after a sync, this throws. The Exception
                    // handler treats it as an ordinary failure whose summary carries the
                    // translated text.
                    if (!refreshedBuildStatus.ready() || refreshedBuildStatus.requiresUpdate()) {
                        throw new IllegalStateException(host.tr("ui.launch.feedback.build_not_ready"));
                    }
                }

                Platform.runLater(() -> host.setLaunchFeedback(host.tr("ui.launch.feedback.preparing_local"), false));
                pipelineCoordinator.prepareRuntime(message -> {
                    LaunchStateTransitions.ensureLaunchNotCancelled(state);
                    Platform.runLater(() -> host.setLaunchFeedback(message, false));
                });
                LaunchStateTransitions.ensureLaunchNotCancelled(state);
                Platform.runLater(host::refreshOptionalMods);

                Platform.runLater(() -> host.setLaunchFeedback(host.tr("ui.launch.feedback.refreshing_session"), false));
                // A second refresh, this time of the launcher session, done after the runtime is
                // prepared.
                workingAccount = pipelineCoordinator.refreshLauncherSession(workingAccount);
                LaunchStateTransitions.ensureLaunchNotCancelled(state);
                Account sessionAccount = workingAccount;
                Platform.runLater(() -> {
                    // Replaces the account installed by the earlier runLater. Both tasks run in
                    // posting order on the FX thread, so accessCheckedAccount is already in the
                    // list when this replacement runs.
                    host.replaceManagedAccount(accessCheckedAccount, sessionAccount);
                    host.populateAccounts();
                    host.refreshLaunchSummary();
                    host.setLaunchFeedback(host.tr("ui.launch.feedback.preparing_minecraft"), false);
                });

                LaunchOptions options = host.currentLaunchOptions();
                // No preferred runtime is passed when the option is absent or getIfEnabled returns
                // null.
                JavaRuntime preferredRuntime = options.javaRuntime != null ? options.javaRuntime.getIfEnabled() : null;
                LoaderInstallationResult installation = pipelineCoordinator.ensureRuntimeInstalled(
                        preferredRuntime,
                        message -> {
                            LaunchStateTransitions.ensureLaunchNotCancelled(state);
                            Platform.runLater(() -> host.setLaunchFeedback(message, false));
                        }
                );
                LaunchStateTransitions.ensureLaunchNotCancelled(state);
                state.activeRuntimeTarget = installation.runtimeTarget();

                pipelineCoordinator.applyRuntimeOptions(options, installation);
                LaunchStateTransitions.ensureLaunchNotCancelled(state);

                // Uses the session-refreshed account, the same one later passed to the global
                // launch context.
                pipelineCoordinator.ensureAuthlibInjector(sessionAccount, message -> {
                    LaunchStateTransitions.ensureLaunchNotCancelled(state);
                    Platform.runLater(() -> host.setLaunchFeedback(message, false));
                });
                LaunchStateTransitions.ensureLaunchNotCancelled(state);

                pipelineCoordinator.applyGlobalLaunchContext(options, sessionAccount);

                Platform.runLater(() -> host.setLaunchFeedback(host.tr("ui.launch.feedback.starting_game"), false));

                LaunchStateTransitions.ensureLaunchNotCancelled(state);
                // Only the launch itself remains after this point. The listener is handed to the
                // FX thread, where the process is tracked before the busy state is cleared.
                ProcessListener listener = pipelineCoordinator.launch(pipelineCoordinator.buildRuntimeProfile(installation));
                Platform.runLater(() -> {
                    MinecraftProcessMonitor.monitorMinecraftProcess(host, state, listener);
                    LaunchStateTransitions.clearLaunchBusy(host, state);
                    host.refreshLaunchSummary();
                });
            } catch (LaunchCancelledException e) {
                LaunchFailures.handleLaunchCancelled(host, state);
            } catch (Exception e) {
                // A download or request cut short by the cancel's interrupt fails as an
                // IOException; after a cancel request it still ends as cancelled.
                if (state.cancelRequested) {
                    LaunchFailures.handleLaunchCancelled(host, state);
                    return;
                }
                // workingAccount holds whichever refresh last succeeded, so the session can be
                // cleared on the right account.
                LaunchFailures.handleLaunchFailure(logger, host, state, e, workingAccount);
            } catch (Throwable t) {
                // Errors and other non-Exception throwables end here, and they are reported even
                // after a cancel request.
                LaunchFailures.handleFatalLaunchFailure(logger, host, state, t);
            }
        });
    }

    public void updateLaunchActionAvailability() {
        LaunchStateTransitions.updateLaunchActionAvailability(host, state);
    }

    /**
     * Callbacks that reach the UI owner. Most are posted with Platform.runLater, but tr,
     * currentLaunchOptions, summarizeException, shouldInvalidateManagedSession and
     * clearManagedAccountSession are also called directly on the worker thread.
     */
    public interface Host {
        Account resolveAccount();

        void refreshLaunchSummary();

        void populateAccounts();

        void replaceManagedAccount(Account oldAccount, Account newAccount);

        void updateBuildStatusSummary(ModpackSynchronizer.BuildStatus buildStatus);

        void refreshOptionalMods();

        LaunchOptions currentLaunchOptions();

        boolean shouldInvalidateManagedSession(Exception exception);

        Account clearManagedAccountSession(Account account);

        void setActivePage(Page page);

        void setLaunchFeedback(String message, boolean error);

        String resolveIdleLaunchFeedback(String fallback);

        void refreshLaunchActionButtonStyle();

        String tr(String key, Object... args);

        String summarizeException(Exception exception);
    }
}
