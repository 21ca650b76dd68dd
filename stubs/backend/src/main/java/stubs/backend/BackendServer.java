package stubs.backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the launcher's backend ("panel") server, which can't be had here. A small loopback
 * HTTP server speaking the API the launcher's backend clients expect, signing with an Ed25519 key
 * pair of its own (kept in dataDir/signing-key.properties so a restart keeps the key).
 *
 * Helpers for route files (ModpackRoutes, RuntimeRoutes, ReleaseRoutes, AuthRoutes, SkinRoutes):
 *   route(prefix, handler)             registers a handler for a path prefix (exceptions become 500)
 *   readJson(exchange)                 request body as a JsonObject ({} when empty)
 *   sendJson(exchange, status, json)   any JsonElement, application/json
 *   sendError(exchange, status, msg)   {"message": msg}
 *   sendFile(exchange, file, type)     whole file (200) or "Range: bytes=N-" (206 / 416)
 *   query(exchange, name)              one query parameter, decoded, or null
 *   line(action, values...)            SignatureVerifier signing line: action|b64u(v)|...
 *   hash(lines)                        lowercase hex SHA-256 of the lines joined by "\n"
 *   sha256(file)                       lowercase hex SHA-256 of a file
 *   sign(line)                         Ed25519 signature of the line, standard Base64
 *   url(path)                          baseUrl() + path
 *   launcherFlags                      extra -D flags main prints for the launcher (add in register)
 */
public final class BackendServer {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final Path dataDir;
    private final KeyPair keyPair;
    final Accounts accounts;
    public final List<String> launcherFlags = new java.util.ArrayList<>();

    private BackendServer(HttpServer http, Path dataDir, KeyPair keyPair) {
        this.http = http;
        this.dataDir = dataDir;
        this.keyPair = keyPair;
        this.accounts = new Accounts(dataDir);
    }

    /**
     * Port 0 picks a free port. The server answers on 127.0.0.1 only.
     */
    public static BackendServer start(int port, Path dataDir) throws IOException {
        Files.createDirectories(dataDir);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-backend");
            thread.setDaemon(true);
            return thread;
        }));
        BackendServer server = new BackendServer(http, dataDir, loadOrCreateKeyPair(dataDir.resolve("signing-key.properties")));
        AuthRoutes.register(server);
        SkinRoutes.register(server);
        ModpackRoutes.register(server);
        RuntimeRoutes.register(server);
        ReleaseRoutes.register(server);
        http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String url(String path) {
        return baseUrl() + path;
    }

    /**
     * X.509 DER of the public key, standard Base64, as -Dwlauncher.signing.publicKey expects.
     */
    public String publicKeyBase64() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    public Path dataDir() {
        return dataDir;
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Ends every session of the web token, as the panel does when a user is signed out elsewhere.
     */
    public void revokeToken(String webToken) {
        synchronized (accounts) {
            accounts.revoke(webToken);
        }
    }

    /**
     * A handler exception is printed and answered with a 500 carrying its message, and that answer
     * fails quietly if headers were already sent. The exchange is closed in every case, so
     * handlers need not close it.
     */
    public void route(String pathPrefix, HttpHandler handler) {
        http.createContext(pathPrefix, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    sendError(exchange, 500, String.valueOf(e.getMessage()));
                } catch (Exception ignored) {
                    // Response already started.
                }
            } finally {
                exchange.close();
            }
        });
    }

    public static JsonObject readJson(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    public static void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("message", message);
        sendJson(exchange, status, json);
    }

    public static String query(HttpExchange exchange, String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) {
            return null;
        }
        for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            String key = split < 0 ? pair : pair.substring(0, split);
            if (key.equals(name)) {
                return java.net.URLDecoder.decode(split < 0 ? "" : pair.substring(split + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * Sends the file; "Range: bytes=N-" gives 206 with Content-Range bytes N-(T-1)/T, or 416 with
     * Content-Range bytes * /T when N is at or past the end. Content-Length is always exact.
     */
    public static void sendFile(HttpExchange exchange, Path file, String contentType) throws IOException {
        if (!Files.isRegularFile(file)) {
            sendError(exchange, 404, "Not found.");
            return;
        }
        long size = Files.size(file);
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the open-ended form bytes=N- is honoured. Any other Range header, such as
        // bytes=0-99, is ignored and the whole file goes out with 200. A non-numeric N throws, and
        // route turns that into a 500.
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1).trim());
        }
        exchange.getResponseHeaders().set("Content-Type", contentType == null ? "application/octet-stream" : contentType);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        // start > 0 keeps an empty file requested without a Range at 200: with size 0 and start 0
        // the length is 0, which is sent as -1, meaning no body.
        if (start >= size && start > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        if (start > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        }
        long length = size - start;
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, length == 0 ? -1 : length);
        if ("HEAD".equals(exchange.getRequestMethod()) || length == 0) {
            return;
        }
        try (RandomAccessFile input = new RandomAccessFile(file.toFile(), "r")) {
            input.seek(start);
            OutputStream output = exchange.getResponseBody();
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
        }
    }

    /**
     * action + "|" + unpadded URL-safe Base64 of String.valueOf(value) per value; null gives "".
     */
    public static String line(String action, Object... values) {
        StringBuilder builder = new StringBuilder(action);
        for (Object value : values) {
            builder.append('|');
            if (value != null) {
                builder.append(Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(String.valueOf(value).getBytes(StandardCharsets.UTF_8)));
            }
        }
        return builder.toString();
    }

    public static String hash(List<String> lines) {
        return sha256(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    public static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sha256(Path file) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String sign(String line) {
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initSign(keyPair.getPrivate());
            signature.update(line.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyPair loadOrCreateKeyPair(Path file) throws IOException {
        try {
            KeyFactory factory = KeyFactory.getInstance("Ed25519");
            if (Files.isRegularFile(file)) {
                java.util.Properties properties = new java.util.Properties();
                try (InputStream input = Files.newInputStream(file)) {
                    properties.load(input);
                }
                Base64.Decoder decoder = Base64.getDecoder();
                return new KeyPair(
                        factory.generatePublic(new X509EncodedKeySpec(decoder.decode(properties.getProperty("public")))),
                        factory.generatePrivate(new PKCS8EncodedKeySpec(decoder.decode(properties.getProperty("private")))));
            }
            KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            Base64.Encoder encoder = Base64.getEncoder();
            Files.writeString(file, "public=" + encoder.encodeToString(pair.getPublic().getEncoded()) + "\n"
                    + "private=" + encoder.encodeToString(pair.getPrivate().getEncoded()) + "\n");
            return pair;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("Signing key unusable: " + file, e);
        }
    }

    /**
     * --port N (default 8787) --data DIR (default ./backend-data).
     */
    public static void main(String... args) throws IOException {
        int port = 8787;
        Path data = Path.of("backend-data");
        // Options are read in pairs, so a trailing argument without a value is skipped.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--data" -> data = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
        }
        BackendServer server = start(port, data.toAbsolutePath());
        System.out.println("Stand-in backend: " + server.baseUrl() + " (data " + server.dataDir() + ")");
        System.out.println("Public key: " + server.publicKeyBase64());
        System.out.println("Start the launcher with:");
        System.out.println("  -Dwlauncher.backend.baseUrl=" + server.baseUrl()
                + " -Dwlauncher.signing.publicKey=" + server.publicKeyBase64()
                + server.launcherFlags.stream().map(flag -> " " + flag).collect(java.util.stream.Collectors.joining()));
    }
}
