/*
 * Reads a modpack manifest into what the sync needs: each file's sync mode, the folders under
 * sync, a signature over the auto-synced entries and their count. A file's mode comes from its own
 * syncMode field when set, otherwise from the legacy root lists, and the signature, count and
 * derived roots all filter through that rule.
 */
package calderia.loli.launcher.update.modpack;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import calderia.loli.launcher.backend.modpack.ModpackFile;
import calderia.loli.launcher.backend.modpack.ModpackManifest;
import calderia.loli.launcher.backend.modpack.ModpackSyncPolicy;

public final class ModpackManifestSupport {
    enum SyncMode {
        SYNC,
        SEED_ONCE,
        IGNORE
    }

    record ManifestView(
            List<ModpackFile> files,
            List<String> syncRoots,
            String autoSyncManifestSignature,
            int autoSyncFileCount
    ) {
    }

    private ModpackManifestSupport() {
    }

    static ManifestView analyzeManifest(
            ModpackManifest manifest,
            List<String> legacyAutoSyncRoots,
            List<String> legacySeedOnceRoots) throws IOException {
        // A null manifest or null file list becomes an empty list, so ManifestView.files is never
        // null.
        List<ModpackFile> files = manifest == null || manifest.files() == null ? List.of() : manifest.files();
        String signature = buildAutoSyncManifestSignature(files, legacyAutoSyncRoots, legacySeedOnceRoots);
        int autoSyncFileCount = countAutoSyncFiles(files, legacyAutoSyncRoots, legacySeedOnceRoots);
        List<String> syncRoots = extractSyncRoots(manifest, files, legacyAutoSyncRoots, legacySeedOnceRoots);
        return new ManifestView(files, syncRoots, signature, autoSyncFileCount);
    }

    static SyncMode syncModeOf(
            ModpackFile file,
            List<String> legacyAutoSyncRoots,
            List<String> legacySeedOnceRoots) {
        String mode = file == null ? null : file.syncMode();
        if (mode != null && !mode.isBlank()) {
            // An explicit mode is trimmed and upper-cased; only SYNC and SEED_ONCE are recognized,
            // so any other value, such as "seed-once", means IGNORE.
            return switch (mode.trim().toUpperCase(Locale.ROOT)) {
                case "SYNC" -> SyncMode.SYNC;
                case "SEED_ONCE" -> SyncMode.SEED_ONCE;
                default -> SyncMode.IGNORE;
            };
        }

        String normalized = file == null ? "" : ModpackFileSupport.normalizeRelativePath(file.relativePath());
        // Without an explicit mode, legacy roots decide by path prefix; auto-sync roots are
        // checked first, so a path under both lists is SYNC.
        if (legacyAutoSyncRoots.stream().anyMatch(root -> normalized.equals(root) || normalized.startsWith(root + "/"))) {
            return SyncMode.SYNC;
        }
        if (legacySeedOnceRoots.stream().anyMatch(root -> normalized.equals(root) || normalized.startsWith(root + "/"))) {
            return SyncMode.SEED_ONCE;
        }
        return SyncMode.IGNORE;
    }

    /**
     * Keys are lower-cased, deduplicated and sorted, so "Shaders" and "shaders" yield one entry.
     */
    static List<String> collectOptionalKeys(List<ModpackFile> files) {
        return files.stream()
                .map(ModpackFile::optionalKey)
                .filter(value -> value != null && !value.isBlank())
                .map(value -> value.toLowerCase(Locale.ROOT))
                .distinct()
                .sorted()
                .toList();
    }

    /**
     * Keeps only files whose bucket is OPTIONAL in any letter case, paired with their
     * resolver-normalized key, in manifest order.
     */
    static List<OptionalFileState> collectOptionalFiles(List<ModpackFile> files) {
        return files.stream()
                .filter(file -> "OPTIONAL".equalsIgnoreCase(file.bucket()))
                .map(file -> new OptionalFileState(
                        file.relativePath(),
                        OptionalModKeyResolver.normalizeOptionalKey(file.optionalKey())
                ))
                .toList();
    }

    private static int countAutoSyncFiles(
            List<ModpackFile> files,
            List<String> legacyAutoSyncRoots,
            List<String> legacySeedOnceRoots) {
        return (int) files.stream()
                .filter(file -> syncModeOf(file, legacyAutoSyncRoots, legacySeedOnceRoots) == SyncMode.SYNC)
                .count();
    }

    /**
     * Hashes one line per SYNC file, "path|sha256|SYNC|key|bucket", sorted by normalized path and
     * joined with newlines, so reordering the manifest leaves the signature unchanged while any
     * change to a synced file's path, hash, key or bucket alters it.
     */
    private static String buildAutoSyncManifestSignature(
            List<ModpackFile> files,
            List<String> legacyAutoSyncRoots,
            List<String> legacySeedOnceRoots) throws IOException {
        String content = files.stream()
                .filter(file -> syncModeOf(file, legacyAutoSyncRoots, legacySeedOnceRoots) == SyncMode.SYNC)
                .sorted(Comparator.comparing(file -> ModpackFileSupport.normalizeRelativePath(file.relativePath())))
                .map(file -> ModpackFileSupport.normalizeRelativePath(file.relativePath())
                        + "|" + file.sha256()
                        + "|" + syncModeOf(file, legacyAutoSyncRoots, legacySeedOnceRoots).name()
                        + "|" + OptionalModKeyResolver.normalizeOptionalKey(file.optionalKey())
                        + "|" + (file.bucket() == null ? "" : file.bucket()))
                .collect(Collectors.joining("\n"));
        return ModpackFileSupport.calculateSha256(content);
    }

    /**
     * Roots come from manifest policies whose mode is SYNC when any exist; otherwise an empty file
     * list gives the legacy auto-sync roots and a non-empty one gives the first path segment of
     * each SYNC file.
     */
    private static List<String> extractSyncRoots(
            ModpackManifest manifest,
            List<ModpackFile> files,
            List<String> legacyAutoSyncRoots,
            List<String> legacySeedOnceRoots) {
        if (manifest != null && manifest.policies() != null && !manifest.policies().isEmpty()) {
            List<String> configuredRoots = manifest.policies().stream()
                    .filter(policy -> policy != null)
                    .filter(policy -> "SYNC".equalsIgnoreCase(policy.mode()))
                    .map(ModpackSyncPolicy::relativePath)
                    .map(ModpackFileSupport::normalizeRelativePath)
                    .filter(value -> !value.isBlank())
                    .distinct()
                    .sorted()
                    .toList();
            // Policies that exist but yield no usable SYNC root fall through to the derivation
            // below.
            if (!configuredRoots.isEmpty()) {
                return configuredRoots;
            }
        }

        if (files.isEmpty()) {
            return legacyAutoSyncRoots;
        }

        return files.stream()
                .filter(file -> syncModeOf(file, legacyAutoSyncRoots, legacySeedOnceRoots) == SyncMode.SYNC)
                .map(ModpackFile::relativePath)
                .map(ModpackManifestSupport::rootKeyForRelativePath)
                .filter(value -> !value.isBlank())
                .distinct()
                .sorted()
                .toList();
    }

    /**
     * Returns the first segment, "mods/a/b.jar" giving "mods"; a top-level file such as
     * "options.txt" becomes its own root.
     */
    private static String rootKeyForRelativePath(String relativePath) {
        String normalized = ModpackFileSupport.normalizeRelativePath(relativePath);
        int slashIndex = normalized.indexOf('/');
        return slashIndex >= 0 ? normalized.substring(0, slashIndex) : normalized;
    }

}
