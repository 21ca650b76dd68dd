package stubs.backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the panel's skin library: each user's uploaded PNGs, one active at a time, stored
 * under dataDir/skins and served publicly at /skin-files/{id}.png.
 */
final class SkinRoutes {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private final Accounts accounts;
    private final Path directory;

    private SkinRoutes(BackendServer server) throws IOException {
        this.accounts = server.accounts;
        this.directory = Files.createDirectories(server.dataDir().resolve("skins"));
    }

    static void register(BackendServer server) throws IOException {
        SkinRoutes routes = new SkinRoutes(server);
        server.route("/skins", routes::skins);
        server.route("/skin-files/", exchange -> BackendServer.sendFile(exchange,
                routes.directory.resolve(Path.of(exchange.getRequestURI().getPath()).getFileName().toString()), "image/png"));
    }

    /**
     * GET /skins, POST /skins, PATCH /skins/{id}/activate, DELETE /skins/{id}.
     */
    private void skins(HttpExchange exchange) throws IOException {
        synchronized (accounts) {
            Accounts.User user = accounts.authorized(exchange);
            if (user == null) {
                return;
            }
            List<Accounts.Skin> skins = accounts.skins(user);
            String[] path = exchange.getRequestURI().getPath().replaceAll("/+$", "").split("/");
            String method = exchange.getRequestMethod();
            if (path.length == 2 && method.equals("GET")) {
                JsonArray json = new JsonArray();
                skins.forEach(skin -> json.add(skinJson(skin)));
                BackendServer.sendJson(exchange, 200, json);
            } else if (path.length == 2 && method.equals("POST")) {
                upload(exchange, skins);
            } else if (path.length == 4 && path[3].equals("activate") && method.equals("PATCH")) {
                Accounts.Skin skin = find(skins, path[2]);
                if (skin == null) {
                    BackendServer.sendError(exchange, 404, "Skin not found.");
                    return;
                }
                skins.forEach(other -> other.isActive = other == skin);
                accounts.save();
                BackendServer.sendJson(exchange, 200, skinJson(skin));
            } else if (path.length == 3 && method.equals("DELETE")) {
                Accounts.Skin skin = find(skins, path[2]);
                if (skin == null) {
                    BackendServer.sendError(exchange, 404, "Skin not found.");
                    return;
                }
                skins.remove(skin);
                accounts.save();
                Files.deleteIfExists(directory.resolve(skin.id + ".png"));
                exchange.sendResponseHeaders(204, -1);
            } else {
                BackendServer.sendError(exchange, 404, "Not found.");
            }
        }
    }

    private void upload(HttpExchange exchange, List<Accounts.Skin> skins) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int boundaryAt = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/form-data") || boundaryAt < 0) {
            BackendServer.sendError(exchange, 400, "Expected multipart/form-data.");
            return;
        }
        Map<String, byte[]> fields = parseMultipart(exchange.getRequestBody().readAllBytes(),
                contentType.substring(boundaryAt + "boundary=".length()).replace("\"", "").trim());
        byte[] image = fields.get("file");
        if (image == null || image.length < PNG_SIGNATURE.length
                || !Arrays.equals(Arrays.copyOf(image, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
            BackendServer.sendError(exchange, 400, "The skin file must be a PNG image.");
            return;
        }
        String model = text(fields.get("model"), "WIDE").toUpperCase();
        if (!model.equals("SLIM") && !model.equals("WIDE")) {
            BackendServer.sendError(exchange, 400, "Model must be SLIM or WIDE.");
            return;
        }
        Accounts.Skin skin = new Accounts.Skin();
        skin.id = UUID.randomUUID().toString();
        skin.displayName = text(fields.get("displayName"), "Skin");
        skin.model = model;
        Files.write(directory.resolve(skin.id + ".png"), image);
        if (Boolean.parseBoolean(text(fields.get("activate"), "false")) || skins.isEmpty()) {
            skins.forEach(other -> other.isActive = false);
            skin.isActive = true;
        }
        skins.add(skin);
        accounts.save();
        BackendServer.sendJson(exchange, 200, skinJson(skin));
    }

    /**
     * Part name to content; parts are read as ISO-8859-1 text so their bytes pass through intact.
     */
    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> fields = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            fields.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return fields;
    }

    private static String text(byte[] value, String fallback) {
        return value == null ? fallback : new String(value, StandardCharsets.UTF_8).trim();
    }

    private static Accounts.Skin find(List<Accounts.Skin> skins, String id) {
        return skins.stream().filter(skin -> skin.id.equals(id)).findFirst().orElse(null);
    }

    private static JsonObject skinJson(Accounts.Skin skin) {
        JsonObject json = new JsonObject();
        json.addProperty("id", skin.id);
        json.addProperty("displayName", skin.displayName);
        json.addProperty("model", skin.model);
        json.addProperty("isActive", skin.isActive);
        json.addProperty("fileUrl", "/skin-files/" + skin.id + ".png");
        return json;
    }
}
