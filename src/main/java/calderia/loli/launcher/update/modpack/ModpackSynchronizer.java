/*
 * Brings the local modpack in line with the manifest fetched from the launcher backend and
 * prepares it for launch. A sync reads the saved local state and applies default-disabled settings
 * for newly seen optional mods. It then lets the sync executor process the manifest files and
 * remove stale ones, writes the new state, and runs the runtime step on that state. The runtime
 * step copies enabled optional mods from their stash into the mods folder, deletes disabled ones,
 * and clears unexpected files from the managed roots. Status checks and launch preparation depend
 * on the manifest signature saved by an earlier sync.
 */
package calderia.loli.launcher.update.modpack;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.modpack.ModpackFile;
import calderia.loli.launcher.backend.modpack.ModpackManifest;

public final class ModpackSynchronizer {
    /**
     * Passed to manifest analysis and the executor as the auto-sync roots; the runtime cleanup
     * also falls back to them when the saved state lists no sync roots.
     */
    private static final List<String> LEGACY_AUTO_SYNC_ROOTS = List.of("mods");
    /**
     * Passed to manifest analysis and the executor as the seed-once roots; seeded paths are
     * carried from one sync to the next in the saved state.
     */
    private static final List<String> LEGACY_SEED_ONCE_ROOTS = List.of("config", "defaultconfigs", "resourcepacks", "shaderpacks");
    /**
     * Empty, so the unexpected-file cleanup is given no preserved prefixes.
     */
    private static final List<String> PRESERVED_RUNTIME_PREFIXES = List.of();
    /**
     * Tracked files under this prefix form the stash the runtime step copies from into mods/ under
     * the same file name, or whose mods/ copy it deletes when disabled.
     */
    private static final String OPTIONAL_MOD_STASH_PREFIX = "mods/.optional_mods/";
    /**
     * This file and the state file below are both added to the allowed generated paths, so the
     * unexpected-file cleanup keeps them.
     */
    private static final String OPTIONAL_MODS_DISABLED_FILE = "config/optionalmods/disabled-mods.txt";
    private static final String MODPACK_STATE_FILE = "config/wlauncher/modpack-state.json";

    private ModpackSynchronizer() {
    }

    /**
     * Reports whether a sync is needed without changing any files. Example: the saved signature
     * matches the manifest case-insensitively but two tracked files are absent or changed, so the
     * result is requiresUpdate true, ready false, missingFiles 2.
     */
    public static BuildStatus inspectBuildStatus() throws IOException {
        ModpackManifest manifest = LauncherBackendClient.getModpackManifest();
        ModpackManifestSupport.ManifestView manifestView = ModpackManifestSupport.analyzeManifest(manifest, LEGACY_AUTO_SYNC_ROOTS, LEGACY_SEED_ONCE_ROOTS);
        String autoSyncManifestSignature = manifestView.autoSyncManifestSignature();
        LocalModpackState localState = ModpackStateStore.readLocalState();

        List<TrackedFileState> trackedFiles = localState != null && localState.files() != null
                ? localState.files()
                : List.of();
        int autoSyncFileCount = manifestView.autoSyncFileCount();
        // With no saved state or a blank signature, no sync has completed, so an update is
        // required; the last field then carries the manifest's auto-sync file count.
        if (localState == null || localState.manifestSha256() == null || localState.manifestSha256().isBlank()) {
            return new BuildStatus(true, false, trackedFiles.size(), autoSyncFileCount);
        }

        // Counts tracked files that are absent on disk or whose content no longer matches the
        // recorded hash.
        int missingFiles = TrackedFileStateSupport.countMissingTrackedFiles(trackedFiles);
        boolean manifestChanged = !autoSyncManifestSignature.equalsIgnoreCase(localState.manifestSha256());
        boolean requiresUpdate = manifestChanged || missingFiles > 0;
        return new BuildStatus(requiresUpdate, !requiresUpdate, trackedFiles.size(), missingFiles);
    }

    public static SyncSummary sync(Consumer<String> statusConsumer) throws IOException {
        // Adapts a plain-text consumer by forwarding only each progress message.
        return syncWithProgress(progress -> statusConsumer.accept(progress.message()));
    }

    public static SyncSummary syncWithProgress(Consumer<ModpackProgress> statusConsumer) throws IOException {
        ModpackManifest manifest = LauncherBackendClient.getModpackManifest();
        ModpackManifestSupport.ManifestView manifestView = ModpackManifestSupport.analyzeManifest(manifest, LEGACY_AUTO_SYNC_ROOTS, LEGACY_SEED_ONCE_ROOTS);
        List<ModpackFile> manifestFiles = manifestView.files();
        String autoSyncManifestSignature = manifestView.autoSyncManifestSignature();
        List<String> syncRoots = manifestView.syncRoots();

        LocalModpackState localState = ModpackStateStore.readLocalState();
        // The previous tracked files and seeded paths are taken from the saved state before the
        // executor runs; the previous map is kept for stale-file removal afterwards.
        Map<String, TrackedFileState> previousTrackedFiles = indexTrackedFiles(localState);
        Set<String> seededPaths = restoreSeededPaths(localState);
        // Runs before the state is rewritten, because it tells new optional keys from known ones
        // using the optional keys the previous state recorded.
        seedOptionalDefaults(manifestFiles, localState);

        ModpackSyncExecutor.SyncResult syncResult = ModpackSyncExecutor.synchronizeManifestFiles(
                manifestFiles,
                previousTrackedFiles,
                seededPaths,
                statusConsumer,
                LEGACY_AUTO_SYNC_ROOTS,
                LEGACY_SEED_ONCE_ROOTS
        );
        Map<String, TrackedFileState> nextTrackedFiles = syncResult.nextTrackedFiles();

        // Compares the previous and next tracked maps within the manifest's sync roots; this count
        // is added to the runtime step's removals in the summary.
        int removed = ModpackSyncExecutor.removeStaleTrackedFiles(previousTrackedFiles, nextTrackedFiles, syncRoots);
        LocalModpackState nextState = buildLocalState(
                autoSyncManifestSignature,
                manifestFiles,
                nextTrackedFiles,
                seededPaths,
                syncRoots
        );
        // The state is saved before the runtime step, so if that step throws, the new signature
        // and tracked files are already on disk.
        ModpackStateStore.writeLocalState(nextState);
        // Runtime messages are wrapped as plain progress messages for the same consumer.
        LocalRuntimeSummary runtimeSummary = prepareLocalRuntime(nextState, message -> statusConsumer.accept(ModpackProgress.message(message)));
        removed += runtimeSummary.removedUnexpectedFiles();

        // Reports completion as 1 of 1; the wording depends only on whether anything was
        // downloaded.
        statusConsumer.accept(ModpackProgress.of(syncResult.downloaded() > 0 ? "Build synced." : "Build is up to date.", 1L, 1L));
        return new SyncSummary(syncResult.downloaded(), syncResult.skipped(), removed);
    }

    private static Map<String, TrackedFileState> indexTrackedFiles(LocalModpackState localState) {
        Map<String, TrackedFileState> trackedFiles = new HashMap<>();
        if (localState == null || localState.files() == null) {
            return trackedFiles;
        }

        // Keyed by the relative path as stored; if two entries share a path, the later one wins.
        localState.files().forEach(file -> trackedFiles.put(file.relativePath(), file));
        return trackedFiles;
    }

    private static Set<String> restoreSeededPaths(LocalModpackState localState) {
        Set<String> seededPaths = new HashSet<>();
        if (localState == null || localState.seededPaths() == null) {
            return seededPaths;
        }

        // Null and blank entries are dropped, and the rest are normalized before use.
        localState.seededPaths().stream()
                .filter(value -> value != null && !value.isBlank())
                .map(ModpackFileSupport::normalizeRelativePath)
                .forEach(seededPaths::add);
        return seededPaths;
    }

    private static LocalModpackState buildLocalState(
            String manifestSignature,
            List<ModpackFile> manifestFiles,
            Map<String, TrackedFileState> nextTrackedFiles,
            Set<String> seededPaths,
            List<String> syncRoots
    ) {
        // Seeded paths and sync roots are sorted so the saved lists have a stable order, while
        // tracked files keep the map's iteration order. Optional keys and files come from the
        // current manifest, which is how the next sync tells newly seen optional mods apart.
        return new LocalModpackState(
                manifestSignature,
                new ArrayList<>(nextTrackedFiles.values()),
                ModpackManifestSupport.collectOptionalKeys(manifestFiles),
                ModpackManifestSupport.collectOptionalFiles(manifestFiles),
                seededPaths.stream().sorted().toList(),
                syncRoots.stream().sorted().toList()
        );
    }

    /**
     * Prepares a launch from the saved state alone, without contacting the backend. If no sync has
     * saved a signature, it changes nothing, reports that an update is required, and returns ready
     * false with zero counts.
     */
    public static LocalRuntimeSummary prepareRuntime(Consumer<String> statusConsumer) throws IOException {
        LocalModpackState localState = ModpackStateStore.readLocalState();
        if (localState == null || localState.manifestSha256() == null || localState.manifestSha256().isBlank()) {
            statusConsumer.accept("Build update required before launch.");
            return new LocalRuntimeSummary(false, 0, 0, 0);
        }

        return prepareLocalRuntime(localState, statusConsumer);
    }

    private static void seedOptionalDefaults(List<ModpackFile> manifestFiles, LocalModpackState localState) throws IOException {
        Set<String> disabledMods = ModpackStateStore.readLocalDisabledOptionalMods();
        Set<String> knownOptionalKeys = new HashSet<>();
        // Previously recorded keys are lower-cased with the root locale so they compare with
        // manifest keys regardless of case.
        if (localState != null && localState.optionalKeys() != null) {
            localState.optionalKeys().stream()
                    .filter(value -> value != null && !value.isBlank())
                    .map(value -> value.toLowerCase(Locale.ROOT))
                    .forEach(knownOptionalKeys::add);
        }

        // Only optional mods not seen before get their default-disabled state applied
        boolean changed = false;
        for (ModpackFile file : manifestFiles) {
            String optionalKey = file.optionalKey();
            if (optionalKey == null || optionalKey.isBlank()) {
                continue;
            }

            String normalizedKey = optionalKey.toLowerCase(Locale.ROOT);
            if (!knownOptionalKeys.contains(normalizedKey) && file.disabledByDefault()) {
                // add returns false for a key that is already disabled, so the file is rewritten
                // only when something new is disabled. Example: a manifest file with key JEI,
                // disabled by default and absent from the previous keys, adds jei. On the next
                // sync jei is known, so if it was later taken off the list, this step does not add
                // it back.
                if (disabledMods.add(normalizedKey)) {
                    changed = true;
                }
            }
        }

        if (changed) {
            ModpackStateStore.writeLocalDisabledOptionalMods(disabledMods);
        }
    }

    /**
     * The key the launch reads for the stashed optional mod of this file name: the one the last
     * sync recorded for it, else the one derived from the file name.
     */
    public static String optionalKeyOfStashedMod(String fileName) {
        // Reads the saved state on each call; the stash path is the stash prefix plus the file
        // name, and it is compared with each recorded path after normalizing that path.
        LocalModpackState localState = ModpackStateStore.readLocalState();
        String relativePath = OPTIONAL_MOD_STASH_PREFIX + fileName;
        // Entries whose normalized key is blank are skipped, so a later entry with the same path
        // can still match; if none matches, the first key candidate from the file name is used.
        // Missing state or a missing list also gives the file-name key.
        return (localState == null || localState.optionalFiles() == null ? List.<OptionalFileState>of() : localState.optionalFiles()).stream()
                .filter(file -> file != null && relativePath.equals(ModpackFileSupport.normalizeRelativePath(file.relativePath())))
                .map(file -> OptionalModKeyResolver.normalizeOptionalKey(file.optionalKey()))
                .filter(key -> !key.isBlank())
                .findFirst()
                .orElse(OptionalModKeyResolver.firstOptionalKeyCandidate(fileName));
    }

    private static LocalRuntimeSummary prepareLocalRuntime(LocalModpackState localState, Consumer<String> statusConsumer) throws IOException {
        // Disabled keys come from the disabled-mods file, which a sync may have just updated with
        // new default-disabled keys.
        Set<String> disabledMods = ModpackStateStore.readLocalDisabledOptionalMods();
        Map<String, String> optionalKeysByRelativePath = new HashMap<>();
        if (localState.optionalFiles() != null) {
            for (OptionalFileState optionalFile : localState.optionalFiles()) {
                if (optionalFile == null || optionalFile.relativePath() == null || optionalFile.relativePath().isBlank()) {
                    continue;
                }
                // Keys are trimmed and lower-cased to match the disabled list, under the same
                // normalized path the tracked files use. A blank key is not recorded, so the file
                // falls back to its file-name key below.
                if (optionalFile.optionalKey() != null && !optionalFile.optionalKey().isBlank()) {
                    optionalKeysByRelativePath.put(ModpackFileSupport.normalizeRelativePath(optionalFile.relativePath()), OptionalModKeyResolver.normalizeOptionalKey(optionalFile.optionalKey()));
                }
            }
        }

        // Tracked paths are taken as stored, without normalizing; the unexpected-file cleanup
        // treats these as expected.
        Set<String> manifestPaths = localState.files() == null
                ? new HashSet<>()
                : localState.files().stream()
                        .map(TrackedFileState::relativePath)
                        .filter(value -> value != null && !value.isBlank())
                        .collect(Collectors.toCollection(HashSet::new));
        // Starts with the two launcher-written files; the loop adds each enabled optional mod's
        // mods/ path so the cleanup below keeps it.
        Set<String> allowedGeneratedPaths = new HashSet<>();
        allowedGeneratedPaths.add(OPTIONAL_MODS_DISABLED_FILE);
        allowedGeneratedPaths.add(MODPACK_STATE_FILE);
        int activatedOptionalMods = 0;
        int removedDisabledOptionalMods = 0;

        // Optional mods are stashed outside the mods folder and copied in only when enabled
        for (TrackedFileState trackedFile : localState.files() == null ? List.<TrackedFileState>of() : localState.files()) {
            String relativePath = trackedFile.relativePath();
            if (relativePath == null || !relativePath.startsWith(OPTIONAL_MOD_STASH_PREFIX)) {
                continue;
            }

            File source = ModpackFileSupport.resolveManagedFile(relativePath);
            // The active copy goes directly in mods/ under the source's file name, so a stash
            // subfolder does not carry over.
            String activeRelativePath = "mods/" + source.getName();
            File target = ModpackFileSupport.resolveManagedFile(activeRelativePath);
            // Looks up the key by the path exactly as tracked; the file-name fallback is computed
            // on every iteration, even when a recorded key exists.
            String optionalKey = optionalKeysByRelativePath.getOrDefault(relativePath, OptionalModKeyResolver.firstOptionalKeyCandidate(source.getName()));
            // Example: a stash file jei-forge-1.20.1-15.2.0.jar with no recorded key falls back to
            // jei. If jei is in the disabled list, mods/jei-forge-1.20.1-15.2.0.jar is deleted;
            // otherwise it is copied in. A file with no usable key is treated as enabled.
            boolean enabled = optionalKey == null || optionalKey.isBlank() || !disabledMods.contains(optionalKey);

            if (enabled) {
                allowedGeneratedPaths.add(activeRelativePath);
                // Only copies that actually happen are counted and reported.
                if (ModpackFileSupport.copyIfChanged(source, target)) {
                    activatedOptionalMods++;
                    statusConsumer.accept("Applying optional mods: " + source.getName());
                }
                continue;
            }

            // A disabled mod's mods/ path is never added to the allowed paths. It is counted only
            // if a file was actually deleted, and only then are emptied parent folders pruned.
            if (Files.deleteIfExists(target.toPath())) {
                removedDisabledOptionalMods++;
                ModpackFileSupport.pruneEmptyParents(target.getParentFile());
            }
        }

        // A state without sync roots falls back to the mods root, so the cleanup still covers
        // mods/.
        List<String> managedSyncRoots = (localState.syncRoots() == null || localState.syncRoots().isEmpty())
                ? LEGACY_AUTO_SYNC_ROOTS
                : localState.syncRoots();
        // Runs after the optional-mod loop, because that loop fills in the allowed paths this
        // cleanup checks against.
        int removedUnexpectedFiles = ModpackFileSupport.removeUnexpectedManagedFiles(
                manifestPaths,
                allowedGeneratedPaths,
                managedSyncRoots,
                PRESERVED_RUNTIME_PREFIXES
        );
        return new LocalRuntimeSummary(true, activatedOptionalMods, removedDisabledOptionalMods, removedUnexpectedFiles);
    }

    /**
     * Counts for one sync; removed includes both stale tracked files and unexpected files.
     */
    public record SyncSummary(int downloaded, int skipped, int removed) {
    }

    /**
     * ready is the negation of requiresUpdate once a signature exists, and false before that.
     */
    public record BuildStatus(boolean requiresUpdate, boolean ready, int trackedFiles, int missingFiles) {
    }

    /**
     * ready is false only when no sync signature was saved, and in that case every count is zero.
     */
    public record LocalRuntimeSummary(boolean ready, int activatedOptionalMods, int removedDisabledOptionalMods, int removedUnexpectedFiles) {
    }
}
