/*
 * Keeps users, bearer tokens and per-user skin lists in one State object. The State is loaded from
 * dataDir/accounts.json when that file exists, and save() rewrites the whole file after
 * createDiscordUser, issueToken and revoke. skins() adds an empty list in memory without saving.
 * authorized maps the Authorization Bearer header through tokens to a user and sends the 401
 * itself when none matches.
 */
package stubs.backend;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * The stand-in backend's users, web tokens and skins, kept in memory and written to
 * dataDir/accounts.json after every change. Callers synchronize on this object.
 */
final class Accounts {
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        String id;
        String email;
        String username;
        boolean canChangeUsernameOnce;
        String discordId;
        String discordUsername;
        String discordGlobalName;
        String role;
        String status;
        boolean discordHasRequiredRole;
        String profileId;
    }

    static final class Skin {
        String id;
        String displayName;
        String model;
        boolean isActive;
    }

    private static final class State {
        Map<String, User> users = new LinkedHashMap<>();
        Map<String, String> tokens = new HashMap<>();
        Map<String, List<Skin>> skins = new HashMap<>();
    }

    private final Path file;
    private final State state;

    Accounts(Path dataDir) {
        this.file = dataDir.resolve("accounts.json");
        try {
            this.state = Files.isRegularFile(file)
                    ? BackendServer.GSON.fromJson(Files.readString(file), State.class)
                    : new State();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    /**
     * A new Discord user with the required role, who may still pick a Minecraft name once.
     */
    User createDiscordUser() {
        int number = state.users.size() + 1;
        User user = new User();
        user.id = java.util.UUID.randomUUID().toString();
        user.discordId = String.valueOf(100_000_000_000_000_000L + (RANDOM.nextLong() >>> 8));
        user.discordUsername = "discord_user_" + number;
        user.discordGlobalName = "Discord User " + number;
        user.email = user.discordUsername + "@discord.invalid";
        user.username = "Player" + number;
        while (findByUsername(user.username) != null) {
            user.username = "Player" + randomHex(2);
        }
        user.canChangeUsernameOnce = true;
        user.role = "PLAYER";
        user.status = "ACTIVE";
        user.discordHasRequiredRole = true;
        user.profileId = randomHex(16);
        state.users.put(user.id, user);
        save();
        return user;
    }

    User user(String id) {
        return state.users.get(id);
    }

    User findByUsername(String username) {
        return state.users.values().stream()
                .filter(user -> user.username.equalsIgnoreCase(username))
                .findFirst()
                .orElse(null);
    }

    String issueToken(User user) {
        String token = randomHex(32);
        state.tokens.put(token, user.id);
        save();
        return token;
    }

    void revoke(String token) {
        state.tokens.remove(token);
        save();
    }

    /**
     * The user of the request's "Authorization: Bearer" token, or null after answering 401.
     */
    User authorized(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String userId = header == null || !header.startsWith("Bearer ") ? null : state.tokens.get(header.substring("Bearer ".length()).trim());
        User user = userId == null ? null : state.users.get(userId);
        if (user == null) {
            BackendServer.sendError(exchange, 401, "Unauthorized.");
        }
        return user;
    }

    List<Skin> skins(User user) {
        return state.skins.computeIfAbsent(user.id, ignored -> new ArrayList<>());
    }

    void save() {
        try {
            Files.writeString(file, BackendServer.GSON.toJson(state), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static JsonObject userJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("email", user.email);
        json.addProperty("username", user.username);
        json.addProperty("canChangeUsernameOnce", user.canChangeUsernameOnce);
        json.addProperty("discordId", user.discordId);
        json.addProperty("discordUsername", user.discordUsername);
        json.addProperty("discordGlobalName", user.discordGlobalName);
        json.addProperty("role", user.role);
        json.addProperty("status", user.status);
        json.addProperty("discordHasRequiredRole", user.discordHasRequiredRole);
        JsonObject playerProfile = new JsonObject();
        playerProfile.addProperty("canJoin", "ACTIVE".equals(user.status));
        json.add("playerProfile", playerProfile);
        return json;
    }

    static JsonObject profileJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.profileId);
        json.addProperty("name", user.username);
        return json;
    }

    static JsonObject identityJson(User user, String token) {
        JsonObject json = new JsonObject();
        json.addProperty("accessToken", token);
        json.addProperty("tokenType", "Bearer");
        json.add("user", userJson(user));
        json.add("profile", profileJson(user));
        return json;
    }
}
