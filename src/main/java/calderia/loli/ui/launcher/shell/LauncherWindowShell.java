/*
 * Owns one undecorated launcher window: sets its title and icon, builds the scene from a frame
 * renderer and shows the stage at the end of construction. Geometry, the minimize animation,
 * keyboard shortcuts and frame drawing live in helper objects that call back into this class
 * through its Host interfaces. Stage size, position and iconified changes flow from property
 * listeners into those helpers. resize and refresh read the size stored under the size token, let
 * the geometry helper settle it, and re-render, drawing any content given through apply inside the
 * frame.
 */
package calderia.loli.ui.launcher.shell;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.ui.UIManager;
import calderia.loli.ui.theme.LauncherTheme;
import calderia.loli.utils.functions.ExceptionUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LauncherWindowShell implements WindowShortcuts.Host, WindowFrameRenderer.Host, WindowGeometry.Host {
    private static final Logger logger = LogManager.getLogger(LauncherWindowShell.class);
    private static final String WINDOW_STYLESHEET = "assets/styles/wlauncher.css";

    private final Stage stage;
    private final SizeManager.Token sizeToken;
    private final WindowFrameRenderer frameRenderer;
    private final WindowMinimizeAnimation minimizeController;
    private final WindowShortcuts shortcutController;
    private final WindowGeometry geometryController;
    /**
     * Null until apply is called; until then renderContent yields no content and the frame is
     * drawn empty.
     */
    private ShellContent content = null;
    private final boolean utility;

    public LauncherWindowShell(Stage stage, SizeManager.Token sizeToken, String title, boolean utility) {
        this.stage = stage;
        this.sizeToken = sizeToken;
        this.utility = utility;

        // initStyle may only be called before the stage is first shown, so the stage is configured
        // before anything else.
        configureStage(title);

        this.minimizeController = new WindowMinimizeAnimation(stage);
        this.geometryController = new WindowGeometry(this);
        this.frameRenderer = new WindowFrameRenderer(this);
        this.shortcutController = new WindowShortcuts(this);

        // Listeners forward to the helper fields, so they are installed only after all helpers
        // exist.
        installStageListeners();
        // The first refresh creates the scene with a full redraw; windowed bounds are captured
        // afterwards, just before the stage is shown.
        refresh();
        geometryController.captureWindowedBounds();
        stage.show();
    }

    private void configureStage(String title) {
        stage.setTitle(title);
        stage.getIcons().add(UIManager.icon);
        stage.initStyle(StageStyle.UNDECORATED);
    }

    private void installStageListeners() {
        // Both the int and double forms of the new size are forwarded to the geometry helper.
        stage.widthProperty().addListener((obs, old, value) ->
                geometryController.handleWidthChanged(value.intValue(), value.doubleValue())
        );
        stage.heightProperty().addListener((obs, old, value) ->
                geometryController.handleHeightChanged(value.intValue(), value.doubleValue())
        );
        stage.xProperty().addListener((obs, old, value) ->
                geometryController.handleXChanged(value.doubleValue())
        );
        stage.yProperty().addListener((obs, old, value) ->
                geometryController.handleYChanged(value.doubleValue())
        );
        stage.iconifiedProperty().addListener((obs, wasIconified, iconified) ->
                minimizeController.handleIconifiedChanged(iconified)
        );
    }

    /**
     * Creates a normal window, which gets maximize and minimize buttons and, when not fullscreen,
     * resize handles.
     */
    public LauncherWindowShell(Stage stage, SizeManager.Token sizeToken, String title) {
        this(stage, sizeToken, title, false);
    }

    // --- Resize/Refresh -----------------------------------------------------------------------------

    public void resize(WindowSize size) {
        // The stored size is read before refreshSize, so each dimension is compared with its
        // previous value and an unchanged one is passed as 0, which the renderer treats as keeping
        // its last value. For example, going from 800x600 to 1000x600 renders with width 1000 and
        // height 0, without a full redraw. Exceptions are logged, not rethrown.
        try {
            WindowSize oldSize = SizeManager.get(sizeToken);
            WindowSize currentSize = refreshSize(size);

            int width = (currentSize.width() != oldSize.width()) ? currentSize.width() : 0;
            int height = (currentSize.height() != oldSize.height()) ? currentSize.height() : 0;
            renderToScene(width, height, false);

            logger.trace("Window \"{}\" resized. ({}x{})", stage.getTitle(), currentSize.width(), currentSize.height());
        } catch (Exception e) {
            logger.warn("Exception when window \"{}\" resize: {}", stage.getTitle(), ExceptionUtils.getMessages(e));
        }
    }

    /**
     * Re-renders at the stored size with a full redraw, which also rebuilds the title buttons.
     */
    public void refresh() {
        try {
            WindowSize size = refreshSize(SizeManager.get(sizeToken));
            renderToScene(size.width(), size.height(), true);

            logger.trace("Window \"{}\" refreshed.", stage.getTitle());
        } catch (Exception e) {
            logger.warn("Exception when window \"{}\" refresh: {}", stage.getTitle(), ExceptionUtils.getMessages(e));
        }
    }

    /**
     * Swaps the content and redraws at once; passing null leaves the frame without content.
     */
    public void apply(ShellContent content) {
        this.content = content;
        refresh();
    }

    // --- Public Close ---------------------------------------------------------------------------------

    public void close() {
        // The minimize animation is stopped first, then the hidden stage is un-iconified before it
        // is closed.
        minimizeController.stopAnimation(true);
        stage.hide();
        stage.setIconified(false);
        stage.close();
        logger.trace("Window \"{}\" closed.", stage.getTitle());
    }

    private WindowSize refreshSize(WindowSize size) {
        return geometryController.refreshSize(size);
    }

    private Scene buildScene(Parent root) {
        Scene scene = new Scene(root);
        scene.setFill(LauncherTheme.WINDOW_FILL);

        try {
            // A missing resource makes getSystemResource return null; the resulting exception is
            // only logged at debug level, and the window opens without the stylesheet.
            String stylesheet = ClassLoader.getSystemResource(WINDOW_STYLESHEET).toExternalForm();
            scene.getStylesheets().add(stylesheet);
        } catch (Exception e) {
            logger.debug("Unable to load stylesheet {}: {}", WINDOW_STYLESHEET, ExceptionUtils.getMessages(e));
        }

        // buildScene runs only when the stage has no scene yet, so the shortcuts are installed
        // once.
        shortcutController.install(scene);
        return scene;
    }

    // --- Host adapters -----------------------------------------------------------------------------------

    @Override
    public void toggleFullscreenAnimated() {
        geometryController.toggleFullscreenAnimated();
    }

    @Override
    public boolean isExpanded() {
        return geometryController.isExpanded();
    }

    @Override
    public Stage stage() {
        return stage;
    }

    @Override
    public SizeManager.Token sizeToken() {
        return sizeToken;
    }

    @Override
    public boolean isUtility() {
        return utility;
    }

    @Override
    public void closeWindow() {
        close();
    }

    @Override
    public void minimizeAnimated() {
        minimizeController.minimizeAnimated();
    }

    @Override
    public void resizeWindow(WindowSize size) {
        resize(size);
    }

    @Override
    public boolean isExternalGeometryLocked() {
        // Geometry counts as locked while the minimize animation runs or the window is iconified.
        return minimizeController.isAnimating() || stage.isIconified();
    }

    @Override
    public void renderToScene(int width, int height, boolean redrawAll) {
        // After the first call the scene is kept and only its root is replaced, so the stylesheet
        // and shortcuts stay attached.
        Parent root = frameRenderer.render(width, height, redrawAll);

        Scene currentScene = stage.getScene();
        if (currentScene == null) {
            stage.setScene(buildScene(root));
        } else {
            currentScene.setRoot(root);
        }
    }

    @Override
    public Parent renderContent(int width, int height, boolean redrawAll) {
        return content == null ? null : content.render(width, height, redrawAll);
    }
}
