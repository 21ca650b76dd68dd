/*
 * Assembles the game classpath string. It adds each library whose conditions pass the feature map,
 * then a client jar, checking every file first. Entries keep insertion order, with duplicate paths
 * dropped, and are joined with the platform path separator. A missing or mis-sized library, or a
 * missing or checksum-failing client jar, stops the launch with a LaunchException.
 */
package calderia.loli.minecraft.launch.args;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.client.Profile;
import calderia.loli.minecraft.client.version.Library;
import calderia.loli.net.download.RemoteFileInfo;
import calderia.loli.utils.Conditional;
import calderia.loli.utils.Platform;
import calderia.loli.utils.exceptions.LaunchException;
import calderia.loli.utils.files.FileHashSupport;

final class LaunchClasspathSupport {
    private LaunchClasspathSupport() {}

    static String buildClasspath(Profile profile, Map<String, Boolean> features) throws LaunchException {
        Set<String> classpathEntries = new LinkedHashSet<>();

        for (Conditional<Library> conditional : profile.version.libraries()) {
            if (!conditional.check(features)) continue;
            Library library = conditional.value();
            // Libraries with no download path are skipped entirely, so they are neither checked
            // nor put on the classpath.
            if (library == null || library.downloadPath() == null || library.downloadPath().isBlank()) continue;

            File libraryFile = new File(new File(FileSettings.standardRoot, "libraries"), library.downloadPath());
            requireLibraryFile(libraryFile, library);
            classpathEntries.add(libraryFile.getAbsolutePath());
        }

        // When a loader jar is found, the vanilla versions/<version>/<version>.jar is not used at
        // all.
        Optional<LaunchClientJarResolver.ClientJar> loaderClientJar = LaunchClientJarResolver.resolveLoaderClientJar(profile);
        if (loaderClientJar.isPresent()) {
            LaunchClientJarResolver.ClientJar clientJar = loaderClientJar.get();
            // A loader result that is not required adds no client jar, and nothing is checked
            // here.
            if (clientJar.classpathRequired()) {
                requireClientJar(clientJar.file(), clientJar.expectedMetadata());
                classpathEntries.add(clientJar.file().getAbsolutePath());
            }
        } else {
            File primaryClientJar = new File(
                    new File(FileSettings.versionsRoot, profile.version.version()),
                    profile.version.version() + ".jar"
            );
            // The vanilla jar is checked against the profile's client download checksum.
            requireClientJar(primaryClientJar, profile.version.client());
            classpathEntries.add(primaryClientJar.getAbsolutePath());
        }

        // Applies when the profile id differs from the game version. For example, id
        // "1.20.1-custom" with version "1.20.1" also adds
        // versions/1.20.1-custom/1.20.1-custom.jar. That jar is added only if it exists, and it is
        // not verified.
        if (loaderClientJar.isEmpty() && !profile.version.id().equals(profile.version.version())) {
            File secondaryClientJar = new File(
                    new File(FileSettings.versionsRoot, profile.version.id()),
                    profile.version.id() + ".jar"
            );
            if (secondaryClientJar.exists()) {
                classpathEntries.add(secondaryClientJar.getAbsolutePath());
            }
        }

        return String.join(Platform.current.pathSeparator(), classpathEntries);
    }

    /**
     * Only existence and size are checked. A size of zero or less in the download info skips the
     * size check.
     */
    private static void requireLibraryFile(File file, Library library) throws LaunchException {
        if (!file.isFile()) {
            throw new LaunchException("Minecraft library is missing: " + file.getAbsolutePath());
        }

        RemoteFileInfo expected = library.downloadInfo();
        if (expected != null) {
            if (expected.size() > 0L && file.length() != expected.size()) {
                throw new LaunchException("Minecraft library has invalid size: " + file.getAbsolutePath());
            }
        }
    }

    private static void requireClientJar(File clientJar, RemoteFileInfo expectedClient) throws LaunchException {
        if (!clientJar.isFile()) {
            throw new LaunchException("Minecraft client jar is missing: " + clientJar.getAbsolutePath());
        }

        // A null or blank expected checksum means only existence is checked, which is the case for
        // the loader jar passed with null metadata.
        String expectedSha1 = expectedClient == null ? null : expectedClient.checksum();
        if (expectedSha1 != null && !expectedSha1.isBlank() && !matchesSha1(clientJar, expectedSha1)) {
            throw new LaunchException("Minecraft client jar is corrupted: " + clientJar.getAbsolutePath());
        }
    }

    private static boolean matchesSha1(File file, String expectedSha1) {
        return FileHashSupport.matchesSha1(file.toPath(), expectedSha1);
    }
}
