/*
 * Mutable state shared by the wardrobe page: skin lists, image and card caches, per-account
 * choices, and references to UI nodes. WardrobeView.buildOverview assigns the node fields, so they
 * stay null until it runs. All fields are public, and only builtInModelFixInFlight is wrapped for
 * synchronized access.
 */
package calderia.loli.ui.launcher.wardrobe.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javafx.animation.SequentialTransition;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.TilePane;

import calderia.loli.ui.launcher.wardrobe.card.SkinCardImages;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.preview.WardrobePreviewCanvas;

public final class WardrobeState {
    public final List<SkinPreset> skins = new ArrayList<>();
    public final List<SkinPreset> remoteSkins = new ArrayList<>();
    public final Map<String, Image> imageCache = new HashMap<>();
    public final Map<String, SkinCardImages> cardPreviewCache = new HashMap<>();
    public final Map<UUID, SkinPreset> accountSelection = new HashMap<>();
    /**
     * Each add, remove or contains call is synchronized; iterating over it still needs a manual
     * lock on the set.
     */
    public final Set<String> builtInModelFixInFlight = Collections.synchronizedSet(new HashSet<>());
    public Label statusLabel;
    public AnchorPane classicModelButton;
    public AnchorPane slimModelButton;
    public ScrollPane cardsScroll;
    public BorderPane cardsColumn;
    public TilePane savedGrid;
    public TilePane defaultGrid;
    public WardrobePreviewCanvas preview;

    /**
     * Read by WardrobeView.refreshModelTypeButtons; false highlights the classic button.
     */
    public boolean slimModelType;
    /**
     * Starts true, unlike slimModelType, which starts false.
     */
    public boolean modelTypeAuto = true;

    public String resolvedSkinId;
    public String activeRemoteSkinId;
    public String fallbackSkinId;
    public SequentialTransition statusTransition;
}
