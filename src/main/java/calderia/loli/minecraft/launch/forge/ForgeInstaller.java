/*
 * Makes a Forge loader ready for one Minecraft version and returns the runtime target together
 * with the Java runtime to launch it with. Directories, the runtime and the vanilla files are
 * prepared first, so both the reuse path and the install path start from the same ground. A
 * located version is returned as it stands only when its artifacts are all present; in every other
 * case the installer jar runs and the new version is looked up afterwards. Every loader version
 * that leaves this class is in the "<mc>-<build>" form, and any failure other than a
 * LaunchException is wrapped in one.
 */
package calderia.loli.minecraft.launch.forge;

import java.util.function.Consumer;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.loader.GameLoader;
import calderia.loli.minecraft.launch.loader.LoaderInstallationResult;
import calderia.loli.minecraft.launch.loader.LoaderInstaller;
import calderia.loli.minecraft.launch.loader.LoaderInstallerSupport;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeArtifactSupport;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeTarget;
import calderia.loli.minecraft.launch.loader.LoaderVersionLocator;
import calderia.loli.utils.exceptions.LaunchException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reuses a located Forge profile when its artifacts are present. Otherwise it runs the Forge
 * installer and polls the versions directory for the result. Forge loader versions are Maven
 * versions, "<mc>-<build>" (e.g. 1.20.1-47.2.0).
 */
public final class ForgeInstaller implements LoaderInstaller {
    private static final Logger logger = LogManager.getLogger(ForgeInstaller.class);
    /**
     * This is the attempt count, and the next line is the delay, both passed to
     * waitForInstalledVersion; 20 × 500 ms adds up to 10 seconds of delay.
     */
    private static final int INSTALL_DISCOVERY_ATTEMPTS = 20;
    private static final long INSTALL_DISCOVERY_DELAY_MS = 500L;
    /**
     * Both %s placeholders take the Maven version "<mc>-<build>".
     */
    private static final String INSTALLER_URL_TEMPLATE =
            "https://maven.minecraftforge.net/net/minecraftforge/forge/%s/forge-%s-installer.jar";

    @Override
    public GameLoader loader() {
        return GameLoader.FORGE;
    }

    @Override
    public LoaderInstallationResult ensureInstalled(
            LoaderRuntimeTarget target,
            JavaRuntime preferredRuntime,
            Consumer<String> progressCallback
    ) throws LaunchException {
        // A null callback becomes a no-op, so the later progress.accept calls need no null check.
        Consumer<String> progress = progressCallback == null ? ignored -> {
        } : progressCallback;
        try {
            LoaderInstallerSupport.prepareDirectories();
            JavaRuntime runtime = LoaderInstallerSupport.resolveRuntime(preferredRuntime, 21, progress);
            LoaderInstallerSupport.ensureVanillaPrerequisites(target.minecraftVersion(), logger);
            // This is computed once and reused for the installer name and both parts of the
            // download URL.
            String mavenVersion = mavenVersion(target.minecraftVersion(), target.loaderVersion());

            LoaderVersionLocator.ResolvedVersion installedVersion =
                    LoaderVersionLocator.findInstalledVersion(target, FileSettings.versionsRoot);
            if (installedVersion != null) {
                LoaderRuntimeTarget resolvedTarget = resolvedTarget(target, installedVersion);
                // If every required artifact is present, the installer is skipped and the located
                // version is returned.
                if (LoaderRuntimeArtifactSupport.hasRequiredArtifacts(resolvedTarget)) {
                    logger.info("Using locally installed Forge {} (version id: {})",
                            resolvedTarget.loaderVersion(),
                            resolvedTarget.installedVersionId());
                    progress.accept("Using installed Forge " + resolvedTarget.loaderVersion() + "...");
                    return new LoaderInstallationResult(resolvedTarget, runtime);
                }
                // An incomplete install is not returned; control falls through to the installer
                // run below.
                logger.warn("Installed Forge {} (version id: {}) is incomplete. Reinstalling loader artifacts.",
                        resolvedTarget.loaderVersion(),
                        resolvedTarget.installedVersionId());
                progress.accept("Repairing Forge " + resolvedTarget.loaderVersion() + "...");
            }

            progress.accept("Installing Forge " + mavenVersion + "...");
            // The start time is taken just before the installer runs and handed to the locator
            // together with the versions root.
            long installStartedAt = System.currentTimeMillis();
            // For "1.20.1-47.2.0" the name is "forge-1.20.1-47.2.0", and the URL becomes
            // .../forge/1.20.1-47.2.0/forge-1.20.1-47.2.0-installer.jar.
            LoaderInstallerSupport.runInstaller(
                    "forge-" + mavenVersion,
                    INSTALLER_URL_TEMPLATE.formatted(mavenVersion, mavenVersion),
                    runtime,
                    target.minecraftVersion(),
                    logger
            );
            LoaderVersionLocator.ResolvedVersion resolvedVersion =
                    LoaderVersionLocator.waitForInstalledVersion(
                            target,
                            installStartedAt,
                            FileSettings.versionsRoot,
                            INSTALL_DISCOVERY_ATTEMPTS,
                            INSTALL_DISCOVERY_DELAY_MS
                    );
            // A null result means no matching version appeared within the polling attempts.
            if (resolvedVersion == null) {
                throw new LaunchException("Forge installer finished, but installed version was not found in versions directory.");
            }
            LoaderRuntimeTarget resolvedTarget = resolvedTarget(target, resolvedVersion);
            // This throws with the given message if any required file is missing after the
            // install.
            LoaderRuntimeArtifactSupport.requireRequiredArtifacts(
                    resolvedTarget,
                    "Forge installer finished, but required loader files were not created."
            );
            logger.info("Forge ready: {} (version id: {})",
                    resolvedTarget.loaderVersion(),
                    resolvedTarget.installedVersionId());
            progress.accept("Forge ready: " + resolvedTarget.loaderVersion());
            return new LoaderInstallationResult(resolvedTarget, runtime);
        } catch (LaunchException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new LaunchException("Failed to install Minecraft/Forge", exception);
        }
    }

    /**
     * The locator reports the bare build ("47.2.0", from --fml.forgeVersion or the id), while the
     * library layout uses the Maven version, so the located version is put back in that form. A
     * blank located version falls back to the requested one.
     */
    private static LoaderRuntimeTarget resolvedTarget(LoaderRuntimeTarget target, LoaderVersionLocator.ResolvedVersion located) {
        // The target keeps the requested Minecraft version and loader but takes its installed id
        // from the located version; for Minecraft "1.20.1", a located "47.2.0" becomes
        // "1.20.1-47.2.0".
        String locatedVersion = located.loaderVersion() == null || located.loaderVersion().isBlank()
                ? target.loaderVersion()
                : located.loaderVersion();
        return new LoaderRuntimeTarget(
                target.minecraftVersion(),
                target.loader(),
                mavenVersion(target.minecraftVersion(), locatedVersion),
                located.installedVersionId()
        );
    }

    private static String mavenVersion(String minecraftVersion, String loaderVersion) {
        String prefix = minecraftVersion + "-";
        // The prefix is added only if it is not already there, so "47.2.0" becomes "1.20.1-47.2.0"
        // while "1.20.1-47.2.0" stays as it is.
        return loaderVersion.startsWith(prefix) ? loaderVersion : prefix + loaderVersion;
    }
}
