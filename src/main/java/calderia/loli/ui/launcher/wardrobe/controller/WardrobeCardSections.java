/*
 * Groups the selected skin with the saved and default skin lists shown on the page.
 */
package calderia.loli.ui.launcher.wardrobe.controller;

import java.util.List;

import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;

public record WardrobeCardSections(SkinPreset selected, List<SkinPreset> savedSkins, List<SkinPreset> defaultSkins) {
}
