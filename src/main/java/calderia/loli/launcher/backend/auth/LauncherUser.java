/*
 * Backend user parsed by AuthApi; Discord fields, role and status may be null, and canJoin is true
 * unless the backend says false.
 */
package calderia.loli.launcher.backend.auth;

public record LauncherUser(
        String id,
        String email,
        String username,
        boolean canChangeUsernameOnce,
        String discordId,
        String discordUsername,
        String discordGlobalName,
        String discordAvatar,
        String role,
        String status,
        boolean discordHasRequiredRole,
        boolean canJoin
) {
}
