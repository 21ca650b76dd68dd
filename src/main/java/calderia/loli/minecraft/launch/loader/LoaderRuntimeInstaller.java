/*
 * Makes a loader runtime ready, first trying a backend runtime snapshot and otherwise falling back
 * to the loader-specific local installer. Either way the outcome, tagged with its source and a
 * reason, is written to RuntimeInstallationStateStore before being returned. The ensureInstalled
 * overloads are synchronized on the class, so concurrent calls run one at a time.
 */
package calderia.loli.minecraft.launch.loader;

import java.util.List;
import java.util.function.Consumer;

import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.forge.ForgeInstaller;
import calderia.loli.minecraft.launch.neoforge.NeoForgeInstaller;
import calderia.loli.minecraft.launch.runtime.RuntimeSynchronizer;
import calderia.loli.utils.exceptions.LaunchException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LoaderRuntimeInstaller {
    private static final Logger logger = LogManager.getLogger(LoaderRuntimeInstaller.class);
    /**
     * Candidate installers; resolveInstaller picks the first whose loader() matches the target.
     */
    private static final List<LoaderInstaller> INSTALLERS = List.of(
        new ForgeInstaller(),
        new NeoForgeInstaller()
    );

    private LoaderRuntimeInstaller() {
    }

    public static synchronized LoaderInstallationResult ensureInstalled(
        JavaRuntime preferredRuntime,
        Consumer<String> progressCallback
    ) throws LaunchException {
        // Reads the target from system properties and the environment on each call, and allows
        // manifest sync.
        return ensureInstalled(CurrentLoaderRuntimeTarget.current(), preferredRuntime, progressCallback, true);
    }

    public static synchronized LoaderInstallationResult ensureInstalled(
        LoaderRuntimeTarget target,
        JavaRuntime preferredRuntime,
        Consumer<String> progressCallback
    ) throws LaunchException {
        return ensureInstalled(target, preferredRuntime, progressCallback, true);
    }

    public static synchronized LoaderInstallationResult ensureInstalled(
        LoaderRuntimeTarget target,
        JavaRuntime preferredRuntime,
        Consumer<String> progressCallback,
        boolean allowRuntimeManifestSync
    ) throws LaunchException {
        // A null callback is replaced by a no-op so the snapshot path can report progress
        // unconditionally.
        Consumer<String> progress = progressCallback == null ? text -> {
        } : progressCallback;
        // Becomes the source detail of a local install. When sync runs but its snapshot is not
        // used, the synchronizer's own reason replaces it.
        String fallbackReason = allowRuntimeManifestSync
            ? "Backend runtime manifest sync was not attempted."
            : "Backend runtime manifest sync is disabled for this installation.";
        if (allowRuntimeManifestSync) {
            RuntimeSynchronizer.RuntimeSyncOutcome preparedRuntime = RuntimeSynchronizer.syncRuntime(target, progress);
            if (preparedRuntime.prepared()) {
                // The snapshot's own target is used, which can differ from the requested one. A
                // prepared outcome must carry a runtime result, or orElseThrow fails.
                LoaderRuntimeTarget runtimeTarget = preparedRuntime.runtimeResult().orElseThrow().runtimeTarget();
                // Snapshot runtimes require Java 21 or newer.
                JavaRuntime runtime = LoaderInstallerSupport.resolveRuntime(preferredRuntime, 21, progress);
                logger.info("Using backend runtime snapshot {}", runtimeTarget.displayName());
                LoaderInstallationResult result = new LoaderInstallationResult(
                    runtimeTarget,
                    runtime,
                    RuntimeInstallationSource.BACKEND_RUNTIME_SNAPSHOT,
                    "Prepared from verified backend runtime snapshot."
                );
                RuntimeInstallationStateStore.write(result, logger);
                return result;
            }

            fallbackReason = preparedRuntime.fallbackReason();
            logger.warn("Using local loader installer because backend runtime snapshot was not used: {}", fallbackReason);
            progress.accept("Preparing game runtime locally...");
        }
        LoaderInstaller installer = resolveInstaller(target.loader());
        LoaderInstallationResult result = installer.ensureInstalled(target, preferredRuntime, progressCallback)
            .withSource(RuntimeInstallationSource.LOCAL_INSTALLER, fallbackReason);
        RuntimeInstallationStateStore.write(result, logger);
        return result;
    }

    public static LoaderRuntimeTarget currentTarget() {
        return CurrentLoaderRuntimeTarget.current();
    }

    /**
     * Throws LaunchException naming the loader when no entry in INSTALLERS reports that loader.
     */
    private static LoaderInstaller resolveInstaller(GameLoader loader) throws LaunchException {
        return INSTALLERS.stream()
            .filter(candidate -> candidate.loader() == loader)
            .findFirst()
            .orElseThrow(() -> new LaunchException("Launcher does not support " + loader.displayName() + " installation yet."));
    }
}
