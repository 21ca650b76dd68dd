package moe.briroto.minecraft.skin.fx;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.application.Platform;
import javafx.scene.image.WritableImage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SkinHelperTest {
    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // another test started it
        }
    }

    @Test
    void acceptsSkinLayoutsAndRefusesOtherSizes() {
        assertAll(
                () -> assertTrue(SkinHelper.isSkin(new WritableImage(64, 64)), "64x64"),
                () -> assertTrue(SkinHelper.isSkin(new WritableImage(64, 32)), "legacy 64x32"),
                () -> assertTrue(SkinHelper.isSkin(new WritableImage(128, 128)), "HD 128x128"),
                () -> assertFalse(SkinHelper.isSkin(new WritableImage(64, 48)), "64x48"),
                () -> assertFalse(SkinHelper.isSkin(new WritableImage(100, 100)), "100x100"),
                () -> assertFalse(SkinHelper.isSkin(null), "null"));
    }
}
