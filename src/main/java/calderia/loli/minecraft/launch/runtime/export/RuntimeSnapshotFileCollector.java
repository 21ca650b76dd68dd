/*
 * Builds the ordered set of runtime-relative paths, always with forward slashes, that a snapshot
 * of a loader runtime must contain: the base and installed version files, loader artifacts,
 * library jars, the logging config and every asset object named in the asset index. Required paths
 * are checked under the standard root through RuntimeSnapshotPathSupport, and a missing one aborts
 * the whole collection with an IOException. Optional paths are added only when the file exists.
 * The asset index is read from disk, so it must be present before its objects can be listed. The
 * LinkedHashSet keeps call order and collapses duplicate paths.
 */
package calderia.loli.minecraft.launch.runtime.export;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import calderia.loli.minecraft.client.version.Library;
import calderia.loli.minecraft.client.version.Version;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeTarget;
import calderia.loli.minecraft.launch.neoforge.NeoForgeMinecraftArtifactSupport;
import calderia.loli.utils.Conditional;

final class RuntimeSnapshotFileCollector {
    private RuntimeSnapshotFileCollector() {
    }

    /**
     * Library, logging and asset data all come from the installed version's descriptor, not from
     * the base Minecraft version. The base Minecraft jar is required, while the installed
     * version's jar is included only if it exists.
     */
    static Set<String> collect(LoaderRuntimeTarget runtimeTarget) throws IOException {
        Version installedVersion = Version.of(runtimeTarget.installedVersionId());
        Set<String> files = new LinkedHashSet<>();
        addRequired(files, versionRelativePath(runtimeTarget.minecraftVersion(), ".json"));
        addRequired(files, versionRelativePath(runtimeTarget.minecraftVersion(), ".jar"));
        addRequired(files, versionRelativePath(runtimeTarget.installedVersionId(), ".json"));
        addOptional(files, versionRelativePath(runtimeTarget.installedVersionId(), ".jar"));
        addLoaderSpecificFiles(files, runtimeTarget);

        for (Conditional<Library> conditional : installedVersion.libraries()) {
            Library library = conditional.value();
            // A null library or a blank download path yields no usable path, so the entry is
            // skipped instead of adding a bare "libraries/" path.
            if (library == null || library.downloadPath() == null || library.downloadPath().isBlank()) {
                continue;
            }
            // Library jars are optional, so a library that was never downloaded is left out
            // without failing the collection.
            addOptional(files, "libraries/" + normalize(library.downloadPath()));
        }

        addLoggingFile(files, installedVersion);
        addAssetFiles(files, installedVersion);
        return files;
    }

    /**
     * Only FORGE and NEOFORGE add files, and every file they add is required. For example, Forge
     * loader version "47.2.0" requires
     * "libraries/net/minecraftforge/forge/47.2.0/forge-47.2.0-client.jar". NeoForge also requires
     * the universal jar and each path returned by NeoForgeMinecraftArtifactSupport.
     */
    private static void addLoaderSpecificFiles(Set<String> files, LoaderRuntimeTarget runtimeTarget) throws IOException {
        switch (runtimeTarget.loader()) {
            case FORGE -> addRequired(files, "libraries/net/minecraftforge/forge/" + runtimeTarget.loaderVersion()
                    + "/forge-" + runtimeTarget.loaderVersion() + "-client.jar");
            case NEOFORGE -> {
                addRequired(files, "libraries/net/neoforged/neoforge/" + runtimeTarget.loaderVersion()
                        + "/neoforge-" + runtimeTarget.loaderVersion() + "-client.jar");
                addRequired(files, "libraries/net/neoforged/neoforge/" + runtimeTarget.loaderVersion()
                        + "/neoforge-" + runtimeTarget.loaderVersion() + "-universal.jar");
                for (String relativePath : NeoForgeMinecraftArtifactSupport.requiredClientLibraryRelativePaths(runtimeTarget)) {
                    addRequired(files, relativePath);
                }
            }
            default -> {
            }
        }
    }

    /**
     * The config is named after the last segment of the logging file URL. For example, a URL path
     * "/x/client-1.12.xml" gives "assets/log_configs/client-1.12.xml". It is added only if that
     * file exists.
     */
    private static void addLoggingFile(Set<String> files, Version version) throws IOException {
        if (version.logging() == null || version.logging().file() == null) {
            return;
        }
        String fileName = fileNameFromUrl(version.logging().file().url());
        if (fileName == null || fileName.isBlank()) {
            return;
        }
        addOptional(files, "assets/log_configs/" + fileName);
    }

    private static void addAssetFiles(Set<String> files, Version version) throws IOException {
        String assetIndexRelativePath = resolveAssetIndexRelativePath(version);
        addRequired(files, assetIndexRelativePath);
        File assetIndexFile = RuntimeSnapshotPathSupport.sourceFile(assetIndexRelativePath);
        // The index is parsed as UTF-8 JSON and its root must be an object, otherwise Gson throws.
        JsonObject assetIndex = JsonParser.parseString(Files.readString(assetIndexFile.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject objects = assetIndex.getAsJsonObject("objects");
        if (objects == null) {
            throw new IOException("Asset index does not contain objects: " + assetIndexFile.getAbsolutePath());
        }
        // Only the values of "objects" matter, and entries that are not objects or that lack a
        // "hash" are skipped.
        for (JsonElement element : objects.asMap().values()) {
            JsonObject object = element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
            if (object == null || !object.has("hash")) {
                continue;
            }
            String hash = object.get("hash").getAsString();
            if (hash == null || hash.length() < 2) {
                continue;
            }
            // Objects are stored under a folder named by the first two hash characters. For
            // example, hash "a1b2c3" maps to "assets/objects/a1/a1b2c3". A hash shorter than two
            // characters cannot form that folder and is skipped above.
            addRequired(files, "assets/objects/" + hash.substring(0, 2) + "/" + hash);
        }
    }

    /**
     * Candidates are tried in order: first the file named after the "assets" id, then the file
     * named after the asset index URL. The set drops a second identical name. The first candidate
     * that exists as a regular file wins. If there are no candidates or none exist, an IOException
     * is thrown.
     */
    private static String resolveAssetIndexRelativePath(Version version) throws IOException {
        Set<String> candidates = new LinkedHashSet<>();
        if (version.assets() != null && !version.assets().isBlank()) {
            candidates.add("assets/indexes/" + version.assets() + ".json");
        }
        if (version.assetIndex() != null) {
            String fileName = fileNameFromUrl(version.assetIndex().url());
            if (fileName != null && !fileName.isBlank()) {
                candidates.add("assets/indexes/" + fileName);
            }
        }
        for (String candidate : candidates) {
            File file = RuntimeSnapshotPathSupport.sourceFile(candidate);
            if (file.isFile()) {
                return candidate;
            }
        }
        throw new IOException("Asset index file is missing for runtime " + version.id());
    }

    /**
     * Returns the text after the last slash of the URL path, with backslashes treated as slashes.
     * It returns null for a null or blank path, and an empty string for a path ending in a slash,
     * which callers reject as blank.
     */
    private static String fileNameFromUrl(URL url) {
        if (url == null || url.getPath() == null || url.getPath().isBlank()) {
            return null;
        }
        String normalizedPath = url.getPath().replace('\\', '/');
        int separatorIndex = normalizedPath.lastIndexOf('/');
        return separatorIndex >= 0 ? normalizedPath.substring(separatorIndex + 1) : normalizedPath;
    }

    /**
     * The existence check runs before the add, so a missing required file throws and nothing is
     * added.
     */
    private static void addRequired(Set<String> files, String relativePath) throws IOException {
        RuntimeSnapshotPathSupport.requireRegularFile(relativePath);
        files.add(normalize(relativePath));
    }

    /**
     * This can still throw, because sourceFile rejects blank paths and paths that leave the root.
     */
    private static void addOptional(Set<String> files, String relativePath) throws IOException {
        File file = RuntimeSnapshotPathSupport.sourceFile(relativePath);
        if (file.isFile()) {
            files.add(normalize(relativePath));
        }
    }

    /**
     * For example, id "1.20.1" with suffix ".json" gives "versions/1.20.1/1.20.1.json".
     */
    private static String versionRelativePath(String versionId, String suffix) {
        return "versions/" + versionId + "/" + versionId + suffix;
    }

    private static String normalize(String relativePath) {
        return relativePath.replace('\\', '/');
    }
}
