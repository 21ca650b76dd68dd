/*
 * Plain record of a mod's identity, text fields and icon path string.
 */
package calderia.loli.ui.launcher.mods.model;

public record OptionalModMetadata(
        String modId,
        String displayName,
        String version,
        String description,
        String iconPath
) {
}
