/*
 * Confirms after a runtime sync that the files a launch needs are listed in the manifest and
 * intact under the launcher root. Every target is checked for its installed version JSON plus the
 * vanilla JSON and client jar. Forge and NeoForge also need the three shared cpw.mods libraries,
 * then loader-specific artifacts. Manifest-backed checks compare size and SHA-256. The first
 * failing check throws LaunchException with its message.
 */
package calderia.loli.minecraft.launch.runtime;

import java.io.File;

import calderia.loli.launcher.backend.runtime.RuntimeFile;
import calderia.loli.launcher.backend.runtime.RuntimeManifest;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.launch.loader.GameLoader;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeTarget;
import calderia.loli.minecraft.launch.neoforge.NeoForgeMinecraftArtifactSupport;
import calderia.loli.utils.exceptions.LaunchException;

final class RuntimeValidationSupport {
    private RuntimeValidationSupport() {
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so the message reports only the
     * earliest problem. A loader outside Forge and NeoForge gets only the three common checks.
     */
    static void validateRuntime(RuntimeManifest manifest) throws LaunchException {
        LoaderRuntimeTarget runtimeTarget = manifest.runtimeTarget();
        // The path is versions/<id>/<id>.json. For example, an installed id of forge-x gives
        // versions/forge-x/forge-x.json, matched as a substring of manifest paths.
        requireManifestFile(manifest,
                "versions/" + runtimeTarget.installedVersionId() + "/" + runtimeTarget.installedVersionId() + ".json",
                "Installed " + runtimeTarget.loader().displayName() + " version json is missing after runtime repair.");
        requireManifestFile(manifest,
                "versions/" + runtimeTarget.minecraftVersion() + "/" + runtimeTarget.minecraftVersion() + ".json",
                "Vanilla version json is missing after runtime repair.");
        requireManifestFile(manifest,
                "versions/" + runtimeTarget.minecraftVersion() + "/" + runtimeTarget.minecraftVersion() + ".jar",
                "Vanilla client jar is missing after runtime repair.");

        // These fragments end in a directory slash. Any file under that directory satisfies them,
        // and only the first such manifest entry is checked for size and hash.
        if (runtimeTarget.loader() == GameLoader.FORGE || runtimeTarget.loader() == GameLoader.NEOFORGE) {
            requireManifestFile(manifest,
                    "libraries/cpw/mods/securejarhandler/",
                    "SecureJarHandler is missing or corrupted after runtime repair.");
            requireManifestFile(manifest,
                    "libraries/cpw/mods/bootstraplauncher/",
                    "BootstrapLauncher is missing or corrupted after runtime repair.");
            requireManifestFile(manifest,
                    "libraries/cpw/mods/modlauncher/",
                    "ModLauncher is missing or corrupted after runtime repair.");
        }

        switch (runtimeTarget.loader()) {
            case FORGE -> {
                // This check reads the disk directly rather than the manifest, so it confirms only
                // that standardRoot/libraries/net/minecraftforge/forge/<v>/forge-<v>-client.jar
                // exists. Its size and hash are not compared.
                requireFile(new File(new File(new File(new File(FileSettings.standardRoot, "libraries"), "net"), "minecraftforge"),
                                "forge/" + runtimeTarget.loaderVersion() + "/forge-" + runtimeTarget.loaderVersion() + "-client.jar"),
                        "Forge client libraries are missing after runtime repair.");
                requireManifestFile(manifest,
                        "libraries/net/minecraftforge/fmlloader/",
                        "Forge loader is missing or corrupted after runtime repair.");
            }
            case NEOFORGE -> {
                requireManifestFile(manifest,
                        "libraries/net/neoforged/fancymodloader/loader/",
                        "NeoForge loader is missing or corrupted after runtime repair.");
                requireManifestFile(manifest,
                        "libraries/net/neoforged/neoforge/" + runtimeTarget.loaderVersion()
                                + "/neoforge-" + runtimeTarget.loaderVersion() + "-client.jar",
                        "NeoForge client libraries are missing or corrupted after runtime repair.");
                requireManifestFile(manifest,
                        "libraries/net/neoforged/neoforge/" + runtimeTarget.loaderVersion()
                                + "/neoforge-" + runtimeTarget.loaderVersion() + "-universal.jar",
                        "NeoForge universal libraries are missing or corrupted after runtime repair.");
                // Every path returned by the helper must match a manifest entry, and each one
                // shares the same error message.
                for (String relativePath : NeoForgeMinecraftArtifactSupport.requiredClientLibraryRelativePaths(runtimeTarget)) {
                    requireManifestFile(manifest, relativePath,
                            "NeoForge Minecraft client artifacts are missing or corrupted after runtime repair.");
                }
            }
            default -> {
            }
        }
    }

    private static void requireFile(File file, String message) throws LaunchException {
        if (!file.isFile()) {
            throw new LaunchException(message + " Missing: " + file.getAbsolutePath());
        }
    }

    /**
     * Backslashes in manifest paths are turned into slashes before the substring match, so
     * Windows-style entries still match the slash-based fragments. Entries with a null path are
     * skipped. The first matching entry in manifest order is the only one verified.
     */
    private static void requireManifestFile(RuntimeManifest manifest, String relativePathFragment, String message) throws LaunchException {
        RuntimeFile entry = manifest.files().stream()
                .filter(file -> file.relativePath() != null)
                .filter(file -> file.relativePath().replace('\\', '/').contains(relativePathFragment))
                .findFirst()
                .orElse(null);
        if (entry == null) {
            throw new LaunchException(message + " Runtime manifest entry not found: " + relativePathFragment);
        }

        // The stored path is mapped back to the local separator and resolved under the current
        // standardRoot. Changing that root between sync and validation would therefore look in the
        // wrong place.
        File target = new File(FileSettings.standardRoot, entry.relativePath().replace('/', File.separatorChar));
        if (!target.isFile()) {
            throw new LaunchException(message + " Missing: " + target.getAbsolutePath());
        }
        // The length check runs first, so the SHA-256 is computed only when the sizes already
        // agree.
        if (target.length() != entry.size() || !RuntimeFileSupport.matchesSha256(target.toPath(), entry.sha256())) {
            throw new LaunchException(message + " Invalid file: " + target.getAbsolutePath());
        }
    }
}
