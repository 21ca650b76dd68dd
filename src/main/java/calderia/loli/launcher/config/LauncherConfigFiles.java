/*
 * Manages three NBT copies of the launcher config: primary, backup and recovery. Loading tries
 * them in that order and uses the first readable one. It then copies files so primary, and where
 * needed backup, match what was loaded. The save path replaces the primary atomically from a
 * temporary file. Every helper except replaceFile logs or swallows its failures, so a broken file
 * never stops startup.
 */
package calderia.loli.launcher.config;

import dev.dewy.nbt.Nbt;
import dev.dewy.nbt.tags.collection.CompoundTag;

import java.io.File;
import java.io.IOException;

import calderia.loli.launcher.files.LauncherDirectories;
import calderia.loli.utils.FileManager;
import calderia.loli.utils.files.AtomicFileSupport;
import calderia.loli.utils.functions.ExceptionUtils;

import org.apache.logging.log4j.Logger;

final class LauncherConfigFiles {
    private LauncherConfigFiles() {
    }

    static CompoundTag loadPrimaryOrBackupConfig(Logger logger) {
        CompoundTag primaryConfig = tryLoadConfig(LauncherDirectories.config, "Config found! Loading primary config...", logger);
        if (primaryConfig != null) {
            // A readable primary is copied over the backup, so the backup tracks the last primary
            // that loaded.
            syncBackupFromPrimary(logger);
            return primaryConfig;
        }

        CompoundTag backupConfig = tryLoadConfig(LauncherDirectories.configBackup, "Primary config unreadable. Loading backup...", logger);
        if (backupConfig != null) {
            // The backup is the source here, so only the primary is rewritten.
            restorePrimaryFrom(LauncherDirectories.configBackup, logger);
            return backupConfig;
        }

        CompoundTag recoveryConfig = tryLoadConfig(LauncherDirectories.configRecovery, "Primary and backup unreadable. Loading recovery config...", logger);
        if (recoveryConfig != null) {
            restorePrimaryFrom(LauncherDirectories.configRecovery, logger);
            // Runs after the restore so that the backup receives the recovered content and all
            // three copies agree.
            syncBackupFromPrimary(logger);
            return recoveryConfig;
        }

        logger.info("No readable launcher config found. Using default (empty) config...");
        // A fresh empty root; each section then goes through the mapper's own loading and
        // fallback.
        return new CompoundTag();
    }

    /**
     * Returns false instead of throwing, so the caller can send the new config to the recovery
     * file.
     */
    static boolean tryReplacePrimaryConfig(File temporaryConfig, Logger logger) {
        try {
            replaceFile(temporaryConfig, LauncherDirectories.config);
            return true;
        } catch (IOException exception) {
            logger.warn("Primary config replace failed: {}", ExceptionUtils.getMessages(exception));
            return false;
        }
    }

    static void syncBackupFromPrimary(Logger logger) {
        // A missing primary leaves the existing backup untouched rather than erasing it.
        if (!LauncherDirectories.config.exists()) {
            return;
        }

        try {
            File backupParent = LauncherDirectories.configBackup.getParentFile();
            // The mkdirs result is ignored; if the folder cannot be made, copyFile fails and the
            // failure is only logged.
            if (backupParent != null && !backupParent.exists()) {
                // noinspection ResultOfMethodCallIgnored
                backupParent.mkdirs();
            }
            FileManager.copyFile(LauncherDirectories.config, LauncherDirectories.configBackup);
        } catch (Exception exception) {
            logger.warn("Failed to sync config backup: {}", ExceptionUtils.getMessages(exception));
        }
    }

    static void restorePrimaryFrom(File sourceFile, Logger logger) {
        if (sourceFile == null || !sourceFile.exists()) {
            return;
        }

        try {
            File primaryParent = LauncherDirectories.config.getParentFile();
            if (primaryParent != null && !primaryParent.exists()) {
                // noinspection ResultOfMethodCallIgnored
                primaryParent.mkdirs();
            }
            FileManager.copyFile(sourceFile, LauncherDirectories.config);
        } catch (Exception exception) {
            logger.warn(
                    "Failed to restore primary config from {}: {}",
                    sourceFile.getAbsolutePath(),
                    ExceptionUtils.getMessages(exception)
            );
        }
    }

    /**
     * Unlike the other helpers, this one lets the IOException through, so callers can react to a
     * failed replace.
     */
    static void replaceFile(File sourceFile, File targetFile) throws IOException {
        File targetParent = targetFile.getParentFile();
        if (targetParent != null && !targetParent.exists()) {
            // noinspection ResultOfMethodCallIgnored
            targetParent.mkdirs();
        }
        AtomicFileSupport.replace(sourceFile.toPath(), targetFile.toPath());
    }

    static void deleteQuietly(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        // A false result or an exception from delete is ignored; the file may remain.
        try {
            // noinspection ResultOfMethodCallIgnored
            file.delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null for a null or missing file, or for any failure while reading: damaged data can
     * also end in a runtime exception or an oversized array. The message is logged only when the
     * file exists.
     */
    private static CompoundTag tryLoadConfig(File file, String message, Logger logger) {
        if (file == null || !file.exists()) {
            return null;
        }

        try {
            // Logged before the read, so the log shows which copy was being tried when it fails.
            logger.info(message);
            return new Nbt().fromFile(file);
        } catch (IOException | RuntimeException | OutOfMemoryError exception) {
            logger.warn(
                    "Failed to load config from {}: {}",
                    file.getAbsolutePath(),
                    ExceptionUtils.getMessages(exception)
            );
            return null;
        }
    }
}
