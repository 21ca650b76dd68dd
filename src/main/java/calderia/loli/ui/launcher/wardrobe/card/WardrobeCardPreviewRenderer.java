/*
 * Builds front and back preview images of a skin for a wardrobe card, and keeps them in an
 * in-memory map and in WardrobeCardImageStore on disk. render resolves the texture and model type,
 * then looks in the map, then in the disk store, and only then draws the skin. To draw it, the
 * skin goes onto a WardrobePreviewCanvas, which is snapshotted at two yaws 180 degrees apart. Any
 * texture that is invalid, any fully transparent snapshot and any exception fall back to the raw
 * texture for both images.
 */
package calderia.loli.ui.launcher.wardrobe.card;

import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import moe.briroto.minecraft.skin.fx.SkinHelper;

import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.preview.WardrobePreviewCanvas;

public final class WardrobeCardPreviewRenderer {
    private static final int SNAPSHOT_WIDTH = 154;
    private static final int SNAPSHOT_HEIGHT = 220;

    /**
     * In-memory cache keyed by skin id plus model type, so one skin can hold a classic and a slim
     * entry at the same time.
     */
    private final Map<String, SkinCardImages> cache;
    private final SkinImageProvider imageProvider;
    private final ModelResolver modelResolver;

    public WardrobeCardPreviewRenderer(Map<String, SkinCardImages> cache,
                                       SkinImageProvider imageProvider,
                                       ModelResolver modelResolver) {
        this.cache = cache;
        this.imageProvider = imageProvider;
        this.modelResolver = modelResolver;
    }

    /**
     * The texture is loaded and the model type resolved on every call, even on a cache hit,
     * because the model type is part of the key; for example id "steve" with a slim result uses
     * key "steve:slim".
     */
    public SkinCardImages render(SkinPreset skin) {
        Image texture = this.imageProvider.load(skin);
        boolean slimModel = this.modelResolver.slim(skin, texture);
        String cacheKey = skin.id() + ":" + (slimModel ? "slim" : "classic");
        return cache.computeIfAbsent(cacheKey, ignored -> renderOrReadFromDisk(skin, texture, slimModel));
    }

    /**
     * Runs only on an in-memory miss; a disk hit skips drawing entirely, and its result becomes
     * the in-memory value.
     */
    private SkinCardImages renderOrReadFromDisk(SkinPreset skin, Image texture, boolean slim) {
        String diskKey = WardrobeCardImageStore.cacheKey(skin, slim);
        SkinCardImages stored = WardrobeCardImageStore.load(diskKey);
        if (stored != null) {
            return stored;
        }
        // A pair whose forward image is the passed texture itself is a fallback and is not written
        // to disk, so a later call draws again instead of reading the fallback back.
        SkinCardImages rendered = renderUncached(skin, texture, slim);
        if (rendered != null && rendered.forward() != texture) {
            WardrobeCardImageStore.save(diskKey, rendered);
        }
        return rendered;
    }

    private SkinCardImages renderUncached(SkinPreset skin, Image texture, boolean slimModel) {
        try {
            // A null, failed or non-skin texture cannot be drawn, so the texture (possibly null)
            // becomes both images.
            if (texture == null || texture.isError() || !SkinHelper.isSkin(texture)) {
                return new SkinCardImages(texture, texture);
            }
            WardrobePreviewCanvas renderer = new WardrobePreviewCanvas(154.0, 222.0, false, false);
            renderer.applySkin(texture, slimModel);
            renderer.applyCardPreviewPose();
            renderer.setZoom(1.6);
            renderer.setYaw(202.5);
            // Both snapshots come from the same canvas, so the yaw must be set before each one;
            // the second yaw is the first minus 180.
            Image front = snapshotNode(renderer, SNAPSHOT_WIDTH, SNAPSHOT_HEIGHT);
            renderer.setYaw(22.5);
            Image back = snapshotNode(renderer, SNAPSHOT_WIDTH, SNAPSHOT_HEIGHT);
            // A snapshot with no pixel above zero alpha means nothing was drawn, so the card shows
            // the texture instead.
            if (!hasVisiblePixels(front) || !hasVisiblePixels(back)) {
                return new SkinCardImages(texture, texture);
            }
            return new SkinCardImages(front, back);
        } catch (Exception e) {
            // Falls back to a freshly loaded texture from the provider rather than the one passed
            // in.
            Image fallback = this.imageProvider.load(skin);
            return new SkinCardImages(fallback, fallback);
        }
    }

    /**
     * A detached node has no scene to lay it out, so it is wrapped in a fixed-size transparent
     * StackPane inside a depth-buffered Scene. CSS and layout are then applied so sizes are
     * resolved before the snapshot. After this, the node has a parent, so a second call on the
     * same canvas takes the direct path below.
     */
    private Image snapshotNode(Node node, int width, int height) {
        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.TRANSPARENT);
        if (node.getParent() == null && node.getScene() == null) {
            StackPane snapshotRoot = new StackPane(node);
            snapshotRoot.setAlignment(Pos.CENTER);
            snapshotRoot.setPrefSize(width, height);
            snapshotRoot.setMinSize(width, height);
            snapshotRoot.setMaxSize(width, height);
            snapshotRoot.setStyle("-fx-background-color: transparent;");
            Group snapshotGroup = new Group(snapshotRoot);
            Scene snapshotScene = new Scene(snapshotGroup, width, height, true);
            snapshotScene.setFill(Color.TRANSPARENT);
            snapshotGroup.applyCss();
            snapshotGroup.layout();
            snapshotRoot.applyCss();
            snapshotRoot.layout();
            return snapshotRoot.snapshot(params, new WritableImage(width, height));
        }
        return node.snapshot(params, new WritableImage(width, height));
    }

    /**
     * Scans row by row and stops at the first pixel whose alpha byte is non-zero; the unsigned
     * shift keeps the alpha as 0 to 255, so 0x80FFFFFF gives 0x80. A fully transparent image costs
     * a full scan.
     */
    private boolean hasVisiblePixels(Image image) {
        if (image == null || image.isError() || image.getPixelReader() == null) {
            return false;
        }
        int width = (int) Math.round(image.getWidth());
        int height = (int) Math.round(image.getHeight());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = image.getPixelReader().getArgb(x, y);
                if (argb >>> 24 != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Supplies the skin texture; the renderer calls it once per render and again when drawing
     * throws.
     */
    public interface SkinImageProvider {
        Image load(SkinPreset skin);
    }

    /**
     * Decides classic or slim for a skin, given its already-loaded texture.
     */
    public interface ModelResolver {
        boolean slim(SkinPreset skin, Image texture);
    }
}
