/*
 * Drives the Wardrobe helpers against TestBackend, with the test itself as their host: tr hands
 * back keys, setStatus queues each status with a leading ! for errors, refreshRemoteSkins goes to
 * the real WardrobeRemoteSkinSync, and the preview and card callbacks do nothing. One
 * WardrobeState per test instance is shared by the coordinator, the sync, the actions, the
 * built-in skin loader and the resolver. The first test signs in, imports, equips a preset and
 * deletes the import, waiting after each step for its status before checking the state. The second
 * checks the fallback image for a skin whose file is missing.
 */
package calderia.loli.ui.launcher.wardrobe.controller;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import moe.briroto.minecraft.skin.fx.SkinHelper;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.launch.Launcher;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.wardrobe.data.WardrobeBuiltInSkinLoader;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;
import calderia.loli.ui.launcher.wardrobe.preview.WardrobeSkinModelDetector;
import stubs.backend.TestBackend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Wardrobe page's skin actions against the stand-in backend: import a PNG, equip a built-in
 * preset, delete the import, and refuse a PNG that is not a skin. The file chooser of the import
 * cannot open headless, so that step runs the lines importSkin runs on the chosen file.
 */
class WardrobeSkinsTest implements WardrobeSkinActions.Host, WardrobeRemoteSkinSync.Host, WardrobeBuiltInSkinLoader.Host,
        WardrobeSkinResolver.Host {
    private final WardrobeState state = new WardrobeState();
    /**
     * A blocking queue, so awaitStatus can wait up to 15 seconds for each status.
     */
    private final BlockingQueue<String> statuses = new LinkedBlockingQueue<>();
    private final WardrobeRemoteSkinCoordinator coordinator = new WardrobeRemoteSkinCoordinator(
            state, this::tr, this::summarizeException, this::setStatus, this::refreshRemoteSkins);
    /**
     * Declared after coordinator, which must already be set when this initializer runs; it
     * receives this as its host while the test object is still being constructed.
     */
    private final WardrobeRemoteSkinSync sync = new WardrobeRemoteSkinSync(this, state, coordinator);
    private Account account;

    @BeforeAll
    static void startBackend() {
        // Before any launcher class reads BackendConfig.
        TestBackend.get();
        try {
            // JavaFX can be started only once per JVM; a later startup call throws
            // IllegalStateException, which is caught below.
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // Another test started the toolkit.
        }
    }

    @Test
    void importEquipPresetDeleteAndRefuseNonSkin(@TempDir Path dir) throws Exception {
        account = TestBackend.signIn();
        // Launcher.account is set to the signed-in identifier, alongside the account
        // resolveAccount returns.
        Launcher.account = account.identifier();
        WardrobeSkinActions actions = new WardrobeSkinActions(this, coordinator);
        // Fills state.skins with the built-in presets that step 2 uses.
        new WardrobeBuiltInSkins(state, new WardrobeBuiltInSkinLoader(this), this::tr).initialize();

        // 1. Import: the chosen file is read as an image, checked as a skin, then uploaded.
        File chosen = png(dir, "Imported", 64, 64);
        // backgroundLoading is false, so the image is fully loaded before isSkin looks at it.
        Image image = new Image(chosen.toURI().toString(), false);
        assertTrue(SkinHelper.isSkin(image));
        LauncherBackendClient.uploadSkin(account, "Imported", WardrobeSkinModelDetector.detectSlimModel(image), chosen);
        // The refresh importSkin runs after an upload; awaitStatus then waits for the sync to
        // report "imported".
        refreshRemoteSkins("imported", false);
        awaitStatus("imported");
        SkinPreset imported = state.remoteSkins.stream().filter(s -> s.name().equals("Imported")).findFirst().orElseThrow();
        assertEquals(imported.id(), state.activeRemoteSkinId);

        // 2. Equip the first built-in preset: uploaded under its preset name and made active.
        SkinPreset preset = state.skins.getFirst();
        actions.equipSkin(preset);
        awaitStatus("ui.wardrobe.status.equipped");
        SkinPreset active = state.remoteSkins.stream().filter(s -> s.id().equals(state.activeRemoteSkinId)).findFirst().orElseThrow();
        // The preset must be recognized again from the remote skin it was uploaded as.
        assertEquals(preset, coordinator.resolveBuiltInSkinFromRemote(active));

        // 3. Delete the import: the backend no longer lists it.
        actions.deleteSkin(imported);
        awaitStatus("ui.wardrobe.status.deleted");
        assertFalse(state.remoteSkins.stream().anyMatch(s -> s.id().equals(imported.id())));

        // 4. The import's check refuses a 100x100 PNG and keeps the legacy 64x32 layout.
        assertFalse(SkinHelper.isSkin(new Image(png(dir, "square", 100, 100).toURI().toString(), false)));
        assertTrue(SkinHelper.isSkin(new Image(png(dir, "legacy", 64, 32).toURI().toString(), false)));
    }

    @Test
    void aSkinWhoseFileIsGoneShowsABuiltInSkin() {
        new WardrobeBuiltInSkins(state, new WardrobeBuiltInSkinLoader(this), this::tr).initialize();
        // Cleared so the image has to be resolved afresh instead of read from an earlier entry.
        state.imageCache.clear();
        // The image path of this preset points at no file.
        SkinPreset gone = new SkinPreset("gone", "Gone", null, "/nonexistent/gone.png", false, true);

        Image image = new WardrobeSkinResolver(this, state, coordinator).loadSkinImage(gone);

        // The result is the very image cached under the fallback id, and it is also cached under
        // the missing skin's id.
        assertSame(state.imageCache.get(state.fallbackSkinId), image);
        assertSame(image, state.imageCache.get("gone"));
    }

    private static File png(Path dir, String name, int width, int height) throws Exception {
        File file = dir.resolve(name + ".png").toFile();
        // A blank ARGB image; only the width and height differ between the images this helper
        // makes.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file);
        return file;
    }

    /** Waits for the status an action ends with; an error status fails at once. */
    private void awaitStatus(String expected) throws InterruptedException {
        // Statuses before the expected one are skipped; a poll that returns null after 15 seconds
        // fails with a message naming the awaited status.
        String status;
        do {
            status = statuses.poll(15, TimeUnit.SECONDS);
            assertNotNull(status, "no status " + expected);
            assertFalse(status.startsWith("!"), status);
        } while (!status.equals(expected));
    }

    @Override public Account resolveAccount() { return account; }
    @Override public Window ownerWindow() { return null; }
    @Override public String tr(String key, Object... args) { return key; }
    @Override public String summarizeException(Exception exception) { return exception.toString(); }
    /**
     * The ! prefix is how awaitStatus tells error statuses apart.
     */
    @Override public void setStatus(String statusText, boolean error) { statuses.add(error ? "!" + statusText : statusText); }
    @Override public void syncModelTypeFromSkin(SkinPreset skin, boolean forceAuto) { }
    @Override public void applySkinToPreview(SkinPreset skin) { }
    @Override public String formatWardrobeSkinName(SkinPreset skin) { return skin.name(); }
    /**
     * Routes refreshes to the real sync, so the state ends up holding the backend's skin list.
     */
    @Override public void refreshRemoteSkins(String statusText, boolean error) { sync.refresh(statusText, error); }
    @Override public void removeSkinFromCaches(String skinId) { state.imageCache.remove(skinId); }
    @Override public String resolvedSkinId() { return state.resolvedSkinId; }
    @Override public void setResolvedSkinId(String skinId) { state.resolvedSkinId = skinId; }
    @Override public void clearRemoteSkins() { state.remoteSkins.clear(); }
    @Override public void refreshSelection() { }
    @Override public void populateCards() { }
    @Override public LauncherUiKit uiKit() { return new LauncherUiKit(Color.WHITE, Color.GRAY); }
}
