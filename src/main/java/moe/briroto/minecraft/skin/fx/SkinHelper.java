package moe.briroto.minecraft.skin.fx;

import javafx.scene.image.Image;

public final class SkinHelper {
    private SkinHelper() {}

    /**
     * A skin is a multiple of 64 pixels wide and either square (64x64 layout) or half as tall
     * (legacy 64x32 layout), e.g. 64x64, 64x32 and 128x128 pass, 64x48 and 100x100 do not.
     */
    public static boolean isSkin(Image image) {
        if (image == null || image.isError()) {
            return false;
        }
        double width = image.getWidth();
        double height = image.getHeight();
        return width >= 64.0 && width % 64.0 == 0.0 && (height == width || height * 2.0 == width);
    }
}
