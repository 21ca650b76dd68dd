/*
 * Keeps the skin preview and the slim/classic model choice in step with the skin resolved for the
 * current account. refreshSelection asks WardrobeSkinResolver for the skin, turns auto-detection
 * back on when the skin id changes, stores the id in WardrobeState and renders the skin.
 * setModelType is the manual override: it turns auto-detection off and schedules a refresh.
 * removeSkinFromCaches trims the image and card preview caches in the state for one skin.
 */
package calderia.loli.ui.launcher.wardrobe.controller;

import java.util.Objects;

import javafx.application.Platform;
import javafx.scene.image.Image;

import moe.briroto.minecraft.skin.fx.SkinHelper;

import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;

public final class WardrobeSelection {
    private final Host host;
    private final WardrobeState state;
    private final WardrobeSkinResolver skinResolver;

    public WardrobeSelection(Host host, WardrobeState state, WardrobeSkinResolver skinResolver) {
        this.host = host;
        this.state = state;
        this.skinResolver = skinResolver;
    }

    public void setModelType(boolean slim) {
        // A click counts as a change even when the value is the same if auto mode was on, so a
        // refresh still follows once auto mode is switched off.
        boolean changed = state.slimModelType != slim || state.modelTypeAuto;
        state.modelTypeAuto = false;
        state.slimModelType = slim;
        host.refreshModelTypeButtons();
        if (changed) {
            // The refresh is deferred to a later FX pulse, after the buttons have been updated.
            Platform.runLater(this::refreshSelection);
        }
    }

    public void refreshSelection() {
        SkinPreset skin = skinResolver.resolveWardrobeSkin(host.resolveAccount());
        String nextSkinId = skin == null ? null : skin.id();
        // The comparison is null-safe: going from no skin to no skin is not a change, so a manual
        // model choice survives.
        boolean skinChanged = !Objects.equals(state.resolvedSkinId, nextSkinId);
        syncModelTypeFromSkin(skin, skinChanged);
        state.resolvedSkinId = nextSkinId;
        applySkinToPreview(skin);
    }

    /**
     * forceAuto turns detection back on. While auto mode is off the manual choice stands and the
     * buttons are left alone; while it is on, the buttons are refreshed whether or not the value
     * changed.
     */
    public void syncModelTypeFromSkin(SkinPreset skin, boolean forceAuto) {
        if (forceAuto) {
            state.modelTypeAuto = true;
        }
        if (!state.modelTypeAuto) {
            return;
        }

        boolean detectedSlim = skinResolver.resolveAutoSlimModel(skin);
        if (state.slimModelType == detectedSlim) {
            host.refreshModelTypeButtons();
            return;
        }

        state.slimModelType = detectedSlim;
        host.refreshModelTypeButtons();
    }

    public void applySkinToPreview(SkinPreset skin) {
        if (state.preview == null || skin == null) {
            return;
        }
        Image skinImage = skinResolver.loadSkinImage(skin);
        // Images that fail to load or that SkinHelper does not accept as a skin texture only set
        // an error status, and the preview keeps its previous skin.
        if (skinImage == null || skinImage.isError() || !SkinHelper.isSkin(skinImage)) {
            host.setStatus(host.tr("ui.wardrobe.status.render_failed"), true);
            return;
        }
        state.preview.applySkin(skinImage, skinResolver.resolveModelTypeForRendering(skin));
    }

    public void removeSkinFromCaches(String skinId) {
        state.imageCache.remove(skinId);
        // Card preview keys begin with the skin id and a colon, so every variant of that skin is
        // dropped. The colon keeps id "a1" from removing "a10:" entries.
        state.cardPreviewCache.keySet().removeIf(key -> key.startsWith(skinId + ":"));
    }

    public String resolvedSkinId() {
        return state.resolvedSkinId;
    }

    public void setResolvedSkinId(String skinId) {
        state.resolvedSkinId = skinId;
    }

    public interface Host {
        Account resolveAccount();

        String tr(String key, Object... args);

        void refreshModelTypeButtons();

        void setStatus(String statusText, boolean error);
    }
}
