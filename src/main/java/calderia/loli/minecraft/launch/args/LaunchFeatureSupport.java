/*
 * Builds the feature flags that decide which conditional launch arguments and libraries apply.
 * Quick-play support and realms are always false.
 */
package calderia.loli.minecraft.launch.args;

import java.util.HashMap;
import java.util.Map;

import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.QuickPlay;

final class LaunchFeatureSupport {
    private LaunchFeatureSupport() {}

    static Map<String, Boolean> resolveFeatures(LaunchOptions options) {
        Map<String, Boolean> features = new HashMap<>();
        features.put("is_demo_user", options.demo);
        features.put("has_custom_resolution", hasCustomResolution(options));
        features.put("has_quick_plays_support", false);
        features.put("is_quick_play_singleplayer", hasQuickPlayTarget(options, QuickPlay.Type.SINGLEPLAYER));
        features.put("is_quick_play_multiplayer", hasQuickPlayTarget(options, QuickPlay.Type.MULTIPLAYER));
        features.put("is_quick_play_realms", false);
        return features;
    }

    /**
     * True only when the quick-play type matches and that type's target is set. NONE always gives
     * false.
     */
    static boolean hasQuickPlayTarget(LaunchOptions options, QuickPlay.Type type) {
        QuickPlay quickPlay = options == null ? null : options.quickPlay;
        if (quickPlay == null || quickPlay.type() != type) return false;
        return switch (type) {
            case SINGLEPLAYER -> quickPlay.singleplayer() != null;
            case MULTIPLAYER -> quickPlay.multiplayer() != null;
            case NONE -> false;
        };
    }

    /**
     * True only for a windowed size with positive width and height. For example, 0x480 or
     * fullscreen gives false.
     */
    static boolean hasCustomResolution(LaunchOptions options) {
        return options.windowSize != null
                && !options.windowSize.fullscreen()
                && options.windowSize.width() > 0
                && options.windowSize.height() > 0;
    }
}
