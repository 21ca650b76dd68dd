package calderia.loli.launcher.debug;

import java.io.File;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.Test;

import calderia.loli.launcher.files.LauncherDirectories;
import calderia.loli.launcher.settings.FileSettings;
import stubs.backend.TestBackend;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the Launch page's log button copies: the launcher log (the file appender of the launcher's
 * log4j2.xml) and the game's logs/latest.log.
 */
class LogShareServiceTest {
    @Test
    void sharedTextHoldsTheLauncherLogAndTheGameLog() throws Exception {
        // Points user.home, and so the launcher root and the game dir, at a temporary directory.
        TestBackend.get();
        // As LauncherBootstrap does before the first logger; the tests' own log config has no file.
        System.setProperty("wlauncher.log.dir", new File(LauncherDirectories.launcherRoot, "logs").getPath());
        Configurator.reconfigure(LogShareService.class.getResource("/log4j2.xml").toURI());
        LogManager.getLogger(LogShareServiceTest.class).info("launcher log line");
        File gameLog = new File(FileSettings.standardRoot, "logs/latest.log");
        Files.createDirectories(gameLog.getParentFile().toPath());
        Files.writeString(gameLog.toPath(), "game log line");

        LogShareService.ShareResult result = LogShareService.share();

        assertFalse(result.hasLink());
        assertTrue(result.text().contains("launcher log line"), result.text());
        assertTrue(result.text().contains("game log line"), result.text());
    }
}
