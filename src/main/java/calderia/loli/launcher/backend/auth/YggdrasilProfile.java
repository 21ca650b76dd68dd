/*
 * Game profile id and name returned by the launcher backend.
 */
package calderia.loli.launcher.backend.auth;

public record YggdrasilProfile(
        String id,
        String name
) {
}
