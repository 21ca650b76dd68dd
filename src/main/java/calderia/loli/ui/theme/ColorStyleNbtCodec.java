/*
 * Converts ColorStyle and ButtonStyle to and from NBT compound tags. A style is a compound of
 * named button compounds plus two colors stored as ints. Each button compound holds three int
 * colors under major, edge and bottom. Colors pass through NbtLoader.colorLoader in both
 * directions, and the snake_case keys used for loading must match those used for saving.
 */
package calderia.loli.ui.theme;

import dev.dewy.nbt.tags.collection.CompoundTag;

import calderia.loli.utils.interfaces.NbtLoader;

final class ColorStyleNbtCodec {
    private ColorStyleNbtCodec() {
    }

    static ColorStyle loadColorStyle(CompoundTag data) {
        // Arguments follow the constructor's positional order, with update last, after text_entry.
        return new ColorStyle(
                ColorStyle.ButtonStyle.loader.load(data.getCompound("simple")),
                ColorStyle.ButtonStyle.loader.load(data.getCompound("launch")),
                ColorStyle.ButtonStyle.loader.load(data.getCompound("account")),
                ColorStyle.ButtonStyle.loader.load(data.getCompound("background")),
                ColorStyle.ButtonStyle.loader.load(data.getCompound("title")),
                ColorStyle.ButtonStyle.loader.load(data.getCompound("close")),
                NbtLoader.colorLoader.load(data.getInt("text")),
                NbtLoader.colorLoader.load(data.getInt("text_shadow")),
                ColorStyle.ButtonStyle.loader.load(data.getCompound("text_entry")),
                loadUpdateStyle(data)
        );
    }

    /**
     * The update entry is optional. When the compound comes back null, the laurel preset's update
     * button is used instead. The other entries have no such fallback.
     */
    private static ColorStyle.ButtonStyle loadUpdateStyle(CompoundTag data) {
        CompoundTag saved = data.getCompound("update");
        return saved == null ? ColorStyle.laurel.update : ColorStyle.ButtonStyle.loader.load(saved);
    }

    /**
     * All ten entries are written, including update, so saved data loads back through
     * loadColorStyle without the fallback.
     */
    static CompoundTag saveColorStyle(ColorStyle style) {
        CompoundTag data = new CompoundTag();
        data.put("simple", ColorStyle.ButtonStyle.loader.save(style.simple));
        data.put("launch", ColorStyle.ButtonStyle.loader.save(style.launch));
        data.put("account", ColorStyle.ButtonStyle.loader.save(style.account));
        data.put("background", ColorStyle.ButtonStyle.loader.save(style.background));
        data.put("title", ColorStyle.ButtonStyle.loader.save(style.title));
        data.put("close", ColorStyle.ButtonStyle.loader.save(style.close));
        data.put("text", NbtLoader.colorLoader.save(style.text));
        data.put("text_shadow", NbtLoader.colorLoader.save(style.textShadow));
        data.put("text_entry", ColorStyle.ButtonStyle.loader.save(style.textEntry));
        data.put("update", ColorStyle.ButtonStyle.loader.save(style.update));
        return data;
    }

    /**
     * Each color is read as an int and converted by colorLoader, which is the inverse of what
     * saveButtonStyle writes.
     */
    static ColorStyle.ButtonStyle loadButtonStyle(CompoundTag data) {
        return new ColorStyle.ButtonStyle(
                NbtLoader.colorLoader.load(data.getInt("major")),
                NbtLoader.colorLoader.load(data.getInt("edge")),
                NbtLoader.colorLoader.load(data.getInt("bottom"))
        );
    }

    static CompoundTag saveButtonStyle(ColorStyle.ButtonStyle buttonStyle) {
        CompoundTag data = new CompoundTag();
        data.put("major", NbtLoader.colorLoader.save(buttonStyle.major()));
        data.put("edge", NbtLoader.colorLoader.save(buttonStyle.edge()));
        data.put("bottom", NbtLoader.colorLoader.save(buttonStyle.bottom()));
        return data;
    }
}
