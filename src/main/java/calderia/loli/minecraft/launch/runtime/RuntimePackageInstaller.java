/*
 * Optionally installs a whole runtime from one zip before the per-file sync. bootstrapIfUseful
 * asks shouldBootstrap whether few enough manifest files already exist, downloads the verified
 * package into the temp cache, and extracts it into the launcher root. Any failure is only logged,
 * and the per-file repair then fixes whatever is still wrong.
 */
package calderia.loli.minecraft.launch.runtime;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.runtime.RuntimeFile;
import calderia.loli.launcher.backend.runtime.RuntimeManifest;
import calderia.loli.launcher.backend.runtime.RuntimePackage;
import calderia.loli.launcher.settings.FileSettings;

import org.apache.logging.log4j.Logger;

final class RuntimePackageInstaller {

    /**
     * The package is used only when fewer than this percentage of manifest files are already on
     * disk.
     */
    private static final int PACKAGE_EXISTING_FILE_THRESHOLD_PERCENT = 25;

    private RuntimePackageInstaller() {}

    /**
     * Exceptions from the download or the extraction are caught so launching continues; files
     * extracted before a failure stay on disk.
     */
    static void bootstrapIfUseful(RuntimeManifest manifest, Consumer<String> progress, Logger logger) {
        RuntimePackage runtimePackage = manifest.runtimePackage();
        if (runtimePackage == null || !shouldBootstrap(manifest)) {
            return;
        }

        try {
            Path packagePath = packageCachePath(manifest);
            progress.accept("Downloading game runtime package...");
            LauncherBackendClient.downloadVerifiedFile(
                    List.of(runtimePackage.downloadUrl()),
                    packagePath.toFile(),
                    runtimePackage.size(),
                    runtimePackage.sha256(),
                    null
            );
            progress.accept("Installing game runtime package...");
            extractZip(packagePath, FileSettings.standardRoot.toPath());
            logger.info("Runtime package installed from {}.", packagePath);
        } catch (Exception exception) {
            logger.warn("Runtime package bootstrap failed; continuing with per-file repair: {}", exception.toString());
        }
    }

    /**
     * Counts manifest files already present. With 100 files, 24 present gives 2400 < 2500 and
     * bootstraps, while 25 present gives 2500 and skips. No package, an empty file list, or any
     * path that resolves outside the root gives false.
     */
    static boolean shouldBootstrap(RuntimeManifest manifest) {
        if (manifest.runtimePackage() == null || manifest.files().isEmpty()) {
            return false;
        }

        long existingFiles = 0L;
        for (RuntimeFile file : manifest.files()) {
            try {
                if (RuntimeFileSupport.resolveTarget(file.relativePath()).isFile()) {
                    existingFiles++;
                }
            } catch (IOException ignored) {
                return false;
            }
        }

        return existingFiles * 100L < (long) manifest.files().size() * PACKAGE_EXISTING_FILE_THRESHOLD_PERCENT;
    }

    /**
     * Streams entries in archive order. Each name is resolved and normalized under the root, and
     * an entry that would land outside stops extraction with an IOException. Existing files are
     * overwritten.
     */
    static void extractZip(Path archive, Path targetRoot) throws IOException {
        Path normalizedRoot = targetRoot.toAbsolutePath().normalize();
        Files.createDirectories(normalizedRoot);

        try (ZipInputStream stream = new ZipInputStream(new BufferedInputStream(Files.newInputStream(archive)))) {
            ZipEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                Path destination = normalizedRoot.resolve(entry.getName()).normalize();
                if (!destination.startsWith(normalizedRoot)) {
                    throw new IOException("Runtime package entry escapes the game directory: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(destination);
                    continue;
                }

                // Parent directories are created even when no directory entry came first; a
                // destination without a parent falls back to the root.
                Files.createDirectories(Objects.requireNonNullElse(destination.getParent(), normalizedRoot));
                Files.copy(stream, destination, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Characters other than letters, digits, dot, underscore and hyphen become underscores. For
     * example, runtime id jre 21 with a blank platform gives jre_21-generic.zip, so the same
     * runtime and platform always map to one cache file.
     */
    private static Path packageCachePath(RuntimeManifest manifest) throws IOException {
        String platform = manifest.platform() == null || manifest.platform().isBlank() ? "generic" : manifest.platform();
        String safeName = (manifest.runtimeId() + "-" + platform).replaceAll("[^A-Za-z0-9._-]", "_");
        Path cacheRoot = FileSettings.downloadTempRoot.toPath().resolve("runtime-packages").toAbsolutePath().normalize();
        Files.createDirectories(cacheRoot);
        return cacheRoot.resolve(safeName + ".zip");
    }
}
