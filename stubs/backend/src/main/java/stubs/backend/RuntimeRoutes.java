package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stand-in for the panel's game runtime snapshot: GET /runtime/public/manifest?platform=… lists
 * every file under dataDir/runtime (a game dir laid out as the launcher expects), hashed and
 * signed as RuntimeApi checks it; the files themselves are served (ranged) under
 * /runtime/public/files/. The target (Minecraft version, loader, installed id) is read from the
 * folder's versions/<id>/<id>.json.
 *
 * When dataDir/runtime does not exist it is generated from the stand-in game (stubs.minecraft,
 * found on this server's class path) as the launcher's default target, NeoForge 21.1.235 on
 * Minecraft 1.21.1 (id neoforge-21.1.235): the game's classes go into the vanilla client jar and
 * the NeoForge client jar, the loader libraries are small placeholder jars.
 *
 * Also builds the authlib-injector stand-in (stubs.authlib) into a -javaagent jar served at
 * /files/authlib-injector.jar (the launcher's -Dwlauncher.authlibInjector.url).
 */
final class RuntimeRoutes {
    static final String GAME_MAIN_CLASS = "stubs.minecraft.StandInMinecraft";
    static final String AGENT_CLASS = "stubs.authlib.AuthlibInjectorAgent";
    private static final String MINECRAFT = "1.21.1";
    private static final String NEOFORGE = "21.1.235";
    private static final String INSTALLED_ID = "neoforge-" + NEOFORGE;
    private static final String ASSET_INDEX = "17";
    /**
     * Fixed entry time, so regenerated jars have the same bytes and the same hashes.
     */
    private static final long ENTRY_TIME = 315_532_800_000L;

    private RuntimeRoutes() {
    }

    static void register(BackendServer server) {
        Path root = server.dataDir().resolve("runtime");
        Path agentJar = server.dataDir().resolve("authlib-injector.jar");
        try {
            if (!Files.exists(root)) {
                generateRuntime(root, server);
            }
            Files.write(agentJar, jar(classEntries("stubs/authlib/"), Map.of("Premain-Class", AGENT_CLASS)));
        } catch (IOException e) {
            throw new IllegalStateException("Could not prepare the stand-in runtime", e);
        }

        server.route("/files/authlib-injector.jar", exchange -> BackendServer.sendFile(exchange, agentJar, "application/java-archive"));
        server.launcherFlags.add("-Dwlauncher.authlibInjector.url=" + server.url("/files/authlib-injector.jar"));
        server.route("/runtime/public/files/", exchange -> {
            String relative = exchange.getRequestURI().getPath().substring("/runtime/public/files/".length());
            Path file = root.resolve(relative).normalize();
            if (!file.startsWith(root)) {
                BackendServer.sendError(exchange, 404, "Not found.");
                return;
            }
            BackendServer.sendFile(exchange, file, "application/octet-stream");
        });
        server.route("/runtime/public/manifest", exchange -> {
            String platform = BackendServer.query(exchange, "platform");
            BackendServer.sendJson(exchange, 200, manifest(server, root, platform));
        });
    }

    /**
     * Lines and signature as RuntimeApi rebuilds them; the platform is the one asked for (the
     * folder holds only Java files), left out when not given.
     */
    private static JsonObject manifest(BackendServer server, Path root, String requestedPlatform) throws IOException {
        String[] target = readTarget(root);
        String minecraftVersion = target[0];
        String loader = target[1];
        String loaderVersion = target[2];
        String installedVersionId = target[3];
        String runtimeId = "vanilla".equals(loader) ? minecraftVersion : minecraftVersion + "-" + loader + "-" + loaderVersion;
        String platform = requestedPlatform == null || requestedPlatform.isBlank() ? null : requestedPlatform.trim().toLowerCase(Locale.ROOT);

        List<String> lines = new ArrayList<>();
        lines.add(platform == null
                ? BackendServer.line("runtime-meta", runtimeId, minecraftVersion, loader, loaderVersion, installedVersionId)
                : BackendServer.line("runtime-meta", runtimeId, minecraftVersion, loader, loaderVersion, installedVersionId, platform));
        JsonArray files = new JsonArray();
        for (Path file : listFiles(root)) {
            String relativePath = root.relativize(file).toString().replace('\\', '/');
            String sha256 = BackendServer.sha256(file);
            long size = Files.size(file);
            String group = relativePath.substring(0, relativePath.indexOf('/') < 0 ? relativePath.length() : relativePath.indexOf('/'));
            String downloadUrl = server.url("/runtime/public/files/" + relativePath);
            JsonObject entry = new JsonObject();
            entry.addProperty("relativePath", relativePath);
            entry.addProperty("size", size);
            entry.addProperty("sha256", sha256);
            entry.addProperty("updatedAt", Files.getLastModifiedTime(file).toInstant().toString());
            entry.addProperty("group", group);
            entry.addProperty("downloadUrl", downloadUrl);
            entry.add("mirrorUrls", new JsonArray());
            files.add(entry);
            lines.add(BackendServer.line("runtime-file", relativePath, sha256, size, group, downloadUrl, ""));
        }

        String runtimeSha256 = BackendServer.hash(lines);
        String generatedAt = Instant.now().toString();
        String signedLine = platform == null
                ? BackendServer.line("runtime", runtimeSha256, generatedAt, runtimeId, minecraftVersion, loader, loaderVersion, installedVersionId, files.size())
                : BackendServer.line("runtime", runtimeSha256, generatedAt, runtimeId, minecraftVersion, loader, loaderVersion, installedVersionId, platform, files.size());

        JsonObject manifest = new JsonObject();
        manifest.addProperty("runtimeId", runtimeId);
        manifest.addProperty("minecraftVersion", minecraftVersion);
        manifest.addProperty("loader", loader);
        manifest.addProperty("loaderVersion", loaderVersion);
        manifest.addProperty("installedVersionId", installedVersionId);
        if (platform != null) {
            manifest.addProperty("platform", platform);
        }
        manifest.addProperty("generatedAt", generatedAt);
        manifest.addProperty("fileCount", files.size());
        manifest.addProperty("runtimeSha256", runtimeSha256);
        manifest.addProperty("signature", server.sign(signedLine));
        manifest.add("files", files);
        return manifest;
    }

    /**
     * {minecraftVersion, loader, loaderVersion, installedVersionId} from the version JSON that
     * inherits from another (the loader profile); without one, the single vanilla version.
     */
    private static String[] readTarget(Path root) throws IOException {
        Path versions = root.resolve("versions");
        String vanilla = null;
        try (Stream<Path> dirs = Files.list(versions)) {
            for (Path dir : dirs.sorted().toList()) {
                Path json = dir.resolve(dir.getFileName() + ".json");
                if (!Files.isRegularFile(json)) {
                    continue;
                }
                JsonObject version = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
                String id = dir.getFileName().toString();
                if (!version.has("inheritsFrom")) {
                    vanilla = id;
                    continue;
                }
                String minecraftVersion = version.get("inheritsFrom").getAsString();
                String neoForge = gameArgument(version, "--fml.neoForgeVersion");
                String forge = gameArgument(version, "--fml.forgeVersion");
                if (neoForge != null || id.startsWith("neoforge-")) {
                    return new String[]{minecraftVersion, "neoforge", neoForge != null ? neoForge : id.substring(9), id};
                }
                if (forge != null) {
                    return new String[]{minecraftVersion, "forge", minecraftVersion + "-" + forge, id};
                }
                for (String loader : List.of("fabric", "quilt")) {
                    String prefix = loader + "-loader-";
                    if (id.startsWith(prefix) && id.endsWith("-" + minecraftVersion)) {
                        return new String[]{minecraftVersion, loader, id.substring(prefix.length(), id.length() - minecraftVersion.length() - 1), id};
                    }
                }
            }
        }
        if (vanilla == null) {
            throw new IOException("No version JSON under " + versions);
        }
        return new String[]{vanilla, "vanilla", "", vanilla};
    }

    private static String gameArgument(JsonObject version, String key) {
        JsonObject arguments = version.has("arguments") ? version.getAsJsonObject("arguments") : null;
        JsonArray game = arguments != null && arguments.has("game") ? arguments.getAsJsonArray("game") : new JsonArray();
        for (int index = 0; index + 1 < game.size(); index++) {
            JsonElement element = game.get(index);
            if (element.isJsonPrimitive() && key.equals(element.getAsString())) {
                return game.get(index + 1).getAsString();
            }
        }
        return null;
    }

    private static List<Path> listFiles(Path root) throws IOException {
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).sorted().toList();
        }
    }

    /**
     * The default target's layout: vanilla JSON + client jar, the NeoForge profile inheriting from
     * it (main class = the stand-in game, no --fml.neoFormVersion, so the launcher puts the
     * NeoForge client jar on the class path), the loader libraries the launcher checks, and a
     * one-object asset index.
     */
    private static void generateRuntime(Path root, BackendServer server) throws IOException {
        byte[] game = jar(classEntries("stubs/minecraft/"), Map.of("Main-Class", GAME_MAIN_CLASS));
        write(root, "versions/" + MINECRAFT + "/" + MINECRAFT + ".jar", game);
        write(root, "libraries/net/neoforged/neoforge/" + NEOFORGE + "/neoforge-" + NEOFORGE + "-client.jar", game);

        List<String[]> libraries = List.of(
                new String[]{"cpw.mods:securejarhandler:3.0.8", "cpw/mods/securejarhandler/3.0.8/securejarhandler-3.0.8.jar"},
                new String[]{"cpw.mods:bootstraplauncher:2.0.2", "cpw/mods/bootstraplauncher/2.0.2/bootstraplauncher-2.0.2.jar"},
                new String[]{"cpw.mods:modlauncher:11.0.4", "cpw/mods/modlauncher/11.0.4/modlauncher-11.0.4.jar"},
                new String[]{"net.neoforged.fancymodloader:loader:4.0.39", "net/neoforged/fancymodloader/loader/4.0.39/loader-4.0.39.jar"},
                new String[]{"net.neoforged:neoforge:" + NEOFORGE + ":universal", "net/neoforged/neoforge/" + NEOFORGE + "/neoforge-" + NEOFORGE + "-universal.jar"}
        );
        JsonArray libraryJson = new JsonArray();
        for (String[] library : libraries) {
            byte[] placeholder = jar(Map.of(), Map.of("Implementation-Title", library[0] + " (stand-in placeholder)"));
            write(root, "libraries/" + library[1], placeholder);
            libraryJson.add(JsonParser.parseString("""
                    {"name": "%s", "downloads": {"artifact": {"path": "%s", "sha1": "%s", "size": %d, "url": "%s"}}}
                    """.formatted(library[0], library[1], sha1(placeholder), placeholder.length,
                    server.url("/runtime/public/files/libraries/" + library[1]))));
        }

        byte[] assetObject = "{\"pack\":{\"description\":\"Stand-in assets\",\"pack_format\":34}}".getBytes(StandardCharsets.UTF_8);
        String objectHash = sha1(assetObject);
        write(root, "assets/objects/" + objectHash.substring(0, 2) + "/" + objectHash, assetObject);
        byte[] assetIndex = """
                {"objects": {"pack.mcmeta": {"hash": "%s", "size": %d}}}
                """.formatted(objectHash, assetObject.length).getBytes(StandardCharsets.UTF_8);
        write(root, "assets/indexes/" + ASSET_INDEX + ".json", assetIndex);

        String vanillaJson = """
                {
                  "id": "%1$s",
                  "type": "release",
                  "mainClass": "%2$s",
                  "assets": "%3$s",
                  "assetIndex": {"id": "%3$s", "sha1": "%4$s", "size": %5$d, "totalSize": %6$d, "url": "%7$s"},
                  "downloads": {"client": {"sha1": "%8$s", "size": %9$d, "url": "%10$s"}},
                  "javaVersion": {"component": "java-runtime-delta", "majorVersion": 21},
                  "libraries": [],
                  "arguments": {
                    "game": [
                      "--username", "${auth_player_name}", "--version", "${version_name}",
                      "--gameDir", "${game_directory}", "--assetsDir", "${assets_root}",
                      "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
                      "--accessToken", "${auth_access_token}", "--clientId", "${clientid}",
                      "--xuid", "${auth_xuid}", "--userType", "${user_type}", "--versionType", "${version_type}",
                      {"rules": [{"action": "allow", "features": {"is_demo_user": true}}], "value": "--demo"},
                      {"rules": [{"action": "allow", "features": {"has_custom_resolution": true}}],
                       "value": ["--width", "${resolution_width}", "--height", "${resolution_height}"]},
                      {"rules": [{"action": "allow", "features": {"is_quick_play_singleplayer": true}}],
                       "value": ["--quickPlaySingleplayer", "${quickPlaySingleplayer}"]},
                      {"rules": [{"action": "allow", "features": {"is_quick_play_multiplayer": true}}],
                       "value": ["--quickPlayMultiplayer", "${quickPlayMultiplayer}"]}
                    ],
                    "jvm": [
                      "-Djava.library.path=${natives_directory}",
                      "-Dminecraft.launcher.brand=${launcher_name}",
                      "-Dminecraft.launcher.version=${launcher_version}",
                      "-cp", "${classpath}"
                    ]
                  }
                }
                """.formatted(MINECRAFT, GAME_MAIN_CLASS, ASSET_INDEX, sha1(assetIndex), assetIndex.length,
                assetIndex.length + assetObject.length,
                server.url("/runtime/public/files/assets/indexes/" + ASSET_INDEX + ".json"),
                sha1(game), game.length,
                server.url("/runtime/public/files/versions/" + MINECRAFT + "/" + MINECRAFT + ".jar"));
        write(root, "versions/" + MINECRAFT + "/" + MINECRAFT + ".json", vanillaJson.getBytes(StandardCharsets.UTF_8));

        // Real NeoForge profiles also carry JVM arguments, such as the module path and library
        // directory, while this profile leaves the jvm list empty.
        JsonObject loaderJson = JsonParser.parseString("""
                {
                  "id": "%1$s",
                  "inheritsFrom": "%2$s",
                  "type": "release",
                  "mainClass": "%3$s",
                  "arguments": {
                    "game": ["--fml.neoForgeVersion", "%4$s", "--fml.mcVersion", "%2$s", "--launchTarget", "forgeclient"],
                    "jvm": []
                  }
                }
                """.formatted(INSTALLED_ID, MINECRAFT, GAME_MAIN_CLASS, NEOFORGE)).getAsJsonObject();
        loaderJson.add("libraries", libraryJson);
        write(root, "versions/" + INSTALLED_ID + "/" + INSTALLED_ID + ".json",
                BackendServer.GSON.toJson(loaderJson).getBytes(StandardCharsets.UTF_8));
    }

    private static void write(Path root, String relativePath, byte[] bytes) throws IOException {
        Path target = root.resolve(relativePath);
        Files.createDirectories(target.getParent());
        Files.write(target, bytes);
    }

    /**
     * The .class files under a package path on this class path (a classes folder or a jar).
     */
    static Map<String, byte[]> classEntries(String packagePath) throws IOException {
        URL url = RuntimeRoutes.class.getClassLoader().getResource(packagePath);
        if (url == null) {
            throw new IOException("Not on the class path: " + packagePath);
        }
        Map<String, byte[]> entries = new TreeMap<>();
        if ("jar".equals(url.getProtocol())) {
            try (JarFile jarFile = ((JarURLConnection) url.openConnection()).getJarFile()) {
                Enumeration<JarEntry> jarEntries = jarFile.entries();
                while (jarEntries.hasMoreElements()) {
                    JarEntry entry = jarEntries.nextElement();
                    if (entry.getName().startsWith(packagePath) && entry.getName().endsWith(".class")) {
                        try (InputStream input = jarFile.getInputStream(entry)) {
                            entries.put(entry.getName(), input.readAllBytes());
                        }
                    }
                }
            }
            return entries;
        }
        Path directory;
        try {
            directory = Path.of(url.toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        for (Path file : listFiles(directory)) {
            if (file.toString().endsWith(".class")) {
                entries.put(packagePath + directory.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        }
        return entries;
    }

    /**
     * A jar with the given entries and main manifest attributes; fixed entry times.
     */
    static byte[] jar(Map<String, byte[]> entries, Map<String, String> attributes) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.forEach((key, value) -> manifest.getMainAttributes().putValue(key, value));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry manifestEntry = new ZipEntry(JarFile.MANIFEST_NAME);
            manifestEntry.setTime(ENTRY_TIME);
            zip.putNextEntry(manifestEntry);
            manifest.write(zip);
            zip.closeEntry();
            for (Map.Entry<String, byte[]> entry : new TreeMap<>(entries).entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                zipEntry.setTime(ENTRY_TIME);
                zip.putNextEntry(zipEntry);
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String sha1(byte[] bytes) {
        try {
            return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
