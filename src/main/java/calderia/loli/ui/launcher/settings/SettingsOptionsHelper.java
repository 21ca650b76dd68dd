/*
 * Static helpers for the launcher settings screen. They fill in missing launch options, bound and
 * snap the memory allocation, pick the required Java version and the JVM arguments to show, and
 * parse typed argument text. The memory helpers work as a chain: memoryUpperBound gives the slider
 * ceiling, memoryValue clamps a stored value into it, and both end in roundToStep. The
 * profile-based methods read the static Launcher.profile, so their results follow whichever
 * profile is current at the time of the call.
 */
package calderia.loli.ui.launcher.settings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import calderia.loli.minecraft.client.Profile;
import calderia.loli.minecraft.launch.Launcher;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.MemoryRange;
import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.utils.Conditional;
import calderia.loli.utils.containers.Switchable;

public final class SettingsOptionsHelper {
    /**
     * Used by normalize when no size is stored, and by the window section's reset button.
     */
    public static final WindowSize DEFAULT_MC_WINDOW_SIZE = WindowSize.window(854, 480);

    /**
     * Slider floor and lower clamp in memoryValue; twice this value is the smallest ceiling
     * memoryUpperBound can return.
     */
    public static final long MEMORY_MIN_MB = 1024;
    /**
     * Every memory value shown or stored is snapped to a multiple of this by roundToStep.
     */
    public static final long MEMORY_STEP_MB = 256;

    private SettingsOptionsHelper() {
    }

    /**
     * Mutates and returns the same object, filling only null fields, so values already present are
     * kept. Memory and JVM arguments are wrapped with Switchable.ofDisabled rather than stored as
     * plain values.
     */
    public static LaunchOptions normalize(LaunchOptions options) {
        if (options.memoryRange == null) options.memoryRange = Switchable.ofDisabled(MemoryRange.recommendMemoryRange());
        if (options.javaArguments == null) options.javaArguments = Switchable.ofDisabled(List.of());
        if (options.windowSize == null) options.windowSize = DEFAULT_MC_WINDOW_SIZE;
        return options;
    }

    public static long memoryUpperBound() {
        // Raising total to at least 2048 keeps the later subtraction from producing a tiny or
        // negative ceiling.
        long total = Math.max(MemoryRange.totalMemory, MEMORY_MIN_MB * 2);
        // Example: a total of 8192 reserves 1024 and gives 7168. A total of 3000 reserves 512,
        // giving 2488, which rounds to 2560. Any total up to 2560 ends at the 2048 floor.
        long reserve = total > 4096 ? 1024 : 512;
        long max = Math.max(MEMORY_MIN_MB * 2, total - reserve);
        return roundToStep(max, MEMORY_STEP_MB);
    }

    /**
     * Precedence is the option's own range, then the global default's range, then the recommended
     * range. The Switchable enabled flag is not checked, so a disabled stored range still sets the
     * starting value.
     */
    public static long memoryValue(LaunchOptions options, long max) {
        long value = MemoryRange.recommendMemoryRange().maximum();
        if (options.memoryRange != null && options.memoryRange.get() != null) {
            value = options.memoryRange.get().maximum();
        } else if (LaunchOptions.defaultOptions.memoryRange != null && LaunchOptions.defaultOptions.memoryRange.get() != null) {
            value = LaunchOptions.defaultOptions.memoryRange.get().maximum();
        }
        // Clamps to [1024, max] before rounding. When max is itself a multiple of 256, as
        // memoryUpperBound returns, the rounded result stays inside the range. Example: 6000 with
        // max 7168 rounds to 5888.
        value = Math.max(MEMORY_MIN_MB, Math.min(max, value));
        return roundToStep(value, MEMORY_STEP_MB);
    }

    public static long roundToStep(long value, long step) {
        if (step <= 0) return value;
        // Rounds to the nearest multiple, with halves going up: 2432 with step 256 is 9.5 steps
        // and becomes 2560. A step of zero or less returns the value unchanged.
        return Math.round((double) value / step) * step;
    }

    public static int requiredJavaVersion() {
        try {
            var profile = Profile.Collection.resolve(Launcher.profile);
            // A missing profile or version, or a non-positive Java version, falls back to 17.
            if (profile == null || profile.version == null || profile.version.javaVersion() <= 0) return 17;
            return profile.version.javaVersion();
        } catch (Exception ignored) {
            return 17;
        }
    }

    /**
     * Precedence: the user's list when it is enabled and non-empty, then the profile version's
     * arguments, then the global defaults, then an empty list. The first and third branches return
     * the stored list itself.
     */
    public static List<String> currentJavaArgs(LaunchOptions options) {
        if (options.javaArguments != null && options.javaArguments.enabled && options.javaArguments.get() != null && !options.javaArguments.get().isEmpty()) {
            return options.javaArguments.get();
        }
        List<String> versionArgs = versionJavaArgs(options);
        if (!versionArgs.isEmpty()) {
            return versionArgs;
        }
        // The default list is used whatever its enabled flag says.
        if (LaunchOptions.defaultOptions.javaArguments != null && LaunchOptions.defaultOptions.javaArguments.get() != null) {
            return LaunchOptions.defaultOptions.javaArguments.get();
        }
        return List.of();
    }

    /**
     * Lines are trimmed, blank ones dropped, and repeats removed, keeping the first occurrence.
     * Example: "  -Xss2m", "", "-Xss2m", "-XX:+UseG1GC" gives [-Xss2m, -XX:+UseG1GC]. Null or
     * blank input gives an empty list.
     */
    public static List<String> parseJvmArgsLines(String raw) {
        if (raw == null || raw.isBlank()) return List.of();
        return raw.lines()
                .map(String::trim)
                .filter(line -> !line.isBlank())
                .distinct()
                .toList();
    }

    /**
     * Unlike requiredJavaVersion, there is no catch here, so an exception from resolving the
     * profile reaches currentJavaArgs and its caller.
     */
    private static List<String> versionJavaArgs(LaunchOptions options) {
        var profile = Profile.Collection.resolve(Launcher.profile);
        if (profile == null || profile.version == null || profile.version.javaArguments() == null) {
            return List.of();
        }
        Map<String, Boolean> features = new HashMap<>();
        // Feature flags that the version's conditional arguments are checked against. A null
        // options object makes both option-based flags false.
        features.put("is_demo_user", options != null && options.demo);
        // True for any stored size, including the fullscreen one, because only null counts as
        // absent.
        features.put("has_custom_resolution", options != null && options.windowSize != null);
        // The quick-play flags are always false, so any argument whose rule requires them is
        // dropped.
        features.put("has_quick_plays_support", false);
        features.put("is_quick_play_singleplayer", false);
        features.put("is_quick_play_multiplayer", false);
        features.put("is_quick_play_realms", false);
        // Keeps the values of non-null arguments whose conditions pass, then discards null values.
        return profile.version.javaArguments().stream()
                .filter(argument -> argument != null && argument.check(features))
                .map(Conditional::value)
                .filter(Objects::nonNull)
                .toList();
    }
}
