/*
 * Chooses the button's colour style from LaunchState by testing conditions in order, so the first
 * match wins. For example, a pending launcher update gives the update style unless an error, a
 * cancel, or busy with no work came first.
 */
package calderia.loli.ui.launcher.launch.view;

import calderia.loli.ui.launcher.launch.state.LaunchState;
import calderia.loli.ui.theme.ColorStyle;

public final class LaunchActionButtonStyle {

    private LaunchActionButtonStyle() {
    }

    public static ColorStyle.ButtonStyle resolve(LaunchState state, ColorStyle styles) {
        // && binds tighter than ||, so this reads errorState || cancelRequested || (busy &&
        // activeWork == NONE).
        if (state.errorState || state.cancelRequested || state.busy && state.activeWork == LaunchState.Work.NONE) {
            return styles.close;
        }
        if (state.pendingLauncherUpdate != null || state.activeWork == LaunchState.Work.LAUNCHER_UPDATE) {
            return styles.update;
        }
        if (state.activeWork == LaunchState.Work.BUILD_SYNC) {
            return styles.account;
        }
        if (state.busy) {
            return styles.close;
        }
        if (state.activeMinecraftProcessId != Long.MIN_VALUE) {
            return styles.close;
        }
        if (state.cachedBuildStatus != null && state.cachedBuildStatus.requiresUpdate()) {
            return styles.account;
        }
        return styles.launch;
    }
}
