/*
 * Immutable record pairing a mod's identity and text fields with an already loaded icon image.
 */
package calderia.loli.ui.launcher.mods.model;

import javafx.scene.image.Image;

public record OptionalModDescriptor(
        String modId,
        String name,
        String version,
        String description,
        Image iconImage
) {
}
