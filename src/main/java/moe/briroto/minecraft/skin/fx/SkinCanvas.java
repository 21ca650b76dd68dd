package moe.briroto.minecraft.skin.fx;

import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.PerspectiveCamera;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;

/**
 * A Minecraft player model in its own depth-buffered sub-scene. Units are skin pixels: the model is
 * 32 units tall, centred on the origin of root, and faces +z at yaw 0, so yaw 180 shows its front.
 * xRotate, yRotate and zRotate turn the model; translate and scale move and scale the camera, so a
 * camera scale of 1 / zoom shows the model zoom times larger.
 */
public class SkinCanvas extends Group {
    public static final Image STEVE = SkinCanvasDefaultsSupport.loadDefaultSkin("steve.png", false);

    /**
     * Units visible from top to bottom of the view at camera scale 1.
     */
    private static final double VIEW_HEIGHT = 60.0;
    private static final double FIELD_OF_VIEW = 30.0;
    private static final double CAMERA_DISTANCE = VIEW_HEIGHT / 2.0 / Math.tan(Math.toRadians(FIELD_OF_VIEW / 2.0));
    /**
     * Textures are enlarged to at least this width, pixel by pixel, so the linear filtering of
     * the 3D pipeline does not blur the skin.
     */
    private static final int TEXTURE_WIDTH = 512;
    private static final double TEXTURE_INSET = 64.0 / TEXTURE_WIDTH / 2.0;

    protected final Group root = new Group();
    protected final Rotate xRotate = new Rotate(0.0, Rotate.X_AXIS);
    protected final Rotate yRotate = new Rotate(0.0, Rotate.Y_AXIS);
    protected final Rotate zRotate = new Rotate(0.0, Rotate.Z_AXIS);
    protected final Scale scale = new Scale(1.0, 1.0);
    protected final Translate translate = new Translate();

    protected final SkinGroup head = new SkinGroup();
    protected final SkinGroup body = new SkinGroup();
    protected final SkinGroup larm = new SkinGroup();
    protected final SkinGroup rarm = new SkinGroup();
    protected final SkinGroup lleg = new SkinGroup();
    protected final SkinGroup rleg = new SkinGroup();
    protected final SkinGroup capeGroup = new SkinGroup();

    private final PhongMaterial skinMaterial = new PhongMaterial(Color.WHITE);
    private final PhongMaterial capeMaterial = new PhongMaterial(Color.WHITE);

    public SkinCanvas(double width, double height) {
        // Joint pivots: neck for head and body, shoulders 2 units below the top of the arms,
        // hips for the legs, and the top of the back for the cape. The right side is +x.
        head.setTranslateY(-8.0);
        body.setTranslateY(-8.0);
        rleg.setTranslateX(2.0);
        rleg.setTranslateY(4.0);
        lleg.setTranslateX(-2.0);
        lleg.setTranslateY(4.0);
        capeGroup.setTranslateY(-8.0);
        capeGroup.setTranslateZ(-2.0);
        root.getChildren().addAll(body, head, rarm, larm, rleg, lleg, capeGroup);
        root.getTransforms().addAll(yRotate, xRotate, zRotate);

        PerspectiveCamera camera = new PerspectiveCamera(true);
        camera.setFieldOfView(FIELD_OF_VIEW);
        camera.setNearClip(1.0);
        camera.setFarClip(CAMERA_DISTANCE * 4.0);
        camera.getTransforms().addAll(translate, scale, new Translate(0.0, 0.0, -CAMERA_DISTANCE));

        SubScene subScene = new SubScene(new Group(root, new AmbientLight(Color.WHITE)), width, height, true, SceneAntialiasing.BALANCED);
        subScene.setFill(Color.TRANSPARENT);
        subScene.setCamera(camera);
        getChildren().add(subScene);

        updateSkin(STEVE, false, null);
    }

    /**
     * Rebuilds the model for the skin and arm width; an image that is not a skin shows STEVE. The
     * cape is hidden when null or broken. Joint angles and view transforms are kept.
     */
    public void updateSkin(Image skin, boolean slim, Image cape) {
        Image texture = SkinHelper.isSkin(skin) ? skin : STEVE;
        skinMaterial.setDiffuseMap(enlarge(toModernLayout(texture)));

        head.getChildren().setAll(
                cuboid(8, 8, 8, 0.0, 0, 0, 0.0, -4.0, 0.0, 64, 64, skinMaterial),
                cuboid(8, 8, 8, 0.5, 32, 0, 0.0, -4.0, 0.0, 64, 64, skinMaterial));
        body.getChildren().setAll(
                cuboid(8, 12, 4, 0.0, 16, 16, 0.0, 6.0, 0.0, 64, 64, skinMaterial),
                cuboid(8, 12, 4, 0.25, 16, 32, 0.0, 6.0, 0.0, 64, 64, skinMaterial));

        int armWidth = slim ? 3 : 4;
        rarm.setTranslateX(4.0 + armWidth / 2.0);
        rarm.setTranslateY(-6.0);
        rarm.getChildren().setAll(
                cuboid(armWidth, 12, 4, 0.0, 40, 16, 0.0, 4.0, 0.0, 64, 64, skinMaterial),
                cuboid(armWidth, 12, 4, 0.25, 40, 32, 0.0, 4.0, 0.0, 64, 64, skinMaterial));
        larm.setTranslateX(-4.0 - armWidth / 2.0);
        larm.setTranslateY(-6.0);
        larm.getChildren().setAll(
                cuboid(armWidth, 12, 4, 0.0, 32, 48, 0.0, 4.0, 0.0, 64, 64, skinMaterial),
                cuboid(armWidth, 12, 4, 0.25, 48, 48, 0.0, 4.0, 0.0, 64, 64, skinMaterial));

        rleg.getChildren().setAll(
                cuboid(4, 12, 4, 0.0, 0, 16, 0.0, 6.0, 0.0, 64, 64, skinMaterial),
                cuboid(4, 12, 4, 0.25, 0, 32, 0.0, 6.0, 0.0, 64, 64, skinMaterial));
        lleg.getChildren().setAll(
                cuboid(4, 12, 4, 0.0, 16, 48, 0.0, 6.0, 0.0, 64, 64, skinMaterial),
                cuboid(4, 12, 4, 0.25, 0, 48, 0.0, 6.0, 0.0, 64, 64, skinMaterial));

        if (cape == null || cape.isError() || cape.getWidth() < 1.0) {
            capeGroup.getChildren().clear();
            capeGroup.setVisible(false);
            return;
        }
        // A 64-multiple cape is read in 64-unit space (64x32 and its HD sizes); the legacy 22x17
        // cape in its own pixels.
        int capeFactor = Math.max(1, (int) cape.getWidth() / 64);
        capeMaterial.setDiffuseMap(enlarge(cape));
        MeshView capeMesh = cuboid(10, 16, 1, 0.0, 0, 0, 0.0, 8.0, -0.5,
                cape.getWidth() / capeFactor, cape.getHeight() / capeFactor, capeMaterial);
        // The cape's front texture is its outside, so the box is turned to face backwards.
        capeMesh.setRotationAxis(Rotate.Y_AXIS);
        capeMesh.setRotate(180.0);
        capeGroup.getChildren().setAll(capeMesh);
        capeGroup.setVisible(true);
    }

    /**
     * Builds a w x h x d box centred at (cx, cy, cz), grown by inflate on every side, textured from
     * the standard box layout at (u, v) in a texture of texWidth x texHeight units: top and
     * bottom in the first row, then right side, front, left side and back.
     */
    private static MeshView cuboid(int w, int h, int d, double inflate, int u, int v,
                                   double cx, double cy, double cz,
                                   double texWidth, double texHeight, PhongMaterial material) {
        float x = (float) (w / 2.0 + inflate);
        float y = (float) (h / 2.0 + inflate);
        float z = (float) (d / 2.0 + inflate);
        // Each face: top-left, top-right, bottom-left, bottom-right corner as its texture is seen
        // from outside, then the texture rectangle.
        float[][] corners = {
                {x, -y, z, -x, -y, z, x, y, z, -x, y, z},
                {-x, -y, -z, x, -y, -z, -x, y, -z, x, y, -z},
                {x, -y, -z, x, -y, z, x, y, -z, x, y, z},
                {-x, -y, z, -x, -y, -z, -x, y, z, -x, y, -z},
                {x, -y, -z, -x, -y, -z, x, -y, z, -x, -y, z},
                {x, y, z, -x, y, z, x, y, -z, -x, y, -z}
        };
        int[][] rects = {
                {u + d, v + d, w, h},
                {u + 2 * d + w, v + d, w, h},
                {u, v + d, d, h},
                {u + d + w, v + d, d, h},
                {u + d, v, w, d},
                {u + d + w, v, w, d}
        };

        TriangleMesh mesh = new TriangleMesh();
        for (int face = 0; face < 6; face++) {
            mesh.getPoints().addAll(corners[face]);
            // Kept half an enlarged pixel inside the rectangle so filtering does not pull in the
            // neighbouring region.
            float u0 = (float) ((rects[face][0] + TEXTURE_INSET) / texWidth);
            float v0 = (float) ((rects[face][1] + TEXTURE_INSET) / texHeight);
            float u1 = (float) ((rects[face][0] + rects[face][2] - TEXTURE_INSET) / texWidth);
            float v1 = (float) ((rects[face][1] + rects[face][3] - TEXTURE_INSET) / texHeight);
            mesh.getTexCoords().addAll(u0, v0, u1, v0, u0, v1, u1, v1);
            int base = face * 4;
            mesh.getFaces().addAll(
                    base, base, base + 2, base + 2, base + 1, base + 1,
                    base + 1, base + 1, base + 2, base + 2, base + 3, base + 3);
        }

        MeshView view = new MeshView(mesh);
        view.setMaterial(material);
        // Both sides are drawn, so the inside of the outer layer shows through its holes as in
        // the game.
        view.setCullFace(CullFace.NONE);
        view.setTranslateX(cx);
        view.setTranslateY(cy);
        view.setTranslateZ(cz);
        return view;
    }

    /**
     * A legacy 64x32 skin (or its HD multiple) gets the 64x64 layout: the bottom half gains left
     * limbs mirrored from the right ones, and its outer layers stay empty. Square skins are
     * returned as they are.
     */
    private static Image toModernLayout(Image skin) {
        int width = (int) skin.getWidth();
        int height = (int) skin.getHeight();
        if (height == width) {
            return skin;
        }
        int factor = width / 64;
        int[] source = new int[width * height];
        skin.getPixelReader().getPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), source, 0, width);
        int[] target = new int[width * width];
        System.arraycopy(source, 0, target, 0, source.length);
        // Right leg at (0, 16) becomes the left leg at (16, 48); right arm at (40, 16) the left
        // arm at (32, 48).
        mirrorLimb(source, target, width, factor, 0, 16, 16, 48);
        mirrorLimb(source, target, width, factor, 40, 16, 32, 48);
        WritableImage result = new WritableImage(width, width);
        result.getPixelWriter().setPixels(0, 0, width, width, PixelFormat.getIntArgbInstance(), target, 0, width);
        return result;
    }

    /**
     * Copies a 4x12x4 limb mirrored: every face is flipped left to right and the two side faces
     * swap places.
     */
    private static void mirrorLimb(int[] source, int[] target, int width, int factor, int fromU, int fromV, int toU, int toV) {
        // {source x, source y, target x, target y, width, height} per face, in skin units.
        int[][] faces = {
                {4, 0, 4, 0, 4, 4},
                {8, 0, 8, 0, 4, 4},
                {0, 4, 8, 4, 4, 12},
                {4, 4, 4, 4, 4, 12},
                {8, 4, 0, 4, 4, 12},
                {12, 4, 12, 4, 4, 12}
        };
        for (int[] face : faces) {
            int faceWidth = face[4] * factor;
            for (int y = 0; y < face[5] * factor; y++) {
                for (int x = 0; x < faceWidth; x++) {
                    int sx = (fromU + face[0]) * factor + x;
                    int sy = (fromV + face[1]) * factor + y;
                    int tx = (toU + face[2]) * factor + faceWidth - 1 - x;
                    int ty = (toV + face[3]) * factor + y;
                    target[ty * width + tx] = source[sy * width + sx];
                }
            }
        }
    }

    /**
     * Repeats every pixel so the image is at least TEXTURE_WIDTH wide.
     */
    private static Image enlarge(Image image) {
        int width = (int) image.getWidth();
        int height = (int) image.getHeight();
        int factor = Math.max(1, TEXTURE_WIDTH / Math.max(1, width));
        if (factor == 1 || image.getPixelReader() == null) {
            return image;
        }
        int[] source = new int[width * height];
        image.getPixelReader().getPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), source, 0, width);
        int targetWidth = width * factor;
        int targetHeight = height * factor;
        int[] target = new int[targetWidth * targetHeight];
        for (int y = 0; y < targetHeight; y++) {
            int row = (y / factor) * width;
            for (int x = 0; x < targetWidth; x++) {
                target[y * targetWidth + x] = source[row + x / factor];
            }
        }
        WritableImage result = new WritableImage(targetWidth, targetHeight);
        result.getPixelWriter().setPixels(0, 0, targetWidth, targetHeight, PixelFormat.getIntArgbInstance(), target, 0, targetWidth);
        return result;
    }
}
