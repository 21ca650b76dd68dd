package calderia.loli.launcher.app;

import java.io.File;

import javafx.application.Application;
import javafx.stage.Stage;

import calderia.loli.launcher.config.LauncherConfigService;
import calderia.loli.launcher.debug.LaunchDebugSupport;
import calderia.loli.launcher.discord.DiscordPresenceManager;
import calderia.loli.launcher.files.LauncherDirectories;
import calderia.loli.launcher.update.launcher.LauncherUpdateService;
import calderia.loli.ui.UIManager;
import calderia.loli.ui.launcher.root.LauncherWindowContent;

/**
 * Starts the launcher: the update-apply helper mode, the config, Discord presence, then the main
 * window on the FX thread. stop() saves the config when the last window closes.
 */
public final class LauncherBootstrap extends Application {
    /**
     * Read by log4j2.xml for the launcher log's folder, so it must be set before the first logger.
     */
    private static final String LOG_DIR_PROPERTY = "wlauncher.log.dir";

    public static void main(String... args) {
        System.setProperty(LOG_DIR_PROPERTY, new File(LauncherDirectories.launcherRoot, "logs").getPath());
        // "--apply-update-to <jar>" runs in the downloaded jar's process and opens no window.
        if (LauncherUpdateService.processArguments(args)) {
            return;
        }
        if (LaunchDebugSupport.isGloballyEnabled()) {
            LaunchDebugSupport.enableVerboseLogging();
        }

        LauncherConfigService.loadAll();
        LauncherConfigService.startAutoSave();
        DiscordPresenceManager.init();
        Application.launch(LauncherBootstrap.class, args);
    }

    @Override
    public void start(Stage stage) {
        UIManager ui = new UIManager(stage);
        LauncherWindowContent content = new LauncherWindowContent();
        ui.mainWindow.apply(content);
        content.beginStartupAccessFlow();
    }

    @Override
    public void stop() {
        LauncherConfigService.stopAutoSave();
        LauncherConfigService.saveAll();
        DiscordPresenceManager.shutdown();
    }
}
