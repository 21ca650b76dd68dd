/*
 * Fills the shared WardrobeState with built-in skins from WardrobeBuiltInSkinLoader. Each loaded
 * preset goes into the skin list, and its image goes into the image cache under the preset id. If
 * nothing loads, a single translated fallback preset is added, so the list is never empty once
 * initialize returns.
 */
package calderia.loli.ui.launcher.wardrobe.controller;

import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.wardrobe.data.WardrobeBuiltInSkinLoader;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;

public final class WardrobeBuiltInSkins {

    private final WardrobeState state;
    private final WardrobeBuiltInSkinLoader skinLoader;
    private final TranslationProvider translationProvider;

    public WardrobeBuiltInSkins(WardrobeState state,
                                WardrobeBuiltInSkinLoader skinLoader,
                                TranslationProvider translationProvider) {
        this.state = state;
        this.skinLoader = skinLoader;
        this.translationProvider = translationProvider;
    }

    /**
     * Does nothing once any skin is present, so repeated calls do not add duplicates; this also
     * means built-in skins are skipped if other code filled the list first.
     */
    public void initialize() {
        if (!this.state.skins.isEmpty()) {
            return;
        }
        this.skinLoader.load().forEach(skin -> {
            this.state.skins.add(skin.preset());
            this.state.imageCache.put(skin.preset().id(), skin.image());
        });
        if (this.state.skins.isEmpty()) {
            this.state.skins.add(new SkinPreset("fallback-default", translationProvider.tr("ui.wardrobe.skin.default"), null, null, false, false));
        }
    }
}
