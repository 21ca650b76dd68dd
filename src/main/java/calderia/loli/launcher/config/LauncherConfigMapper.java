/*
 * Maps sections of the root NBT tag to the static state of the launcher subsystems. Loading
 * handles each named section on its own: a failure logs a warning and runs that section's
 * fallback, so one damaged section leaves the others intact. Saving writes every section back
 * under the same keys that loading reads.
 */
package calderia.loli.launcher.config;

import dev.dewy.nbt.tags.collection.CompoundTag;

import java.util.Set;

import calderia.loli.launcher.settings.Settings;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.Launcher;
import calderia.loli.ui.launcher.shell.SizeManager;
import calderia.loli.utils.Translation;
import calderia.loli.utils.functions.ExceptionUtils;

import org.apache.logging.log4j.Logger;

final class LauncherConfigMapper {
    private LauncherConfigMapper() {
    }

    /**
     * Sections load in a fixed order: settings, accounts, Java runtimes, window sizes,
     * translation, then launcher state.
     */
    static void loadConfigs(CompoundTag config, Logger logger) {
        loadWithFallback(
                "settings",
                () -> Settings.loader.load(config.getCompound("settings")),
                Settings::initDefault,
                logger
        );

        loadWithFallback(
                "account_collection",
                () -> Account.Collection.loader.load(config.getList("account_collection")),
                () -> Account.Collection.init(Set.of()),
                logger
        );

        loadWithFallback(
                "java_runtime_collection",
                () -> JavaRuntime.Collection.loader.load(config.getList("java_runtime_collection")),
                () -> JavaRuntime.Collection.init(Set.of()),
                logger
        );
        // Runs outside loadWithFallback, so an exception here reaches the caller. It runs after
        // the stored runtime collection, or its empty fallback, is in place.
        JavaRuntime.Collection.search();

        // The fallback does nothing, so SizeManager keeps whatever state it had before.
        loadWithFallback(
                "size_manager",
                () -> SizeManager.loader.load(config.getCompound("size_manager")),
                () -> {
                },
                logger
        );

        // When the stored translation cannot be loaded, Russian is set as the language.
        loadWithFallback(
                "translation",
                () -> Translation.loader.load(config.getString("translation")),
                () -> Translation.init("ru"),
                logger
        );

        loadWithFallback(
                "launcher",
                () -> Launcher.loader.load(config.getCompound("launcher")),
                Launcher::initDefault,
                logger
        );
    }

    /**
     * Each put replaces any existing entry under that key. Only translation passes its current
     * instance to save; the other loaders receive null.
     */
    static void saveConfigs(CompoundTag config) {
        config.put("settings", Settings.loader.save(null));
        config.put("account_collection", Account.Collection.loader.save(null));
        config.put("java_runtime_collection", JavaRuntime.Collection.loader.save(null));
        config.put("size_manager", SizeManager.loader.save(null));
        config.put("translation", Translation.loader.save(Translation.instance));
        config.put("launcher", Launcher.loader.save(null));
    }

    /**
     * Only Exception is caught, so Errors still propagate. A null fallback means the failure is
     * just logged.
     */
    private static void loadWithFallback(
            String sectionName,
            ThrowingRunnable loader,
            Runnable fallback,
            Logger logger
    ) {
        try {
            loader.run();
        } catch (Exception exception) {
            logger.warn("Failed to load {}: {}", sectionName, ExceptionUtils.getMessages(exception));
            if (fallback != null) {
                fallback.run();
            }
        }
    }

    @FunctionalInterface
    private interface ThrowingRunnable {
        void run() throws Exception;
    }
}
