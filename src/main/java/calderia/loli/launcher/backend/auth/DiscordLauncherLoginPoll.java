/*
 * One poll result; AuthApi sets account only for COMPLETED, and errorCode and message may be null.
 */
package calderia.loli.launcher.backend.auth;

public record DiscordLauncherLoginPoll(
        Status status,
        LauncherIdentityExchange account,
        String errorCode,
        String message
) {
    public enum Status {
        PENDING,
        COMPLETED,
        FAILED
    }
}
