/*
 * Builds the list of optional mods shown in the launcher and stores which ones are disabled. load
 * reads the disabled-key set, adds one entry per .jar or .zip file in mods/.optional_mods under
 * the standard root, then merges the OPTIONAL files of the backend modpack manifest. An alias map
 * from every state key to its entry's id lets a manifest file take over the matching local entry
 * instead of duplicating it, so the local pass must come first. If the manifest fetch fails, only
 * local entries appear.
 */
package calderia.loli.ui.launcher.mods.data;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.modpack.ModpackFile;
import calderia.loli.launcher.backend.modpack.ModpackManifest;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.launcher.update.modpack.ModpackSynchronizer;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.mods.model.OptionalModDescriptor;
import calderia.loli.ui.launcher.mods.model.OptionalModEntry;

public final class OptionalModsRepository {
    private final TranslationProvider translator;
    private final OptionalModsDescriptorService descriptorService;
    private final OptionalModsStateStore stateStore = new OptionalModsStateStore();

    public OptionalModsRepository(TranslationProvider translator) {
        this.translator = translator;
        this.descriptorService = new OptionalModsDescriptorService(translator);
    }

    /**
     * Both maps are keyed so that a later put under the same id replaces an earlier entry; the
     * merged values are sorted before returning.
     */
    public List<OptionalModEntry> load() throws Exception {
        Set<String> disabledMods = stateStore.readDisabled();
        Map<String, OptionalModEntry> entriesById = new HashMap<>();
        Map<String, String> canonicalIdsByAlias = new HashMap<>();

        loadLocalEntries(disabledMods, entriesById, canonicalIdsByAlias);
        loadManifestEntries(disabledMods, entriesById, canonicalIdsByAlias);

        return sort(entriesById.values().stream().toList());
    }

    /**
     * Every state key of the entry is removed first, so a key stored under any alias is cleared;
     * disabling then stores only entryId. For keys [foo, foo-mod] with "foo-mod" stored, enabling
     * removes it and disabling writes "foo".
     */
    public void setEnabled(OptionalModEntry entry, boolean enabled) throws Exception {
        Set<String> disabledMods = stateStore.readDisabled();
        entry.stateKeys().forEach(disabledMods::remove);
        if (!enabled) {
            disabledMods.add(entry.entryId());
        }
        stateStore.writeDisabled(disabledMods);
    }

    /**
     * Ties on display name are broken by the case-sensitive entry id so the order is stable;
     * Stream.toList returns an unmodifiable list.
     */
    public static List<OptionalModEntry> sort(List<OptionalModEntry> entries) {
        return entries.stream()
                .sorted(Comparator.comparing(OptionalModEntry::displayName, String.CASE_INSENSITIVE_ORDER).thenComparing(OptionalModEntry::entryId))
                .toList();
    }

    private void loadLocalEntries(
            Set<String> disabledMods,
            Map<String, OptionalModEntry> entriesById,
            Map<String, String> canonicalIdsByAlias
    ) {
        File[] files = optionalModFiles();
        if (files == null || files.length == 0) {
            return;
        }

        // Sorting by name makes the pass deterministic: when two files end up with the same
        // canonical id, the later name replaces the earlier entry.
        Arrays.sort(files, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        for (File sourceFile : files) {
            OptionalModDescriptor descriptor = descriptorService.describeOptionalModCached(sourceFile);
            List<String> stateKeys = descriptorService.buildStateKeys(sourceFile, descriptor);
            // The key the launch reads for this file leads, so it is the id stored when disabled,
            // even while the manifest can't be fetched.
            String launchKey = ModpackSynchronizer.optionalKeyOfStashedMod(sourceFile.getName());
            if (!launchKey.isBlank()) {
                stateKeys.remove(launchKey);
                stateKeys.addFirst(launchKey);
            }
            String canonicalEntryId = stateKeys.isEmpty() ? OptionalModNaming.normalizeEntryId(sourceFile.getName()) : stateKeys.getFirst();
            // Any stored key counts, so a mod disabled under an older alias still shows as
            // disabled.
            boolean disabled = stateKeys.stream().anyMatch(disabledMods::contains);
            OptionalModEntry entry = new OptionalModEntry(
                    canonicalEntryId,
                    stateKeys,
                    descriptor.name(),
                    descriptor.version(),
                    descriptor.description(),
                    descriptor.iconImage(),
                    !disabled
            );
            entriesById.put(canonicalEntryId, entry);
            registerOptionalModAliases(canonicalIdsByAlias, entry);
        }
    }

    private File[] optionalModFiles() {
        File optionalRoot = optionalModsRoot();
        // A missing or non-directory folder returns null, which the caller treats like an empty
        // listing.
        if (!optionalRoot.exists() || !optionalRoot.isDirectory()) {
            return null;
        }

        // The extension test is case-insensitive, so "Foo.JAR" is listed too.
        return optionalRoot.listFiles(file -> file.isFile() && (
                file.getName().toLowerCase(Locale.ROOT).endsWith(".jar")
                        || file.getName().toLowerCase(Locale.ROOT).endsWith(".zip")
        ));
    }

    private void loadManifestEntries(
            Set<String> disabledMods,
            Map<String, OptionalModEntry> entriesById,
            Map<String, String> canonicalIdsByAlias
    ) {
        // Any exception from fetching or iterating the manifest stops the merge silently; entries
        // merged before it stay in the maps.
        try {
            ModpackManifest manifest = LauncherBackendClient.getModpackManifest();
            for (ModpackFile file : manifest.files()) {
                if (!"OPTIONAL".equalsIgnoreCase(file.bucket())) {
                    continue;
                }
                mergeManifestEntry(file, disabledMods, entriesById, canonicalIdsByAlias);
            }
        } catch (Exception ignored) {
        }
    }

    private void mergeManifestEntry(
            ModpackFile file,
            Set<String> disabledMods,
            Map<String, OptionalModEntry> entriesById,
            Map<String, String> canonicalIdsByAlias
    ) {
        // Only the last path segment is used, so "mods/optional/foo-1.0.jar" gives "foo-1.0.jar".
        String fileName = new File(file.relativePath()).getName();
        // A keyless file takes its first file-name slug, or the normalized file name when none
        // exists; a keyed file takes the normalized key.
        String entryId = file.optionalKey() == null || file.optionalKey().isBlank()
                ? OptionalModNaming.slugCandidates(fileName).stream().findFirst().orElse(OptionalModNaming.normalizeEntryId(fileName))
                : OptionalModNaming.normalizeEntryId(file.optionalKey());
        // The launch reads the manifest key trimmed and lower-cased (a keyless file by its first
        // file-name slug), so that key is the one the entry stores when disabled.
        String launchKey = file.optionalKey() == null || file.optionalKey().isBlank() ? entryId : file.optionalKey().trim().toLowerCase(Locale.ROOT);
        // The stashed jar of the same file, or a known alias: the launch key becomes the existing
        // entry's id and an extra state key, so toggling it covers both.
        String existingEntryId = canonicalIdsByAlias.getOrDefault(OptionalModNaming.normalizeEntryId(fileName), canonicalIdsByAlias.get(entryId));
        if (existingEntryId != null && entriesById.containsKey(existingEntryId)) {
            OptionalModEntry existing = entriesById.remove(existingEntryId);
            if (existing != null) {
                List<String> stateKeys = existing.withStateKey(launchKey).stateKeys();
                // The local file's name, version, description and icon are kept, and the enabled
                // flag is recomputed over the merged keys so a key disabled under either name
                // counts.
                OptionalModEntry updated = new OptionalModEntry(launchKey, stateKeys, existing.displayName(), existing.version(),
                        existing.description(), existing.iconImage(), stateKeys.stream().noneMatch(disabledMods::contains));
                entriesById.put(launchKey, updated);
                // Re-registering points every alias of the merged entry at its new launch-key id.
                registerOptionalModAliases(canonicalIdsByAlias, updated);
            }
            return;
        }

        // A manifest-only file has no local archive, so it gets no icon, the generic translated
        // description and a version parsed from its file name.
        OptionalModEntry entry = new OptionalModEntry(
                launchKey,
                List.of(launchKey),
                OptionalModNaming.displayName(fileName, file.optionalKey()),
                OptionalModNaming.version(fileName),
                translator.tr("ui.mods.default_description"),
                null,
                !disabledMods.contains(launchKey)
        );
        entriesById.put(launchKey, entry);
        registerOptionalModAliases(canonicalIdsByAlias, entry);
    }

    /**
     * Resolves to <standard root>/mods/.optional_mods, beside the client's active mods folder.
     */
    private File optionalModsRoot() {
        return new File(clientModsRoot(), ".optional_mods");
    }

    private File clientModsRoot() {
        return new File(FileSettings.standardRoot, "mods");
    }

    /**
     * The entry id maps to itself and each state key maps to the entry id; a later registration
     * overwrites the mapping for any alias it shares.
     */
    private void registerOptionalModAliases(Map<String, String> aliases, OptionalModEntry entry) {
        if (aliases == null || entry == null) {
            return;
        }

        aliases.put(entry.entryId(), entry.entryId());
        entry.stateKeys().forEach(alias -> aliases.put(alias, entry.entryId()));
    }
}
