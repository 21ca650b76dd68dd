/*
 * Prepares the game runtime from the launcher backend's runtime manifest, or returns a fallback
 * outcome that sends the launch to the loader installer. The manifest is fetched first. It is then
 * checked against the requested target (loader and Minecraft version) and against the current
 * platform. Only after those checks pass are files synced and the result validated. Manifest fetch
 * errors the helper judges non-hard, target mismatches and platform mismatches return a fallback
 * with a reason. Hard manifest failures and any sync or validation error throw LaunchException.
 */
package calderia.loli.minecraft.launch.runtime;

import java.util.Optional;
import java.util.function.Consumer;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.runtime.RuntimeManifest;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeTarget;
import calderia.loli.utils.exceptions.LaunchException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class RuntimeSynchronizer {
    private static final Logger logger = LogManager.getLogger(RuntimeSynchronizer.class);

    private RuntimeSynchronizer() {
    }

    /**
     * A null expectedTarget skips both target checks, so any manifest target is accepted. On
     * success the outcome carries the manifest's target, not the requested one, so a differing
     * loader version from the manifest wins.
     */
    public static RuntimeSyncOutcome syncRuntime(LoaderRuntimeTarget expectedTarget, Consumer<String> progressCallback) throws LaunchException {
        // A null callback is replaced by a no-op, so the progress calls below and in the sync step
        // never need a null check.
        Consumer<String> progress = progressCallback == null ? message -> {
        } : progressCallback;
        RuntimeManifest manifest;
        try {
            manifest = LauncherBackendClient.getRuntimeManifest();
        } catch (Exception exception) {
            // The helper sorts fetch errors. A hard failure aborts the launch. Any other error,
            // such as an unreachable backend, only downgrades to the installer flow.
            if (RuntimeManifestFailureSupport.isHardManifestFailure(exception)) {
                throw new LaunchException("Runtime manifest verification failed.", exception);
            }
            logger.warn("Runtime manifest unavailable, falling back to legacy installer flow: {}", exception.toString());
            return RuntimeSyncOutcome.fallback("Runtime manifest unavailable: " + exception.getMessage());
        }

        LoaderRuntimeTarget manifestTarget = manifest.runtimeTarget();
        // Loader and Minecraft version must agree (version compared case-insensitively). The
        // loader version may differ and is handled below.
        if (expectedTarget != null && !acceptsManifestTarget(expectedTarget, manifestTarget)) {
            String fallbackReason = String.format(
                    "Runtime manifest target %s for Minecraft %s does not match requested target %s for Minecraft %s.",
                    manifestTarget.displayName(),
                    manifestTarget.minecraftVersion(),
                    expectedTarget.displayName(),
                    expectedTarget.minecraftVersion()
            );
            logger.warn("{} Falling back to loader installer.", fallbackReason);
            return RuntimeSyncOutcome.fallback(fallbackReason);
        }

        // Reaching here means the loader and Minecraft version already match. A loader version
        // difference is logged and then accepted, so the manifest's version replaces the requested
        // one.
        if (expectedTarget != null && !matchesLoaderVersion(expectedTarget, manifestTarget)) {
            logger.info(
                    "Runtime manifest will update {} from {} to {}.",
                    manifestTarget.loader().displayName(),
                    expectedTarget.loaderVersion(),
                    manifestTarget.loaderVersion()
            );
        }

        // A null or blank platform in the manifest skips the platform check entirely. An UNKNOWN
        // parsed platform is also accepted on any machine.
        if (manifest.platform() != null && !manifest.platform().isBlank()) {
            RuntimePlatform currentPlatform = RuntimePlatform.current();
            RuntimePlatform manifestPlatform = manifest.runtimePlatform();
            if (manifestPlatform != RuntimePlatform.UNKNOWN && manifestPlatform != currentPlatform) {
                logger.warn("Runtime manifest platform {} does not match current platform {}. Falling back to loader installer.",
                        manifestPlatform.id(), currentPlatform.id());
                return RuntimeSyncOutcome.fallback(
                        "Runtime manifest platform " + manifestPlatform.id() + " does not match current platform " + currentPlatform.id() + ".");
            }
        }

        try {
            // Validation runs after the sync, so it checks the files as they sit on disk after
            // download or reuse.
            RuntimeSyncExecutor.RuntimeSyncStats stats = RuntimeSyncExecutor.syncFiles(manifest, progress, logger);
            RuntimeValidationSupport.validateRuntime(manifest);
            logger.info("Runtime sync finished. Downloaded: {}, reused: {}, total: {}",
                    stats.downloaded(),
                    stats.reused(),
                    stats.total());
            // The final message depends only on whether at least one file was downloaded: zero
            // downloads with some reused files reports "ready".
            progress.accept(stats.downloaded() > 0
                    ? "Game runtime updated."
                    : "Game runtime ready.");
            return RuntimeSyncOutcome.prepared(new RuntimeResult(manifest.runtimeTarget()));
        } catch (LaunchException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new LaunchException("Failed to repair Minecraft runtime", exception);
        }
    }

    public record RuntimeResult(LoaderRuntimeTarget runtimeTarget) {
    }

    /**
     * Exactly one state is meaningful. prepared has a result and an empty reason. fallback has no
     * result and a non-null reason, with null turned into an empty string.
     */
    public record RuntimeSyncOutcome(Optional<RuntimeResult> runtimeResult, String fallbackReason) {
        static RuntimeSyncOutcome prepared(RuntimeResult runtimeResult) {
            return new RuntimeSyncOutcome(Optional.of(runtimeResult), "");
        }

        static RuntimeSyncOutcome fallback(String fallbackReason) {
            return new RuntimeSyncOutcome(Optional.empty(), fallbackReason == null ? "" : fallbackReason);
        }

        public boolean prepared() {
            return runtimeResult.isPresent();
        }
    }

    /**
     * Loader enums are compared by identity. Minecraft versions ignore case, so "1.20.1" and
     * "1.20.1" with different letter case still match.
     */
    private static boolean acceptsManifestTarget(LoaderRuntimeTarget expected, LoaderRuntimeTarget actual) {
        return expected.loader() == actual.loader()
                && expected.minecraftVersion().equalsIgnoreCase(actual.minecraftVersion());
    }

    private static boolean matchesLoaderVersion(LoaderRuntimeTarget expected, LoaderRuntimeTarget actual) {
        return expected.loaderVersion().equalsIgnoreCase(actual.loaderVersion());
    }
}
