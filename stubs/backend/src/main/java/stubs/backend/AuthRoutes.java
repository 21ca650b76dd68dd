/*
 * Keeps sign-in sessions in memory. start makes a session with a random id and poll secret.
 * Opening the authorize page attaches a newly created user and web token to that session. poll
 * answers PENDING until then and COMPLETED with the account afterwards. Each start builds a new
 * AuthRoutes, so a restart forgets pending sessions, while users and tokens stay in the shared
 * Accounts object, which every route locks.
 */
package stubs.backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the panel's Discord sign-in and launcher session endpoints. The Discord consent
 * screen is the stand-in's own /auth/discord/authorize page: opening it once signs a new user in.
 */
final class AuthRoutes {
    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_]{3,16}$");
    private static final Duration SESSION_LIFETIME = Duration.ofMinutes(10);

    private static final class Session {
        final String pollSecret = Accounts.randomHex(24);
        final Instant expiresAt = Instant.now().plus(SESSION_LIFETIME);
        String userId;
        String token;
    }

    private final BackendServer server;
    private final Accounts accounts;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private AuthRoutes(BackendServer server) {
        this.server = server;
        this.accounts = server.accounts;
    }

    static void register(BackendServer server) {
        AuthRoutes routes = new AuthRoutes(server);
        server.route("/auth/discord/launcher/start", routes::start);
        server.route("/auth/discord/launcher/poll", routes::poll);
        server.route("/auth/discord/authorize", routes::authorize);
        server.route("/auth/launcher/profile/username", routes::changeUsername);
        server.route("/auth/me", routes::me);
        server.route("/auth/launcher/refresh", routes::refresh);
    }

    private void start(HttpExchange exchange) throws IOException {
        if (!expect(exchange, "POST")) {
            return;
        }
        String sessionId = Accounts.randomHex(16);
        Session session = new Session();
        sessions.put(sessionId, session);
        JsonObject json = new JsonObject();
        json.addProperty("sessionId", sessionId);
        json.addProperty("pollSecret", session.pollSecret);
        json.addProperty("authorizationUrl", server.url("/auth/discord/authorize?session=" + sessionId));
        json.addProperty("expiresAt", session.expiresAt.toString());
        json.addProperty("pollIntervalMs", 1000);
        // Printed so the sign-in can be finished where the launcher cannot open a browser.
        System.out.println("Discord sign-in started: " + json.get("authorizationUrl").getAsString());
        BackendServer.sendJson(exchange, 200, json);
    }

    /**
     * Opening the page completes the session with a new user and a web token for it.
     */
    private void authorize(HttpExchange exchange) throws IOException {
        Session session = sessions.get(String.valueOf(BackendServer.query(exchange, "session")));
        String page;
        int status = 200;
        if (session == null || Instant.now().isAfter(session.expiresAt)) {
            status = 404;
            page = "This sign-in link is unknown or has expired. Start the sign-in again in the launcher.";
        } else {
            synchronized (accounts) {
                // Reopening the page for a session that is already completed reuses its user, so a
                // reload does not create a second user. The check runs under the accounts lock, so
                // two concurrent opens cannot both create a user.
                if (session.userId == null) {
                    Accounts.User user = accounts.createDiscordUser();
                    session.userId = user.id;
                    session.token = accounts.issueToken(user);
                }
                page = "Signed in as " + accounts.user(session.userId).discordGlobalName
                        + ". You can return to the launcher.";
            }
        }
        byte[] body = ("<!doctype html><title>Stand-in Discord sign-in</title><p>" + page + "</p>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private void poll(HttpExchange exchange) throws IOException {
        if (!expect(exchange, "POST")) {
            return;
        }
        JsonObject request = BackendServer.readJson(exchange);
        String sessionId = request.has("sessionId") ? request.get("sessionId").getAsString() : "";
        String pollSecret = request.has("pollSecret") ? request.get("pollSecret").getAsString() : "";
        Session session = sessions.get(sessionId);
        JsonObject json = new JsonObject();
        if (session == null || !session.pollSecret.equals(pollSecret)) {
            json.addProperty("status", "FAILED");
            json.addProperty("errorCode", "INVALID_SESSION");
            json.addProperty("message", "Unknown sign-in session or wrong poll secret.");
        } else if (session.userId != null) {
            json.addProperty("status", "COMPLETED");
            synchronized (accounts) {
                json.add("account", Accounts.identityJson(accounts.user(session.userId), session.token));
            }
        } else if (Instant.now().isAfter(session.expiresAt)) {
            json.addProperty("status", "FAILED");
            json.addProperty("errorCode", "EXPIRED");
            json.addProperty("message", "The sign-in session has expired.");
        } else {
            json.addProperty("status", "PENDING");
        }
        BackendServer.sendJson(exchange, 200, json);
    }

    private void changeUsername(HttpExchange exchange) throws IOException {
        if (!expect(exchange, "PATCH")) {
            return;
        }
        synchronized (accounts) {
            Accounts.User user = accounts.authorized(exchange);
            if (user == null) {
                return;
            }
            JsonObject request = BackendServer.readJson(exchange);
            String username = request.has("username") ? request.get("username").getAsString().trim() : "";
            if (!USERNAME.matcher(username).matches()) {
                BackendServer.sendError(exchange, 400, "Username must be 3-16 letters, digits or underscores.");
                return;
            }
            if (!user.canChangeUsernameOnce) {
                BackendServer.sendError(exchange, 409, "The username has already been changed.");
                return;
            }
            Accounts.User holder = accounts.findByUsername(username);
            if (holder != null && holder != user) {
                BackendServer.sendError(exchange, 409, "This username is taken.");
                return;
            }
            user.username = username;
            user.canChangeUsernameOnce = false;
            accounts.save();
            String token = exchange.getRequestHeaders().getFirst("Authorization").substring("Bearer ".length()).trim();
            BackendServer.sendJson(exchange, 200, Accounts.identityJson(user, token));
        }
    }

    private void me(HttpExchange exchange) throws IOException {
        if (!expect(exchange, "GET")) {
            return;
        }
        synchronized (accounts) {
            Accounts.User user = accounts.authorized(exchange);
            if (user == null) {
                return;
            }
            BackendServer.sendJson(exchange, 200, Accounts.userJson(user));
        }
    }

    /**
     * A new web token plus a Yggdrasil session for the user's profile.
     */
    private void refresh(HttpExchange exchange) throws IOException {
        if (!expect(exchange, "POST")) {
            return;
        }
        synchronized (accounts) {
            Accounts.User user = accounts.authorized(exchange);
            if (user == null) {
                return;
            }
            JsonObject yggdrasil = new JsonObject();
            // In this stub the Yggdrasil access and client tokens are fresh random values on each
            // call and are stored nowhere, so nothing here can check them later.
            yggdrasil.addProperty("accessToken", Accounts.randomHex(16));
            yggdrasil.addProperty("clientToken", Accounts.randomHex(16));
            yggdrasil.add("selectedProfile", Accounts.profileJson(user));
            JsonObject json = new JsonObject();
            json.addProperty("accessToken", accounts.issueToken(user));
            json.addProperty("tokenType", "Bearer");
            json.add("user", Accounts.userJson(user));
            json.add("yggdrasil", yggdrasil);
            BackendServer.sendJson(exchange, 200, json);
        }
    }

    static boolean expect(HttpExchange exchange, String method) throws IOException {
        if (method.equals(exchange.getRequestMethod())) {
            return true;
        }
        BackendServer.sendError(exchange, 405, "Method not allowed.");
        return false;
    }
}
