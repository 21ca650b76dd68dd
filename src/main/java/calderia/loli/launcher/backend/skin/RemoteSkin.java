/*
 * Immutable skin entry parsed from the backend's skin responses.
 */
package calderia.loli.launcher.backend.skin;

public record RemoteSkin(
        String id,
        String displayName,
        boolean slim,
        boolean active,
        String fileUrl
) {
}
