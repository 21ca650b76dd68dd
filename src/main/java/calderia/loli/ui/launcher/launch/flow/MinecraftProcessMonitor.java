/*
 * Ties a launched game's process to LaunchState so the launcher knows when a game is running. It
 * records the process id and, once the process exits, resets the id on the FX thread. If no launch
 * work is busy at that point, it also clears the feedback text and refreshes the summary.
 */
package calderia.loli.ui.launcher.launch.flow;

import javafx.application.Platform;

import calderia.loli.minecraft.launch.ProcessListener;
import calderia.loli.ui.launcher.launch.state.LaunchState;

public final class MinecraftProcessMonitor {
    private MinecraftProcessMonitor() {
    }

    public static void monitorMinecraftProcess(LaunchFlow.Host host, LaunchState state, ProcessListener listener) {
        // A null listener leaves activeMinecraftProcessId as it was, so no game is treated as
        // running.
        if (listener == null) {
            return;
        }
        state.activeMinecraftProcessId = listener.processID;
        listener.minecraftInstance.onExit().thenRun(() -> Platform.runLater(() -> {
            // Ignores the exit if a newer process has replaced the tracked id in the meantime.
            if (state.activeMinecraftProcessId != listener.processID) {
                return;
            }
            state.activeMinecraftProcessId = Long.MIN_VALUE;
            // While other work is busy, its feedback is kept and not blanked.
            if (!state.busy) {
                host.setLaunchFeedback("", false);
                host.refreshLaunchSummary();
            }
        }));
    }
}
