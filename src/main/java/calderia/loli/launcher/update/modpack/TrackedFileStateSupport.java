/*
 * Checks tracked files against the disk, using the recorded size and modification time as a
 * shortcut and the SHA-256 hash otherwise, and builds tracked entries from files on disk.
 */
package calderia.loli.launcher.update.modpack;

import java.io.File;
import java.util.List;

public final class TrackedFileStateSupport {
    private TrackedFileStateSupport() {
    }

    /**
     * A file counts once if it is absent, its hash differs or hashing fails; entries with no path
     * are skipped, so an empty list gives 0.
     */
    static int countMissingTrackedFiles(List<TrackedFileState> trackedFiles) {
        int missingFiles = 0;
        for (TrackedFileState trackedFile : trackedFiles) {
            if (trackedFile == null || trackedFile.relativePath() == null || trackedFile.relativePath().isBlank()) {
                continue;
            }

            File file = ModpackFileSupport.resolveManagedFile(trackedFile.relativePath());
            if (!file.isFile()) {
                missingFiles++;
                continue;
            }

            if (matchesTrackedMetadata(trackedFile, file)) {
                continue;
            }

            // Metadata differs, so fall back to comparing the content hash
            try {
                String currentHash = ModpackFileSupport.calculateSha256(file.toPath());
                if (!trackedFile.sha256().equalsIgnoreCase(currentHash)) {
                    missingFiles++;
                }
            } catch (Exception ignored) {
                // A read error, or a missing recorded hash, ends up here and counts the file as
                // changed.
                missingFiles++;
            }
        }

        return missingFiles;
    }

    static boolean matchesTrackedMetadata(TrackedFileState trackedFile, File file) {
        if (trackedFile == null || file == null || !file.isFile()) {
            return false;
        }

        // A zero or negative size or time means the metadata cannot be used, so empty files and
        // entries built for absent files are always hashed.
        if (trackedFile.size() <= 0L || trackedFile.lastModifiedMillis() <= 0L) {
            return false;
        }

        return trackedFile.size() == file.length() && trackedFile.lastModifiedMillis() == file.lastModified();
    }

    /**
     * A missing or null file gets size and time 0, which the metadata check above rejects.
     */
    static TrackedFileState trackedFileState(String relativePath, String sha256, File file) {
        return new TrackedFileState(
                relativePath,
                sha256,
                file != null && file.exists() ? file.length() : 0L,
                file != null && file.exists() ? file.lastModified() : 0L
        );
    }
}
