/*
 * Persists the local runtime state as one JSON file at the location FileSettings provides. read
 * returns null when the file is absent or unreadable, and write replaces the whole file through a
 * sibling temp file.
 */
package calderia.loli.minecraft.launch.runtime;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.utils.files.AtomicFileSupport;

import org.apache.logging.log4j.Logger;

final class RuntimeStateStore {

    private static final Gson gson = new Gson();

    private RuntimeStateStore() {}

    /**
     * Any parse or I/O failure is logged when a logger is given and turned into null, which the
     * sync treats the same as having no state.
     */
    static LocalRuntimeState read(Logger logger) {
        File stateFile = stateFile();
        if (!stateFile.isFile()) {
            return null;
        }

        try {
            return RuntimeStateJsonSupport.fromJson(
                    JsonParser.parseString(Files.readString(stateFile.toPath(), StandardCharsets.UTF_8)).getAsJsonObject()
            );
        } catch (Exception exception) {
            if (logger != null) {
                logger.warn("Failed to read runtime state {}: {}", stateFile.getAbsolutePath(), exception.toString());
            }
            return null;
        }
    }

    static void write(LocalRuntimeState state) throws IOException {
        File stateFile = stateFile();
        File parent = stateFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        String json = gson.toJson(RuntimeStateJsonSupport.toJson(state));
        // The JSON goes into a temp file next to the target, which AtomicFileSupport.replace then
        // moves over the target. The finally deletes the temp file if it is still there, including
        // when the replace throws.
        Path tempPath = AtomicFileSupport.createSiblingTempFile(stateFile.toPath(), ".tmp");
        Files.writeString(tempPath, json, StandardCharsets.UTF_8);
        try {
            AtomicFileSupport.replace(tempPath, stateFile.toPath());
        } finally {
            Files.deleteIfExists(tempPath);
        }
    }

    static File stateFile() {
        return FileSettings.runtimeStateFile();
    }
}
