/*
 * Makes a NeoForge profile ready to launch for a LoaderRuntimeTarget and returns it together with
 * the chosen Java runtime. After preparing directories, picking a runtime and ensuring vanilla
 * prerequisites, it reuses a profile found by LoaderVersionLocator if all required artifacts
 * exist. Otherwise it runs the NeoForge installer, polls the versions directory for the new
 * profile and checks its artifacts again. Every failure surfaces as LaunchException, with other
 * exceptions wrapped.
 */
package calderia.loli.minecraft.launch.neoforge;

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

public final class NeoForgeInstaller implements LoaderInstaller {
    private static final Logger logger = LogManager.getLogger(NeoForgeInstaller.class);
    /**
     * This is the polling budget for waitForInstalledVersion: up to 20 scans with 19 pauses of 500
     * ms between them.
     */
    private static final int INSTALL_DISCOVERY_ATTEMPTS = 20;
    private static final long INSTALL_DISCOVERY_DELAY_MS = 500L;
    /**
     * Both %s slots take the loader version, once for the directory and once for the jar name.
     */
    private static final String INSTALLER_URL_TEMPLATE =
            "https://maven.neoforged.net/releases/net/neoforged/neoforge/%s/neoforge-%s-installer.jar";

    @Override
    public GameLoader loader() {
        return GameLoader.NEOFORGE;
    }

    @Override
    public LoaderInstallationResult ensureInstalled(
            LoaderRuntimeTarget target,
            JavaRuntime preferredRuntime,
            Consumer<String> progressCallback
    ) throws LaunchException {
        // A null callback becomes a no-op, so every later progress.accept call can run without a
        // null check.
        Consumer<String> progress = progressCallback == null ? ignored -> {
        } : progressCallback;
        try {
            LoaderInstallerSupport.prepareDirectories();
            JavaRuntime runtime = LoaderInstallerSupport.resolveRuntime(preferredRuntime, 21, progress);
            LoaderInstallerSupport.ensureVanillaPrerequisites(target.minecraftVersion(), logger);

            LoaderVersionLocator.ResolvedVersion installedVersion =
                    LoaderVersionLocator.findInstalledVersion(target, FileSettings.versionsRoot);
            if (installedVersion != null) {
                // If the profile yields a blank loader version, the requested version is used for
                // the rebuilt target.
                String actualVersion = installedVersion.loaderVersion() == null || installedVersion.loaderVersion().isBlank()
                        ? target.loaderVersion()
                        : installedVersion.loaderVersion();
                LoaderRuntimeTarget resolvedTarget = new LoaderRuntimeTarget(
                        target.minecraftVersion(),
                        target.loader(),
                        actualVersion,
                        installedVersion.installedVersionId()
                );
                // An incomplete profile is not reused; the code logs a warning, reports a repair
                // and falls through to the installer below.
                if (LoaderRuntimeArtifactSupport.hasRequiredArtifacts(resolvedTarget)) {
                    logger.info("Using locally installed NeoForge {} (version id: {})",
                            actualVersion,
                            installedVersion.installedVersionId());
                    progress.accept("Using installed NeoForge " + actualVersion + "...");
                    return new LoaderInstallationResult(resolvedTarget, runtime);
                }
                logger.warn("Installed NeoForge {} (version id: {}) is incomplete. Reinstalling loader artifacts.",
                        actualVersion,
                        installedVersion.installedVersionId());
                progress.accept("Repairing NeoForge " + actualVersion + "...");
            }

            progress.accept("Installing NeoForge " + target.loaderVersion() + "...");
            // The start time is taken before the installer runs so that
            // findRecentlyInstalledVersion, with its 10-second slack, can accept directories the
            // installer writes.
            long installStartedAt = System.currentTimeMillis();
            LoaderInstallerSupport.runInstaller(
                    "neoforge-" + target.loaderVersion(),
                    INSTALLER_URL_TEMPLATE.formatted(target.loaderVersion(), target.loaderVersion()),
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
            if (resolvedVersion == null) {
                throw new LaunchException("NeoForge installer finished, but installed version was not found in versions directory.");
            }
            // The loader version and id come from the discovered profile rather than the request.
            // requireRequiredArtifacts is handed the message to report if that profile's files are
            // absent.
            LoaderRuntimeTarget resolvedTarget = new LoaderRuntimeTarget(
                    target.minecraftVersion(),
                    target.loader(),
                    resolvedVersion.loaderVersion(),
                    resolvedVersion.installedVersionId()
            );
            LoaderRuntimeArtifactSupport.requireRequiredArtifacts(
                    resolvedTarget,
                    "NeoForge installer finished, but required loader files were not created."
            );
            logger.info("NeoForge ready: {} (version id: {})",
                    resolvedTarget.loaderVersion(),
                    resolvedTarget.installedVersionId());
            progress.accept("NeoForge ready: " + resolvedTarget.loaderVersion());
            return new LoaderInstallationResult(resolvedTarget, runtime);
        } catch (LaunchException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new LaunchException("Failed to install Minecraft/NeoForge", exception);
        }
    }
}
