/*
 * Pairs the two rendered preview images of one card, the front face and the back face.
 */
package calderia.loli.ui.launcher.wardrobe.card;

import javafx.scene.image.Image;

public record SkinCardImages(Image forward, Image backward) {
}
