/*
 * Public entry point for loading and saving the launcher config, and the owner of an optional
 * auto-save thread. loadAll and saveAll share ioLock, so an auto-save never interleaves with a
 * manual load or save. saveAll writes a temporary NBT file and atomically swaps it in as the
 * primary config, then refreshes the backup and drops the recovery file. If the primary cannot be
 * replaced, the data goes to the recovery file instead. Failed attempts are retried up to
 * GlobalSettings.saveConfigMaxRetries.
 */
package calderia.loli.launcher.config;

import dev.dewy.nbt.Nbt;
import dev.dewy.nbt.tags.collection.CompoundTag;

import java.io.File;

import calderia.loli.launcher.files.LauncherDirectories;
import calderia.loli.launcher.settings.GlobalSettings;
import calderia.loli.utils.annotations.StaticClass;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@StaticClass
public final class LauncherConfigService implements Runnable {
    private static final Logger logger = LogManager.getLogger(LauncherConfigService.class);
    private static final Object ioLock = new Object();
    /**
     * The registered auto-save thread, or null. stopAutoSave clears it, and so does the thread's
     * own finally block.
     */
    private static Thread thread = null;

    private LauncherConfigService() {
    }

    public static void loadConfigs(CompoundTag config) {
        LauncherConfigMapper.loadConfigs(config, logger);
    }

    public static void saveConfigs(CompoundTag config) {
        LauncherConfigMapper.saveConfigs(config);
    }

    // IO
    public static void loadAll() {
        synchronized (ioLock) {
            logger.info("Loading configurations...");
            // noinspection ResultOfMethodCallIgnored
            LauncherDirectories.workingRoot.mkdirs();
            CompoundTag rootTag = LauncherConfigFiles.loadPrimaryOrBackupConfig(logger);

            loadConfigs(rootTag);
        }
    }

    public static void saveAll() {
        synchronized (ioLock) {
            logger.info("Saving configurations...");
            // noinspection ResultOfMethodCallIgnored
            LauncherDirectories.workingRoot.mkdirs();

            byte attempts = 0;

            while (true) {
                // Every attempt reuses the same temporary path inside the working root.
                File temporaryConfig = new File(LauncherDirectories.workingRoot, "config.tmp.nbt");
                try {
                    CompoundTag rootTag = new CompoundTag();

                    saveConfigs(rootTag);
                    new Nbt().toFile(rootTag, temporaryConfig);

                    if (LauncherConfigFiles.tryReplacePrimaryConfig(temporaryConfig, logger)) {
                        LauncherConfigFiles.syncBackupFromPrimary(logger);
                        // After a successful replace the recovery file would be stale, so it is
                        // removed.
                        LauncherConfigFiles.deleteQuietly(LauncherDirectories.configRecovery);
                        logger.info("Configuration successfully saved to file: {}", LauncherDirectories.config.getAbsolutePath());
                    } else {
                        // If this replace throws, control goes to the catch below and the whole
                        // save is retried.
                        LauncherConfigFiles.replaceFile(temporaryConfig, LauncherDirectories.configRecovery);
                        logger.warn("Primary config is locked or unreadable. Saved launcher config to recovery file: {}", LauncherDirectories.configRecovery.getAbsolutePath());
                    }

                    break;
                } catch (Exception e) {
                    // The temporary file is removed so the next attempt starts from a fresh write.
                    LauncherConfigFiles.deleteQuietly(temporaryConfig);
                    logger.warn("Failed to save config on attempt {}.", ++attempts, e);
                    // The counter is pre-incremented, so with a limit of 3 the first and second
                    // failures retry and the third stops.
                    if (attempts >= GlobalSettings.saveConfigMaxRetries) {
                        logger.error("Failed to save config after {} retries.", attempts);
                        // After the last failed attempt the backup is copied over the primary, so
                        // the next load sees the last synced state.
                        restorePrimaryConfigFromBackup();
                        break;
                    }
                }
            }
        }
    }
    // AutoSave
    public static void startAutoSave() {
        // The isAlive check lets a new thread start after the previous one has ended.
        if (thread == null || !thread.isAlive()) {
            logger.info("Starting auto-save thread...");
            thread = new Thread(new LauncherConfigService(), "config");
            // A daemon thread does not keep the JVM running at exit.
            thread.setDaemon(true);
            thread.start();
        }
    }

    public static void stopAutoSave() {
        Thread localThread = thread;
        if (localThread == null) return;

        logger.info("Stopping auto-save thread...");
        // The interrupt breaks the loop through the InterruptedException from sleep. If it arrives
        // during saveAll, the flag stays set and the next sleep throws at once.
        localThread.interrupt();

        try {
            // Waits at most 3000 ms; the thread may still be running when this returns.
            localThread.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // Cleared only if no new thread was registered while waiting.
        if (thread == localThread) {
            thread = null;
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                // The interval is in milliseconds. While it is zero or less, no save happens and
                // the loop keeps rechecking the setting.
                if (GlobalSettings.autoSaveInterval > 0) {
                    try {
                        Thread.sleep(GlobalSettings.autoSaveInterval);
                        saveAll();
                    } catch (InterruptedException e) {
                        break;
                    }
                } else {
                    Thread.onSpinWait();
                }
            }
        } finally {
            // Clears the field only if this thread is still the registered one, so a newer thread
            // stays registered.
            if (Thread.currentThread() == thread) {
                thread = null;
            }
        }
    }

    private static void restorePrimaryConfigFromBackup() {
        if (LauncherDirectories.configBackup.exists()) {
            logger.info("Backup file found! restoring...");
            LauncherConfigFiles.restorePrimaryFrom(LauncherDirectories.configBackup, logger);
        }
    }
}
