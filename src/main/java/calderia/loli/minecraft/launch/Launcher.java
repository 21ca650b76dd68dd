/*
 * Holds the launcher's global launch state in static fields and persists it as an NBT compound
 * through loader; the fields stay null until load or initDefault sets them. launch resolves the
 * account, picks the options, builds LaunchArguments and passes them through LaunchSecurityGuard.
 * It then optionally writes diagnostics, ensures a server-list entry, starts the process, and only
 * then records the profile. saveOptions and loadOptions are the matching NBT writer and reader for
 * LaunchOptions, with each Switchable option stored as an {enabled, value} compound.
 */
package calderia.loli.minecraft.launch;

import dev.dewy.nbt.api.Tag;
import dev.dewy.nbt.tags.collection.CompoundTag;
import dev.dewy.nbt.tags.collection.ListTag;
import dev.dewy.nbt.tags.primitive.StringTag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import calderia.loli.launcher.app.LauncherBranding;
import calderia.loli.launcher.debug.LaunchDebugSupport;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.client.MinecraftDirectory;
import calderia.loli.minecraft.client.Profile;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.args.LaunchArguments;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeInstaller;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.MemoryRange;
import calderia.loli.minecraft.launch.options.QuickPlay;
import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.minecraft.security.LaunchSecurityGuard;
import calderia.loli.utils.annotations.StaticClass;
import calderia.loli.utils.containers.Switchable;
import calderia.loli.utils.exceptions.LaunchException;
import calderia.loli.utils.functions.ExceptionUtils;
import calderia.loli.utils.interfaces.NbtLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The selected account, the launch options the Settings page edits, and the selected profile
 * (an installed version id, see Profile.Collection), saved as the "launcher" config section;
 * launch starts the game with them.
 */
@StaticClass
public final class Launcher {
    private static final Logger logger = LogManager.getLogger(Launcher.class);

    /**
     * UUID of the selected account; launch resolves it through Account.Collection and refuses to
     * start when that gives null.
     */
    public static UUID account;
    /**
     * Global options used for any profile whose own options are absent or disabled.
     */
    public static LaunchOptions options;
    /**
     * Id of the profile that was restored or last started; launch overwrites it only after the
     * process has started.
     */
    public static String profile;

    /**
     * load(null) throws, so a missing section falls back to initDefault. A stored option that no
     * longer loads (for example a removed Java) falls back to its default alone.
     */
    public static final NbtLoader<Void, CompoundTag> loader = new NbtLoader<>() {
        @Override
        public Void load(CompoundTag tag) {
            Objects.requireNonNull(tag, "No launcher section stored");
            // A stored account string that is not a valid UUID makes UUID.fromString throw
            // IllegalArgumentException, which aborts the whole load.
            account = tag.containsString("account") ? UUID.fromString(tag.getString("account").getValue()) : null;
            profile = tag.containsString("profile") ? tag.getString("profile").getValue() : null;
            // Without an options compound, options come from LaunchOptions.copyOf of the defaults,
            // the same fallback used by initDefault and launch.
            options = tag.containsCompound("options")
                    ? loadOptions(tag.getCompound("options"))
                    : LaunchOptions.copyOf(LaunchOptions.defaultOptions);
            return null;
        }

        @Override
        public CompoundTag save(Void value) {
            CompoundTag tag = new CompoundTag();
            // Null fields are left out of the tag, so a later load turns them back into null, or
            // into the default options.
            if (account != null) tag.putString("account", account.toString());
            if (profile != null) tag.putString("profile", profile);
            if (options != null) tag.put("options", saveOptions(options));
            return tag;
        }
    };

    private Launcher() {
    }

    /**
     * No account, default options, and the current runtime target's version as the profile.
     */
    public static void initDefault() {
        account = null;
        options = LaunchOptions.copyOf(LaunchOptions.defaultOptions);
        // currentTarget is read at call time, so the default profile follows whichever runtime
        // target is current then.
        profile = LoaderRuntimeInstaller.currentTarget().installedVersionId();
    }

    /**
     * Starts the profile's game with the selected account: the profile's own options while they
     * are enabled, else the launcher's. The command line is checked by LaunchSecurityGuard before
     * anything runs; the game runs in the game directory with a sanitised environment.
     */
    public static ProcessListener launch(Profile launchProfile) throws Exception {
        // The account is resolved again on every launch; a null result stops before any arguments
        // are built.
        Account selectedAccount = Account.Collection.resolve(account);
        if (selectedAccount == null) {
            throw new LaunchException("No account is selected.");
        }
        // Profile options win only when that Switchable exists and getIfEnabled returns non-null;
        // otherwise the global options are used, and a copy of the defaults if those are null.
        LaunchOptions launchOptions = launchProfile.options != null && launchProfile.options.getIfEnabled() != null
                ? launchProfile.options.get()
                : options != null ? options : LaunchOptions.copyOf(LaunchOptions.defaultOptions);

        LaunchArguments arguments = new LaunchArguments(launchOptions, launchProfile, selectedAccount);
        // Any exception from this check ends launch before diagnostics are written or a process is
        // started.
        LaunchSecurityGuard.verifyBeforeLaunch(arguments);
        if (arguments.debugEnabled()) {
            // A failure here is only logged, so the launch continues without a diagnostics file.
            try {
                File diagnostics = LaunchDebugSupport.writeLaunchDiagnostics(arguments);
                arguments.diagnosticsFile(diagnostics);
                logger.info("Launch diagnostics written to {}", diagnostics.getAbsolutePath());
            } catch (Exception e) {
                logger.warn("Failed to write launch diagnostics: {}", ExceptionUtils.getMessages(e));
            }
        }
        File gameDirectory = arguments.getDirectory().root;
        // Runs before the process starts, so the entry is already written when the game opens its
        // directory.
        ServerListManager.ensureServerEntry(gameDirectory, LauncherBranding.DEFAULT_SERVER_NAME, LauncherBranding.DEFAULT_SERVER_ADDRESS);

        // Only the command line and working directory come from the arguments; the environment is
        // inherited from the launcher and passed through sanitizeProcessEnvironment first.
        ProcessBuilder builder = new ProcessBuilder(arguments.commandline).directory(gameDirectory);
        LaunchSecurityGuard.sanitizeProcessEnvironment(builder.environment());
        logger.info("Starting Minecraft {} for {}", launchProfile.version.id(), selectedAccount.username());
        // If start throws, the profile bookkeeping below is skipped.
        Process process = builder.start();

        // Recorded only after the process started, so a failed start neither adds the profile nor
        // changes the selection.
        Profile.Collection.add(launchProfile);
        profile = launchProfile.version.id();
        return new ProcessListener(process, arguments);
    }

    /**
     * Four options go through putSwitchable; windowSize and quickPlay are plain compounds left out
     * when null, and demo is always written.
     */
    private static CompoundTag saveOptions(LaunchOptions launchOptions) {
        CompoundTag tag = new CompoundTag();
        putSwitchable(tag, "gameDir", launchOptions.gameDir, MinecraftDirectory.loader::save);
        putSwitchable(tag, "javaRuntime", launchOptions.javaRuntime, JavaRuntime.loader::save);
        putSwitchable(tag, "memoryRange", launchOptions.memoryRange, range -> {
            CompoundTag rangeTag = new CompoundTag();
            rangeTag.putLong("minimum", range.minimum());
            rangeTag.putLong("maximum", range.maximum());
            return rangeTag;
        });
        putSwitchable(tag, "javaArguments", launchOptions.javaArguments, arguments -> {
            ListTag<StringTag> listTag = new ListTag<>();
            arguments.forEach(argument -> listTag.add(new StringTag(argument)));
            return listTag;
        });
        if (launchOptions.windowSize != null) {
            CompoundTag sizeTag = new CompoundTag();
            // Booleans are stored as the bytes 1 or 0, and loadOptions reads any non-zero byte as
            // true.
            sizeTag.putByte("fullscreen", (byte) (launchOptions.windowSize.fullscreen() ? 1 : 0));
            sizeTag.putInt("width", launchOptions.windowSize.width());
            sizeTag.putInt("height", launchOptions.windowSize.height());
            tag.put("windowSize", sizeTag);
        }
        QuickPlay quickPlay = launchOptions.quickPlay;
        if (quickPlay != null) {
            CompoundTag quickPlayTag = new CompoundTag();
            // The type is stored by enum name, so loadOptions needs a Type constant with exactly
            // that name for valueOf to succeed.
            quickPlayTag.putString("type", quickPlay.type().name());
            if (quickPlay.singleplayer() != null) quickPlayTag.putString("world", quickPlay.singleplayer().world());
            if (quickPlay.multiplayer() != null) quickPlayTag.putString("address", quickPlay.multiplayer().address());
            tag.put("quickPlay", quickPlayTag);
        }
        tag.putByte("demo", (byte) (launchOptions.demo ? 1 : 0));
        return tag;
    }

    private static LaunchOptions loadOptions(CompoundTag tag) {
        // Each field starts from a fresh copy of the defaults, so a key missing from the tag keeps
        // its default value.
        LaunchOptions defaults = LaunchOptions.copyOf(LaunchOptions.defaultOptions);
        LaunchOptions loaded = new LaunchOptions();
        // The casts assume the stored tag shape; a mismatch throws ClassCastException inside
        // loadSwitchable, which catches it and uses the default for that option.
        loaded.gameDir = loadSwitchable(tag, "gameDir", defaults.gameDir, value -> MinecraftDirectory.loader.load((StringTag) value));
        loaded.javaRuntime = loadSwitchable(tag, "javaRuntime", defaults.javaRuntime, value -> JavaRuntime.loader.load((StringTag) value));
        loaded.memoryRange = loadSwitchable(tag, "memoryRange", defaults.memoryRange, value -> {
            CompoundTag rangeTag = (CompoundTag) value;
            return new MemoryRange(rangeTag.getLong("minimum").getValue(), rangeTag.getLong("maximum").getValue());
        });
        loaded.javaArguments = loadSwitchable(tag, "javaArguments", defaults.javaArguments, value -> {
            List<String> arguments = new ArrayList<>();
            for (Tag argument : (ListTag<?>) value) arguments.add(((StringTag) argument).getValue());
            return List.copyOf(arguments);
        });
        loaded.windowSize = defaults.windowSize;
        // windowSize and quickPlay are read outside loadSwitchable's catch, so an exception while
        // reading them ends the whole load.
        if (tag.containsCompound("windowSize")) {
            CompoundTag sizeTag = tag.getCompound("windowSize");
            loaded.windowSize = new WindowSize(
                    sizeTag.getByte("fullscreen").getValue() != 0,
                    sizeTag.getInt("width").getValue(),
                    sizeTag.getInt("height").getValue()
            );
        }
        loaded.quickPlay = defaults.quickPlay;
        if (tag.containsCompound("quickPlay")) {
            CompoundTag quickPlayTag = tag.getCompound("quickPlay");
            // An unknown type name makes valueOf throw IllegalArgumentException, which is not
            // caught here.
            QuickPlay.Type type = QuickPlay.Type.valueOf(quickPlayTag.getString("type").getValue());
            loaded.quickPlay = new QuickPlay(
                    type,
                    quickPlayTag.containsString("world") ? new QuickPlay.Singleplayer(quickPlayTag.getString("world").getValue()) : null,
                    quickPlayTag.containsString("address") ? QuickPlay.Multiplayer.of(quickPlayTag.getString("address").getValue()) : null
            );
        }
        // A missing demo byte means false rather than the default's value.
        loaded.demo = tag.containsByte("demo") && tag.getByte("demo").getValue() != 0;
        return loaded;
    }

    /**
     * {enabled, value}; value is left out when null.
     */
    private static <T> void putSwitchable(CompoundTag tag, String name, Switchable<T> switchable, Function<T, Tag> saver) {
        // A null Switchable is skipped entirely, so loading that name later falls back to the
        // default.
        if (switchable == null) return;
        CompoundTag switchableTag = new CompoundTag();
        switchableTag.putByte("enabled", (byte) (switchable.enabled ? 1 : 0));
        // An enabled range of 1024 to 4096 is stored as {enabled:1, value:{minimum:1024,
        // maximum:4096}}.
        if (switchable.get() != null) switchableTag.put("value", saver.apply(switchable.get()));
        tag.put(name, switchableTag);
    }

    private static <T> Switchable<T> loadSwitchable(CompoundTag tag, String name, Switchable<T> fallback, Function<Tag, T> reader) {
        // An absent value gives a Switchable holding null with the stored flag. Any exception
        // inside, such as a failing reader or a missing enabled byte, logs a warning and falls
        // back for this option alone.
        if (!tag.containsCompound(name)) return fallback;
        try {
            CompoundTag switchableTag = tag.getCompound(name);
            Tag value = switchableTag.get("value");
            return new Switchable<>(value == null ? null : reader.apply(value), switchableTag.getByte("enabled").getValue() != 0);
        } catch (Exception e) {
            logger.warn("Failed to load launch option {}: {}", name, ExceptionUtils.getMessages(e));
            return fallback;
        }
    }
}
