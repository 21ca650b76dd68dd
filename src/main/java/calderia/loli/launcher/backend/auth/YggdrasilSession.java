/*
 * Yggdrasil access and client tokens with the selected game profile.
 */
package calderia.loli.launcher.backend.auth;

public record YggdrasilSession(
        String accessToken,
        String clientToken,
        YggdrasilProfile selectedProfile
) {
}
