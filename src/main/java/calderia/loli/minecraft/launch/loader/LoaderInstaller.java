/*
 * Contract for a per-loader installer: loader() lets callers pick the implementation, and
 * ensureInstalled prepares the target and reports the Java runtime used.
 */
package calderia.loli.minecraft.launch.loader;

import java.util.function.Consumer;

import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.utils.exceptions.LaunchException;

public interface LoaderInstaller {
    GameLoader loader();

    LoaderInstallationResult ensureInstalled(
        LoaderRuntimeTarget target,
        JavaRuntime preferredRuntime,
        Consumer<String> progressCallback
    ) throws LaunchException;
}
