/*
 * Points FileSettings.standardRoot at a temporary game folder and syncs the modpack from
 * TestBackend. It then toggles the optional Cool Mod through OptionalModsRepository and runs
 * ModpackSynchronizer.prepareRuntime after each toggle to check which jars are in mods. Each
 * toggle shows in mods only after the next prepareRuntime, so every setEnabled is followed by one.
 * Two of the toggles run with the backend stopped, and the last one runs after the backend is back
 * on the same port and data. Shiny Shaders stays out of mods throughout.
 */
package calderia.loli.ui.launcher.mods.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.launcher.update.modpack.ModpackSynchronizer;
import calderia.loli.ui.launcher.mods.model.OptionalModEntry;
import stubs.backend.TestBackend;

/**
 * The Mods page's toggle, with the backend up or down, read back by the launch's prepare step,
 * against the stand-in modpack:
 * "cool-mod-1.2.0.jar" (key "cool-mod") and "shiny-shaders-0.3.0.jar" (disabled by default).
 */
class OptionalModToggleLaunchTest {
    @TempDir
    Path gameDir;

    @Test
    void disabledOptionalModIsLeftOutOfModsAndComesBackWhenEnabled() throws Throwable {
        TestBackend.get();
        FileSettings.standardRoot = gameDir.toFile();
        File coolMod = new File(gameDir.toFile(), "mods/cool-mod-1.2.0.jar");
        File shinyShaders = new File(gameDir.toFile(), "mods/shiny-shaders-0.3.0.jar");
        ModpackSynchronizer.sync(message -> {
        });
        assertTrue(coolMod.isFile());
        // The sync leaves out the mod that is disabled by default.
        assertFalse(shinyShaders.exists());

        // The translator hands back each key unchanged.
        OptionalModsRepository repository = new OptionalModsRepository((key, args) -> key);
        List<OptionalModEntry> entries = repository.load();
        assertFalse(entry(entries, "Shiny Shaders").enabled());
        repository.setEnabled(entry(entries, "Cool Mod"), false);
        ModpackSynchronizer.prepareRuntime(message -> {
        });
        // After prepareRuntime, the disabled mod's jar is no longer in mods.
        assertFalse(coolMod.exists());
        assertFalse(shinyShaders.exists());

        // With the backend down, the page lists the stashed jar alone; its toggle still counts.
        TestBackend.whileDown(() -> repository.setEnabled(entry(repository.load(), "Cool Mod"), true));
        ModpackSynchronizer.prepareRuntime(message -> {
        });
        assertTrue(coolMod.isFile());
        TestBackend.whileDown(() -> repository.setEnabled(entry(repository.load(), "Cool Mod"), false));
        ModpackSynchronizer.prepareRuntime(message -> {
        });
        assertFalse(coolMod.exists());

        repository.setEnabled(entry(repository.load(), "Cool Mod"), true);
        ModpackSynchronizer.prepareRuntime(message -> {
        });
        assertTrue(coolMod.isFile());
        assertFalse(shinyShaders.exists());
    }

    /**
     * The first entry with that display name; throws NoSuchElementException when none matches.
     */
    private static OptionalModEntry entry(List<OptionalModEntry> entries, String displayName) {
        return entries.stream().filter(entry -> entry.displayName().equals(displayName)).findFirst().orElseThrow();
    }
}
