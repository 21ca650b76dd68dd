package calderia.loli.launcher.settings;

import java.io.File;

import calderia.loli.launcher.files.LauncherDirectories;

/**
 * Where the game and the launcher's own state live. The roots are plain fields so a caller such as
 * the runtime exporter can point them elsewhere; the state files always follow standardRoot.
 */
public final class FileSettings {
    /**
     * The game directory.
     */
    public static File standardRoot;
    public static File versionsRoot;
    public static File isolateRoot;
    public static File downloadTempRoot;
    public static File managedJavaRoot;

    static {
        useStandardRoot(LauncherDirectories.gameDataRoot);
    }

    private FileSettings() {
    }

    /**
     * Creates the root directories. The result of mkdirs is ignored.
     */
    public static void init() {
        for (File directory : new File[]{standardRoot, versionsRoot, isolateRoot, downloadTempRoot, managedJavaRoot, launcherStateDirectory()}) {
            // noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
        }
    }

    /**
     * The launcher's own files that belong to this game directory, kept apart from the modpack's
     * folders so the modpack cleanup never touches them.
     */
    public static File launcherStateDirectory() {
        return new File(standardRoot, "wlauncher");
    }

    /**
     * Must match ModpackSynchronizer's MODPACK_STATE_FILE, which keeps it out of the cleanup.
     */
    public static File modpackStateFile() {
        return new File(standardRoot, "config/wlauncher/modpack-state.json");
    }

    /**
     * Must match ModpackSynchronizer's OPTIONAL_MODS_DISABLED_FILE.
     */
    public static File disabledOptionalModsFile() {
        return new File(standardRoot, "config/optionalmods/disabled-mods.txt");
    }

    public static File runtimeStateFile() {
        return new File(launcherStateDirectory(), "runtime-state.json");
    }

    public static File runtimeInstallationStateFile() {
        return new File(launcherStateDirectory(), "runtime-installation.json");
    }

    /**
     * The roots are not stored in the config: they always start under
     * LauncherDirectories.gameDataRoot.
     */
    static void initDefault() {
        useStandardRoot(LauncherDirectories.gameDataRoot);
        init();
    }

    private static void useStandardRoot(File root) {
        standardRoot = root;
        versionsRoot = new File(root, "versions");
        isolateRoot = new File(root, "isolate");
        downloadTempRoot = new File(root, "download_temp");
        managedJavaRoot = new File(root, "java");
    }
}
