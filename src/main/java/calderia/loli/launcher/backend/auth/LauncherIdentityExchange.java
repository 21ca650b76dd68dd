package calderia.loli.launcher.backend.auth;

import java.util.Map;
import java.util.UUID;

import calderia.loli.minecraft.auth.Account;

/**
 * The identity returned by sign-in and the username change: a web token and the Minecraft profile,
 * without a Yggdrasil session (the launch refreshes one).
 */
public record LauncherIdentityExchange(
        String accessToken,
        String tokenType,
        LauncherUser user,
        YggdrasilProfile profile
) {
    /**
     * A managed Yggdrasil account with an empty game token; a null identifier gets a random one.
     */
    public Account toAccount(UUID identifier) {
        return new Account(
                profile.name(),
                "",
                profile.id(),
                BackendAccountProperties.mergeLauncherProperties(Map.of(), user, accessToken, tokenType, null),
                Account.UserType.YGGDRASIL,
                null,
                identifier == null ? UUID.randomUUID() : identifier
        );
    }
}
