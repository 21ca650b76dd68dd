/*
 * Holds one color theme for the launcher UI: a ButtonStyle palette for each button kind (simple,
 * launch, account, background, title, close, text entry, update) plus the text and text-shadow
 * colors. Instances are saved and loaded through the static NBT loader, which hands the work to
 * ColorStyleNbtCodec. Three built-in presets are created once, during class initialization, by
 * ColorStylePresets. followSystem picks between the bright and dark presets by asking the
 * operating system. Each ButtonStyle hands out a fluent Renderer that builds the button node.
 */
package calderia.loli.ui.theme;

import dev.dewy.nbt.tags.collection.CompoundTag;

import javafx.scene.paint.Color;

import calderia.loli.utils.interfaces.NbtLoader;

public final class ColorStyle {
    public static final NbtLoader<ColorStyle, CompoundTag> loader = new NbtLoader<>() {
        @Override
        public ColorStyle load(CompoundTag data) {
            return ColorStyleNbtCodec.loadColorStyle(data);
        }
        @Override
        public CompoundTag save(ColorStyle object) {
            return ColorStyleNbtCodec.saveColorStyle(object);
        }
    };

    /**
     * These are shared single instances with public, non-final fields, so changing a field on a
     * preset changes it for every holder of that preset.
     */
    public static final ColorStyle bright = ColorStylePresets.bright();
    public static final ColorStyle dark = ColorStylePresets.dark();
    public static final ColorStyle laurel = ColorStylePresets.laurel();

    public enum Policy {
        BRIGHT,
        DARK,
        SYSTEM,
        CUSTOM
    }

    public ColorStyle.ButtonStyle simple, launch, account, background, title, close, update;
    public Color text, textShadow;
    public ColorStyle.ButtonStyle textEntry;

    /**
     * Parameter order differs from field order, with update last after textEntry. The presets and
     * the codec pass arguments by position and must follow this order.
     */
    public ColorStyle(
            ColorStyle.ButtonStyle simple,
            ColorStyle.ButtonStyle launch,
            ColorStyle.ButtonStyle account,
            ColorStyle.ButtonStyle background,
            ColorStyle.ButtonStyle title,
            ColorStyle.ButtonStyle close,
            Color text,
            Color textShadow,
            ColorStyle.ButtonStyle textEntry,
            ColorStyle.ButtonStyle update
    ) {
        this.simple = simple;
        this.launch = launch;
        this.account = account;
        this.background = background;
        this.title = title;
        this.close = close;
        this.text = text;
        this.textShadow = textShadow;
        this.textEntry = textEntry;
        this.update = update;
    }

    /**
     * Each call runs a system command through the resolver, so the result is not cached. Any
     * failure yields the bright preset.
     */
    public static ColorStyle followSystem() {
        return ColorStyleSystemResolver.resolve(bright, dark);
    }

    public record ButtonStyle(
            Color major,
            Color edge,
            Color bottom
    ) {
        public static final NbtLoader<ButtonStyle, CompoundTag> loader = new NbtLoader<>() {
            @Override
            public ButtonStyle load(CompoundTag data) {
                return ColorStyleNbtCodec.loadButtonStyle(data);
            }
            @Override
            public CompoundTag save(ButtonStyle object) {
                return ColorStyleNbtCodec.saveButtonStyle(object);
            }
        };

        public static ButtonStyle of(Color major, Color edge, Color bottom) {
            return new ButtonStyle(major, edge, bottom);
        }

        /**
         * Edge is one JavaFX brighter() step and bottom is two darker() steps. With JavaFX's 0.7
         * brightness factor, the bottom ends up near 0.49 of the major color's brightness.
         */
        public static ButtonStyle of(Color major) {
            return of(major, major.brighter(), major.darker().darker());
        }

        /**
         * Each call returns a new renderer, and size() can still change the width and height
         * before build().
         */
        public Renderer render(int width, int height) {
            return new Renderer(this, width, height);
        }

        /**
         * Fixes the self type, so the base class's fluent setters return Renderer and calls can be
         * chained.
         */
        public static final class Renderer extends ColorStyleButtonRenderer<Renderer> {
            public Renderer(ButtonStyle style, int width, int height) {
                super(style, width, height);
            }

            @Override
            protected Renderer self() {
                return this;
            }
        }
    }
}
