/*
 * Saves the outcome of a loader installation as one JSON object in
 * FileSettings.runtimeInstallationStateFile(), writing it through AtomicFileSupport.writeString. A
 * null result is skipped, and an IOException from the write is only logged as a warning when a
 * logger is given, so it never reaches the caller.
 */
package calderia.loli.minecraft.launch.loader;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.utils.files.AtomicFileSupport;

import org.apache.logging.log4j.Logger;

final class RuntimeInstallationStateStore {
    private static final Gson gson = new Gson();

    private RuntimeInstallationStateStore() {
    }

    static File stateFile() {
        return FileSettings.runtimeInstallationStateFile();
    }

    static void write(LoaderInstallationResult result, Logger logger) {
        if (result == null) {
            return;
        }
        try {
            AtomicFileSupport.writeString(stateFile().toPath(), gson.toJson(toJson(result)), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            if (logger != null) {
                logger.warn("Failed to write runtime installation state: {}", exception.toString());
            }
        }
    }

    /**
     * writtenAt is the current instant in ISO-8601 form, and a null source becomes an empty
     * string. Gson's default output drops null properties, so a null detail, loader version or
     * installed id is left out. The Java fields appear only when a runtime is set, and
     * result.loader() must be non-null.
     */
    private static JsonObject toJson(LoaderInstallationResult result) {
        JsonObject json = new JsonObject();
        json.addProperty("writtenAt", Instant.now().toString());
        json.addProperty("source", result.source() == null ? "" : result.source().id());
        json.addProperty("sourceDetail", result.sourceDetail());
        json.addProperty("minecraftVersion", result.minecraftVersion());
        json.addProperty("loader", result.loader().id());
        json.addProperty("loaderVersion", result.loaderVersion());
        json.addProperty("installedVersionId", result.installedVersionId());
        JavaRuntime runtime = result.runtime();
        if (runtime != null) {
            json.addProperty("javaVersion", runtime.version().toString());
            json.addProperty("javaExecutable", runtime.executable().getAbsolutePath());
        }
        return json;
    }
}
