/*
 * Supplies a default skin image by loading a classpath resource, or by drawing a 64x64 placeholder
 * when the resource is absent or loading throws. The placeholder is painted in two tones picked by
 * the slim flag, and the slim variant also clears two narrow strips.
 */
package moe.briroto.minecraft.skin.fx;

import java.io.InputStream;

import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

final class SkinCanvasDefaultsSupport {
    private SkinCanvasDefaultsSupport() {}

    /**
     * A null stream or any exception from opening, decoding or closing the stream gives the
     * placeholder instead.
     */
    static Image loadDefaultSkin(String resourcePath, boolean slim) {
        try (InputStream stream = SkinCanvas.class.getResourceAsStream(resourcePath)) {
            if (stream != null) {
                return new Image(stream);
            }
        } catch (Exception ignored) {
        }
        return createPlaceholderSkin(slim);
    }

    private static Image createPlaceholderSkin(boolean slim) {
        WritableImage image = new WritableImage(64, 64);
        PixelWriter writer = image.getPixelWriter();
        int body = slim ? 0xFFD8C6AE : 0xFFC4B08E;
        int detail = slim ? 0xFF8C6A58 : 0xFF6F5948;

        // Every pixel is first set to transparent, so any area not filled below stays transparent.
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                writer.setArgb(x, y, 0x00000000);
            }
        }

        fillRect(writer, 0, 0, 32, 16, body);
        fillRect(writer, 16, 16, 24, 16, body);
        fillRect(writer, 40, 16, 16, 16, detail);
        fillRect(writer, 0, 16, 16, 16, detail);
        fillRect(writer, 32, 48, 16, 16, detail);
        fillRect(writer, 16, 48, 16, 16, detail);

        // Clearing x 54–55 in the 40–55 band and x 46–47 in the 32–47 band leaves 14 filled
        // columns in each, at 40–53 and 32–45.
        if (slim) {
            clearRect(writer, 54, 20, 2, 12);
            clearRect(writer, 46, 52, 2, 12);
        }
        return image;
    }

    /**
     * There is no bounds check, so callers must keep the rectangle inside the 64x64 image.
     */
    private static void fillRect(PixelWriter writer, int startX, int startY, int width, int height, int argb) {
        for (int y = startY; y < startY + height; y++) {
            for (int x = startX; x < startX + width; x++) {
                writer.setArgb(x, y, argb);
            }
        }
    }

    private static void clearRect(PixelWriter writer, int startX, int startY, int width, int height) {
        fillRect(writer, startX, startY, width, height, 0x00000000);
    }
}
