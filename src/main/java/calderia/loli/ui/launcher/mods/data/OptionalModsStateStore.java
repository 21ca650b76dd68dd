package calderia.loli.ui.launcher.mods.data;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import calderia.loli.launcher.settings.FileSettings;

/**
 * Disabled keys, one trimmed, lower-cased key per line, as ModpackStateStore reads them at launch.
 */
public final class OptionalModsStateStore {
    private final File disabledModsFile = FileSettings.disabledOptionalModsFile();

    /**
     * Returns a mutable set because setEnabled edits it. Lines are trimmed and lower-cased, blanks
     * are dropped and duplicates collapse.
     */
    public Set<String> readDisabled() throws Exception {
        if (!disabledModsFile.exists()) {
            return new HashSet<>();
        }
        return Files.readAllLines(disabledModsFile.toPath(), StandardCharsets.UTF_8).stream()
                .map(String::trim)
                .map(value -> value.toLowerCase(Locale.ROOT))
                .filter(value -> !value.isBlank())
                .collect(Collectors.toCollection(HashSet::new));
    }

    public void writeDisabled(Set<String> disabledMods) throws Exception {
        Files.createDirectories(disabledModsFile.getParentFile().toPath());
        // Sorted for stable file content. An empty set writes an empty file rather than deleting
        // it.
        String content = disabledMods.stream()
                .map(value -> value.trim().toLowerCase(Locale.ROOT))
                .sorted()
                .collect(Collectors.joining("\n"));
        if (!content.isBlank()) {
            content += "\n";
        }
        Files.writeString(disabledModsFile.toPath(), content, StandardCharsets.UTF_8);
    }
}
