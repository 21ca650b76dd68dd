/*
 * Renders a 3D skin preview with default camera settings and optional drag-to-rotate and idle
 * animation. The constructor sets the default camera and a neutral pose, then installs horizontal
 * drag rotation if interactive and starts the idle loop if animated. The idle loop is an
 * AnimationTimer that eases each limb toward sine-wave targets through a shared
 * WardrobeSkinCoreState, which holds the start time, frame throttle and smoothed joint values.
 * applySkin swaps the texture and keeps the current camera and joint angles by capturing them into
 * a WardrobePreviewPoseSnapshot and restoring them afterwards. Rotate transforms hold degrees,
 * while the idle math works in radians and is converted by setJointRadians.
 */
package calderia.loli.ui.launcher.wardrobe.preview;

import javafx.animation.AnimationTimer;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;

import moe.briroto.minecraft.skin.fx.SkinCanvas;
import moe.briroto.minecraft.skin.fx.SkinGroup;

import calderia.loli.ui.launcher.wardrobe.state.WardrobeSkinCoreState;

public final class WardrobePreviewCanvas extends SkinCanvas {
	private static final double MODRINTH_INITIAL_ZOOM = 1.10D;
	private static final double MODRINTH_INITIAL_YAW = 202.5D;
	private static final double MODRINTH_INITIAL_CAMERA_Y = 1.2D;
	/**
	 * A drag of 0.01 radian per pixel, expressed in degrees (about 0.573), so a 100 px drag turns
	 * the model roughly 57.3 degrees.
	 */
	private static final double MODRINTH_DRAG_DEGREES_PER_PIXEL = Math.toDegrees(0.01D);
	/**
	 * Fixed at construction and checked before any idle-loop start, so a non-animated canvas never
	 * runs the timer.
	 */
	private final boolean animated;
	/**
	 * Arm model last passed to applySkin, compared against the next call to detect a model change.
	 */
	private boolean activeSlimModel;
	/**
	 * Scene X of the last press or drag event; it moves on every drag so each rotation step uses
	 * only the newest movement.
	 */
	private double dragAnchorX;
	/**
	 * Set by any drag and cleared on press, so a release can tell a click from a drag.
	 */
	private boolean dragDetected;

	/**
	 * Holds the idle timing and smoothed joint values; its snapshot travels inside the pose
	 * snapshot so a skin swap keeps the animation continuous.
	 */
	private final WardrobeSkinCoreState skinCoreState = new WardrobeSkinCoreState();
	/**
	 * Null until the first loop start, then reused; stopping never discards it.
	 */
	private AnimationTimer skinCoreAnimationTimer;
	private boolean idleAnimationEnabled = true;

	public WardrobePreviewCanvas(double width, double height, boolean interactive, boolean animated) {
		super(width, height);
		this.animated = animated;
		this.activeSlimModel = false;
		this.applyDefaultViewTransform();
		this.applyModrinthBasePose();
		if (interactive) {
			this.installOneAxisDragRotation();
		}
		if (animated) {
			this.startModrinthAnimationLoop();
		}
	}

	/**
	 * The pose is captured before the texture update and restored after it, so changing the skin
	 * does not reset the camera, joint angles or smoothing.
	 */
	public void applySkin(Image skin, boolean slim) {
		// Must be computed before activeSlimModel is overwritten below.
		boolean modelTypeChanged = activeSlimModel != slim;
		WardrobePreviewPoseSnapshot snapshot = captureCurrentPose();
		this.activeSlimModel = slim;
		this.updateSkin(skin, slim, null);
		if (snapshot != null) {
			restorePose(snapshot);
		} else {
			this.applyModrinthBasePose();
		}
		// Starts the loop only if it has never been created; an existing timer keeps running with
		// the restored smoothing state.
		if (animated && skinCoreAnimationTimer == null) {
			this.startModrinthAnimationLoop();
		} else if (animated && modelTypeChanged && snapshot == null) {
			this.startModrinthAnimationLoop();
		}
	}

	public void setYaw(double angle) {
		this.yRotate.setAngle(angle);
	}

	public void setZoom(double zoom) {
		// Clamping at 0.05 keeps the reciprocal finite and positive; zoom 1.10 gives camera scale
		// of about 0.909, and zoom 0 or below gives 20.
		double safeZoom = Math.max(0.05D, zoom);
		double cameraScale = 1.0D / safeZoom;
		this.scale.setX(cameraScale);
		this.scale.setY(cameraScale);
	}

	/**
	 * The timer is stopped first so a pending frame cannot overwrite the base pose, and restarting
	 * calls begin again so animation time counts from zero.
	 */
	public void resetToDefaultPose() {
		this.stopTransientAnimations();
		this.dragDetected = false;
		this.applyDefaultViewTransform();
		this.applyModrinthBasePose();
		if (animated) {
			this.startModrinthAnimationLoop();
		}
	}

	/**
	 * A fixed pose for small static previews; if the idle loop is running, its next frame replaces
	 * the head, body, arm and leg angles set here.
	 */
	public void applyCardPreviewPose() {
		this.applyModrinthBasePose();
		this.root.setTranslateY(2.8D);
		// Raises the camera to 1.32, just above the default height.
		this.translate.setY(MODRINTH_INITIAL_CAMERA_Y + 0.12D);
		this.setJointRadians(this.body, -0.02D, 0.0D, 0.0D);
		this.setJointRadians(this.head, 0.01D, 0.0D, -0.01D);
		this.setJointRadians(this.rarm, 0.10D, 0.0D, 0.07D);
		this.setJointRadians(this.larm, -0.08D, 0.0D, -0.07D);
		this.setJointRadians(this.rleg, -0.03D, 0.0D, 0.0D);
		this.setJointRadians(this.lleg, 0.03D, 0.0D, 0.0D);
	}

	/**
	 * Reads every rotate angle in degrees; argument order must match the record's component order.
	 */
	private WardrobePreviewPoseSnapshot captureCurrentPose() {
		return new WardrobePreviewPoseSnapshot(
				this.yRotate.getAngle(), this.xRotate.getAngle(),
				this.scale.getX(), this.scale.getY(),
				this.translate.getY(), this.root.getTranslateY(),
				this.body.getXRotate().getAngle(), this.body.getYRotate().getAngle(), this.body.getZRotate().getAngle(),
				this.head.getXRotate().getAngle(), this.head.getYRotate().getAngle(), this.head.getZRotate().getAngle(),
				this.larm.getXRotate().getAngle(), this.larm.getYRotate().getAngle(), this.larm.getZRotate().getAngle(),
				this.rarm.getXRotate().getAngle(), this.rarm.getYRotate().getAngle(), this.rarm.getZRotate().getAngle(),
				this.lleg.getXRotate().getAngle(), this.lleg.getYRotate().getAngle(), this.lleg.getZRotate().getAngle(),
				this.rleg.getXRotate().getAngle(), this.rleg.getYRotate().getAngle(), this.rleg.getZRotate().getAngle(),
				this.capeGroup.getXRotate().getAngle(), this.capeGroup.getYRotate().getAngle(), this.capeGroup.getZRotate().getAngle(),
				this.skinCoreState.snapshot()
		);
	}

	/**
	 * Writes back exactly what captureCurrentPose read, including the smoothing state, so the next
	 * idle frame continues from the same values.
	 */
	private void restorePose(WardrobePreviewPoseSnapshot snapshot) {
		this.yRotate.setAngle(snapshot.yaw());
		this.xRotate.setAngle(snapshot.pitch());
		this.scale.setX(snapshot.zoomX());
		this.scale.setY(snapshot.zoomY());
		this.translate.setY(snapshot.cameraTranslateY());
		this.root.setTranslateY(snapshot.rootTranslateY());
		this.body.getXRotate().setAngle(snapshot.bodyRotX());
		this.body.getYRotate().setAngle(snapshot.bodyRotY());
		this.body.getZRotate().setAngle(snapshot.bodyRotZ());
		this.head.getXRotate().setAngle(snapshot.headRotX());
		this.head.getYRotate().setAngle(snapshot.headRotY());
		this.head.getZRotate().setAngle(snapshot.headRotZ());
		this.larm.getXRotate().setAngle(snapshot.leftArmRotX());
		this.larm.getYRotate().setAngle(snapshot.leftArmRotY());
		this.larm.getZRotate().setAngle(snapshot.leftArmRotZ());
		this.rarm.getXRotate().setAngle(snapshot.rightArmRotX());
		this.rarm.getYRotate().setAngle(snapshot.rightArmRotY());
		this.rarm.getZRotate().setAngle(snapshot.rightArmRotZ());
		this.lleg.getXRotate().setAngle(snapshot.leftLegRotX());
		this.lleg.getYRotate().setAngle(snapshot.leftLegRotY());
		this.lleg.getZRotate().setAngle(snapshot.leftLegRotZ());
		this.rleg.getXRotate().setAngle(snapshot.rightLegRotX());
		this.rleg.getYRotate().setAngle(snapshot.rightLegRotY());
		this.rleg.getZRotate().setAngle(snapshot.rightLegRotZ());
		this.capeGroup.getXRotate().setAngle(snapshot.capeRotX());
		this.capeGroup.getYRotate().setAngle(snapshot.capeRotY());
		this.capeGroup.getZRotate().setAngle(snapshot.capeRotZ());
		this.skinCoreState.restore(snapshot.skinCoreState());
	}

	/**
	 * Camera defaults: initial zoom and yaw, zero pitch and initial camera height.
	 */
	private void applyDefaultViewTransform() {
		this.setZoom(MODRINTH_INITIAL_ZOOM);
		this.setYaw(MODRINTH_INITIAL_YAW);
		this.xRotate.setAngle(0.0D);
		this.translate.setY(MODRINTH_INITIAL_CAMERA_Y);
	}

	/**
	 * Zeroes every joint and the smoothing so the next idle frame eases out from a neutral stance.
	 */
	private void applyModrinthBasePose() {
		this.root.setTranslateY(0.0D);
		this.resetJointAngles(this.body);
		this.resetJointAngles(this.head);
		this.resetJointAngles(this.larm);
		this.resetJointAngles(this.rarm);
		this.resetJointAngles(this.lleg);
		this.resetJointAngles(this.rleg);
		this.resetJointAngles(this.capeGroup);
		this.resetSkinCoreSmoothing();
	}

	/**
	 * Does nothing when the canvas is not animated or the value is unchanged; disabling stops the
	 * timer and leaves the limbs where they were.
	 */
	public void setIdleAnimationEnabled(boolean enabled) {
		if (!animated || this.idleAnimationEnabled == enabled) return;
		this.idleAnimationEnabled = enabled;
		if (enabled) {
			this.startModrinthAnimationLoop();
		} else {
			this.stopTransientAnimations();
		}
	}

	private void stopTransientAnimations() {
		if (this.skinCoreAnimationTimer != null) {
			this.skinCoreAnimationTimer.stop();
		}
	}

	/**
	 * Each call restarts animation time via begin, even when the timer already exists.
	 */
	private void startModrinthAnimationLoop() {
		this.stopTransientAnimations();
		
		if (!idleAnimationEnabled) return;
		
		this.skinCoreState.begin(System.currentTimeMillis());
		if (this.skinCoreAnimationTimer == null) {
			this.skinCoreAnimationTimer = new AnimationTimer() {
				@Override
				public void handle(long now) {
					long nowMs = System.currentTimeMillis();
					// Passes a 33 ms interval, about 30 updates per second, to the state's
					// throttle check and skips the frame when it reports true.
					if (skinCoreState.shouldThrottle(nowMs, 33L)) {
						return;
					}
					// Seconds since begin, slowed by 0.8; for example 5000 ms elapsed gives t =
					// 4.0.
					double t = ((nowMs - skinCoreState.startMs()) / 1000.0D) * 0.8D;
					double lerpFactor = 0.15D;
					applySkinCoreIdlePose(t, lerpFactor);
				}
			};
		}
		this.skinCoreAnimationTimer.start();
	}

	private void playInteractAnimation() {
		
	}

	private void resetSkinCoreSmoothing() {
		this.skinCoreState.resetSmoothing();
	}

	/**
	 * All targets are radians; Y angles are forced to zero every frame, and every joint value goes
	 * through the matching smoothing method with the same factor.
	 */
	private void applySkinCoreIdlePose(double t, double lerpFactor) {
		double targetHeadRotZ = Math.sin(t * 1.2D) * 0.04D;
		this.setJointRadians(this.head, 0.0D, 0.0D, this.skinCoreState.smoothHeadRotZ(targetHeadRotZ, lerpFactor));
		
		// The absolute value keeps the bounce one-sided; the peak of 0.12 is scaled by 0.2 to at
		// most 0.024 rad, then negated on X.
		double targetBodyBounce = Math.abs(Math.sin(t * 0.8D)) * 0.12D;
		this.setJointRadians(this.body, -this.skinCoreState.smoothBodyRotX(targetBodyBounce * 0.2D, lerpFactor), 0.0D, 0.0D);
		
		double targetRightArmRotX = Math.sin(t * 0.8D) * 0.12D;
		double targetRightArmRotZ = Math.sin(t) * 0.04D;
		this.setJointRadians(this.rarm, this.skinCoreState.smoothRightArmRotX(targetRightArmRotX, lerpFactor), 0.0D, this.skinCoreState.smoothRightArmRotZ(targetRightArmRotZ, lerpFactor));
		
		// The extra pi puts the left arm's X swing in opposite phase to the right arm's.
		double targetLeftArmRotX = Math.sin(t * 0.8D + Math.PI) * 0.12D;
		// Shifting by pi and negating cancel, so this equals the right arm's Z target; at t = pi/2
		// both are 0.04.
		double targetLeftArmRotZ = Math.sin(t + Math.PI) * -0.04D;
		this.setJointRadians(this.larm, this.skinCoreState.smoothLeftArmRotX(targetLeftArmRotX, lerpFactor), 0.0D, this.skinCoreState.smoothLeftArmRotZ(targetLeftArmRotZ, lerpFactor));
		
		// Legs swing slower (0.5) and with 0.05 rad amplitude, the left one in opposite phase.
		double targetRightLegRotX = Math.sin(t * 0.5D) * 0.05D;
		this.setJointRadians(this.rleg, this.skinCoreState.smoothRightLegRotX(targetRightLegRotX, lerpFactor), 0.0D, 0.0D);
		
		double targetLeftLegRotX = Math.sin(t * 0.5D + Math.PI) * 0.05D;
		this.setJointRadians(this.lleg, this.skinCoreState.smoothLeftLegRotX(targetLeftLegRotX, lerpFactor), 0.0D, 0.0D);
	}

	/**
	 * JavaFX Rotate angles are in degrees, so radian inputs are converted here; 0.10 rad becomes
	 * about 5.73 degrees.
	 */
	private void setJointRadians(SkinGroup group, double xRadians, double yRadians, double zRadians) {
		group.getXRotate().setAngle(Math.toDegrees(xRadians));
		group.getYRotate().setAngle(Math.toDegrees(yRadians));
		group.getZRotate().setAngle(Math.toDegrees(zRadians));
	}

	private void resetJointAngles(SkinGroup group) {
		group.getXRotate().setAngle(0.0D);
		group.getYRotate().setAngle(0.0D);
		group.getZRotate().setAngle(0.0D);
	}

	/**
	 * Only horizontal movement changes yaw; pitch is never touched by dragging.
	 */
	private void installOneAxisDragRotation() {
		this.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
			this.dragAnchorX = event.getSceneX();
			this.dragDetected = false;
		});
		this.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
			double deltaX = event.getSceneX() - this.dragAnchorX;
			// A 10 px move adds about 5.73 degrees to the current yaw.
			this.setYaw(this.yRotate.getAngle() + (deltaX * MODRINTH_DRAG_DEGREES_PER_PIXEL));
			this.dragAnchorX = event.getSceneX();
			this.dragDetected = true;
		});
		this.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
			// A press and release with no drag in between counts as a click.
			if (!this.dragDetected) {
				this.playInteractAnimation();
			}
		});
	}
}
