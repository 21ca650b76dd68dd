/*
 * Builds the launcher's main window at a fixed 1100 by 700 size. That size is recorded as the UI
 * default and under the MAIN size token before the shell is created with that same token.
 */
package calderia.loli.ui;

import javafx.scene.image.Image;
import javafx.stage.Stage;

import calderia.loli.launcher.app.LauncherMetadata;
import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.ui.launcher.shell.LauncherWindowShell;
import calderia.loli.ui.launcher.shell.SizeManager;

public class UIManager {
    /**
     * Loaded once, when the class is initialised, from the system class loader.
     */
    public static final Image icon = new Image(ClassLoader.getSystemResourceAsStream("assets/textures/warlords_icon.png"));
    private static final WindowSize MAIN_WINDOW_SIZE = WindowSize.window(1100, 700);
    public final LauncherWindowShell mainWindow;

    public UIManager(Stage mainStage) {
        UISettings.defaultWindowSize = MAIN_WINDOW_SIZE;
        SizeManager.set(SizeManager.Token.MAIN, MAIN_WINDOW_SIZE);
        mainWindow = new LauncherWindowShell(mainStage, SizeManager.Token.MAIN, LauncherMetadata.fullName);
    }
}
