package calderia.loli.launcher.settings;

import dev.dewy.nbt.tags.collection.CompoundTag;

import java.util.Objects;

import calderia.loli.utils.interfaces.NbtLoader;

/**
 * The "settings" section of the config: global, network and UI values in one compound. File roots
 * are not stored; they are set up again on every load.
 */
public final class Settings {
    /**
     * load throws on a missing section (first run) or a missing entry, so the caller falls back to
     * initDefault. save ignores its argument and stores the static state.
     */
    public static final NbtLoader<Void, CompoundTag> loader = new NbtLoader<>() {
        @Override
        public Void load(CompoundTag tag) {
            Objects.requireNonNull(tag, "No settings stored");
            GlobalSettings.load(tag.getCompound("global"));
            NetworkSettings.load(tag.getCompound("network"));
            UISettings.load(tag.getCompound("ui"));
            FileSettings.initDefault();
            return null;
        }

        @Override
        public CompoundTag save(Void value) {
            CompoundTag tag = new CompoundTag();
            tag.put("global", GlobalSettings.save());
            tag.put("network", NetworkSettings.save());
            tag.put("ui", UISettings.save());
            return tag;
        }
    };

    private Settings() {
    }

    public static void initDefault() {
        GlobalSettings.initDefault();
        NetworkSettings.initDefault();
        UISettings.initDefault();
        FileSettings.initDefault();
    }
}
