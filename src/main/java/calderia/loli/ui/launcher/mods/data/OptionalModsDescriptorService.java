/*
 * Builds a descriptor (id, display name, version, description, icon) for an optional mod archive
 * and caches it per absolute path until the file's timestamp or length changes. Three sources are
 * merged in priority order: metadata from OptionalModMetadataReader, the Modification.Info with
 * the case-insensitively smallest name found by parsing the archive, and values derived from the
 * file name. buildStateKeys then turns a descriptor and its file name into the ordered keys the
 * repository uses to match disabled state. The cache lives as long as this service instance.
 */
package calderia.loli.ui.launcher.mods.data;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.scene.image.Image;

import calderia.loli.minecraft.client.resources.Modification;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.mods.model.OptionalModDescriptor;
import calderia.loli.ui.launcher.mods.model.OptionalModMetadata;

public final class OptionalModsDescriptorService {
    private final TranslationProvider translator;
    private final OptionalModMetadataReader metadataReader = new OptionalModMetadataReader();
    private final Map<String, CachedOptionalModDescriptor> descriptorCache = new HashMap<>();

    public OptionalModsDescriptorService(TranslationProvider translator) {
        this.translator = translator;
    }

    /**
     * The descriptor's mod id is offered first, then every slug derived from the file name, each
     * through addSlugCandidate; the repository takes the first key as the entry id unless it moves
     * the launch key ahead of it.
     */
    public List<String> buildStateKeys(File sourceFile, OptionalModDescriptor descriptor) {
        List<String> candidates = new ArrayList<>();
        OptionalModNaming.addSlugCandidate(candidates, descriptor.modId());
        OptionalModNaming.slugCandidates(sourceFile.getName()).forEach(candidate -> OptionalModNaming.addSlugCandidate(candidates, candidate));
        return candidates;
    }

    /**
     * A hit needs both the stored timestamp and the stored size to equal the file's current ones;
     * any change re-reads the archive and overwrites the cached entry.
     */
    public OptionalModDescriptor describeOptionalModCached(File sourceFile) {
        String cacheKey = sourceFile.getAbsolutePath();
        CachedOptionalModDescriptor cached = descriptorCache.get(cacheKey);
        if (cached != null && cached.lastModified() == sourceFile.lastModified() && cached.size() == sourceFile.length()) {
            return cached.descriptor();
        }

        OptionalModDescriptor descriptor = describeOptionalMod(sourceFile);
        descriptorCache.put(cacheKey, new CachedOptionalModDescriptor(sourceFile.lastModified(), sourceFile.length(), descriptor));
        return descriptor;
    }

    private OptionalModDescriptor describeOptionalMod(File sourceFile) {
        List<String> slugCandidates = OptionalModNaming.slugCandidates(sourceFile.getName());
        // An empty string when the file name yields no slug; it serves as the lookup hint for the
        // metadata reader and as the last-resort id and name.
        String preferredModId = slugCandidates.isEmpty() ? "" : slugCandidates.getFirst();
        Optional<Modification.Info> modificationInfo = loadModificationInfo(sourceFile);
        Optional<OptionalModMetadata> metadata = metadataReader.read(sourceFile.toPath(), preferredModId);

        if (metadata.isPresent()) {
            OptionalModMetadata resolved = metadata.get();
            String version = resolved.version();
            // A version still holding a "${" placeholder counts as unresolved, so the parsed Info
            // version is used if it is concrete, otherwise the version taken from the file name.
            if (version == null || version.isBlank() || version.contains("${")) {
                version = modificationInfo
                        .map(Modification.Info::version)
                        .filter(candidate -> candidate != null && !candidate.isBlank() && !candidate.contains("${"))
                        .orElseGet(() -> OptionalModNaming.version(sourceFile.getName()));
            }

            String modId = OptionalModNaming.fallbackIfBlank(
                    resolved.modId(),
                    modificationInfo.map(Modification.Info::modID).orElse(OptionalModNaming.normalizeEntryId(preferredModId))
            );
            // With no slug, the whole file name, extension included, is humanized as the last
            // fallback.
            String displayName = OptionalModNaming.fallbackIfBlank(
                    resolved.displayName(),
                    modificationInfo.map(Modification.Info::name).orElse(
                            OptionalModNaming.humanize(preferredModId.isBlank() ? sourceFile.getName() : preferredModId)
                    )
            );
            // The fallback is itself the Info description normalized, or the translated
            // no-description text when Info is absent or its description is blank.
            String description = OptionalModNaming.normalizeDescription(
                    resolved.description(),
                    modificationInfo.map(Modification.Info::description)
                            .filter(value -> value != null && !value.isBlank())
                            .map(value -> OptionalModNaming.normalizeDescription(value, translator.tr("ui.mods.no_description")))
                            .orElse(translator.tr("ui.mods.no_description"))
            );
            // The icon lookup uses the modId resolved above; when it yields null the parsed Info
            // icon is used, which can also leave the icon null.
            Image iconImage = metadataReader.loadIcon(sourceFile, modId, resolved.iconPath());
            if (iconImage == null) {
                iconImage = modificationInfo.map(Modification.Info::iconImage).orElse(null);
            }

            return new OptionalModDescriptor(
                    modId,
                    displayName,
                    version == null ? "" : version,
                    description,
                    iconImage
            );
        }

        // Without metadata, the Info id and name are passed through as they are; only the version
        // and description are defaulted.
        if (modificationInfo.isPresent()) {
            Modification.Info info = modificationInfo.get();
            String version = info.version() == null ? "" : info.version();
            String description = info.description() == null || info.description().isBlank()
                    ? translator.tr("ui.mods.no_description")
                    : OptionalModNaming.normalizeDescription(info.description(), translator.tr("ui.mods.no_description"));
            return new OptionalModDescriptor(info.modID(), info.name(), version, description, info.iconImage());
        }

        // The base name is everything before the last dot: "foo-1.2.jar" gives "foo-1.2", while a
        // name whose only dot is at index 0 is kept whole.
        String fileName = sourceFile.getName();
        int extensionIndex = fileName.lastIndexOf('.');
        String baseName = extensionIndex > 0
                ? fileName.substring(0, extensionIndex)
                : fileName;
        return new OptionalModDescriptor(
                OptionalModNaming.normalizeEntryId(baseName),
                OptionalModNaming.humanize(baseName),
                "",
                translator.tr("ui.mods.no_description"),
                null
        );
    }

    /**
     * Any exception while parsing yields empty, so an unreadable archive still gets a descriptor
     * from metadata or its file name. Among several infos the case-insensitively smallest name
     * wins, e.g. "alpha" before "Zeta".
     */
    private Optional<Modification.Info> loadModificationInfo(File sourceFile) {
        try {
            Modification modification = new Modification(sourceFile);
            return modification.infos.stream().min(Comparator.comparing(Modification.Info::name, String.CASE_INSENSITIVE_ORDER));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    /**
     * The timestamp and size are captured when the descriptor is built and serve only to validate
     * the cache hit.
     */
    private record CachedOptionalModDescriptor(long lastModified, long size, OptionalModDescriptor descriptor) {
    }
}
