/*
 * Rebuilds the saved and default card grids in WardrobeState from the current skin lists.
 * resolveCardSections splits and sorts the skins, populateCards clears both grids and adds an
 * add-skin card followed by one card per skin, and the host then redoes the grid layout. Card
 * callbacks go to WardrobeSkinActions, and names and the selected skin come from
 * WardrobeSkinResolver.
 */
package calderia.loli.ui.launcher.wardrobe.controller;

import java.util.Comparator;
import java.util.List;

import javafx.scene.layout.StackPane;

import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.wardrobe.card.WardrobeCardFactory;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;

public final class WardrobeCards {

    /**
     * Supplies the account used to pick the selected skin, and the layout refresh run after the
     * grids change.
     */
    public interface Host extends UiKitProvider, TranslationProvider {
        Account resolveAccount();

        void refreshGridLayout();
    }

    private final Host host;
    private final WardrobeState state;
    private final WardrobeCardFactory cardFactory;
    private final WardrobeRemoteSkinCoordinator remoteSkinCoordinator;
    private final WardrobeSkinResolver skinResolver;
    private final WardrobeSkinActions actionController;

    public WardrobeCards(Host host,
                         WardrobeState state,
                         WardrobeCardFactory cardFactory,
                         WardrobeRemoteSkinCoordinator remoteSkinCoordinator,
                         WardrobeSkinResolver skinResolver,
                         WardrobeSkinActions actionController) {
        this.host = host;
        this.state = state;
        this.cardFactory = cardFactory;
        this.remoteSkinCoordinator = remoteSkinCoordinator;
        this.skinResolver = skinResolver;
        this.actionController = actionController;
    }

    /**
     * Returns quietly if either grid is still null, for example before the page is built. The
     * grids are cleared first, so each call replaces the cards instead of adding to them.
     */
    public void populateCards() {
        if (this.state.savedGrid == null || this.state.defaultGrid == null) {
            return;
        }

        this.state.savedGrid.getChildren().clear();
        this.state.defaultGrid.getChildren().clear();

        WardrobeCardSections sections = resolveCardSections();
        SkinPreset selected = sections.selected();
        List<SkinPreset> savedSkins = sections.savedSkins();
        List<SkinPreset> defaultSkins = sections.defaultSkins();

        // The add-skin card is always first in the saved grid, even when there are no saved skins
        // and the empty-state paragraph follows it.
        this.state.savedGrid.getChildren().add(renderAddSkinCard());

        if (savedSkins.isEmpty()) {
            this.state.savedGrid.getChildren().add(this.host.uiKit().paragraph(this.host.tr("ui.wardrobe.empty.saved")));
        } else {
            // The selected mark uses equals, so exactly the card whose preset equals the resolved
            // skin is highlighted, and none if nothing matches.
            savedSkins.forEach(skin -> this.state.savedGrid.getChildren().add(renderWardrobeCard(skin, skin.equals(selected))));
        }
        if (defaultSkins.isEmpty()) {
            this.state.defaultGrid.getChildren().add(this.host.uiKit().paragraph(this.host.tr("ui.wardrobe.empty.default")));
        } else {
            defaultSkins.forEach(skin -> this.state.defaultGrid.getChildren().add(renderWardrobeCard(skin, skin.equals(selected))));
        }
        this.host.refreshGridLayout();
    }

    private StackPane renderAddSkinCard() {
        return this.cardFactory.createAddSkinCard(this.actionController::importSkin);
    }

    private StackPane renderWardrobeCard(SkinPreset skin, boolean selected) {
        // Only a custom skin that is not a built-in remote skin gets the delete option.
        return this.cardFactory.createSkinCard(
            skin,
            selected,
            skin.custom() && !this.remoteSkinCoordinator.isBuiltInRemoteSkin(skin),
            this.skinResolver.formatWardrobeSkinName(skin),
            this.actionController::equipSkin,
            this.actionController::deleteSkin
        );
    }

    /**
     * Saved skins are the remote skins that are not built-in; default skins are the local skins
     * that are not custom. Both lists are sorted by name without regard to case, so "alex", "Bob",
     * "carl" keep that order. For default skins with equal names, the false-before-true order of
     * Boolean puts the classic one before the slim one.
     */
    private WardrobeCardSections resolveCardSections() {
        SkinPreset selected = this.skinResolver.resolveWardrobeSkin(this.host.resolveAccount());
        List<SkinPreset> savedSkins = this.state.remoteSkins.stream()
            .filter(skin -> !this.remoteSkinCoordinator.isBuiltInRemoteSkin(skin))
            .sorted(Comparator.comparing(SkinPreset::name, String.CASE_INSENSITIVE_ORDER))
            .toList();
        List<SkinPreset> defaultSkins = this.state.skins.stream()
            .filter(skin -> !skin.custom())
            .sorted(Comparator.comparing(SkinPreset::name, String.CASE_INSENSITIVE_ORDER).thenComparing(SkinPreset::slim))
            .toList();
        return new WardrobeCardSections(selected, savedSkins, defaultSkins);
    }
}
