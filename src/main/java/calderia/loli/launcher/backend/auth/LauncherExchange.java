package calderia.loli.launcher.backend.auth;

import java.util.Map;
import java.util.UUID;

import calderia.loli.minecraft.auth.Account;

/**
 * A refreshed launcher session: a new web token plus the Yggdrasil session the game signs in
 * with.
 */
public record LauncherExchange(
        String accessToken,
        String tokenType,
        LauncherUser user,
        YggdrasilSession yggdrasil
) {
    /**
     * A managed Yggdrasil account for the selected profile; a null identifier gets a random one.
     */
    public Account toAccount(UUID identifier) {
        return new Account(
                yggdrasil.selectedProfile().name(),
                yggdrasil.accessToken(),
                yggdrasil.selectedProfile().id(),
                BackendAccountProperties.mergeLauncherProperties(Map.of(), user, accessToken, tokenType, yggdrasil.clientToken()),
                Account.UserType.YGGDRASIL,
                null,
                identifier == null ? UUID.randomUUID() : identifier
        );
    }
}
