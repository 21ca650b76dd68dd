/*
 * Prepares the vanilla Minecraft install on disk. resolveVanillaVersionJson gets the version JSON,
 * either from the local versions folder or from Mojang's manifest. ensureVanillaFiles then writes
 * that JSON back and fetches the client jar, the libraries this system accepts, the asset index
 * with each asset object, and the client logging config. Every file goes through
 * ForgeDownloadSupport.downloadIfNeeded together with its expected hash, and fetchJson performs
 * both remote JSON reads with the caller's User-Agent.
 */
package calderia.loli.minecraft.launch.forge;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.net.http.HttpConnectionBuilder;
import calderia.loli.net.http.HttpRequester;
import calderia.loli.utils.Conditional;
import calderia.loli.utils.Platform;
import calderia.loli.utils.files.AtomicFileSupport;

import org.apache.logging.log4j.Logger;

/**
 * The vanilla game files a loader installer builds on: the version JSON and client jar under
 * versions/<mc>/, its libraries, the asset index with its objects, and the logging config.
 */
public final class ForgeVanillaSupport {
    /**
     * The manifest holds a versions array; each entry has an id and the url of that version's own
     * JSON, and resolveVanillaVersionJson reads only these two fields.
     */
    private static final String VERSION_MANIFEST_URL = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    /**
     * Asset objects are addressed by hash, inside a folder named after the hash's first two
     * characters.
     */
    private static final String ASSET_OBJECTS_URL = "https://resources.download.minecraft.net/";

    private ForgeVanillaSupport() {
    }

    /**
     * A readable versions/<mc>/<mc>.json that names its client download is used as is; otherwise
     * the version is looked up in Mojang's version manifest and its JSON fetched.
     */
    public static JsonObject resolveVanillaVersionJson(String minecraftVersion, String userAgent) throws Exception {
        // A local copy without a downloads object counts as incomplete and the remote JSON is
        // fetched instead, because ensureVanillaFiles reads downloads.client from whatever this
        // method returns.
        File localJson = new File(new File(FileSettings.versionsRoot, minecraftVersion), minecraftVersion + ".json");
        if (localJson.isFile()) {
            try {
                JsonObject local = JsonParser.parseString(Files.readString(localJson.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (local.has("downloads")) {
                    return local;
                }
            } catch (Exception ignored) {
                // An unreadable local copy is replaced by the remote one.
            }
        }

        // Ids are compared with equals, so the requested version must match a manifest id exactly,
        // and the first match is fetched with the same User-Agent.
        JsonObject manifest = fetchJson(URI.create(VERSION_MANIFEST_URL).toURL(), userAgent);
        for (JsonElement element : manifest.getAsJsonArray("versions")) {
            JsonObject version = element.getAsJsonObject();
            if (minecraftVersion.equals(version.get("id").getAsString())) {
                return fetchJson(URI.create(version.get("url").getAsString()).toURL(), userAgent);
            }
        }
        throw new IOException("Minecraft version " + minecraftVersion + " is not in the version manifest.");
    }

    /**
     * Files already present with the expected hash (or, for asset objects, size) are kept.
     */
    public static void ensureVanillaFiles(
            JsonObject versionJson,
            String minecraftVersion,
            String userAgent,
            Gson gson,
            File standardRoot,
            File versionsRoot,
            Logger logger
    ) throws Exception {
        // The JSON is written first, even when it came from the local copy, so the version folder
        // holds the same JSON that the downloads below follow.
        File versionDirectory = new File(versionsRoot, minecraftVersion);
        Files.createDirectories(versionDirectory.toPath());
        AtomicFileSupport.writeString(new File(versionDirectory, minecraftVersion + ".json").toPath(), gson.toJson(versionJson), StandardCharsets.UTF_8);

        JsonObject client = versionJson.getAsJsonObject("downloads").getAsJsonObject("client");
        download(client, new File(versionDirectory, minecraftVersion + ".jar"), userAgent, logger);

        File librariesRoot = new File(standardRoot, "libraries");
        JsonArray libraries = versionJson.getAsJsonArray("libraries");
        if (libraries != null) {
            for (JsonElement element : libraries) {
                JsonObject library = element.getAsJsonObject();
                JsonArray rules = library.has("rules") ? library.getAsJsonArray("rules") : null;
                // A library is skipped when Conditional, given its rules and an empty feature map,
                // rejects it, or when it has no downloads object and so nothing to fetch.
                if (!new Conditional<>(library, rules).check(Map.of()) || !library.has("downloads")) {
                    continue;
                }
                JsonObject downloads = library.getAsJsonObject("downloads");
                if (downloads.has("artifact")) {
                    JsonObject artifact = downloads.getAsJsonObject("artifact");
                    download(artifact, new File(librariesRoot, artifact.get("path").getAsString()), userAgent, logger);
                }
                // Older versions keep natives as classifiers named per system, e.g. natives-linux.
                String nativesClassifier = nativesClassifier(library);
                // Both the classifiers object and the entry named for this system must exist; a
                // library can have an artifact and natives, and then both are downloaded.
                if (nativesClassifier != null && downloads.has("classifiers")
                        && downloads.getAsJsonObject("classifiers").has(nativesClassifier)) {
                    JsonObject natives = downloads.getAsJsonObject("classifiers").getAsJsonObject(nativesClassifier);
                    download(natives, new File(librariesRoot, natives.get("path").getAsString()), userAgent, logger);
                }
            }
        }

        JsonObject assetIndex = versionJson.getAsJsonObject("assetIndex");
        if (assetIndex != null) {
            // The index is saved as assets/indexes/<id>.json and has to be downloaded before the
            // next lines read it back to list its objects.
            File indexFile = new File(new File(new File(standardRoot, "assets"), "indexes"), assetIndex.get("id").getAsString() + ".json");
            download(assetIndex, indexFile, userAgent, logger);
            File objectsRoot = new File(new File(standardRoot, "assets"), "objects");
            JsonObject objects = JsonParser.parseString(Files.readString(indexFile.toPath(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("objects");
            for (Map.Entry<String, JsonElement> entry : objects.entrySet()) {
                String hash = entry.getValue().getAsJsonObject().get("hash").getAsString();
                long size = entry.getValue().getAsJsonObject().get("size").getAsLong();
                // For example, a hash beginning with 3f is stored as assets/objects/3f/<hash> and
                // fetched from the same two-level path under ASSET_OBJECTS_URL.
                File objectFile = new File(new File(objectsRoot, hash.substring(0, 2)), hash);
                // Only the length is compared here, so an existing object of the right size is
                // kept without hashing its contents.
                if (objectFile.isFile() && objectFile.length() == size) {
                    continue;
                }
                ForgeDownloadSupport.downloadIfNeeded(
                        URI.create(ASSET_OBJECTS_URL + hash.substring(0, 2) + "/" + hash).toURL(),
                        objectFile, hash, userAgent, logger);
            }
        }

        // The logging config is optional; only logging.client.file is fetched, and it is saved
        // under its id in assets/log_configs.
        JsonObject logging = versionJson.getAsJsonObject("logging");
        if (logging != null && logging.has("client") && logging.getAsJsonObject("client").has("file")) {
            JsonObject file = logging.getAsJsonObject("client").getAsJsonObject("file");
            download(file, new File(new File(new File(standardRoot, "assets"), "log_configs"), file.get("id").getAsString()), userAgent, logger);
        }
    }

    /**
     * Mojang download objects carry url and sha1.
     */
    private static void download(JsonObject info, File target, String userAgent, Logger logger) throws Exception {
        String sha1 = info.has("sha1") ? info.get("sha1").getAsString() : "";
        ForgeDownloadSupport.downloadIfNeeded(URI.create(info.get("url").getAsString()).toURL(), target, sha1, userAgent, logger);
    }

    /**
     * The natives map is keyed windows, osx and linux; ${arch} stands for 32 or 64.
     */
    private static String nativesClassifier(JsonObject library) {
        if (!library.has("natives")) {
            return null;
        }
        String key = switch (Platform.current.operatingSystem()) {
            case WINDOWS -> "windows";
            case MACOS -> "osx";
            case LINUX -> "linux";
            default -> null;
        };
        JsonObject natives = library.getAsJsonObject("natives");
        if (key == null || !natives.has(key)) {
            return null;
        }
        // For example, an entry natives-windows-${arch} on a 64-bit machine gives
        // natives-windows-64; an entry without the placeholder is returned unchanged.
        return natives.get(key).getAsString().replace("${arch}", String.valueOf(Platform.current.architecture().bits()));
    }

    private static JsonObject fetchJson(URL url, String userAgent) throws IOException {
        HttpRequester.Response response = HttpConnectionBuilder.create(url)
                .header("User-Agent", userAgent)
                .method(HttpConnectionBuilder.Method.GET)
                .request();
        // HttpRequester returns error replies instead of throwing, so here any status of 400 or
        // above becomes an IOException carrying the code and URL.
        if (response.code() >= 400) {
            throw new IOException("Request failed with HTTP " + response.code() + ": " + url);
        }
        // The body is decoded as UTF-8 and must be a JSON object; any other JSON value makes
        // getAsJsonObject throw.
        return JsonParser.parseString(new String(response.data(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
