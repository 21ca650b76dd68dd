package moe.briroto.minecraft.skin.fx;

import javafx.scene.Group;
import javafx.scene.transform.Rotate;

/**
 * One joint of the skin model. Its origin is the pivot: the group is moved to the joint and its
 * three rotations, in degrees, turn everything inside about that point.
 */
public class SkinGroup extends Group {
    private final Rotate xRotate = new Rotate(0.0, Rotate.X_AXIS);
    private final Rotate yRotate = new Rotate(0.0, Rotate.Y_AXIS);
    private final Rotate zRotate = new Rotate(0.0, Rotate.Z_AXIS);

    public SkinGroup() {
        getTransforms().addAll(zRotate, yRotate, xRotate);
    }

    public Rotate getXRotate() {
        return xRotate;
    }

    public Rotate getYRotate() {
        return yRotate;
    }

    public Rotate getZRotate() {
        return zRotate;
    }
}
