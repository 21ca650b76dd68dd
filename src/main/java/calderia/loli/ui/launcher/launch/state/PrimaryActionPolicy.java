/*
 * Picks the one primary action for the launch button by checking conditions in a fixed priority.
 * The order is busy, then a running game, a pending update, an error, and finally the access
 * state. If none of these applies, the action is LAUNCH.
 */
package calderia.loli.ui.launcher.launch.state;

import calderia.loli.launcher.backend.auth.LaunchAccessDecision;

public final class PrimaryActionPolicy {

    private PrimaryActionPolicy() {
    }

    public enum PrimaryAction {
        CANCEL,
        SHOW_RUNNING_GAME,
        INSTALL_UPDATE,
        RETRY,
        SIGN_IN,
        RECHECK_ACCESS,
        LAUNCH
    }

    public static PrimaryAction decide(
            boolean busy,
            boolean gameRunning,
            boolean updatePending,
            boolean errorState,
            LaunchAccessDecision access
    ) {
        if (busy) {
            return PrimaryAction.CANCEL;
        }

        if (gameRunning) {
            return PrimaryAction.SHOW_RUNNING_GAME;
        }

        if (updatePending) {
            return PrimaryAction.INSTALL_UPDATE;
        }

        if (errorState) {
            return PrimaryAction.RETRY;
        }

        // A null decision falls through to LAUNCH. Only SIGNED_OUT, REFRESH_REQUIRED and DENIED
        // change the result; any other state also launches.
        if (access != null) {
            if (access.state() == LaunchAccessDecision.State.SIGNED_OUT) {
                return PrimaryAction.SIGN_IN;
            }

            if (access.state() == LaunchAccessDecision.State.REFRESH_REQUIRED
                    || access.state() == LaunchAccessDecision.State.DENIED) {
                return PrimaryAction.RECHECK_ACCESS;
            }
        }

        return PrimaryAction.LAUNCH;
    }
}
