/*
 * Moves LaunchState between idle and busy and keeps the action button in step. setLaunchBusy and
 * clearLaunchBusy reset the shared flags and then call updateLaunchActionAvailability. That method
 * asks the backend for an access decision, caches it in the state, enables or disables the button,
 * and refreshes its style and idle feedback. Worker code calls ensureLaunchNotCancelled between
 * steps so it stops on a cancel request or a thread interrupt.
 */
package calderia.loli.ui.launcher.launch.state;

import javafx.scene.Cursor;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.auth.LaunchAccessDecision;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.launch.flow.LaunchCancelledException;
import calderia.loli.ui.launcher.launch.flow.LaunchFlow;

public final class LaunchStateTransitions {

    private LaunchStateTransitions() {
    }

    /**
     * Returns early until the action button node has been bound.
     */
    public static void updateLaunchActionAvailability(LaunchFlow.Host host, LaunchState state) {
        if (state.actionButton == null) {
            return;
        }
        LaunchActionAvailability availability = resolveLaunchActionAvailability(host, state, host.resolveAccount());
        boolean gameRunning = state.activeMinecraftProcessId != Long.MIN_VALUE;
        // The button stays clickable while busy or while a game runs, even when access would block
        // a new launch.
        boolean interactive = isActionButtonInteractive(state.busy, gameRunning, availability.canRequestLaunch());
        state.actionButton.setDisable(!interactive);
        state.actionButton.setMouseTransparent(!interactive);
        state.actionButton.setCursor(interactive ? Cursor.HAND : Cursor.DEFAULT);
        // A disabled button is dimmed to 0.58 opacity; an interactive one stays fully opaque.
        state.actionButton.setOpacity(!interactive && !state.busy ? 0.58d : 1.0d);
        host.refreshLaunchActionButtonStyle();
        // Idle feedback is written only when no work runs and no error is set, so a blocked reason
        // never overwrites an error message.
        if (!state.busy && !state.errorState) {
            host.setLaunchFeedback(host.resolveIdleLaunchFeedback(availability.feedback()), false);
        }
    }

    public static void setLaunchBusy(LaunchFlow.Host host, LaunchState state, String text) {
        setLaunchBusy(host, state, text, LaunchState.Work.LAUNCH);
    }

    /**
     * Clears the cancel and error flags and resets progress before the refresh, so the helpers see
     * a fresh busy state. A null or blank text leaves the current feedback unchanged.
     */
    public static void setLaunchBusy(LaunchFlow.Host host, LaunchState state, String text, LaunchState.Work work) {
        state.busy = true;
        state.cancelRequested = false;
        state.errorState = false;
        state.activeWork = work;
        state.progressFraction = -1.0d;
        updateLaunchActionAvailability(host, state);
        if (text != null && !text.isBlank()) {
            host.setLaunchFeedback(text, false);
        }
    }

    public static void clearLaunchBusy(LaunchFlow.Host host, LaunchState state) {
        state.busy = false;
        state.cancelRequested = false;
        state.workerThread = null;
        state.activeWork = LaunchState.Work.NONE;
        state.progressFraction = -1.0d;
        // errorState is not reset here, so after a failure the refresh skips the idle feedback and
        // the error text stays visible.
        updateLaunchActionAvailability(host, state);
    }

    /**
     * isInterrupted does not clear the interrupt flag, so every later check on the same thread
     * also throws.
     */
    public static void ensureLaunchNotCancelled(LaunchState state) {
        if (state.cancelRequested || Thread.currentThread().isInterrupted()) {
            throw new LaunchCancelledException();
        }
    }

    static boolean isActionButtonInteractive(boolean busy, boolean gameRunning, boolean canRequestLaunch) {
        return busy || gameRunning || canRequestLaunch;
    }

    private static LaunchActionAvailability resolveLaunchActionAvailability(LaunchFlow.Host host, LaunchState state, Account account) {
        // A running game returns the already-running text without a backend call, so the cached
        // access decision keeps its previous value.
        if (state.activeMinecraftProcessId != Long.MIN_VALUE) {
            return new LaunchActionAvailability(false, host.tr("ui.launch.status.already_running"));
        }

        LaunchAccessDecision access = LauncherBackendClient.launchAccessDecision(account);
        // The cached decision lets PrimaryActionPolicy and the button text choose sign-in or
        // recheck without asking the backend again.
        state.cachedAccessDecision = access;
        String feedback = switch (access.reason()) {
            case NONE -> "";
            case SIGN_IN_REQUIRED -> host.tr("ui.launch.status.sign_in");
            case ACCESS_VERIFICATION_REQUIRED -> host.tr("ui.launch.status.verification_required");
            case ACCOUNT_BLOCKED -> host.tr("ui.launch.status.blocked");
            case REQUIRED_ROLE_MISSING -> host.tr("ui.launch.status.role");
            case JOIN_DISABLED -> host.tr("ui.launch.status.disabled");
            case ACCOUNT_INACTIVE -> host.tr("ui.launch.status.unavailable_account");
        };
        // Whether a launch can be requested follows canVerifyRemotely, whichever reason text is
        // shown.
        return new LaunchActionAvailability(access.canVerifyRemotely(), feedback);
    }

    private record LaunchActionAvailability(boolean canRequestLaunch, String feedback) {
    }
}
