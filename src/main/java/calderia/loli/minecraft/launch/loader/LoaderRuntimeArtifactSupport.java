/*
 * Lists the library jars that must exist under the standard libraries folder for a loader target,
 * and checks them on disk. Only FORGE and NEOFORGE have entries. Other loaders, null targets and
 * targets without a loader version yield an empty list, which both checks accept.
 */
package calderia.loli.minecraft.launch.loader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.launch.neoforge.NeoForgeMinecraftArtifactSupport;
import calderia.loli.utils.exceptions.LaunchException;

public final class LoaderRuntimeArtifactSupport {
    private LoaderRuntimeArtifactSupport() {
    }

    /**
     * A file counts as present only if it is a regular file with nonzero length; an empty list
     * returns true.
     */
    public static boolean hasRequiredArtifacts(LoaderRuntimeTarget target) {
        for (File artifact : requiredArtifacts(target)) {
            if (!artifact.isFile() || artifact.length() <= 0L) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at the first missing artifact and appends its absolute path to the caller's message.
     */
    public static void requireRequiredArtifacts(LoaderRuntimeTarget target, String message) throws LaunchException {
        for (File artifact : requiredArtifacts(target)) {
            if (!artifact.isFile() || artifact.length() <= 0L) {
                throw new LaunchException(message + " Missing: " + artifact.getAbsolutePath());
            }
        }
    }

    public static List<File> requiredArtifacts(LoaderRuntimeTarget target) {
        if (target == null || target.loaderVersion() == null || target.loaderVersion().isBlank()) {
            return List.of();
        }

        return switch (target.loader()) {
            // For example, version 1.20.1-47.2.0 maps to
            // libraries/net/minecraftforge/forge/1.20.1-47.2.0/forge-1.20.1-47.2.0-client.jar.
            case FORGE -> List.of(
                new File(librariesRoot(), "net/minecraftforge/forge/" + target.loaderVersion() + "/forge-" + target.loaderVersion() + "-client.jar")
            );
            case NEOFORGE -> {
                List<File> artifacts = new ArrayList<>();
                artifacts.add(new File(librariesRoot(), "net/neoforged/neoforge/" + target.loaderVersion() + "/neoforge-" + target.loaderVersion() + "-client.jar"));
                artifacts.add(new File(librariesRoot(), "net/neoforged/neoforge/" + target.loaderVersion() + "/neoforge-" + target.loaderVersion() + "-universal.jar"));
                // Besides the client and universal jars, NeoForge needs the extra client libraries
                // its helper reports for this target.
                artifacts.addAll(NeoForgeMinecraftArtifactSupport.requiredClientLibraries(target));
                yield artifacts;
            }
            default -> List.of();
        };
    }

    private static File librariesRoot() {
        return new File(FileSettings.standardRoot, "libraries");
    }
}
