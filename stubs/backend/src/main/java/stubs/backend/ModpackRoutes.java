/*
 * Builds the manifest afresh from the files on disk at each request. Files added under
 * dataDir/modpack while the server runs therefore appear with new hashes and a new generatedAt.
 * The policy list is fixed to mods and config. Seeding runs only when the modpack folder is
 * absent, so edits to the seeded files survive a restart.
 */
package stubs.backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Stand-in for the panel's modpack: GET /modpack/public/manifest lists every file under
 * dataDir/modpack, hashed and signed as ModpackApi checks it; the files are served (ranged) under
 * /modpack/public/files/. Files under mods/ are SYNC, others SEED_ONCE; jars under
 * mods/.optional_mods/ are in bucket OPTIONAL, with the optionalKey (and "disabledByDefault")
 * given per file name in dataDir/optional-mods.properties ("file.jar=key[,disabledByDefault]";
 * an unlisted jar gets its lower-cased base name, enabled).
 *
 * A missing modpack folder is seeded with a small mod, a config file and two optional mods, one
 * with fabric.mod.json and key "cool-mod", one with META-INF/mods.toml and disabled by default.
 */
final class ModpackRoutes {
    private static final String OPTIONAL_PREFIX = "mods/.optional_mods/";

    private ModpackRoutes() {
    }

    static void register(BackendServer server) {
        Path root = server.dataDir().resolve("modpack");
        Path optionalMods = server.dataDir().resolve("optional-mods.properties");
        try {
            if (!Files.exists(root)) {
                seed(root, optionalMods);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not seed the stand-in modpack", e);
        }

        server.route("/modpack/public/files/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring("/modpack/public/files/".length())).normalize();
            // Normalizing and then checking startsWith keeps paths inside the modpack folder:
            // files/../signing-key.properties resolves to dataDir/signing-key.properties and gets
            // 404.
            if (!file.startsWith(root)) {
                BackendServer.sendError(exchange, 404, "Not found.");
                return;
            }
            BackendServer.sendFile(exchange, file, "application/octet-stream");
        });
        server.route("/modpack/public/manifest", exchange -> BackendServer.sendJson(exchange, 200, manifest(server, root, optionalMods)));
    }

    /**
     * Policy lines first, then file lines, as ModpackApi rebuilds them.
     */
    private static JsonObject manifest(BackendServer server, Path root, Path optionalModsFile) throws IOException {
        Properties optionalMods = new Properties();
        if (Files.isRegularFile(optionalModsFile)) {
            try (var reader = Files.newBufferedReader(optionalModsFile, StandardCharsets.UTF_8)) {
                optionalMods.load(reader);
            }
        }

        List<String> lines = new ArrayList<>();
        JsonArray policies = new JsonArray();
        for (String[] policy : List.of(
                new String[]{"Mods", "mods", "SYNC", "Kept identical to the server's mods."},
                new String[]{"Config", "config", "SEED_ONCE", "Written once, then left to the player."})) {
            JsonObject entry = new JsonObject();
            entry.addProperty("label", policy[0]);
            entry.addProperty("relativePath", policy[1]);
            entry.addProperty("mode", policy[2]);
            entry.addProperty("description", policy[3]);
            policies.add(entry);
            lines.add(BackendServer.line("policy", policy[1], policy[2], policy[0], policy[3]));
        }

        JsonArray files = new JsonArray();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root)) {
            paths = walk.filter(Files::isRegularFile).sorted().toList();
        }
        for (Path file : paths) {
            String relativePath = root.relativize(file).toString().replace('\\', '/');
            String sha256 = BackendServer.sha256(file);
            long size = Files.size(file);
            boolean optional = relativePath.startsWith(OPTIONAL_PREFIX);
            String bucket = optional ? "OPTIONAL" : relativePath.startsWith("mods/") ? "MODS" : "CONFIG";
            // Optional jars also start with mods/, so they are SYNC too.
            String syncMode = relativePath.startsWith("mods/") ? "SYNC" : "SEED_ONCE";
            String optionalKey = null;
            boolean disabledByDefault = false;
            if (optional) {
                String fileName = file.getFileName().toString();
                String[] setting = optionalMods.getProperty(fileName,
                        fileName.replaceAll("\\.(jar|zip)$", "").toLowerCase(Locale.ROOT)).split(",");
                optionalKey = setting[0].trim();
                disabledByDefault = setting.length > 1 && "disabledByDefault".equals(setting[1].trim());
            }
            String downloadUrl = server.url("/modpack/public/files/" + relativePath);

            JsonObject entry = new JsonObject();
            entry.addProperty("relativePath", relativePath);
            entry.addProperty("size", size);
            entry.addProperty("sha256", sha256);
            entry.addProperty("updatedAt", Files.getLastModifiedTime(file).toInstant().toString());
            entry.addProperty("bucket", bucket);
            entry.addProperty("syncMode", syncMode);
            entry.addProperty("optionalKey", optionalKey);
            entry.addProperty("disabledByDefault", disabledByDefault);
            entry.addProperty("downloadUrl", downloadUrl);
            files.add(entry);
            lines.add(BackendServer.line("file", relativePath, sha256, size, bucket, syncMode, optionalKey, disabledByDefault, downloadUrl));
        }

        String manifestSha256 = BackendServer.hash(lines);
        String generatedAt = Instant.now().toString();
        JsonObject manifest = new JsonObject();
        manifest.addProperty("generatedAt", generatedAt);
        manifest.addProperty("fileCount", files.size());
        manifest.addProperty("manifestSha256", manifestSha256);
        manifest.addProperty("signature", server.sign(BackendServer.line("modpack", manifestSha256, generatedAt, files.size())));
        manifest.add("policies", policies);
        manifest.add("files", files);
        return manifest;
    }

    private static void seed(Path root, Path optionalModsFile) throws IOException {
        write(root, "mods/standin-core-1.0.0.jar", RuntimeRoutes.jar(Map.of("META-INF/neoforge.mods.toml", """
                modLoader = "javafml"
                loaderVersion = "[4,)"
                license = "MIT"

                [[mods]]
                modId = "standin_core"
                version = "1.0.0"
                displayName = "Stand-in Core"
                description = "The modpack's required mod."
                """.getBytes(StandardCharsets.UTF_8)), Map.of()));
        write(root, "config/standin-core-client.toml", """
                # Stand-in Core client settings
                showWelcome = true
                """.getBytes(StandardCharsets.UTF_8));
        write(root, OPTIONAL_PREFIX + "cool-mod-1.2.0.jar", RuntimeRoutes.jar(Map.of("fabric.mod.json", """
                {
                  "schemaVersion": 1,
                  "id": "cool-mod",
                  "version": "1.2.0",
                  "name": "Cool Mod",
                  "description": "Adds a few cool things. Optional."
                }
                """.getBytes(StandardCharsets.UTF_8)), Map.of()));
        write(root, OPTIONAL_PREFIX + "shiny-shaders-0.3.0.jar", RuntimeRoutes.jar(Map.of("META-INF/mods.toml", """
                modLoader = "javafml"
                loaderVersion = "[47,)"
                license = "MIT"

                [[mods]]
                modId = "shinyshaders"
                version = "0.3.0"
                displayName = "Shiny Shaders"
                description = "Heavier lighting effects. Off unless enabled."
                """.getBytes(StandardCharsets.UTF_8)), Map.of()));
        if (!Files.exists(optionalModsFile)) {
            Files.writeString(optionalModsFile, """
                    # optional mod file name = optionalKey[,disabledByDefault]
                    cool-mod-1.2.0.jar=cool-mod
                    shiny-shaders-0.3.0.jar=shinyshaders,disabledByDefault
                    """, StandardCharsets.UTF_8);
        }
    }

    private static void write(Path root, String relativePath, byte[] bytes) throws IOException {
        Path target = root.resolve(relativePath);
        Files.createDirectories(target.getParent());
        Files.write(target, bytes);
    }
}
