package stubs.backend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonObject;

/**
 * Stand-in for the panel's launcher release endpoints. The current release is the most recently
 * placed dataDir/releases/wlauncher-<version>.jar: its version comes from the file name, and
 * it is described, hashed and signed as ReleaseApi checks it (jar and Windows lines; no Windows
 * or native artifacts). With no jar there, the release endpoint answers 404.
 */
final class ReleaseRoutes {
    private static final Pattern JAR_NAME = Pattern.compile("wlauncher-(.+)\\.jar");
    private static final String CURRENT_PATH = "/launcher-releases/public/current";
    private static final String FILES_PATH = "/launcher-releases/public/files/";

    private ReleaseRoutes() {
    }

    static void register(BackendServer server) {
        Path folder = server.dataDir().resolve("releases");
        server.route(CURRENT_PATH, exchange -> {
            Path jar = currentJar(folder);
            if (jar == null) {
                BackendServer.sendError(exchange, 404, "No launcher release is published.");
                return;
            }
            BackendServer.sendJson(exchange, 200, describe(server, jar));
        });
        server.route(FILES_PATH, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(FILES_PATH.length());
            Path file = folder.resolve(name).normalize();
            if (!JAR_NAME.matcher(name).matches() || !folder.equals(file.getParent())) {
                BackendServer.sendError(exchange, 404, "Not found.");
                return;
            }
            BackendServer.sendFile(exchange, file, "application/java-archive");
        });
    }

    private static Path currentJar(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return null;
        }
        Path newest = null;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.toList()) {
                if (!Files.isRegularFile(file) || !JAR_NAME.matcher(file.getFileName().toString()).matches()) {
                    continue;
                }
                if (newest == null || Files.getLastModifiedTime(file).compareTo(Files.getLastModifiedTime(newest)) > 0) {
                    newest = file;
                }
            }
        }
        return newest;
    }

    private static JsonObject describe(BackendServer server, Path jar) throws IOException {
        String name = jar.getFileName().toString();
        Matcher matcher = JAR_NAME.matcher(name);
        matcher.matches();
        String version = matcher.group(1);
        String id = name.substring(0, name.length() - ".jar".length());
        String updatedAt = Files.getLastModifiedTime(jar).toInstant().truncatedTo(ChronoUnit.SECONDS).toString();

        JsonObject artifact = new JsonObject();
        artifact.addProperty("name", name);
        artifact.addProperty("relativePath", "releases/" + name);
        artifact.addProperty("downloadUrl", FILES_PATH + name);
        artifact.addProperty("size", Files.size(jar));
        artifact.addProperty("sha256", BackendServer.sha256(jar));
        artifact.addProperty("extension", "jar");
        artifact.addProperty("updatedAt", updatedAt);

        List<String> lines = new ArrayList<>();
        lines.add(BackendServer.line("release", id, version, null, updatedAt, true));
        lines.add(artifactLine("launcherJar", artifact));
        lines.add(artifactLine("windowsArtifact", null));
        String releaseSha256 = BackendServer.hash(lines);

        JsonObject release = new JsonObject();
        release.addProperty("id", id);
        release.addProperty("version", version);
        release.addProperty("updatedAt", updatedAt);
        release.addProperty("current", true);
        release.addProperty("releaseSha256", releaseSha256);
        release.addProperty("signature", server.sign(BackendServer.line("release", releaseSha256)));
        release.add("launcherJar", artifact);
        return release;
    }

    /**
     * A missing artifact still gives its scope and seven empty fields.
     */
    private static String artifactLine(String scope, JsonObject artifact) {
        String[] keys = {"name", "relativePath", "downloadUrl", "size", "sha256", "extension", "updatedAt"};
        Object[] values = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = artifact == null ? null : artifact.get(keys[i]).getAsString();
        }
        return BackendServer.line(scope, values);
    }
}
