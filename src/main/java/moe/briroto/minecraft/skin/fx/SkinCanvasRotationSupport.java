/*
 * Turns mouse input on a skin canvas into changes to three Rotate angles and a Scale. The press,
 * drag and scroll handlers from one setup call share a DragState holding the last scene position.
 * A press resets it, so the first drag after a press only records the position. Modifier keys
 * steer single axes. A plain drag changes yaw from horizontal motion and splits vertical motion
 * between x and z by the current yaw.
 */
package moe.briroto.minecraft.skin.fx;

import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;

final class SkinCanvasRotationSupport {
    private SkinCanvasRotationSupport() {}

    static void enableRotation(
        SkinCanvas canvas,
        Rotate xRotate,
        Rotate yRotate,
        Rotate zRotate,
        Scale scale,
        double sensitivity
    ) {
        // There is one DragState per call, captured by both mouse lambdas.
        DragState dragState = new DragState();

        canvas.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> dragState.reset());
        canvas.addEventHandler(
            MouseEvent.MOUSE_DRAGGED,
            event -> handleDrag(event, xRotate, yRotate, zRotate, sensitivity, dragState)
        );
        canvas.addEventHandler(ScrollEvent.SCROLL, event -> handleScroll(event, scale, sensitivity));
    }

    private static void handleDrag(
        MouseEvent event,
        Rotate xRotate,
        Rotate yRotate,
        Rotate zRotate,
        double sensitivity,
        DragState dragState
    ) {
        if (dragState.initialized()) {
            // Shift maps vertical motion to z with inverted sign, Alt maps horizontal motion to y,
            // and Control maps vertical motion to x. Combined keys apply each one, and yaw is not
            // wrapped on this path.
            if (event.isAltDown() || event.isControlDown() || event.isShiftDown()) {
                if (event.isShiftDown()) {
                    zRotate.setAngle(zRotate.getAngle() - (event.getSceneY() - dragState.lastY()) * sensitivity);
                }
                if (event.isAltDown()) {
                    yRotate.setAngle(yRotate.getAngle() + (event.getSceneX() - dragState.lastX()) * sensitivity);
                }
                if (event.isControlDown()) {
                    xRotate.setAngle(xRotate.getAngle() + (event.getSceneY() - dragState.lastY()) * sensitivity);
                }
            } else {
                double yaw = yRotate.getAngle() + (event.getSceneX() - dragState.lastX()) * sensitivity;
                // Java's % keeps the sign, so a yaw of -30 stays -30 and adding 360 gives 330,
                // keeping yaw in [0, 360).
                yaw %= 360.0;
                if (yaw < 0.0) {
                    yaw += 360.0;
                }

                // At yaw 0, kx = 1 and kz = 0, so vertical drag tilts only x. At yaw 90, kx = 0
                // and kz = -1. At yaw 45, each has magnitude 0.5. Their magnitudes always sum to
                // 1.
                int flagX = yaw < 90.0 || yaw > 270.0 ? 1 : -1;
                int flagZ = yaw < 180.0 ? -1 : 1;
                double kx = Math.abs(90.0 - yaw % 180.0) / 90.0 * flagX;
                double kz = Math.abs(90.0 - (yaw + 90.0) % 180.0) / 90.0 * flagZ;

                xRotate.setAngle(xRotate.getAngle() + (event.getSceneY() - dragState.lastY()) * sensitivity * kx);
                yRotate.setAngle(yaw);
                zRotate.setAngle(zRotate.getAngle() + (event.getSceneY() - dragState.lastY()) * sensitivity * kz);
            }
        }

        // The position is recorded after every drag event, so each rotation uses only the motion
        // since the previous event.
        dragState.update(event.getSceneX(), event.getSceneY());
    }

    private static void handleScroll(ScrollEvent event, Scale scale, double sensitivity) {
        // Only the sign of deltaY counts. With sensitivity 0.5, scrolling up gives delta 0.05 and
        // scale 1.0 becomes 0.95. Both axes are clamped to [0.1, 10].
        double delta = (event.getDeltaY() > 0.0 ? 1 : (event.getDeltaY() == 0.0 ? 0 : -1)) / 10.0 * sensitivity;
        scale.setX(Math.min(Math.max(scale.getX() - delta, 0.1), 10.0));
        scale.setY(Math.min(Math.max(scale.getY() - delta, 0.1), 10.0));
    }

    private static final class DragState {
        /**
         * A value of -1 on both coordinates means no position has been recorded since the last
         * reset.
         */
        private double lastX = -1.0;
        private double lastY = -1.0;

        void reset() {
            this.lastX = -1.0;
            this.lastY = -1.0;
        }

        boolean initialized() {
            return this.lastX != -1.0 && this.lastY != -1.0;
        }

        double lastX() {
            return this.lastX;
        }

        double lastY() {
            return this.lastY;
        }

        void update(double x, double y) {
            this.lastX = x;
            this.lastY = y;
        }
    }
}
