/*
 * Reads and writes backend metadata kept as strings in an Account's properties map. Every read
 * goes through accountProperty, which tries the current key, then the legacy key, and returns a
 * trimmed string or "" instead of null, so callers test isBlank. mergeLauncherProperties writes
 * under the current key only.
 */
package calderia.loli.launcher.backend.auth;

import java.util.HashMap;
import java.util.Map;

import calderia.loli.launcher.backend.BackendConfig;
import calderia.loli.launcher.backend.BackendException;
import calderia.loli.minecraft.auth.Account;

import static calderia.loli.launcher.backend.BackendConfig.firstNonBlank;
import static calderia.loli.launcher.backend.BackendConfig.legacyPropertyKey;
import static calderia.loli.launcher.backend.BackendConfig.propertyKey;

/** Static accessors for backend metadata stored in {@link Account#properties()}. */
public final class BackendAccountProperties {
    private BackendAccountProperties() {
    }

    /**
     * Throws an ended-session error both when the account or its properties are missing and when
     * the token is blank; the returned token is trimmed.
     */
    public static String requireWebToken(Account account) {
        if (account == null || account.properties() == null) {
            throw BackendException.endedSession("Launcher account is missing backend session data.");
        }
        String webToken = accountProperty(account, "webToken");
        if (webToken.isBlank()) {
            throw BackendException.endedSession("Launcher account session expired. Sign in through Discord again.");
        }
        return webToken;
    }

    /**
     * Requires both the YGGDRASIL user type and a non-blank backend user id.
     */
    public static boolean isLauncherManaged(Account account) {
        return account != null
                && account.userType() == Account.UserType.YGGDRASIL
                && !managedUserId(account).isBlank();
    }

    public static String managedUserId(Account account) {
        return accountProperty(account, "userId");
    }

    /**
     * A blank global name falls through to the Discord username, and both blank gives the fixed
     * "Discord account" label.
     */
    public static String discordDisplayName(Account account) {
        return firstNonBlank(
                accountProperty(account, "discordGlobalName"),
                accountProperty(account, "discordUsername"),
                "Discord account"
        );
    }

    public static boolean canChangeUsernameOnce(Account account) {
        // Only "true" in any case counts; a missing value or anything else gives false.
        return "true".equalsIgnoreCase(accountProperty(account, "canChangeUsernameOnce"));
    }

    public static String accountProperty(Account account, String key) {
        if (account == null || account.properties() == null) {
            return "";
        }
        String value = account.properties().get(propertyKey(key));
        // A blank current value also falls through to the legacy key, so a value stored as "  "
        // under the current key and absent under the legacy key yields "".
        if (value == null || value.isBlank()) {
            value = account.properties().get(legacyPropertyKey(key));
        }
        return value == null ? "" : value.trim();
    }

    public static Map<String, String> mergeLauncherProperties(
            Map<String, String> existingProperties,
            LauncherUser user,
            String webToken,
            String tokenType,
            String yggdrasilClientToken
    ) {
        // A new map is filled so the caller's map is not modified, and copying first keeps
        // unrelated properties.
        Map<String, String> properties = new HashMap<>();
        if (existingProperties != null) {
            properties.putAll(existingProperties);
        }
        properties.put(propertyKey("userId"), user.id());
        // A blank token is skipped, leaving any previously stored value in place.
        if (webToken != null && !webToken.isBlank()) {
            properties.put(propertyKey("webToken"), webToken);
        }
        if (tokenType != null && !tokenType.isBlank()) {
            properties.put(propertyKey("tokenType"), tokenType);
        }
        properties.put(propertyKey("backendBaseUrl"), BackendConfig.backendBaseUrl());
        if (yggdrasilClientToken != null && !yggdrasilClientToken.isBlank()) {
            properties.put(propertyKey("yggdrasilClientToken"), yggdrasilClientToken);
        }
        // A null Discord field, role or status leaves the previous stored value rather than
        // clearing it.
        if (user.discordId() != null) {
            properties.put(propertyKey("discordId"), user.discordId());
        }
        if (user.discordUsername() != null) {
            properties.put(propertyKey("discordUsername"), user.discordUsername());
        }
        if (user.discordGlobalName() != null) {
            properties.put(propertyKey("discordGlobalName"), user.discordGlobalName());
        }
        if (user.discordAvatar() != null) {
            properties.put(propertyKey("discordAvatar"), user.discordAvatar());
        }
        if (user.role() != null) {
            properties.put(propertyKey("role"), user.role());
        }
        if (user.status() != null) {
            properties.put(propertyKey("status"), user.status());
        }
        // Booleans are always written as "true" or "false", which LaunchAccessPolicy requires
        // before it allows launch.
        properties.put(propertyKey("discordHasRequiredRole"), Boolean.toString(user.discordHasRequiredRole()));
        properties.put(propertyKey("canJoin"), Boolean.toString(user.canJoin()));
        properties.put(propertyKey("canChangeUsernameOnce"), Boolean.toString(user.canChangeUsernameOnce()));
        return properties;
    }
}
