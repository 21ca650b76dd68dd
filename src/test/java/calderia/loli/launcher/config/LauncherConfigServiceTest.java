package calderia.loli.launcher.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import calderia.loli.launcher.files.LauncherDirectories;
import calderia.loli.launcher.settings.GlobalSettings;
import calderia.loli.launcher.settings.NetworkSettings;
import calderia.loli.launcher.settings.Settings;
import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.ui.launcher.shell.SizeManager;
import calderia.loli.ui.theme.ColorStyle;
import calderia.loli.utils.Translation;

/**
 * Saves the config and loads it back, from the primary file and, when that is damaged, from the
 * backup. The home directory points at a temp folder before LauncherDirectories is first used.
 */
class LauncherConfigServiceTest {
    private static final Path HOME;

    static {
        try {
            HOME = Files.createTempDirectory("wlauncher-home");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("user.home", HOME.toString());
    }

    @Test
    void savedConfigLoadsBackAndDamagedPrimaryFallsBackToBackup() throws IOException {
        // Guards the real home: fails if LauncherDirectories was set up before this class.
        assertTrue(LauncherDirectories.config.toPath().startsWith(HOME), LauncherDirectories.config.toString());

        LauncherConfigService.loadAll();
        GlobalSettings.saveConfigMaxRetries = 7;
        NetworkSettings.readTimeout = 4321;
        UISettings.colorStyle.policy = ColorStyle.Policy.DARK;
        SizeManager.set(SizeManager.Token.MAIN, WindowSize.window(1280, 800));
        LauncherConfigService.saveAll();

        scramble();
        LauncherConfigService.loadAll();
        assertRestored();

        // A root compound holding a byte array of length -2: reading it fails with a runtime
        // exception, not an IOException.
        Files.write(LauncherDirectories.config.toPath(), new byte[]{10, 0, 0, 7, 0, 1, 'a', -1, -1, -1, -2});
        scramble();
        LauncherConfigService.loadAll();
        assertRestored();
    }

    private static void scramble() {
        Settings.initDefault();
        SizeManager.set(SizeManager.Token.MAIN, WindowSize.window(500, 400));
        Translation.instance = null;
    }

    private static void assertRestored() {
        assertEquals(7, GlobalSettings.saveConfigMaxRetries);
        assertEquals(4321, NetworkSettings.readTimeout);
        assertEquals(ColorStyle.Policy.DARK, UISettings.colorStyle.policy);
        WindowSize size = SizeManager.get(SizeManager.Token.MAIN);
        assertFalse(size.fullscreen());
        assertEquals(1280, size.width());
        assertEquals(800, size.height());
        assertEquals("ru", Translation.loader.save(Translation.instance).getValue());
        assertEquals("Игра", Translation.get("ui.page.launch"));
    }
}
