/*
 * Builds display text for the launcher from fixed branding constants and a loader runtime target,
 * namely the launch target name and a profile summary.
 */
package calderia.loli.launcher.app;

import calderia.loli.minecraft.launch.loader.LoaderRuntimeInstaller;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeTarget;

public final class LauncherBranding {
    public static final String LAUNCHER_NAME = "WLauncher";
    public static final String LAUNCHER_SHORT_NAME = "WL";
    public static final String MODPACK_NAME = "Warlords";
    public static final String DEFAULT_SERVER_NAME = "Warlords";
    public static final String DEFAULT_SERVER_ADDRESS = "play.launcher-host.example";

    private LauncherBranding() {
    }

    /**
     * Uses whatever target LoaderRuntimeInstaller.currentTarget reports at call time.
     */
    public static String buildLaunchTargetName() {
        return buildLaunchTargetName(LoaderRuntimeInstaller.currentTarget());
    }

    /**
     * Has no null check, so runtimeTarget and its loader must be non-null, unlike
     * buildProfileSummary which falls back to the bare modpack name.
     */
    public static String buildLaunchTargetName(LoaderRuntimeTarget runtimeTarget) {
        return MODPACK_NAME + " " + runtimeTarget.loader().displayName();
    }

    public static String buildProfileSummary(LoaderRuntimeTarget runtimeTarget) {
        if (runtimeTarget == null) {
            return MODPACK_NAME;
        }
        // A null or blank loader version falls back to the loader name alone; e.g. loader name N,
        // version 2 and Minecraft 1.20 give MODPACK_NAME + " [N 2, MC 1.20]".
        String loaderText = runtimeTarget.loaderVersion() == null || runtimeTarget.loaderVersion().isBlank()
                ? runtimeTarget.loader().displayName()
                : runtimeTarget.loader().displayName() + " " + runtimeTarget.loaderVersion();
        return MODPACK_NAME + " [" + loaderText + ", MC " + runtimeTarget.minecraftVersion() + "]";
    }
}
