/*
 * Draws the window frame: a title bar with text and close, maximize and minimize buttons, a themed
 * background, an optional background image, the clipped client content and, for normal windows
 * that are not fullscreen, resize handles. Each render builds a new root pane but keeps the last
 * width, height, title bar and buttons between calls, so a caller can pass 0 for a dimension that
 * has not changed. Content comes from the host's renderContent at the client size, which is the
 * frame minus the title bar, the side edges and the bottom border. Utility windows get only a
 * close button and no resize handles.
 */
package calderia.loli.ui.launcher.shell;

import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.ui.theme.Background;
import calderia.loli.ui.theme.ColorStyle;
import calderia.loli.ui.theme.LauncherTheme;

public final class WindowFrameRenderer implements ShellContent {
    public interface Host {
        Stage stage();

        boolean isExpanded();

        boolean isUtility();

        void closeWindow();

        void toggleFullscreenAnimated();

        void minimizeAnimated();

        void resizeWindow(WindowSize size);

        Parent renderContent(int width, int height, boolean redrawAll);
    }

    private final Host host;
    /**
     * Receives a narrower host that exposes only the stage and resizing.
     */
    private final WindowResizeHandles resizeHandles;

    /**
     * The last positive dimensions seen; render keeps them when given 0 or a negative value.
     */
    private int width;
    private int height;
    private AnchorPane title;
    private AnchorPane close;
    private AnchorPane maximize;
    private AnchorPane minimize;
    private AnchorPane titleBar;
    /**
     * The pointer position within the scene at press time, kept so dragging holds that point under
     * the cursor.
     */
    private double dragOffsetX;
    private double dragOffsetY;

    public WindowFrameRenderer(Host host) {
        this.host = host;
        this.resizeHandles = new WindowResizeHandles(new WindowResizeHandles.Host() {
            @Override
            public Stage stage() {
                return WindowFrameRenderer.this.host.stage();
            }

            @Override
            public void resizeWindow(WindowSize size) {
                WindowFrameRenderer.this.host.resizeWindow(size);
            }
        });
    }

    @Override
    public Parent render(int width, int height, boolean redrawAll) {
        if (width > 0) {
            this.width = width;
        }
        if (height > 0) {
            this.height = height;
        }

        // Read once per render, and used both for title dragging and to decide whether to show
        // resize handles.
        boolean fullscreen = host.isExpanded();

        // The title text and the whole title bar are rebuilt only when a new width arrives,
        // because their length and button positions depend on it; a height-only render reuses the
        // previous bar.
        if (width > 0) {
            ColorStyle.ButtonStyle.Renderer titleRenderer = UISettings.colorStyle.getSwitch().title
                    .render(this.width, UISettings.titleHeight)
                    .text(host.stage().getTitle(), UISettings.fontStyle.title);
            // Dragging is offered only when not expanded. A press at scene x 40 followed by a drag
            // to screen x 540 moves the stage to x 500.
            if (!fullscreen) {
                titleRenderer = titleRenderer
                        .cursorPressed(Cursor.MOVE)
                        .pressHandler(event -> {
                            dragOffsetX = event.getSceneX();
                            dragOffsetY = event.getSceneY();
                        })
                        .dragHandler(event -> {
                            host.stage().setX(event.getScreenX() - dragOffsetX);
                            host.stage().setY(event.getScreenY() - dragOffsetY);
                        });
            }
            
            title = titleRenderer.build();
        }

        // A full redraw rebuilds the buttons; the null checks below make sure they also exist
        // after a first render without redrawAll.
        if (redrawAll) {
            close = UISettings.colorStyle.getSwitch().close
                    .render(UISettings.titleHeight, UISettings.titleHeight)
                    .text("X", UISettings.fontStyle.title)
                    .cursor(Cursor.HAND)
                    .clickHandler(event -> host.closeWindow())
                    .build();
            if (!host.isUtility()) {
                maximize = UISettings.colorStyle.getSwitch().title
                        .render(UISettings.titleHeight, UISettings.titleHeight)
                        .text("O", UISettings.fontStyle.title)
                        .cursor(Cursor.HAND)
                        .clickHandler(event -> host.toggleFullscreenAnimated())
                        .build();
                minimize = UISettings.colorStyle.getSwitch().title
                        .render(UISettings.titleHeight, UISettings.titleHeight)
                        .text("_", UISettings.fontStyle.title)
                        .cursor(Cursor.HAND)
                        .clickHandler(event -> host.minimizeAnimated())
                        .build();
            }
        }

        if (close == null) {
            close = UISettings.colorStyle.getSwitch().close
                    .render(UISettings.titleHeight, UISettings.titleHeight)
                    .text("X", UISettings.fontStyle.title)
                    .cursor(Cursor.HAND)
                    .clickHandler(event -> host.closeWindow())
                    .build();
        }
        if (!host.isUtility() && maximize == null) {
            maximize = UISettings.colorStyle.getSwitch().title
                    .render(UISettings.titleHeight, UISettings.titleHeight)
                    .text("O", UISettings.fontStyle.title)
                    .cursor(Cursor.HAND)
                    .clickHandler(event -> host.toggleFullscreenAnimated())
                    .build();
        }
        if (!host.isUtility() && minimize == null) {
            minimize = UISettings.colorStyle.getSwitch().title
                    .render(UISettings.titleHeight, UISettings.titleHeight)
                    .text("_", UISettings.fontStyle.title)
                    .cursor(Cursor.HAND)
                    .clickHandler(event -> host.minimizeAnimated())
                    .build();
        }

        if (width > 0) {
            titleBar = new AnchorPane();
            if (title != null) {
                titleBar.getChildren().add(title);
            }
            if (close != null) {
                titleBar.getChildren().add(close);
                // Buttons are placed leftwards from the right edge: close at width minus one title
                // height, maximize at minus two, minimize at minus three plus the edge thickness.
                // With a width of 800 and a title height of 30, close starts at 770 and maximize
                // at 740.
                AnchorPane.setLeftAnchor(close, this.width - UISettings.titleHeight * 1d);
            }
            if (!host.isUtility()) {
                if (maximize != null) {
                    titleBar.getChildren().add(maximize);
                    AnchorPane.setLeftAnchor(maximize, this.width - UISettings.titleHeight * 2d);
                }
                if (minimize != null) {
                    titleBar.getChildren().add(minimize);
                    AnchorPane.setLeftAnchor(minimize, this.width - UISettings.titleHeight * 3d + UISettings.edgeThickness);
                }
            }
        }

        // The frame height excludes the title bar, and the content loses an edge on each side plus
        // the bottom border. For example, 800x600 with title 30, edge 4 and bottom 8 gives a frame
        // of 800x570 and content of 792x554. Values are clamped at zero so a tiny window never
        // yields negative sizes.
        int frameWidth = this.width;
        int frameHeight = Math.max(this.height - UISettings.titleHeight, 0);
        int contentWidth = Math.max(frameWidth - UISettings.edgeThickness * 2, 0);
        int contentHeight = Math.max(frameHeight - UISettings.bottomThickness - UISettings.edgeThickness * 2, 0);
        AnchorPane background = UISettings.colorStyle.getSwitch().background
                .render(frameWidth, frameHeight)
                .build();
        // getIfEnabled is given a default Background to fall back on, and the image is drawn at
        // the content size.
        ImageView backgroundView = UISettings.background.getIfEnabled(Background.of(null, 0.0, 0)).render(contentWidth, contentHeight);

        AnchorPane root = new AnchorPane();
        // Snapping is off so the fractional anchors set below are not rounded to whole pixels.
        root.setSnapToPixel(false);
        // Children are stacked back to front: title bar, frame background, image, and the content
        // added last on top.
        if (titleBar != null) {
            root.getChildren().add(titleBar);
        }
        if (background != null) {
            root.getChildren().add(background);
        }
        if (backgroundView != null) {
            root.getChildren().add(backgroundView);
        }

        root.setPrefSize(this.width, this.height);
        root.setStyle(LauncherTheme.WINDOW_BACKGROUND);
        if (background != null) {
            AnchorPane.setTopAnchor(background, UISettings.titleHeight * 1d);
        }
        if (backgroundView != null) {
            AnchorPane.setTopAnchor(backgroundView, UISettings.titleHeight + (UISettings.edgeThickness * 1d));
            AnchorPane.setLeftAnchor(backgroundView, UISettings.edgeThickness * 1d);
        }

        // The content is given the same client size and redrawAll flag as the image.
        Parent content = host.renderContent(contentWidth, contentHeight, redrawAll);
        if (content != null) {
            // Every screen gets a hard client boundary. The content itself stretches over the
            // whole viewport; a separately set clip cuts off everything beyond those bounds.
            AnchorPane contentContainer = new AnchorPane(content);
            contentContainer.setSnapToPixel(false);
            contentContainer.setPrefSize(contentWidth, contentHeight);
            Rectangle contentClip = new Rectangle();
            contentClip.setSmooth(true);
            contentClip.widthProperty().bind(contentContainer.widthProperty());
            contentClip.heightProperty().bind(contentContainer.heightProperty());
            contentContainer.setClip(contentClip);
            // Region content also has snapping turned off, so it lines up with its unsnapped
            // container.
            if (content instanceof Region regionContent) {
                regionContent.setSnapToPixel(false);
            }
            AnchorPane.setTopAnchor(content, 0d);
            AnchorPane.setLeftAnchor(content, 0d);
            AnchorPane.setRightAnchor(content, 0d);
            AnchorPane.setBottomAnchor(content, 0d);
            root.getChildren().add(contentContainer);
            // The container uses the same offset as the background image, just below the title bar
            // and inside the left edge.
            AnchorPane.setTopAnchor(contentContainer, UISettings.titleHeight + (UISettings.edgeThickness * 1d));
            AnchorPane.setLeftAnchor(contentContainer, UISettings.edgeThickness * 1d);
        }

        // Handles get the stored size and whether each dimension changed on this call; fullscreen
        // and utility windows get none.
        if (!fullscreen && !host.isUtility()) {
            resizeHandles.rebuild(redrawAll, width > 0, height > 0, this.width, this.height);
            resizeHandles.attachTo(root);
        }
        return root;
    }
}
