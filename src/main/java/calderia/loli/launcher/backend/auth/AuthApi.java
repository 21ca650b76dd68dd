/*
 * Static calls to the backend's auth endpoints that turn JSON replies into records. Discord
 * sign-in is two-step: startDiscordLauncherLogin returns a session id and poll secret, and
 * pollDiscordLauncherLogin sends both back until the status is COMPLETED, when the reply carries
 * the launcher identity. The other calls authenticate with the web token read from the account's
 * properties by requireWebToken. refreshAccount fetches the current user and rebuilds the Account,
 * merging fresh backend fields into the stored properties.
 */
package calderia.loli.launcher.backend.auth;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;

import calderia.loli.launcher.backend.BackendException;
import calderia.loli.minecraft.auth.Account;

import static calderia.loli.launcher.backend.auth.BackendAccountProperties.accountProperty;
import static calderia.loli.launcher.backend.auth.BackendAccountProperties.mergeLauncherProperties;
import static calderia.loli.launcher.backend.auth.BackendAccountProperties.requireWebToken;
import static calderia.loli.launcher.backend.http.BackendHttpClient.requestJson;
import static calderia.loli.launcher.backend.http.JsonFieldReader.booleanValue;
import static calderia.loli.launcher.backend.http.JsonFieldReader.nullableBooleanValue;
import static calderia.loli.launcher.backend.http.JsonFieldReader.nullableStringValue;
import static calderia.loli.launcher.backend.http.JsonFieldReader.stringValue;

public final class AuthApi {
    private AuthApi() {
    }

    public static DiscordLauncherLoginAttempt startDiscordLauncherLogin() throws IOException {
        // Sent with no token and no body, because no session exists yet.
        JsonObject root = requestJson("/auth/discord/launcher/start", "POST", null, null, null);
        // When the backend omits pollIntervalMs, the interval falls back to 1000 ms. Instant.parse
        // expects an ISO-8601 instant such as 2030-01-01T00:00:00Z and throws
        // DateTimeParseException otherwise.
        return new DiscordLauncherLoginAttempt(
                stringValue(root, "sessionId"),
                stringValue(root, "pollSecret"),
                stringValue(root, "authorizationUrl"),
                Instant.parse(stringValue(root, "expiresAt")),
                root.has("pollIntervalMs") ? root.get("pollIntervalMs").getAsLong() : 1000L
        );
    }

    /**
     * The attempt must come from startDiscordLauncherLogin; the poll secret pairs with the session
     * id to claim the result.
     */
    public static DiscordLauncherLoginPoll pollDiscordLauncherLogin(DiscordLauncherLoginAttempt attempt) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("sessionId", attempt.sessionId());
        body.addProperty("pollSecret", attempt.pollSecret());

        JsonObject root = requestJson(
                "/auth/discord/launcher/poll",
                "POST",
                null,
                body.toString().getBytes(StandardCharsets.UTF_8),
                "application/json"
        );
        DiscordLauncherLoginPoll.Status status;
        try {
            // Enum.valueOf is case-sensitive, so "pending" in lower case is rejected here and
            // reported as a BackendException rather than an IllegalArgumentException.
            status = DiscordLauncherLoginPoll.Status.valueOf(stringValue(root, "status"));
        } catch (IllegalArgumentException exception) {
            throw new BackendException("Backend returned an unknown Discord sign-in status.", exception);
        }
        // The account object is read only for COMPLETED, so PENDING and FAILED polls carry a null
        // identity. A COMPLETED reply without an account object throws inside
        // parseLauncherIdentity.
        LauncherIdentityExchange identity = status == DiscordLauncherLoginPoll.Status.COMPLETED
                ? parseLauncherIdentity(root.getAsJsonObject("account"))
                : null;
        return new DiscordLauncherLoginPoll(
                status,
                identity,
                nullableStringValue(root, "errorCode"),
                nullableStringValue(root, "message")
        );
    }

    /**
     * Unlike the poll reply, this reply is the identity object itself at the top level, not
     * wrapped in an account field.
     */
    public static LauncherIdentityExchange updateLauncherIdentityUsername(Account account, String username) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        JsonObject root = requestJson(
                "/auth/launcher/profile/username",
                "PATCH",
                requireWebToken(account),
                body.toString().getBytes(StandardCharsets.UTF_8),
                "application/json"
        );
        return parseLauncherIdentity(root);
    }

    public static LauncherUser getCurrentUser(Account account) throws IOException {
        JsonObject root = requestJson("/auth/me", "GET", requireWebToken(account), null, null);
        return parseLauncherUser(root);
    }

    /**
     * The returned exchange carries new tokens and a Yggdrasil session; nothing is stored on the
     * account here.
     */
    public static LauncherExchange refreshLauncherSession(Account account) throws IOException {
        JsonObject root = requestJson("/auth/launcher/refresh", "POST", requireWebToken(account), null, null);
        return parseLauncherExchange(root);
    }

    public static Account refreshAccount(Account existingAccount) throws IOException {
        // Checked before any request so a null account fails without a network call.
        if (existingAccount == null) {
            throw new BackendException("Launcher account is missing.");
        }
        LauncherUser backendUser = getCurrentUser(existingAccount);
        // The web token, token type and client token are read back from the existing account.
        // Because accountProperty also reads legacy keys, a value stored only under a legacy key
        // is rewritten under the current key by the merge.
        Map<String, String> properties = mergeLauncherProperties(
                existingAccount.properties() == null ? Map.of() : existingAccount.properties(),
                backendUser,
                accountProperty(existingAccount, "webToken"),
                accountProperty(existingAccount, "tokenType"),
                accountProperty(existingAccount, "yggdrasilClientToken")
        );
        // Only the username comes from the backend; the game token, UUID, user type, Xbox id and
        // identifier are carried over unchanged.
        return new Account(
                backendUser.username(),
                existingAccount.token(),
                existingAccount.uuid(),
                properties,
                existingAccount.userType(),
                existingAccount.xboxUserId(),
                existingAccount.identifier()
        );
    }

    /**
     * Expects accessToken, tokenType, user, and a yggdrasil object holding accessToken,
     * clientToken and selectedProfile with id and name. The user is parsed first, so a missing
     * user is reported before a missing Yggdrasil session.
     */
    private static LauncherExchange parseLauncherExchange(JsonObject root) {
        LauncherUser user = parseLauncherUser(root.getAsJsonObject("user"));
        JsonObject yggdrasil = root.getAsJsonObject("yggdrasil");
        if (yggdrasil == null) {
            throw new BackendException("Launcher exchange did not return a Yggdrasil session.");
        }
        JsonObject selectedProfile = yggdrasil.getAsJsonObject("selectedProfile");
        if (selectedProfile == null) {
            throw new BackendException("Launcher exchange did not return a selected profile.");
        }
        YggdrasilSession session = new YggdrasilSession(
                stringValue(yggdrasil, "accessToken"),
                stringValue(yggdrasil, "clientToken"),
                new YggdrasilProfile(
                        stringValue(selectedProfile, "id"),
                        stringValue(selectedProfile, "name")
                )
        );
        return new LauncherExchange(
                stringValue(root, "accessToken"),
                stringValue(root, "tokenType"),
                user,
                session
        );
    }

    /**
     * Differs from the exchange shape: there is no Yggdrasil session, and the game profile sits
     * directly under profile.
     */
    private static LauncherIdentityExchange parseLauncherIdentity(JsonObject root) {
        if (root == null) {
            throw new BackendException("Launcher sign-in did not return account data.");
        }
        JsonObject profile = root.getAsJsonObject("profile");
        if (profile == null) {
            throw new BackendException("Launcher sign-in did not return a Minecraft profile.");
        }
        return new LauncherIdentityExchange(
                stringValue(root, "accessToken"),
                stringValue(root, "tokenType"),
                parseLauncherUser(root.getAsJsonObject("user")),
                new YggdrasilProfile(
                        stringValue(profile, "id"),
                        stringValue(profile, "name")
                )
        );
    }

    private static LauncherUser parseLauncherUser(JsonObject root) {
        if (root == null) {
            throw new BackendException("Missing backend field: user");
        }
        JsonObject playerProfile = root.getAsJsonObject("playerProfile");
        return new LauncherUser(
                stringValue(root, "id"),
                stringValue(root, "email"),
                stringValue(root, "username"),
                booleanValue(root, "canChangeUsernameOnce"),
                nullableStringValue(root, "discordId"),
                nullableStringValue(root, "discordUsername"),
                nullableStringValue(root, "discordGlobalName"),
                nullableStringValue(root, "discordAvatar"),
                nullableStringValue(root, "role"),
                nullableStringValue(root, "status"),
                booleanValue(root, "discordHasRequiredRole"),
                playerProfile == null || nullableBooleanValue(playerProfile, "canJoin") == null
                        || Boolean.TRUE.equals(nullableBooleanValue(playerProfile, "canJoin"))
        );
    }

}
