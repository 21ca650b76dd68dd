/*
 * Lists the two Minecraft client jars a NeoForge target needs under
 * libraries/net/minecraft/client, named after the Minecraft version joined with a NeoForm version.
 * The NeoForm version is read from the --fml.neoFormVersion game argument in the target's
 * installed profile JSON. For any other loader, for a null target, or for a profile without that
 * argument, the lists are empty.
 */
package calderia.loli.minecraft.launch.neoforge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.launch.loader.GameLoader;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeTarget;

public final class NeoForgeMinecraftArtifactSupport {
    private static final String NEOFORM_VERSION_ARGUMENT = "--fml.neoFormVersion";

    private NeoForgeMinecraftArtifactSupport() {
    }

    /**
     * With Minecraft 1.21.1 and a NeoForm value of 7, the combined version is 1.21.1-7, and the
     * paths end in client/1.21.1-7/client-1.21.1-7-srg.jar and client-1.21.1-7-extra.jar. These
     * relative paths use / on every platform.
     */
    public static List<String> requiredClientLibraryRelativePaths(LoaderRuntimeTarget target) {
        return minecraftAndNeoFormVersion(target)
                .map(version -> List.of(
                        "libraries/net/minecraft/client/" + version + "/client-" + version + "-srg.jar",
                        "libraries/net/minecraft/client/" + version + "/client-" + version + "-extra.jar"
                ))
                .orElseGet(List::of);
    }

    /**
     * Resolves the same paths under FileSettings.standardRoot, swapping / for the platform
     * separator. Whether the files exist is not checked here.
     */
    public static List<File> requiredClientLibraries(LoaderRuntimeTarget target) {
        return requiredClientLibraryRelativePaths(target).stream()
                .map(path -> new File(FileSettings.standardRoot, path.replace('/', File.separatorChar)))
                .toList();
    }

    private static Optional<String> minecraftAndNeoFormVersion(LoaderRuntimeTarget target) {
        // The loader check comes before any file access, so targets for other loaders never read a
        // profile.
        if (target == null || target.loader() != GameLoader.NEOFORGE) {
            return Optional.empty();
        }
        return neoFormVersion(target)
                .map(neoFormVersion -> target.minecraftVersion() + "-" + neoFormVersion);
    }

    /**
     * Reads versions/<id>/<id>.json, so installedVersionId must be set. A missing file, a read
     * error, malformed JSON, a non-object root or a missing or mistyped arguments object or game
     * list gives an empty result.
     */
    private static Optional<String> neoFormVersion(LoaderRuntimeTarget target) {
        File versionJson = new File(
                new File(FileSettings.versionsRoot, target.installedVersionId()),
                target.installedVersionId() + ".json"
        );
        if (!versionJson.isFile()) {
            return Optional.empty();
        }

        try {
            JsonObject root = JsonParser
                    .parseString(Files.readString(versionJson.toPath(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonObject arguments = root.getAsJsonObject("arguments");
            if (arguments == null) {
                return Optional.empty();
            }
            JsonArray gameArguments = arguments.getAsJsonArray("game");
            return findArgumentValue(gameArguments, NEOFORM_VERSION_ARGUMENT);
        } catch (IOException | JsonParseException | IllegalStateException | ClassCastException exception) {
            return Optional.empty();
        }
    }

    private static Optional<String> findArgumentValue(JsonArray arguments, String key) {
        if (arguments == null) {
            return Optional.empty();
        }
        // Unlike the scan in LoaderVersionLocator, a key followed by a non-string value does not
        // end the search, and later occurrences are still tried. A key in the last slot is skipped
        // because no value follows it.
        for (int index = 0; index < arguments.size(); index++) {
            JsonElement argument = arguments.get(index);
            if (!isString(argument, key) || index + 1 >= arguments.size()) {
                continue;
            }
            JsonElement value = arguments.get(index + 1);
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                return Optional.of(value.getAsString());
            }
        }
        return Optional.empty();
    }

    /**
     * Accepts a null element, but expectedValue must be non-null.
     */
    private static boolean isString(JsonElement element, String expectedValue) {
        return element != null
                && element.isJsonPrimitive()
                && element.getAsJsonPrimitive().isString()
                && expectedValue.equals(element.getAsString());
    }
}
