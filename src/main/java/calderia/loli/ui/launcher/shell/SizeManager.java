package calderia.loli.ui.launcher.shell;

import dev.dewy.nbt.tags.collection.CompoundTag;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.utils.interfaces.NbtLoader;

/**
 * The last size of each launcher window, kept across restarts in the "size_manager" config
 * section.
 */
public final class SizeManager {
    /**
     * Saves every stored size under its token's name and loads back the ones present. load throws
     * on a missing section, which leaves the sizes as they are.
     */
    public static final NbtLoader<Void, CompoundTag> loader = new NbtLoader<>() {
        @Override
        public Void load(CompoundTag tag) {
            Objects.requireNonNull(tag, "No window sizes stored");
            for (Token token : Token.values()) {
                CompoundTag size = tag.getCompound(token.name());
                if (size != null) {
                    set(token, new WindowSize(
                            size.getByte("fullscreen").getValue() != 0,
                            size.getInt("width").getValue(),
                            size.getInt("height").getValue()
                    ));
                }
            }
            return null;
        }

        @Override
        public CompoundTag save(Void value) {
            CompoundTag tag = new CompoundTag();
            sizes.forEach((token, size) -> {
                CompoundTag sizeTag = new CompoundTag();
                sizeTag.putByte("fullscreen", (byte) (size.fullscreen() ? 1 : 0));
                sizeTag.putInt("width", size.width());
                sizeTag.putInt("height", size.height());
                tag.put(token.name(), sizeTag);
            });
            return tag;
        }
    };

    private static final Map<Token, WindowSize> sizes = new EnumMap<>(Token.class);

    public enum Token {
        MAIN
    }

    private SizeManager() {
    }

    /**
     * Never null: without a stored size, UISettings.defaultWindowSize, or 1100x700 if that is unset.
     */
    public static WindowSize get(Token token) {
        WindowSize size = sizes.get(token);
        if (size != null) {
            return size;
        }
        return UISettings.defaultWindowSize != null ? UISettings.defaultWindowSize : WindowSize.window(1100, 700);
    }

    public static void set(Token token, WindowSize size) {
        sizes.put(token, size);
    }
}
