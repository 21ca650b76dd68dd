/*
 * Builds the small round X button that sits in the top-right corner of a removable card. It swaps
 * its own style and the style of its two slashes on hover, shows a translated tooltip, and on
 * click passes the card's skin to the delete callback. The press and click are kept from reaching
 * the card underneath.
 */
package calderia.loli.ui.launcher.wardrobe.card;

import java.util.function.Consumer;

import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import calderia.loli.ui.launcher.components.LauncherTooltips;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;

public final class WardrobeCardDeleteButton {
    private WardrobeCardDeleteButton() {
    }

    /**
     * The button is added as the card's last child, so the StackPane draws it above the preview.
     * The 8px top and right margins inset it from the corner.
     */
    public static StackPane addDeleteButton(StackPane card, WardrobeCardFactory.Host host, SkinPreset skin, Consumer<SkinPreset> deleteAction) {
        StackPane deleteButton = createDeleteButton(host, skin, deleteAction);
        StackPane.setAlignment(deleteButton, Pos.TOP_RIGHT);
        StackPane.setMargin(deleteButton, new Insets(8, 8, 0, 0));
        card.getChildren().add(deleteButton);
        return deleteButton;
    }

    private static StackPane createDeleteButton(WardrobeCardFactory.Host host, SkinPreset skin, Consumer<SkinPreset> deleteAction) {
        Region slashA = createDeleteSlash(45);
        Region slashB = createDeleteSlash(-45);
        StackPane glyph = new StackPane(slashA, slashB);
        glyph.setMouseTransparent(true);

        StackPane deleteButton = new StackPane(glyph);
        // Pref, min and max are all pinned to 22 because a StackPane stretches resizable children
        // up to their max size. Without the max, the button would fill the whole card.
        deleteButton.setPrefSize(22, 22);
        deleteButton.setMinSize(22, 22);
        deleteButton.setMaxSize(22, 22);
        deleteButton.setCursor(Cursor.HAND);
        deleteButton.setStyle(WardrobeCardStyles.deleteButtonStyle(false));
        LauncherTooltips.install(deleteButton, host.tr("ui.wardrobe.delete"));
        deleteButton.setOnMouseEntered(event -> {
            deleteButton.setStyle(WardrobeCardStyles.deleteButtonStyle(true));
            WardrobeCardStyles.applyDeleteSlashStyle(slashA, true);
            WardrobeCardStyles.applyDeleteSlashStyle(slashB, true);
        });
        deleteButton.setOnMouseExited(event -> {
            deleteButton.setStyle(WardrobeCardStyles.deleteButtonStyle(false));
            WardrobeCardStyles.applyDeleteSlashStyle(slashA, false);
            WardrobeCardStyles.applyDeleteSlashStyle(slashB, false);
        });
        // These filters consume press, release and click on the button, so none of them bubble up
        // to the card. The card's click handler would otherwise also equip the skin being deleted.
        deleteButton.addEventFilter(MouseEvent.MOUSE_PRESSED, Event::consume);
        deleteButton.addEventFilter(MouseEvent.MOUSE_RELEASED, Event::consume);
        deleteButton.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            event.consume();
            deleteAction.accept(skin);
        });
        return deleteButton;
    }

    private static Region createDeleteSlash(double rotate) {
        Region slash = new Region();
        // Two 11 by 2.2 bars turned +45 and -45 degrees cross to draw the X. The pinned sizes stop
        // the glyph pane from stretching them.
        slash.setPrefSize(11, 2.2);
        slash.setMinSize(11, 2.2);
        slash.setMaxSize(11, 2.2);
        slash.setRotate(rotate);
        slash.setMouseTransparent(true);
        WardrobeCardStyles.applyDeleteSlashStyle(slash, false);
        return slash;
    }
}
