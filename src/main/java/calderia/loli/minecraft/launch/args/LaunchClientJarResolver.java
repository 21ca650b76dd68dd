/*
 * Finds a loader-specific client jar for the classpath builder, currently only for profiles whose
 * id starts with "neoforge-". If NeoForge's required client libraries all exist, no separate
 * client jar is needed. Otherwise the generated NeoForge client jar is copied into the version's
 * directory as minecraft-<version>.jar, using a temp file and an atomic replace. Other profiles
 * get an empty result, so the vanilla jar is used instead.
 */
package calderia.loli.minecraft.launch.args;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.client.Profile;
import calderia.loli.minecraft.launch.loader.GameLoader;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeTarget;
import calderia.loli.minecraft.launch.neoforge.NeoForgeMinecraftArtifactSupport;
import calderia.loli.net.download.RemoteFileInfo;
import calderia.loli.utils.exceptions.LaunchException;
import calderia.loli.utils.files.AtomicFileSupport;

final class LaunchClientJarResolver {
    private static final String NEOFORGE_VERSION_PREFIX = "neoforge-";

    private LaunchClientJarResolver() {}

    static Optional<ClientJar> resolveLoaderClientJar(Profile profile) throws LaunchException {
        return resolveNeoForgeClientJar(profile);
    }

    private static Optional<ClientJar> resolveNeoForgeClientJar(Profile profile) throws LaunchException {
        String versionId = profile == null || profile.version == null ? null : profile.version.id();
        // The prefix test ignores case and surrounding spaces. For example, " NeoForge-21.1.5"
        // passes and yields the loader version "21.1.5".
        if (versionId == null || !versionId.trim().toLowerCase(Locale.ROOT).startsWith(NEOFORGE_VERSION_PREFIX)) {
            return Optional.empty();
        }

        String installedVersionId = versionId.trim();
        String minecraftVersion = profile.version.version();
        String loaderVersion = versionId.trim().substring(NEOFORGE_VERSION_PREFIX.length());
        LoaderRuntimeTarget runtimeTarget = new LoaderRuntimeTarget(
                minecraftVersion,
                GameLoader.NEOFORGE,
                loaderVersion,
                installedVersionId
        );

        List<File> minecraftClientArtifacts = NeoForgeMinecraftArtifactSupport.requiredClientLibraries(runtimeTarget);
        // An empty artifact list counts as not satisfied and falls through to the jar copy.
        if (!minecraftClientArtifacts.isEmpty() && minecraftClientArtifacts.stream().allMatch(File::isFile)) {
            return Optional.of(ClientJar.notRequired());
        }

        File generatedClientJar = new File(
                new File(FileSettings.standardRoot, "libraries"),
                "net/neoforged/neoforge/" + loaderVersion + "/neoforge-" + loaderVersion + "-client.jar"
        );
        File launchClientJar = new File(
                new File(FileSettings.versionsRoot, installedVersionId),
                "minecraft-" + minecraftVersion + ".jar"
        );
        // The jar is marked required with no expected metadata, so the caller checks only that it
        // exists.
        return Optional.of(ClientJar.required(ensureLaunchSafeClientJar(generatedClientJar, launchClientJar), null));
    }

    /**
     * Returns the target even when the source is missing. The caller's existence check then
     * reports the missing jar.
     */
    private static File ensureLaunchSafeClientJar(File source, File target) throws LaunchException {
        if (!source.isFile()) {
            return target;
        }
        try {
            Path sourcePath = source.toPath();
            Path targetPath = target.toPath();
            // Files.mismatch returns -1 only for byte-identical files, so an up-to-date copy is
            // left untouched.
            if (Files.isRegularFile(targetPath) && Files.mismatch(sourcePath, targetPath) == -1L) {
                return target;
            }

            Files.createDirectories(targetPath.getParent());
            // Copying to a sibling temp file first means the target is replaced whole or not at
            // all.
            Path tempPath = AtomicFileSupport.createSiblingTempFile(targetPath, ".tmp");
            try {
                Files.copy(sourcePath, tempPath, StandardCopyOption.REPLACE_EXISTING);
                AtomicFileSupport.replace(tempPath, targetPath);
            } finally {
                // Runs whether or not the replace succeeded, removing any temp file left behind.
                Files.deleteIfExists(tempPath);
            }
            return target;
        } catch (IOException e) {
            throw new LaunchException("Failed to prepare NeoForge client jar: " + target.getAbsolutePath(), e);
        }
    }

    /**
     * notRequired has a null file. Callers must test classpathRequired before using file().
     */
    record ClientJar(File file, RemoteFileInfo expectedMetadata, boolean classpathRequired) {
        static ClientJar required(File file, RemoteFileInfo expectedMetadata) {
            return new ClientJar(file, expectedMetadata, true);
        }

        static ClientJar notRequired() {
            return new ClientJar(null, null, false);
        }
    }
}
