package calderia.loli.utils.interfaces;

import dev.dewy.nbt.api.Tag;
import dev.dewy.nbt.tags.primitive.IntTag;
import javafx.scene.paint.Color;

/**
 * Converts a value to and from its NBT form. load may throw on a missing or broken tag, so the
 * caller can fall back to defaults.
 */
public interface NbtLoader<T, N extends Tag> {
	T load(N tag);

	N save(T value);

	/**
	 * A color as one ARGB int.
	 */
	NbtLoader<Color, IntTag> colorLoader = new NbtLoader<>() {
		@Override
		public Color load(IntTag tag) {
			int argb = tag.getValue();
			return Color.rgb((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, ((argb >>> 24) & 0xFF) / 255.0);
		}

		@Override
		public IntTag save(Color color) {
			int argb = (int) Math.round(color.getOpacity() * 255) << 24
					| (int) Math.round(color.getRed() * 255) << 16
					| (int) Math.round(color.getGreen() * 255) << 8
					| (int) Math.round(color.getBlue() * 255);
			return new IntTag(argb);
		}
	};
}
