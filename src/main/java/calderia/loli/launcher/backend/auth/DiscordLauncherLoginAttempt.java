/*
 * Started Discord sign-in: poll credentials, authorization URL, expiry and poll interval in
 * milliseconds.
 */
package calderia.loli.launcher.backend.auth;

import java.time.Instant;

public record DiscordLauncherLoginAttempt(
        String sessionId,
        String pollSecret,
        String authorizationUrl,
        Instant expiresAt,
        long pollIntervalMs
) {
}
