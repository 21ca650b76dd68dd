/*
 * Pairs a resolved runtime target with the Java runtime used to launch it. It also records whether
 * the files came from a backend snapshot or the local installer, with a free-text reason.
 */
package calderia.loli.minecraft.launch.loader;

import calderia.loli.minecraft.java.model.JavaRuntime;

public record LoaderInstallationResult(
    LoaderRuntimeTarget runtimeTarget,
    JavaRuntime runtime,
    RuntimeInstallationSource source,
    String sourceDetail
) {
    /**
     * Defaults the source to LOCAL_INSTALLER with a fixed detail text.
     */
    public LoaderInstallationResult(LoaderRuntimeTarget runtimeTarget, JavaRuntime runtime) {
        this(runtimeTarget, runtime, RuntimeInstallationSource.LOCAL_INSTALLER, "Prepared by local loader installer.");
    }

    public String minecraftVersion() {
        return runtimeTarget.minecraftVersion();
    }

    public GameLoader loader() {
        return runtimeTarget.loader();
    }

    public String loaderVersion() {
        return runtimeTarget.loaderVersion();
    }

    public String installedVersionId() {
        return runtimeTarget.installedVersionId();
    }

    /**
     * Returns a new record with the same target and runtime and leaves the receiver unchanged.
     */
    public LoaderInstallationResult withSource(RuntimeInstallationSource source, String sourceDetail) {
        return new LoaderInstallationResult(runtimeTarget, runtime, source, sourceDetail);
    }
}
