/*
 * Reads a mod jar's metadata (id, display name, version, description and icon path) and loads its
 * icon as a JavaFX Image. read() tries the NeoForge TOML, the Forge TOML, the Quilt JSON and the
 * Fabric JSON descriptors in that order, and the first non-empty Optional wins. Each reader opens
 * the jar on its own and turns any exception into an empty result, so a broken or unrelated
 * descriptor just hands over to the next format. Ids are passed through
 * OptionalModNaming.normalizeEntryId, and a blank display name falls back to the humanized id.
 * Icon paths found in the metadata are later fed to loadIcon, which reads them from the same jar.
 */
package calderia.loli.ui.launcher.mods.data;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javafx.scene.image.Image;

import calderia.loli.ui.launcher.mods.model.OptionalModMetadata;
import calderia.loli.utils.JsonValueSupport;

public final class OptionalModMetadataReader {
    /**
     * preferredModId picks one mod when a descriptor declares several. For Fabric and Quilt it
     * also rejects a descriptor whose declared id differs from it.
     */
    public Optional<OptionalModMetadata> read(Path modFile, String preferredModId) {
        Optional<OptionalModMetadata> result = readNeoForge(modFile, preferredModId);
        if (result.isPresent()) {
            return result;
        }

        result = readForge(modFile, preferredModId);
        if (result.isPresent()) {
            return result;
        }

        result = readQuilt(modFile, preferredModId);
        if (result.isPresent()) {
            return result;
        }

        return readFabric(modFile, preferredModId);
    }

    /**
     * Tries the declared icon path first. If that is blank or cannot be loaded, it tries the
     * conventional assets/<modId>/icon.png. It returns null when both fail.
     */
    public Image loadIcon(File sourceFile, String modId, String iconPath) {
        if (iconPath != null && !iconPath.isBlank()) {
            Image resolved = loadIconFromJar(sourceFile, iconPath);
            if (resolved != null) {
                return resolved;
            }
        }

        if (modId != null && !modId.isBlank()) {
            return loadIconFromJar(sourceFile, "assets/" + modId + "/icon.png");
        }
        return null;
    }

    private Optional<OptionalModMetadata> readNeoForge(Path modFile, String preferredModId) {
        return readTomlMetadata(modFile, preferredModId, "META-INF/neoforge.mods.toml");
    }

    private Optional<OptionalModMetadata> readForge(Path modFile, String preferredModId) {
        return readTomlMetadata(modFile, preferredModId, "META-INF/mods.toml");
    }

    /**
     * Shared by the NeoForge and Forge readers, which differ only in the entry name. The first mod
     * with a non-blank id is kept as a fallback, and a mod whose normalized id equals
     * preferredModId, ignoring case, is returned at once. For example, with mods [a, b] and
     * preferred "b", it returns b; with preferred "c", it returns a.
     */
    private Optional<OptionalModMetadata> readTomlMetadata(Path modFile, String preferredModId, String metadataEntryName) {
        try (JarFile jarFile = new JarFile(modFile.toFile())) {
            ZipEntry entry = jarFile.getEntry(metadataEntryName);
            if (entry == null) return Optional.empty();

            try (InputStream stream = jarFile.getInputStream(entry); InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                CommentedConfig config = new TomlParser().parse(reader);
                List<UnmodifiableConfig> mods = config.get("mods");
                if (mods == null || mods.isEmpty()) {
                    return Optional.empty();
                }

                // Placeholders from the properties table and the jar manifest are collected once
                // per file and reused for each mod's version string.
                Map<String, String> properties = resolveTomlProperties(config, jarFile);
                // A top-level logoFile acts as the default for mods that declare none, resolved
                // the same way as a per-mod one.
                String globalLogoFile = resolveMetadataRelativePath(stringValue(config, "logoFile"), metadataEntryName);
                OptionalModMetadata fallback = null;
                for (UnmodifiableConfig mod : mods) {
                    String modId = OptionalModNaming.normalizeEntryId(stringValue(mod, "modId"));
                    if (modId.isBlank()) {
                        continue;
                    }

                    OptionalModMetadata candidate = new OptionalModMetadata(
                            modId,
                            OptionalModNaming.fallbackIfBlank(stringValue(mod, "displayName"), OptionalModNaming.humanize(modId)),
                            resolveTomlVersion(stringValue(mod, "version"), properties),
                            stringValue(mod, "description"),
                            resolveTomlLogoFile(mod, metadataEntryName, globalLogoFile)
                    );
                    if (fallback == null) {
                        fallback = candidate;
                    }
                    if (!preferredModId.isBlank() && preferredModId.equalsIgnoreCase(modId)) {
                        return Optional.of(candidate);
                    }
                }
                return Optional.ofNullable(fallback);
            }
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    private Optional<OptionalModMetadata> readFabric(Path modFile, String preferredModId) {
        try (JarFile jarFile = new JarFile(modFile.toFile())) {
            ZipEntry entry = jarFile.getEntry("fabric.mod.json");
            if (entry == null) return Optional.empty();

            try (InputStream stream = jarFile.getInputStream(entry); InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                String modId = OptionalModNaming.normalizeEntryId(JsonValueSupport.stringOrEmpty(root, "id"));
                // Only a mismatch between two non-blank ids rejects the file. A descriptor with no
                // id is accepted and takes the normalized preferred id instead.
                if (!preferredModId.isBlank() && !modId.isBlank() && !preferredModId.equalsIgnoreCase(modId)) {
                    return Optional.empty();
                }

                return Optional.of(new OptionalModMetadata(
                        modId.isBlank() ? OptionalModNaming.normalizeEntryId(preferredModId) : modId,
                        OptionalModNaming.fallbackIfBlank(JsonValueSupport.stringOrEmpty(root, "name"), OptionalModNaming.humanize(modId.isBlank() ? preferredModId : modId)),
                        JsonValueSupport.stringOrEmpty(root, "version"),
                        JsonValueSupport.stringOrEmpty(root, "description"),
                        parseJsonIcon(root.get("icon"))
                ));
            }
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    private Optional<OptionalModMetadata> readQuilt(Path modFile, String preferredModId) {
        try (JarFile jarFile = new JarFile(modFile.toFile())) {
            ZipEntry entry = jarFile.getEntry("quilt.mod.json");
            if (entry == null) return Optional.empty();

            try (InputStream stream = jarFile.getInputStream(entry); InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                // The quilt_loader object is required, but metadata may be absent. The icon lookup
                // guards against a null metadata object explicitly.
                JsonObject quiltLoader = JsonValueSupport.objectOrNull(root, "quilt_loader");
                if (quiltLoader == null) {
                    return Optional.empty();
                }

                JsonObject metadata = JsonValueSupport.objectOrNull(quiltLoader, "metadata");
                String modId = OptionalModNaming.normalizeEntryId(JsonValueSupport.stringOrEmpty(quiltLoader, "id"));
                if (!preferredModId.isBlank() && !modId.isBlank() && !preferredModId.equalsIgnoreCase(modId)) {
                    return Optional.empty();
                }

                return Optional.of(new OptionalModMetadata(
                        modId.isBlank() ? OptionalModNaming.normalizeEntryId(preferredModId) : modId,
                        OptionalModNaming.fallbackIfBlank(JsonValueSupport.stringOrEmpty(metadata, "name"), OptionalModNaming.humanize(modId.isBlank() ? preferredModId : modId)),
                        JsonValueSupport.stringOrEmpty(quiltLoader, "version"),
                        JsonValueSupport.stringOrEmpty(metadata, "description"),
                        parseJsonIcon(metadata == null ? null : metadata.get("icon"))
                ));
            }
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    /**
     * The path is normalized first, so leading slashes or backslashes still match the jar entry
     * name. Any I/O or decoding error yields null instead of an exception.
     */
    private Image loadIconFromJar(File sourceFile, String pathInJar) {
        String normalizedPath = normalizeJarEntryPath(pathInJar);
        if (normalizedPath.isBlank()) {
            return null;
        }

        try (JarFile zip = new JarFile(sourceFile)) {
            ZipEntry entry = zip.getEntry(normalizedPath);
            if (entry == null) {
                return null;
            }

            try (InputStream stream = zip.getInputStream(entry)) {
                // The Image is built from the stream before the stream and jar close, so it must
                // not need the stream afterwards.
                return new Image(stream);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A plain string is used as-is. An object maps sizes to paths, and the path under the largest
     * numeric key wins. If no key is numeric, the first string value is kept. For example,
     * {"16":"a.png","64":"b.png"} gives "b.png", and {"small":"x.png","32":"y.png"} gives "y.png".
     * Arrays and other shapes give null.
     */
    private String parseJsonIcon(JsonElement iconElement) {

        if (iconElement == null || iconElement.isJsonNull()) {
            return null;
        }

        if (iconElement.isJsonPrimitive()) {
            return iconElement.getAsString();
        }

        if (iconElement.isJsonObject()) {
            JsonObject icons = iconElement.getAsJsonObject();

            String bestPath = null;
            int bestSize = -1;

            for (Map.Entry<String, JsonElement> entry : icons.entrySet()) {
                JsonElement value = entry.getValue();
                if (value != null && value.isJsonPrimitive()) {
                    String path = value.getAsString();

                    // Records the first path before any ranking, so an object with only
                    // non-numeric keys still yields a path.
                    if (bestPath == null) {
                        bestPath = path;
                    }

                    try {
                        int size = Integer.parseInt(entry.getKey());
                        if (size > bestSize) {
                            bestSize = size;
                            bestPath = path;
                        }
                    } catch (NumberFormatException ignored) {
                        // non-numeric size keys are not ranked
                    }
                }
            }

            return bestPath;
        }

        return null;
    }

    private String resolveTomlLogoFile(UnmodifiableConfig mod, String metadataEntryName, String globalLogoFile) {
        String modLogoFile = resolveMetadataRelativePath(stringValue(mod, "logoFile"), metadataEntryName);
        return modLogoFile.isBlank() ? globalLogoFile : modLogoFile;
    }

    /**
     * Builds placeholder keys in the "${file.KEY}" form from the TOML properties table, which may
     * parse as a nested config or as a plain map. It always adds "${file.jarVersion}" from the
     * manifest's Implementation-Version, or "0.0NONE" when the manifest, the attribute or the read
     * is missing.
     */
    private Map<String, String> resolveTomlProperties(UnmodifiableConfig config, JarFile jarFile) {
        Map<String, String> properties = new HashMap<>();
        Object rawProperties = config.get("properties");
        if (rawProperties instanceof UnmodifiableConfig propertyConfig) {
            propertyConfig.valueMap().forEach((key, value) -> {
                if (value != null) {
                    properties.put("${file.%s}".formatted(key), value.toString());
                }
            });
        } else if (rawProperties instanceof Map<?, ?> propertyMap) {
            propertyMap.forEach((key, value) -> {
                if (key != null && value != null) {
                    properties.put("${file.%s}".formatted(key), value.toString());
                }
            });
        }

        String jarVersion = "0.0NONE";
        try {
            // A missing manifest or attribute makes the Optional empty and falls back to the
            // default. The catch covers a manifest that cannot be read at all.
            jarVersion = Optional.ofNullable(jarFile.getManifest())
                    .map(manifest -> manifest.getMainAttributes().getValue("Implementation-Version"))
                    .orElse("0.0NONE");
        } catch (Exception ignored) {
            // keep the default version when the manifest cannot be read
        }
        properties.put("${file.jarVersion}", jarVersion);
        return properties;
    }

    /**
     * Does plain text replacement of every known placeholder. For example, "${file.jarVersion}"
     * with Implementation-Version 1.4.2 becomes "1.4.2", and unknown placeholders stay as written.
     */
    private String resolveTomlVersion(String rawVersion, Map<String, String> properties) {
        if (rawVersion == null || rawVersion.isBlank()) {
            return "";
        }
        String resolved = rawVersion;
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            resolved = resolved.replace(entry.getKey(), entry.getValue());
        }
        return resolved;
    }

    /**
     * Returns "" rather than null for missing keys, so callers can call isBlank() without null
     * checks. Non-string values are turned into text with toString().
     */
    private String stringValue(UnmodifiableConfig config, String key) {
        if (config == null || key == null || key.isBlank()) {
            return "";
        }
        Object value = config.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * Only paths written as "./" or "../" are taken as relative to the descriptor's folder, and
     * every other path is rooted at the jar root. For example, "./logo.png" with
     * META-INF/mods.toml becomes "META-INF/logo.png", "../logo.png" becomes "logo.png", and
     * "logo.png" stays "logo.png".
     */
    private String resolveMetadataRelativePath(String value, String metadataEntryName) {
        String normalized = normalizeJarEntryPath(value);
        if (normalized.isBlank()) {
            return "";
        }

        String raw = value == null ? "" : value.replace("\\", "/");
        if (!raw.startsWith("./") && !raw.startsWith("../")) {
            return normalized;
        }

        Path basePath = Path.of(metadataEntryName).getParent();
        if (basePath == null) {
            return normalized;
        }

        // Path uses the platform separator, so backslashes are converted back to the "/" that jar
        // entry names use.
        String resolved = basePath.resolve(raw).normalize().toString().replace("\\", "/");
        while (resolved.startsWith("/")) {
            resolved = resolved.substring(1);
        }
        // Removes the ".." segments that normalize() leaves when a path climbs above the jar root.
        // For example, "META-INF/../../x.png" normalizes to "../x.png" and ends up as "x.png".
        while (resolved.startsWith("../")) {
            resolved = resolved.substring(3);
        }
        while (resolved.startsWith("./")) {
            resolved = resolved.substring(2);
        }
        return resolved;
    }

    /**
     * Turns backslashes into "/" and strips leading "/", then leading "./", then leading "../", so
     * "/./icon.png" becomes "icon.png". Segments in the middle of the path are left as they are.
     */
    private String normalizeJarEntryPath(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.replace("\\", "/");
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        while (normalized.startsWith("./")) {
            normalized = normalized.substring(2);
        }
        while (normalized.startsWith("../")) {
            normalized = normalized.substring(3);
        }
        return normalized;
    }

}
