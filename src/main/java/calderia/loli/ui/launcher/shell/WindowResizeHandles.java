package calderia.loli.ui.launcher.shell;

import java.util.List;

import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

import calderia.loli.minecraft.launch.options.WindowSize;

/**
 * Invisible strips along the edges and squares at the corners of an undecorated window. Dragging
 * one resizes the window through the host; the left and top ones also move the stage so the
 * opposite edge stays put.
 */
public final class WindowResizeHandles {
    public interface Host {
        Stage stage();

        void resizeWindow(WindowSize size);
    }

    /**
     * Width of an edge strip and side of a corner square, in pixels.
     */
    private static final double EDGE = 6.0D;
    private static final double CORNER = 12.0D;
    /**
     * Matches the floor WindowGeometry uses when it restores a window.
     */
    private static final int MIN_WIDTH = 400;
    private static final int MIN_HEIGHT = 280;

    private final Host host;
    private List<Handle> handles = List.of();
    /**
     * Screen position of the press and the stage bounds at that moment; every drag step is
     * measured from them.
     */
    private double pressScreenX;
    private double pressScreenY;
    private double startX;
    private double startY;
    private double startWidth;
    private double startHeight;

    public WindowResizeHandles(Host host) {
        this.host = host;
    }

    /**
     * The regions are created on the first call and on a full redraw. Otherwise the same regions
     * are kept, so a drag in progress survives the re-renders it causes, and only their bounds
     * follow the new size.
     */
    public void rebuild(boolean redrawAll, boolean widthChanged, boolean heightChanged, int width, int height) {
        if (redrawAll || handles.isEmpty()) {
            handles = List.of(
                    new Handle(Cursor.N_RESIZE, false, true, false, false),
                    new Handle(Cursor.S_RESIZE, false, false, false, true),
                    new Handle(Cursor.W_RESIZE, true, false, false, false),
                    new Handle(Cursor.E_RESIZE, false, false, true, false),
                    new Handle(Cursor.NW_RESIZE, true, true, false, false),
                    new Handle(Cursor.NE_RESIZE, false, true, true, false),
                    new Handle(Cursor.SW_RESIZE, true, false, false, true),
                    new Handle(Cursor.SE_RESIZE, false, false, true, true)
            );
        } else if (!widthChanged && !heightChanged) {
            return;
        }
        for (Handle handle : handles) {
            handle.layout(width, height);
        }
    }

    /**
     * Adds the regions on top of the root's children, taking them from the previous root.
     */
    public void attachTo(AnchorPane root) {
        for (Handle handle : handles) {
            root.getChildren().add(handle.region);
        }
    }

    private final class Handle {
        private final Region region = new Region();
        private final boolean left;
        private final boolean top;
        private final boolean right;
        private final boolean bottom;

        private Handle(Cursor cursor, boolean left, boolean top, boolean right, boolean bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            region.setCursor(cursor);
            region.setPickOnBounds(true);
            region.setOnMousePressed(this::press);
            region.setOnMouseDragged(this::drag);
        }

        /**
         * Edges run between the corners; corners are CORNER squares.
         */
        private void layout(int width, int height) {
            boolean horizontal = left || right;
            boolean vertical = top || bottom;
            double regionWidth = horizontal && vertical ? CORNER : horizontal ? EDGE : Math.max(width - CORNER * 2, 0);
            double regionHeight = horizontal && vertical ? CORNER : vertical ? EDGE : Math.max(height - CORNER * 2, 0);
            region.setPrefSize(regionWidth, regionHeight);
            region.setMinSize(regionWidth, regionHeight);
            region.setMaxSize(regionWidth, regionHeight);
            AnchorPane.setLeftAnchor(region, right ? width - regionWidth : left ? 0.0D : CORNER);
            AnchorPane.setTopAnchor(region, bottom ? height - regionHeight : top ? 0.0D : CORNER);
        }

        private void press(MouseEvent event) {
            Stage stage = host.stage();
            pressScreenX = event.getScreenX();
            pressScreenY = event.getScreenY();
            startX = stage.getX();
            startY = stage.getY();
            startWidth = stage.getWidth();
            startHeight = stage.getHeight();
            event.consume();
        }

        /**
         * For example, dragging the left edge of a 1100 px window at x 100 by -50 gives 1150 px at
         * x 50. Sizes stop at the minimum, and then a left or top edge stops moving too.
         */
        private void drag(MouseEvent event) {
            double dx = event.getScreenX() - pressScreenX;
            double dy = event.getScreenY() - pressScreenY;
            double width = startWidth + (right ? dx : left ? -dx : 0.0D);
            double height = startHeight + (bottom ? dy : top ? -dy : 0.0D);
            int newWidth = Math.max(MIN_WIDTH, (int) Math.round(width));
            int newHeight = Math.max(MIN_HEIGHT, (int) Math.round(height));

            host.resizeWindow(WindowSize.window(newWidth, newHeight));
            Stage stage = host.stage();
            if (left) {
                stage.setX(startX + startWidth - newWidth);
            }
            if (top) {
                stage.setY(startY + startHeight - newHeight);
            }
            event.consume();
        }
    }
}
