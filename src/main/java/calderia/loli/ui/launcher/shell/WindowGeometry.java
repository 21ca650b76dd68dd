/*
 * Keeps the launcher stage moving between a remembered windowed rectangle and a maximized one, and
 * writes each resulting size into SizeManager under the host's token. The handle*Changed methods
 * take stage position and size changes. They record windowed bounds and re-render only while the
 * window is windowed and geometry is unlocked. refreshSize applies a stored WindowSize at once.
 * toggleFullscreenAnimated maximizes or restores, then waits for the stage bounds to stop changing
 * before it records the result and calls renderToScene. The windowBoundsAnimating flag and the
 * host's external lock together shut out the change handlers and toggles while this class is
 * resizing the stage.
 */
package calderia.loli.ui.launcher.shell;

import java.util.Objects;

import javafx.animation.PauseTransition;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.launch.options.WindowSize;

public final class WindowGeometry {
    private static final javafx.util.Duration WINDOW_TOGGLE_DEBOUNCE = javafx.util.Duration.millis(220);
    /**
     * 220 ms becomes 220,000,000 ns so it can be compared directly with differences of
     * System.nanoTime() values.
     */
    private static final long WINDOW_TOGGLE_DEBOUNCE_NANOS = (long) (WINDOW_TOGGLE_DEBOUNCE.toMillis() * 1_000_000L);
    /**
     * Quiet period with no bounds change after which a maximize or restore counts as finished.
     */
    private static final javafx.util.Duration WINDOW_BOUNDS_SETTLE = javafx.util.Duration.millis(90);

    private final Host host;
    /**
     * True while this class itself is changing stage bounds; it makes isWindowGeometryLocked
     * return true so the change handlers and toggles are ignored meanwhile.
     */
    private boolean windowBoundsAnimating;
    private boolean expanded;
    /**
     * NaN means no windowed bounds have been recorded; resolveRestoreTarget then falls back to a
     * default size and a centered position.
     */
    private double windowedX = Double.NaN;
    private double windowedY = Double.NaN;
    private double windowedWidth = Double.NaN;
    private double windowedHeight = Double.NaN;
    /**
     * Long.MIN_VALUE marks that no toggle has been accepted yet; the debounce check tests it first
     * because now minus Long.MIN_VALUE would overflow.
     */
    private long lastToggleRequestNanos = Long.MIN_VALUE;

    public WindowGeometry(Host host) {
        this.host = Objects.requireNonNull(host, "host");
    }

    /**
     * The new width goes into SizeManager and windowedWidth only while not expanded and unlocked,
     * so a maximized size never replaces the remembered windowed size. Rendering happens for any
     * positive width while unlocked, including when expanded, and uses the stage's current height
     * rounded to int.
     */
    public void handleWidthChanged(int width, double widthDouble) {
        if (!isExpanded() && !isWindowGeometryLocked()) {
            SizeManager.set(host.sizeToken(), SizeManager.get(host.sizeToken()).fullscreen(false).width(width));
            this.windowedWidth = widthDouble;
        }
        if (width > 0 && !isWindowGeometryLocked()) {
            this.host.renderToScene(width, (int) Math.round(stage().getHeight()), false);
        }
    }

    /**
     * Mirror of handleWidthChanged for height; it renders with the stage's current rounded width.
     */
    public void handleHeightChanged(int height, double heightDouble) {
        if (!isExpanded() && !isWindowGeometryLocked()) {
            SizeManager.set(host.sizeToken(), SizeManager.get(host.sizeToken()).fullscreen(false).height(height));
            this.windowedHeight = heightDouble;
        }
        if (height > 0 && !isWindowGeometryLocked()) {
            this.host.renderToScene((int) Math.round(stage().getWidth()), height, false);
        }
    }

    /**
     * Position is remembered only while windowed and unlocked, so the maximized origin never
     * becomes the restore position.
     */
    public void handleXChanged(double x) {
        if (!isExpanded() && !isWindowGeometryLocked()) {
            windowedX = x;
        }
    }

    public void handleYChanged(double y) {
        if (!isExpanded() && !isWindowGeometryLocked()) {
            windowedY = y;
        }
    }

    /**
     * Applies a stored WindowSize without animation: a fullscreen size maximizes the stage,
     * otherwise the width and height are set directly.
     */
    public WindowSize refreshSize(WindowSize size) {
        return size.fullscreen() ? applyFullscreenSize() : applyWindowedSize(size);
    }

    /**
     * Does nothing while expanded, so calling it after maximizing keeps the last windowed
     * rectangle.
     */
    public void captureWindowedBounds() {
        if (isExpanded()) {
            return;
        }
        windowedX = stage().getX();
        windowedY = stage().getY();
        windowedWidth = stage().getWidth();
        windowedHeight = stage().getHeight();
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void toggleFullscreenAnimated() {
        if (this.isWindowGeometryLocked()) {
            return;
        }
        // Drops requests that arrive within 220 ms of the previous accepted one; after a toggle at
        // t=0, a request at t=100 ms is ignored and one at t=250 ms is handled.
        long now = System.nanoTime();
        if (this.lastToggleRequestNanos != Long.MIN_VALUE && now - this.lastToggleRequestNanos < WINDOW_TOGGLE_DEBOUNCE_NANOS) {
            return;
        }
        this.lastToggleRequestNanos = now;

        if (isExpanded()) {
            this.restoreWindowedAnimated();
        } else {
            this.maximizeAnimated();
        }
    }

    private Stage stage() {
        return this.host.stage();
    }

    private boolean isWindowGeometryLocked() {
        return this.windowBoundsAnimating || this.host.isExternalGeometryLocked();
    }

    /**
     * The flag is raised around the setters so size change events fired in between see a locked
     * geometry; the stored size is read back from the stage, which may differ from the size
     * requested.
     */
    private WindowSize applyWindowedSize(WindowSize size) {
        this.expanded = false;
        this.windowBoundsAnimating = true;
        stage().setMaximized(false);
        stage().setWidth(size.width());
        stage().setHeight(size.height());
        this.windowBoundsAnimating = false;
        SizeManager.set(host.sizeToken(), WindowSize.window((int) Math.round(stage().getWidth()), (int) Math.round(stage().getHeight())));
        return SizeManager.get(host.sizeToken());
    }

    /**
     * Screen bounds are resolved before maximizing, from the screen the windowed stage currently
     * overlaps.
     */
    private WindowSize applyFullscreenSize() {
        Rectangle2D bounds = resolveScreenBounds();
        this.expanded = true;
        this.windowBoundsAnimating = true;
        stage().setMaximized(true);
        this.windowBoundsAnimating = false;
        // Math.max(1, …) keeps both values at least 1, so the check below catches a stage that
        // reports 0 or 1. A reported width of 0 becomes 1 and is then replaced by the ceiling of
        // the screen's visual width.
        int fullscreenWidth = Math.max(1, (int) Math.round(stage().getWidth()));
        int fullscreenHeight = Math.max(1, (int) Math.round(stage().getHeight()));
        if (fullscreenWidth <= 1 || fullscreenHeight <= 1) {
            fullscreenWidth = Math.max(1, (int) Math.ceil(bounds.getWidth()));
            fullscreenHeight = Math.max(1, (int) Math.ceil(bounds.getHeight()));
        }
        WindowSize fullscreenSize = new WindowSize(true, fullscreenWidth, fullscreenHeight);
        SizeManager.set(host.sizeToken(), fullscreenSize);
        return fullscreenSize;
    }

    /**
     * Windowed bounds are captured before expanded is set, because captureWindowedBounds does
     * nothing once expanded is true.
     */
    private void maximizeAnimated() {
        captureWindowedBounds();
        this.expanded = true;
        stage().setMaximized(true);

        waitForWindowBoundsSettle(() -> {
            int targetWidth = Math.max(1, (int) Math.round(stage().getWidth()));
            int targetHeight = Math.max(1, (int) Math.round(stage().getHeight()));
            // When the stage reports no usable maximized size, the screen's visual bounds are
            // applied explicitly and used as the fullscreen size.
            if (targetWidth <= 1 || targetHeight <= 1) {
                Rectangle2D bounds = resolveScreenBounds();
                targetWidth = Math.max(1, (int) Math.ceil(bounds.getWidth()));
                targetHeight = Math.max(1, (int) Math.ceil(bounds.getHeight()));
                applyStageBounds(bounds.getMinX(), bounds.getMinY(), targetWidth, targetHeight);
            }

            WindowSize fullscreenSize = new WindowSize(true, targetWidth, targetHeight);
            SizeManager.set(this.host.sizeToken(), fullscreenSize);
            this.host.renderToScene(targetWidth, targetHeight, false);
        });
    }

    /**
     * The restore target is computed before un-maximizing, while the stage still sits on the
     * screen it was maximized on.
     */
    private void restoreWindowedAnimated() {
        this.expanded = false;
        RestoreTarget restoreTarget = resolveRestoreTarget();
        stage().setMaximized(false);

        waitForWindowBoundsSettle(() -> applyRestoreTarget(restoreTarget));
    }

    /**
     * Builds the rectangle to fall back on after a restore. It uses the remembered size, or else
     * the default with a floor of 400 by 280 (1100 by 700 when no default is set), capped to the
     * screen's visual bounds. Position is the remembered one or a centered one, clamped so the
     * window stays on screen.
     */
    private RestoreTarget resolveRestoreTarget() {
        Rectangle2D bounds = resolveScreenBounds();
        WindowSize fallback = UISettings.defaultWindowSize != null
                ? UISettings.defaultWindowSize
                : WindowSize.window(1100, 700);

        double targetWidth = !Double.isNaN(this.windowedWidth) && this.windowedWidth > 0
                ? this.windowedWidth
                : Math.max(400, fallback.width());
        double targetHeight = !Double.isNaN(this.windowedHeight) && this.windowedHeight > 0
                ? this.windowedHeight
                : Math.max(280, fallback.height());

        targetWidth = Math.min(targetWidth, bounds.getWidth());
        targetHeight = Math.min(targetHeight, bounds.getHeight());

        // With bounds 0..1920 wide and a target width of 1100, centeredX = 0 + (1920 − 1100) / 2 =
        // 410.
        double centeredX = bounds.getMinX() + (bounds.getWidth() - targetWidth) / 2.0;
        double centeredY = bounds.getMinY() + (bounds.getHeight() - targetHeight) / 2.0;

        double targetX = !Double.isNaN(this.windowedX) ? this.windowedX : centeredX;
        double targetY = !Double.isNaN(this.windowedY) ? this.windowedY : centeredY;

        // Keeps the whole window inside the bounds by putting x in [minX, maxX − width]; a
        // remembered x of 1500 with width 1100 on a 1920-wide screen becomes 820.
        targetX = clamp(targetX, bounds.getMinX(), bounds.getMaxX() - targetWidth);
        targetY = clamp(targetY, bounds.getMinY(), bounds.getMaxY() - targetHeight);
        return new RestoreTarget(targetX, targetY, targetWidth, targetHeight);
    }

    /**
     * The platform's own restored bounds are kept unless the stage reports a non-finite position
     * or a size of 1 or less; only then is the computed target applied. Either way, the resulting
     * bounds become the new remembered windowed bounds.
     */
    private void applyRestoreTarget(RestoreTarget target) {
        if (!isFinite(stage().getX()) || !isFinite(stage().getY()) || stage().getWidth() <= 1 || stage().getHeight() <= 1) {
            applyStageBounds(target.x(), target.y(), target.width(), target.height());
        }

        int restoredWidth = Math.max(1, (int) Math.round(stage().getWidth()));
        int restoredHeight = Math.max(1, (int) Math.round(stage().getHeight()));
        WindowSize restored = WindowSize.window(restoredWidth, restoredHeight);
        this.windowedX = isFinite(stage().getX()) ? stage().getX() : target.x();
        this.windowedY = isFinite(stage().getY()) ? stage().getY() : target.y();
        this.windowedWidth = restored.width();
        this.windowedHeight = restored.height();
        SizeManager.set(this.host.sizeToken(), restored);
        this.host.renderToScene(restored.width(), restored.height(), false);
    }

    // Restarts the pause on every bounds change and runs the callback once the stage has stopped moving.
    private void waitForWindowBoundsSettle(Runnable onSettled) {
        // The lock stays on for the whole settle wait, so change handlers and new toggles are
        // ignored until the callback runs.
        this.windowBoundsAnimating = true;
        PauseTransition settle = new PauseTransition(WINDOW_BOUNDS_SETTLE);
        ChangeListener<Number> listener = (obs, oldValue, newValue) -> settle.playFromStart();
        stage().xProperty().addListener(listener);
        stage().yProperty().addListener(listener);
        stage().widthProperty().addListener(listener);
        stage().heightProperty().addListener(listener);
        // Listeners are removed and the lock cleared before onSettled runs, so bounds set by the
        // callback do not restart the pause, and the change handlers see those changes unlocked.
        settle.setOnFinished(event -> {
            stage().xProperty().removeListener(listener);
            stage().yProperty().removeListener(listener);
            stage().widthProperty().removeListener(listener);
            stage().heightProperty().removeListener(listener);
            this.windowBoundsAnimating = false;
            if (onSettled != null) {
                onSettled.run();
            }
        });
        settle.playFromStart();
    }

    /**
     * Width and height are raised to at least 1, and each property is set only when it differs by
     * more than 0.1, which avoids change events for values already in place.
     */
    private void applyStageBounds(double x, double y, double width, double height) {
        double clampedWidth = Math.max(1.0, width);
        double clampedHeight = Math.max(1.0, height);
        if (Math.abs(stage().getX() - x) > 0.1) {
            stage().setX(x);
        }
        if (Math.abs(stage().getY() - y) > 0.1) {
            stage().setY(y);
        }
        if (Math.abs(stage().getWidth() - clampedWidth) > 0.1) {
            stage().setWidth(clampedWidth);
        }
        if (Math.abs(stage().getHeight() - clampedHeight) > 0.1) {
            stage().setHeight(clampedHeight);
        }
    }

    /**
     * Picks the first screen overlapping the stage rectangle, or the primary screen if none does,
     * and returns its visual bounds, which exclude areas such as task bars. The size is at least 1
     * so the query rectangle is never empty.
     */
    private Rectangle2D resolveScreenBounds() {
        return Screen.getScreensForRectangle(
                stage().getX(),
                stage().getY(),
                Math.max(stage().getWidth(), 1.0),
                Math.max(stage().getHeight(), 1.0)
        ).stream().findFirst().orElse(Screen.getPrimary()).getVisualBounds();
    }

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Returns min when the range is empty, so clamp(50, 0, -10) gives 0.
     */
    private static double clamp(double value, double min, double max) {
        if (max < min) {
            return min;
        }
        return Math.min(Math.max(value, min), max);
    }

    private record RestoreTarget(double x, double y, double width, double height) {
    }

    /**
     * Supplies the stage, the SizeManager token, an extra lock checked by isWindowGeometryLocked,
     * and the render callback; this class always calls that callback with force set to false.
     */
    public interface Host {
        Stage stage();
        SizeManager.Token sizeToken();
        boolean isExternalGeometryLocked();
        void renderToScene(int width, int height, boolean force);
    }

}
