/*
 * Loads and saves the local sync state as JSON and the disabled optional mod keys as a text file
 * with one lower-cased key per line. Both locations come from FileSettings, and writes create
 * parent folders before going through ModpackFileSupport.writeStringAtomically.
 */
package calderia.loli.launcher.update.modpack;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.utils.functions.ExceptionUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ModpackStateStore {
    private static final Logger logger = LogManager.getLogger(ModpackStateStore.class);
    private static final Gson gson = new Gson();

    private ModpackStateStore() {
    }

    /**
     * Returns null both when no state file exists and when it cannot be read or parsed, after
     * logging a warning, so a damaged file looks the same as a missing one.
     */
    static LocalModpackState readLocalState() {
        File stateFile = localStateFile();
        if (!stateFile.isFile()) {
            return null;
        }

        try {
            return gson.fromJson(Files.readString(stateFile.toPath(), StandardCharsets.UTF_8), LocalModpackState.class);
        } catch (IOException | JsonSyntaxException exception) {
            logger.warn("Failed to read local modpack state: {}", ExceptionUtils.getMessages(exception));
            return null;
        }
    }

    static void writeLocalState(LocalModpackState state) throws IOException {
        File stateFile = localStateFile();
        File parent = stateFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        ModpackFileSupport.writeStringAtomically(stateFile, gson.toJson(state));
    }

    /**
     * Unlike the state reader, I/O errors propagate here; a missing file gives an empty mutable
     * set, and lines are trimmed, lower-cased and stripped of blanks.
     */
    static Set<String> readLocalDisabledOptionalMods() throws IOException {
        File file = localDisabledOptionalModsFile();
        if (!file.exists()) {
            return new HashSet<>();
        }

        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)
                .stream()
                .map(String::trim)
                .map(value -> value.toLowerCase(Locale.ROOT))
                .filter(value -> !value.isBlank())
                .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Writes keys lower-cased and sorted, one per line with a final newline; an empty set writes
     * an empty file rather than deleting it.
     */
    static void writeLocalDisabledOptionalMods(Set<String> disabledMods) throws IOException {
        File file = localDisabledOptionalModsFile();
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        String content = disabledMods.stream()
                .map(value -> value.toLowerCase(Locale.ROOT))
                .sorted()
                .collect(Collectors.joining("\n"));
        if (!content.isBlank()) {
            content = content + "\n";
        }
        ModpackFileSupport.writeStringAtomically(file, content);
    }

    private static File localStateFile() {
        return FileSettings.modpackStateFile();
    }

    private static File localDisabledOptionalModsFile() {
        return FileSettings.disabledOptionalModsFile();
    }
}
