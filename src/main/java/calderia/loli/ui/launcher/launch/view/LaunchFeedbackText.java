/*
 * Decides which launch feedback lines to show and shortens status text into a button label. Status
 * strings are matched by lowercase English substrings with Locale.ROOT. The order of the checks
 * decides the label when a text matches several of them.
 */
package calderia.loli.ui.launcher.launch.view;

import java.util.Locale;

import calderia.loli.ui.launcher.launch.state.LaunchState;
import calderia.loli.ui.launcher.launch.state.PrimaryActionPolicy;

public final class LaunchFeedbackText {

    private LaunchFeedbackText() {
    }

    /**
     * Error text shows whenever it is non-blank. Other text is hidden when blank or when it is a
     * routine state such as running, ready, already running, or a build-ready line.
     */
    public static boolean shouldShowLaunchFeedback(String text, boolean error) {
        if (error) {
            return text != null && !text.isBlank();
        }
        if (text == null || text.isBlank()) {
            return false;
        }
        String normalized = text.toLowerCase(Locale.ROOT);
        return !normalized.equals("running")
                && !normalized.equals("ready")
                && !normalized.contains("already running")
                && !normalized.startsWith("build is ready")
                && !normalized.startsWith("build ready");
    }

    /**
     * Null or blank input gives an empty string, and so does any reason mentioning already
     * running, so the idle line stays empty while a game is open.
     */
    public static String resolveIdleLaunchFeedback(String blockedReason) {
        if (blockedReason == null || blockedReason.isBlank()) {
            return "";
        }
        String normalized = blockedReason.toLowerCase(Locale.ROOT);
        return normalized.contains("already running") ? "" : blockedReason;
    }

    public static String compactLaunchButtonText(LaunchState state, LaunchView.Host host, String text, boolean error) {
        // While busy, the label is cancel, or cancelling once a cancel has been requested.
        if (state.busy) {
            return state.cancelRequested ? host.tr("ui.launch.action.cancelling") : host.tr("ui.launch.action.cancel");
        }
        // busy is passed as false because that case returned above; the policy then chooses among
        // the remaining actions using the cached access decision.
        PrimaryActionPolicy.PrimaryAction action = PrimaryActionPolicy.decide(
                false,
                state.activeMinecraftProcessId != Long.MIN_VALUE,
                state.pendingLauncherUpdate != null,
                error,
                state.cachedAccessDecision
        );
        switch (action) {
            case SHOW_RUNNING_GAME -> {
                return host.tr("ui.launch.action.stop_game");
            }
            case INSTALL_UPDATE -> {
                return host.tr("ui.launch.action.install_update");
            }
            case RETRY -> {
                return host.tr("ui.launch.action.retry");
            }
            case SIGN_IN -> {
                return host.tr("ui.launch.action.sign_in");
            }
            case RECHECK_ACCESS -> {
                return host.tr("ui.launch.action.recheck_access");
            }
            // LAUNCH falls through to map the status text onto a short label; CANCEL cannot occur
            // here because busy was passed as false.
            case LAUNCH -> {
            }
        }
        if (text == null || text.isBlank()) {
            return host.tr("ui.launch.action.launch");
        }
        String normalized = text.toLowerCase(Locale.ROOT);
        // A leftover cancel message maps back to plain launch; since this check runs first,
        // "Cancelled while downloading" gives launch, not downloading.
        if (normalized.contains("cancel")) {
            return host.tr("ui.launch.action.launch");
        }
        if (normalized.contains("checking")) {
            return host.tr("ui.launch.action.checking");
        }
        if (normalized.contains("installing")) {
            return host.tr("ui.launch.action.installing");
        }
        if (normalized.contains("syncing build") || normalized.contains("updating build")) {
            return host.tr("ui.launch.action.updating");
        }
        if (normalized.contains("refreshing session")) {
            return host.tr("ui.launch.action.authorizing");
        }
        if (normalized.contains("download")) {
            return host.tr("ui.launch.action.downloading");
        }
        if (normalized.contains("extract") || normalized.contains("prepare") || normalized.contains("preparing")) {
            return host.tr("ui.launch.action.preparing");
        }
        if (normalized.contains("launch requested") || normalized.contains("starting game") || normalized.contains("pid")) {
            return host.tr("ui.launch.action.starting");
        }
        if (normalized.contains("running")) {
            return host.tr("ui.launch.action.running");
        }
        // Unmatched text longer than 18 characters keeps its first 17 plus an ellipsis, so a
        // 25-character text becomes 20 characters.
        return text.length() > 18 ? text.substring(0, 17) + "..." : text;
    }
}
