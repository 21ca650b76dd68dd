/*
 * Shared helpers for loader installation: preparing directories, fetching the vanilla game files
 * for a version, resolving a managed Java runtime, and running a downloaded installer jar as a
 * child process. All paths hang off FileSettings roots, and the network helpers all receive the
 * same user agent. runInstaller needs a non-null runtime, which resolveRuntime can supply.
 */
package calderia.loli.minecraft.launch.loader;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.java.install.ManagedJavaInstaller;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.forge.ForgeDownloadSupport;
import calderia.loli.minecraft.launch.forge.ForgeInstallerFilesystemSupport;
import calderia.loli.minecraft.launch.forge.ForgeVanillaSupport;
import calderia.loli.utils.exceptions.LaunchException;

import org.apache.logging.log4j.Logger;

public final class LoaderInstallerSupport {
    /**
     * One shared Gson instance is handed to the vanilla and launcher-profile helpers.
     */
    private static final Gson GSON = new Gson();
    private static final String HTTP_USER_AGENT = "WLauncher/0.1";

    private LoaderInstallerSupport() {
    }

    public static void prepareDirectories() throws Exception {
        ForgeInstallerFilesystemSupport.prepareDirectories();
    }

    public static void ensureVanillaPrerequisites(String minecraftVersion, Logger logger) throws Exception {
        // The version JSON is resolved first and then passed to the file step together with the
        // standard and versions roots.
        JsonObject vanillaVersion = ForgeVanillaSupport.resolveVanillaVersionJson(minecraftVersion, HTTP_USER_AGENT);
        ForgeVanillaSupport.ensureVanillaFiles(
            vanillaVersion,
            minecraftVersion,
            HTTP_USER_AGENT,
            GSON,
            FileSettings.standardRoot,
            FileSettings.versionsRoot,
            logger
        );
    }

    public static void runInstaller(
        String installerArtifactId,
        String installerUrl,
        JavaRuntime runtime,
        String minecraftVersion,
        Logger logger
    ) throws Exception {
        // Checked before any download, so a missing runtime fails before the jar is fetched.
        Objects.requireNonNull(runtime, "runtime");
        // The jar name is derived from the artifact id, so an id such as forge-1.20.1-47.2.0 maps
        // to forge-1.20.1-47.2.0-installer.jar in the temp download root.
        File installerJar = new File(FileSettings.downloadTempRoot, installerArtifactId + "-installer.jar");
        ForgeDownloadSupport.downloadIfNeeded(URI.create(installerUrl).toURL(), installerJar, "", HTTP_USER_AGENT, logger);

        ForgeInstallerFilesystemSupport.ensureLauncherProfileForInstaller(
            FileSettings.standardRoot,
            GSON,
            "WLauncher",
            minecraftVersion
        );

        // Invokes the installer in client-install mode against the standard root, using the chosen
        // Java executable.
        List<String> command = List.of(
            runtime.executable().getAbsolutePath(),
            "-jar",
            installerJar.getAbsolutePath(),
            "--installClient",
            FileSettings.standardRoot.getAbsolutePath()
        );

        logger.info("Running loader installer: {}", command);
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(FileSettings.standardRoot);
        // Merging stderr into stdout leaves one stream to drain. It is read fully before waitFor
        // so the child cannot block on a full output pipe.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        byte[] outputBytes;
        try (InputStream in = process.getInputStream()) {
            outputBytes = in.readAllBytes();
        }
        int exitCode = process.waitFor();
        String output = new String(outputBytes, StandardCharsets.UTF_8);
        // The output is decoded as UTF-8 and appears only in the failure message; on a zero exit
        // code it is discarded.
        if (exitCode != 0) {
            throw new LaunchException("Loader installer failed with code " + exitCode + ". Output:\n" + output);
        }
    }

    public static JavaRuntime resolveRuntime(
        JavaRuntime preferredRuntime,
        int minimumVersion,
        Consumer<String> progressCallback
    ) throws LaunchException {
        // Delegates to the managed Java installer, passing the minimum version, the preferred
        // runtime and the progress callback.
        return ManagedJavaInstaller.ensureRuntime(minimumVersion, preferredRuntime, progressCallback);
    }
}
