/*
 * Snapshot of the last modpack sync, which ModpackStateStore saves and loads as JSON.
 */
package calderia.loli.launcher.update.modpack;

import java.util.List;

record LocalModpackState(
        String manifestSha256,
        List<TrackedFileState> files,
        List<String> optionalKeys,
        List<OptionalFileState> optionalFiles,
        List<String> seededPaths,
        List<String> syncRoots
) {
}
