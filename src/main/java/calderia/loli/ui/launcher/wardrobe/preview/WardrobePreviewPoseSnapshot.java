/*
 * Immutable copy of every value the preview canvas changes when posing: camera yaw, pitch, scale
 * and height, root offset, X/Y/Z angles in degrees for body, head, each arm and leg and the cape,
 * and the idle smoothing state.
 */
package calderia.loli.ui.launcher.wardrobe.preview;

import calderia.loli.ui.launcher.wardrobe.state.WardrobeSkinCoreState;

public record WardrobePreviewPoseSnapshot(
		double yaw,
		double pitch,
		double zoomX,
		double zoomY,
		double cameraTranslateY,
		double rootTranslateY,
		double bodyRotX,
		double bodyRotY,
		double bodyRotZ,
		double headRotX,
		double headRotY,
		double headRotZ,
		double leftArmRotX,
		double leftArmRotY,
		double leftArmRotZ,
		double rightArmRotX,
		double rightArmRotY,
		double rightArmRotZ,
		double leftLegRotX,
		double leftLegRotY,
		double leftLegRotZ,
		double rightLegRotX,
		double rightLegRotY,
		double rightLegRotZ,
		double capeRotX,
		double capeRotY,
		double capeRotZ,
		WardrobeSkinCoreState.Snapshot skinCoreState
) {
}
