/*
 * Plays a short fade, slide-down and shrink on the scene root before iconifying the stage, and
 * plays the reverse when the stage is de-iconified after such a minimize. minimizeAnimated starts
 * the outgoing timeline and sets a pending flag. handleIconifiedChanged consumes that flag on
 * restore and runs playRestoreAnimation. Both timelines share the minimizeAnimation slot and the
 * minimizeRoot reference, which stopAnimation and releaseRoot clear and can reset to identity
 * values.
 */
package calderia.loli.ui.launcher.shell;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.CacheHint;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.util.Duration;

public final class WindowMinimizeAnimation {
    private static final Duration WINDOW_MINIMIZE_DURATION = Duration.millis(180);
    private static final double WINDOW_MINIMIZE_TRANSLATE_Y = 200.0;
    private static final double WINDOW_MINIMIZE_SCALE = 0.4;
    private static final Interpolator WINDOW_MINIMIZE_INTERPOLATOR = Interpolator.SPLINE(0.25, 0.1, 0.25, 1.0);

    private final Stage stage;
    /**
     * True from the start of either timeline until the stage iconifies, the restore timeline
     * finishes, or the animation is stopped.
     */
    private boolean animating;
    /**
     * Set only by an animated minimize so that a restore plays the reverse animation; it is
     * cleared by stopAnimation and when consumed.
     */
    private boolean pendingRestoreAnimation;
    private Timeline minimizeAnimation;
    private Parent minimizeRoot;

    public WindowMinimizeAnimation(Stage stage) {
        this.stage = stage;
    }

    public boolean isAnimating() {
        return this.animating;
    }

    /**
     * Iconifying ends the animating state; the root is left at the minimized values and is brought
     * back only by the restore animation.
     */
    public void handleIconifiedChanged(boolean iconified) {
        if (iconified) {
            this.animating = false;
        }
        if (!iconified && this.pendingRestoreAnimation) {
            this.pendingRestoreAnimation = false;
            this.playRestoreAnimation();
        }
    }

    public void minimizeAnimated() {
        // Ignored while an animation runs or the stage is already iconified. With no scene root,
        // the stage is iconified at once and no restore animation is scheduled.
        if (this.animating || this.stage.isIconified()) {
            return;
        }

        Parent root = this.currentRoot();
        if (root == null) {
            this.stage.setIconified(true);
            return;
        }

        // stopAnimation clears pendingRestoreAnimation, so the flag must be set after this call.
        this.stopAnimation(true);
        this.prepareRoot(root);
        this.pendingRestoreAnimation = true;
        this.animating = true;
        // Animates from the root's current values to opacity 0, 200 px down and scale 0.4 over 180
        // ms; the stage is iconified only when the timeline finishes.
        this.minimizeAnimation = new Timeline(
                new KeyFrame(
                        Duration.ZERO,
                        new KeyValue(root.opacityProperty(), root.getOpacity(), WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.translateYProperty(), root.getTranslateY(), WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.scaleXProperty(), root.getScaleX(), WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.scaleYProperty(), root.getScaleY(), WINDOW_MINIMIZE_INTERPOLATOR)
                ),
                new KeyFrame(
                        WINDOW_MINIMIZE_DURATION,
                        new KeyValue(root.opacityProperty(), 0.0, WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.translateYProperty(), WINDOW_MINIMIZE_TRANSLATE_Y, WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.scaleXProperty(), WINDOW_MINIMIZE_SCALE, WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.scaleYProperty(), WINDOW_MINIMIZE_SCALE, WINDOW_MINIMIZE_INTERPOLATOR)
                )
        );
        this.minimizeAnimation.setOnFinished(event -> this.stage.setIconified(true));
        this.minimizeAnimation.play();
    }

    public void stopAnimation() {
        this.stopAnimation(true);
    }

    /**
     * Stopping without a reset leaves the root at whatever values the timeline reached; the cache
     * is released in every case once a root is held.
     */
    public void stopAnimation(boolean resetTransform) {
        this.pendingRestoreAnimation = false;
        if (this.minimizeAnimation == null) {
            this.releaseRoot(resetTransform);
            return;
        }
        this.minimizeAnimation.stop();
        this.minimizeAnimation = null;
        this.animating = false;
        this.releaseRoot(resetTransform);
    }

    private void playRestoreAnimation() {
        Parent root = this.currentRoot();
        if (root == null) {
            return;
        }

        // Passing false keeps the minimized values instead of snapping to identity; they are then
        // set explicitly so the timeline starts from the fully minimized pose.
        this.stopAnimation(false);
        this.prepareRoot(root);
        root.setOpacity(0.0);
        root.setTranslateY(WINDOW_MINIMIZE_TRANSLATE_Y);
        root.setScaleX(WINDOW_MINIMIZE_SCALE);
        root.setScaleY(WINDOW_MINIMIZE_SCALE);
        this.animating = true;
        this.minimizeAnimation = new Timeline(
                new KeyFrame(
                        Duration.ZERO,
                        new KeyValue(root.opacityProperty(), 0.0, WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.translateYProperty(), WINDOW_MINIMIZE_TRANSLATE_Y, WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.scaleXProperty(), WINDOW_MINIMIZE_SCALE, WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.scaleYProperty(), WINDOW_MINIMIZE_SCALE, WINDOW_MINIMIZE_INTERPOLATOR)
                ),
                new KeyFrame(
                        WINDOW_MINIMIZE_DURATION,
                        new KeyValue(root.opacityProperty(), 1.0, WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.translateYProperty(), 0.0, WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.scaleXProperty(), 1.0, WINDOW_MINIMIZE_INTERPOLATOR),
                        new KeyValue(root.scaleYProperty(), 1.0, WINDOW_MINIMIZE_INTERPOLATOR)
                )
        );
        // Only the restore timeline resets the transform and releases the cache when it completes.
        this.minimizeAnimation.setOnFinished(event -> {
            this.animating = false;
            this.releaseRoot(true);
        });
        this.minimizeAnimation.play();
    }

    private Parent currentRoot() {
        Scene scene = this.stage.getScene();
        return scene == null ? null : scene.getRoot();
    }

    /**
     * Caching the root with a speed hint lets JavaFX reuse a bitmap while opacity, translation and
     * scale change.
     */
    private void prepareRoot(Parent root) {
        this.minimizeRoot = root;
        this.minimizeRoot.setCache(true);
        this.minimizeRoot.setCacheHint(CacheHint.SPEED);
    }

    /**
     * Does nothing when no root is held; otherwise the cache is always turned off and the
     * reference dropped.
     */
    private void releaseRoot(boolean resetTransform) {
        if (this.minimizeRoot == null) {
            return;
        }

        if (resetTransform) {
            this.minimizeRoot.setOpacity(1.0);
            this.minimizeRoot.setTranslateY(0.0);
            this.minimizeRoot.setScaleX(1.0);
            this.minimizeRoot.setScaleY(1.0);
        }
        this.minimizeRoot.setCache(false);
        this.minimizeRoot = null;
    }
}
