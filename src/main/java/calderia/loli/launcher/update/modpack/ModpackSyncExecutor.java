/*
 * Applies a manifest to the game folder in two steps: synchronizeManifestFiles asks
 * ModpackFileSyncPolicy what to do with each file, downloads where needed and builds the next
 * tracked-file map, then removeStaleTrackedFiles takes that map and deletes previously tracked
 * files missing from it. Progress is reported as byte-weighted fractions, and the caller's
 * seededPaths set is updated in place.
 */
package calderia.loli.launcher.update.modpack;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.modpack.ModpackFile;

public final class ModpackSyncExecutor {
    private ModpackSyncExecutor() {
    }

    /**
     * seededPaths must be mutable since seed-once paths are added to it; a manifest path that
     * escapes the game folder makes resolveManagedFile throw, which aborts the whole loop.
     */
    static SyncResult synchronizeManifestFiles(
            List<ModpackFile> manifestFiles,
            Map<String, TrackedFileState> previousTrackedFiles,
            Set<String> seededPaths,
            Consumer<ModpackProgress> statusConsumer,
            List<String> legacyAutoSyncRoots,
            List<String> legacySeedOnceRoots) throws IOException {
        Map<String, TrackedFileState> nextTrackedFiles = new HashMap<>();
        int downloaded = 0;
        int skipped = 0;
        int total = manifestFiles.size();
        int index = 0;

        // Progress is weighted by bytes, so it also advances while a single large file downloads.
        long totalBytes = manifestFiles.stream().mapToLong(ModpackFile::size).sum();
        long completedBytes = 0L;

        for (ModpackFile file : manifestFiles) {
            index++;
            String relativePath = ModpackFileSupport.normalizeRelativePath(file.relativePath());
            File target = ModpackFileSupport.resolveManagedFile(relativePath);

            ModpackManifestSupport.SyncMode mode = ModpackManifestSupport.syncModeOf(file, legacyAutoSyncRoots, legacySeedOnceRoots);
            // Copied into effectively final locals so the download progress lambdas can capture
            // them; with sizes 100 and 300, the second file starts at 100/400 = 0.25 and reports
            // 0.625 after 150 bytes arrive.
            long bytesBeforeThisFile = completedBytes;
            int fileNumber = index;

            if (mode == ModpackManifestSupport.SyncMode.SYNC) {
                statusConsumer.accept(ModpackProgress.of(
                        "Syncing mods " + index + "/" + total + ": " + target.getName(),
                        bytesBeforeThisFile, totalBytes));
            }

            TrackedFileState previousTrackedFile = previousTrackedFiles.get(relativePath);
            // target::isFile is consulted only for a seed-once file not yet seeded, and the
            // hashing supplier only for a SYNC file whose tracked state does not match.
            FileSyncDecision decision = ModpackFileSyncPolicy.decide(
                    mode,
                    seededPaths.contains(relativePath),
                    target::isFile,
                    () -> hasMatchingTrackedState(previousTrackedFile, file, target),
                    () -> targetHasExpectedHash(file, target));

            switch (decision.action()) {
                case SKIP -> {
                    // A skipped seed-once file, including one that already existed locally, is
                    // recorded as seeded; a skipped SYNC file gets fresh tracked state from the
                    // file on disk.
                    if (mode == ModpackManifestSupport.SyncMode.SEED_ONCE) {
                        seededPaths.add(relativePath);
                    } else {
                        nextTrackedFiles.put(relativePath, TrackedFileStateSupport.trackedFileState(relativePath, file.sha256(), target));
                    }
                    skipped++;
                }
                case SEED -> {
                    // First download of a seed-once file.
                    downloadManagedFile(file, target, transferred -> statusConsumer.accept(ModpackProgress.of(
                            "Downloading initial files " + fileNumber + "/" + total + ": " + target.getName(),
                            bytesBeforeThisFile + transferred, totalBytes)));
                    seededPaths.add(relativePath);
                    downloaded++;
                }
                case DOWNLOAD -> {
                    downloadManagedFile(file, target, transferred -> statusConsumer.accept(ModpackProgress.of(
                            "Syncing mods " + fileNumber + "/" + total + ": " + target.getName(),
                            bytesBeforeThisFile + transferred, totalBytes)));
                    nextTrackedFiles.put(relativePath, TrackedFileStateSupport.trackedFileState(relativePath, file.sha256(), target));
                    downloaded++;
                }
                // Ignored files enter neither map nor count, so a file tracked last run and now
                // ignored becomes a stale candidate if it lies inside a sync root.
                case IGNORE -> {
                }
            }

            // Floor the declared size at zero so a malformed manifest cannot regress the progress bar.
            completedBytes += Math.max(0L, file.size());
        }

        return new SyncResult(nextTrackedFiles, downloaded, skipped);
    }

    /**
     * Deletes each previously tracked file that is absent from the new map and inside a sync root,
     * counting only files actually removed; paths containing ".." never pass the root check.
     */
    static int removeStaleTrackedFiles(
            Map<String, TrackedFileState> previousTrackedFiles,
            Map<String, TrackedFileState> nextTrackedFiles,
            List<String> syncRoots) throws IOException {
        int removed = 0;

        for (TrackedFileState trackedFile : previousTrackedFiles.values()) {
            if (nextTrackedFiles.containsKey(trackedFile.relativePath())) {
                continue;
            }
            if (!ModpackFileSupport.isWithinManagedRoots(trackedFile.relativePath(), syncRoots)) {
                continue;
            }

            File staleFile = ModpackFileSupport.resolveManagedFile(trackedFile.relativePath());
            if (Files.deleteIfExists(staleFile.toPath())) {
                removed++;
                ModpackFileSupport.pruneEmptyParents(staleFile.getParentFile());
            }
        }

        return removed;
    }

    private static boolean hasMatchingTrackedState(TrackedFileState trackedFile, ModpackFile manifestFile, File target) {
        // False with no prior record; the recorded hash must also equal the manifest's current
        // hash, so a manifest update falls through to the content check even for an untouched
        // file.
        return trackedFile != null
                && TrackedFileStateSupport.matchesTrackedMetadata(trackedFile, target)
                && trackedFile.sha256().equalsIgnoreCase(manifestFile.sha256());
    }

    private static boolean targetHasExpectedHash(ModpackFile file, File target) {
        // A missing file or a hashing failure counts as a mismatch, which leads to a download.
        if (!target.isFile()) {
            return false;
        }

        try {
            String currentHash = ModpackFileSupport.calculateSha256(target.toPath());
            return file.sha256().equalsIgnoreCase(currentHash);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void downloadManagedFile(ModpackFile file, File target) throws IOException {
        downloadManagedFile(file, target, transferred -> {
        });
    }

    private static void downloadManagedFile(ModpackFile file, File target, LongConsumer transferredConsumer)
            throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        // The manifest size and hash go to the client with a single URL, and only the downloaded
        // byte count from its callback reaches the consumer.
        LauncherBackendClient.downloadVerifiedFile(
                List.of(file.downloadUrl()),
                target,
                file.size(),
                file.sha256(),
                (downloaded, total) -> transferredConsumer.accept(downloaded));
    }

    /**
     * nextTrackedFiles holds only SYNC files that were skipped or downloaded; downloaded counts
     * SEED and DOWNLOAD, skipped counts SKIP of either mode.
     */
    record SyncResult(
            Map<String, TrackedFileState> nextTrackedFiles,
            int downloaded,
            int skipped
    ) {
    }
}
