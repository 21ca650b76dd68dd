package calderia.loli.launcher.settings;

import dev.dewy.nbt.tags.collection.CompoundTag;

import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.ui.theme.Background;
import calderia.loli.ui.theme.ColorStyle;
import calderia.loli.ui.theme.FontStyle;
import calderia.loli.utils.containers.Switchable;

/**
 * Look and frame metrics of the launcher windows. Only the colour choice is stored in the config;
 * the rest are the built-in values.
 */
public final class UISettings {
    public static final ColorStyleSwitch colorStyle = new ColorStyleSwitch();
    public static FontStyle fontStyle = FontStyle.defaults();
    /**
     * Pixel sizes of the window frame and of the buttons ColorStyle draws.
     */
    public static int titleHeight = 30;
    public static int edgeThickness = 2;
    public static int bottomThickness = 4;
    public static int shadowOffset = 1;
    /**
     * Share of a button's square taken by its icon.
     */
    public static double iconSizeFactor = 0.5D;
    /**
     * Size a window returns to when no windowed size was recorded. Null until UIManager sets it.
     */
    public static WindowSize defaultWindowSize = null;
    /**
     * Disabled by default; the frame then draws the empty fallback.
     */
    public static Switchable<Background> background = Switchable.ofDisabled(Background.of(null, 0.0, 0));

    private UISettings() {
    }

    static void initDefault() {
        colorStyle.policy = ColorStyleSwitch.DEFAULT_POLICY;
        colorStyle.set(ColorStyle.laurel);
    }

    /**
     * The custom style is read only when one was stored.
     */
    static void load(CompoundTag tag) {
        colorStyle.policy = ColorStyle.Policy.valueOf(tag.getString("color_policy").getValue());
        CompoundTag custom = tag.getCompound("color_style");
        colorStyle.set(custom == null ? ColorStyle.laurel : ColorStyle.loader.load(custom));
    }

    static CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("color_policy", colorStyle.policy.name());
        if (colorStyle.custom != null) {
            tag.put("color_style", ColorStyle.loader.save(colorStyle.custom));
        }
        return tag;
    }

    /**
     * Picks the colour style by policy: BRIGHT and DARK give the presets, SYSTEM follows the
     * operating system, CUSTOM gives the style passed to set (laurel if none).
     */
    public static final class ColorStyleSwitch {
        static final ColorStyle.Policy DEFAULT_POLICY = ColorStyle.Policy.CUSTOM;

        public ColorStyle.Policy policy = DEFAULT_POLICY;
        private ColorStyle custom = ColorStyle.laurel;
        /**
         * followSystem runs an external command, so its answer is kept for the session.
         */
        private ColorStyle system;

        private ColorStyleSwitch() {
        }

        public ColorStyle getSwitch() {
            return switch (policy) {
                case BRIGHT -> ColorStyle.bright;
                case DARK -> ColorStyle.dark;
                case SYSTEM -> {
                    if (system == null) {
                        system = ColorStyle.followSystem();
                    }
                    yield system;
                }
                case CUSTOM -> custom != null ? custom : ColorStyle.laurel;
            };
        }

        /**
         * Stores the style used under the CUSTOM policy; the policy itself is left as it is.
         */
        public void set(ColorStyle style) {
            this.custom = style;
        }
    }
}
