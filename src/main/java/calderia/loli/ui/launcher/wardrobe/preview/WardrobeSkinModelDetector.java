/*
 * Guesses whether a skin image uses slim arms by sampling two arm texture columns that wide-arm
 * skins fill; if more than half their pixels are empty, the skin counts as slim.
 */
package calderia.loli.ui.launcher.wardrobe.preview;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;

public final class WardrobeSkinModelDetector {
	private WardrobeSkinModelDetector() {
	}

	public static boolean detectSlimModel(Image image) {
		if (image == null || image.getPixelReader() == null) return false;
		if (image.getWidth() < 64 || image.getHeight() < 32) return false;
		// Rejects images at least twice as wide as tall, such as 64x32, which lack the second
		// sampled region.
		if (image.getHeight() * 2D <= image.getWidth()) return false;
		// Scale follows width, so a 128 px skin gives scale 2 and regions 4 px wide and 24 px
		// tall.
		int scale = Math.max(1, (int) Math.round(image.getWidth() / 64D));
		int armWidth = Math.max(1, 2 * scale);
		int armHeight = Math.max(1, 12 * scale);
		// Arm texture columns that only wide arms use; slim skins leave them empty
		int[][] regions = new int[][]{
				{54 * scale, 20 * scale, armWidth, armHeight},
				{46 * scale, 52 * scale, armWidth, armHeight}
		};
		PixelReader reader = image.getPixelReader();
		int totalPixels = 0;
		int emptyPixels = 0;
		for (int[] region : regions) {
			int startX = region[0];
			int startY = region[1];
			int width = region[2];
			int height = region[3];
			if (startX + width > image.getWidth() || startY + height > image.getHeight()) return false;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					totalPixels++;
					int argb = reader.getArgb(startX + x, startY + y);
					int alpha = (argb >>> 24) & 0xFF;
					int red = (argb >>> 16) & 0xFF;
					int green = (argb >>> 8) & 0xFF;
					int blue = argb & 0xFF;
					// Nearly transparent or pure black pixels count as empty.
					if (alpha < 10 || (red == 0 && green == 0 && blue == 0)) {
						emptyPixels++;
					}
				}
			}
		}
		if (totalPixels == 0) return false;
		double emptyRatio = (double) emptyPixels / totalPixels;
		// Strictly more than half is required; 24 empty out of 48 yields false.
		return emptyRatio > 0.5D;
	}
}
