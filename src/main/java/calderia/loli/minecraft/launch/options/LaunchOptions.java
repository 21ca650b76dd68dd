package calderia.loli.minecraft.launch.options;

import java.util.List;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.client.MinecraftDirectory;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.utils.containers.Switchable;

/**
 * What the user chose for a launch. A disabled Switchable means "automatic": the standard game
 * directory, the Java the installer picks, the recommended memory and no extra JVM arguments.
 */
public class LaunchOptions {
    /**
     * The template new options are copied from; never changed itself.
     */
    public static final LaunchOptions defaultOptions = createDefaultOptions();

    public Switchable<MinecraftDirectory> gameDir;
    public Switchable<JavaRuntime> javaRuntime;
    public Switchable<MemoryRange> memoryRange;
    public Switchable<List<String>> javaArguments;
    public WindowSize windowSize;
    public QuickPlay quickPlay;
    public boolean demo;

    private static LaunchOptions createDefaultOptions() {
        LaunchOptions options = new LaunchOptions();
        options.gameDir = Switchable.ofDisabled(new MinecraftDirectory(FileSettings.standardRoot));
        options.javaRuntime = Switchable.ofDisabled(null);
        options.memoryRange = Switchable.ofDisabled(MemoryRange.recommendMemoryRange());
        options.javaArguments = Switchable.ofDisabled(List.of());
        options.windowSize = WindowSize.window(854, 480);
        options.quickPlay = QuickPlay.none();
        options.demo = false;
        return options;
    }

    /**
     * The Switchables are new, so enabling or setting one on the copy leaves the source alone;
     * the values themselves are shared (all are immutable except the game directory).
     */
    public static LaunchOptions copyOf(LaunchOptions source) {
        LaunchOptions copy = new LaunchOptions();
        copy.gameDir = copySwitchable(source.gameDir);
        copy.javaRuntime = copySwitchable(source.javaRuntime);
        copy.memoryRange = copySwitchable(source.memoryRange);
        copy.javaArguments = copySwitchable(source.javaArguments);
        copy.windowSize = source.windowSize;
        copy.quickPlay = source.quickPlay;
        copy.demo = source.demo;
        return copy;
    }

    private static <T> Switchable<T> copySwitchable(Switchable<T> source) {
        return source == null ? null : new Switchable<>(source.get(), source.enabled);
    }
}
