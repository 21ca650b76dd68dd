/*
 * Brings the installed runtime in line with a manifest and records the result. syncFiles reads the
 * saved state, lets the package installer bootstrap, then checks each manifest file in order,
 * keeping or downloading it. Finally it writes a new state built only from this manifest's files.
 */
package calderia.loli.minecraft.launch.runtime;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import calderia.loli.launcher.backend.runtime.RuntimeFile;
import calderia.loli.launcher.backend.runtime.RuntimeManifest;

import org.apache.logging.log4j.Logger;

final class RuntimeSyncExecutor {

    /**
     * Stored with each state. A saved state with any other value is not the same snapshot, so
     * every file goes through the full size and hash check.
     */
    private static final int VALIDATION_VERSION = 2;

    private RuntimeSyncExecutor() {}

    static RuntimeSyncStats syncFiles(RuntimeManifest manifest,
                                      Consumer<String> progress,
                                      Logger logger) throws IOException {
        // The state is read before the package bootstrap, so files the package rewrites are
        // compared against their old records; a changed size or timestamp sends them to the hash
        // check.
        LocalRuntimeState localState = RuntimeStateStore.read(logger);
        boolean sameRuntime = isSameRuntimeSnapshot(manifest, localState);
        RuntimePackageInstaller.bootstrapIfUseful(manifest, progress, logger);
        Map<String, LocalRuntimeFileState> nextStateFiles = new LinkedHashMap<>();

        int downloaded = 0;
        int reused = 0;
        int total = manifest.files().size();

        for (int index = 0; index < total; index++) {
            RuntimeFile file = manifest.files().get(index);
            // A path outside the launcher root or a failed download throws and ends the sync
            // before the state is written, so the previous state file remains.
            File target = RuntimeFileSupport.resolveTarget(file.relativePath());

            if (RuntimeFileSupport.canReuseFile(file, target, localState, sameRuntime)) {
                nextStateFiles.put(file.relativePath(), RuntimeFileSupport.toLocalRuntimeFileState(target));
                reused++;
            } else {
                progress.accept("Repairing game runtime " + (index + 1) + "/" + total + ": " + target.getName());
                RuntimeFileSupport.downloadRuntimeFile(file, target);
                nextStateFiles.put(file.relativePath(), RuntimeFileSupport.toLocalRuntimeFileState(target));
                downloaded++;
            }
        }

        RuntimeStateStore.write(new LocalRuntimeState(
                manifest.runtimeId(),
                manifest.installedVersionId(),
                manifest.runtimeSha256(),
                VALIDATION_VERSION,
                nextStateFiles
        ));

        return new RuntimeSyncStats(downloaded, reused, total);
    }

    private static boolean isSameRuntimeSnapshot(RuntimeManifest manifest, LocalRuntimeState localState) {
        return localState != null
                && manifest.runtimeSha256().equalsIgnoreCase(localState.runtimeSha256())
                && manifest.runtimeId().equalsIgnoreCase(localState.runtimeId())
                && manifest.installedVersionId().equalsIgnoreCase(localState.installedVersionId())
                && localState.validationVersion() == VALIDATION_VERSION;
    }

    /**
     * When returned, downloaded plus reused always equals total, since each file increments
     * exactly one counter.
     */
    record RuntimeSyncStats(int downloaded, int reused, int total) {}
}
