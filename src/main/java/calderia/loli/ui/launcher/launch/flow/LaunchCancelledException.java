/*
 * Unchecked exception that LaunchFlow's worker catches to end a launch as cancelled, not failed.
 */
package calderia.loli.ui.launcher.launch.flow;

public final class LaunchCancelledException extends RuntimeException {
    public LaunchCancelledException() {
        super("Launch cancelled");
    }
}
