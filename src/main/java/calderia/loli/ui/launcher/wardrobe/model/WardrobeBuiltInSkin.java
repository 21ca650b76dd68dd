/*
 * Pairs a skin preset record with a JavaFX Image in one value.
 */
package calderia.loli.ui.launcher.wardrobe.model;

import javafx.scene.image.Image;

public record WardrobeBuiltInSkin(SkinPreset preset, Image image) {
}
