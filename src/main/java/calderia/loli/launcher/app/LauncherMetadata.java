package calderia.loli.launcher.app;

/**
 * Name and version of the running launcher.
 */
public final class LauncherMetadata {
    /**
     * The main window title.
     */
    public static final String fullName = LauncherBranding.LAUNCHER_NAME;
    /**
     * Implementation-Version from the jar manifest (the project version, written at packaging), or
     * "dev" when running from classes.
     */
    public static final String version = readVersion();

    private LauncherMetadata() {
    }

    private static String readVersion() {
        String implementationVersion = LauncherMetadata.class.getPackage().getImplementationVersion();
        return implementationVersion == null || implementationVersion.isBlank() ? "dev" : implementationVersion.trim();
    }
}
