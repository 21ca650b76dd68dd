/*
 * Creates the fixed-size cards of the wardrobe grid: an add card that runs an import callback, and
 * one card per skin. A skin card shows rendered front and back previews, flips them on hover,
 * equips the skin on click and can carry a delete button. All cards share the width and height
 * given at construction, along with the host's UI kit and translations. The preview pair comes
 * from the renderer, and switching between faces is left to WardrobeCardFlipAnimator.
 */
package calderia.loli.ui.launcher.wardrobe.card;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.theme.LauncherTheme;

public final class WardrobeCardFactory {
    /**
     * Combines the UI kit and translation callbacks that the cards need, so a single object can be
     * handed to the factory and to the delete button.
     */
    public interface Host extends UiKitProvider, TranslationProvider {
    }

    private final Host host;
    private final WardrobeCardPreviewRenderer previewRenderer;
    private final int cardWidth;
    private final int cardHeight;

    public WardrobeCardFactory(Host host, WardrobeCardPreviewRenderer previewRenderer, int cardWidth, int cardHeight) {
        this.host = host;
        this.previewRenderer = previewRenderer;
        this.cardWidth = cardWidth;
        this.cardHeight = cardHeight;
    }

    public StackPane createAddSkinCard(Runnable importAction) {
        StackPane addCard = new StackPane();
        addCard.setPrefSize(cardWidth, cardHeight);
        addCard.setMinSize(cardWidth, cardHeight);
        addCard.setMaxSize(cardWidth, cardHeight);
        addCard.setStyle(WardrobeCardStyles.addCardStyle(false));

        Label plus = host.uiKit().headerLabel("+");
        plus.setFont(host.uiKit().scaleFont(UISettings.fontStyle.bold, 40));
        plus.setTextFill(host.uiKit().titleColor());
        Label title = host.uiKit().secondaryLabel(host.tr("ui.wardrobe.add"));
        title.setFont(host.uiKit().scaleFont(UISettings.fontStyle.bold, 14));
        title.setTextFill(host.uiKit().bodyColor());
        title.setWrapText(true);
        title.setTextAlignment(TextAlignment.CENTER);
        title.setAlignment(Pos.CENTER);
        // The title wraps 14px in from each side. With a 160px card it wraps at 132px, while the
        // VBox holding it may grow to 140px.
        title.setMaxWidth(cardWidth - 28);
        VBox content = new VBox(4, plus, title);
        content.setAlignment(Pos.CENTER);
        content.setMaxWidth(cardWidth - 20);
        addCard.getChildren().add(content);
        addCard.setCursor(Cursor.HAND);
        addCard.setOnMouseEntered(event -> {
            addCard.setStyle(WardrobeCardStyles.addCardStyle(true));
            // Only the plus sign brightens on hover. The title colour is set back to the body
            // colour on both enter and exit.
            plus.setTextFill(LauncherTheme.TEXT_BRIGHT);
            title.setTextFill(host.uiKit().bodyColor());
        });
        addCard.setOnMouseExited(event -> {
            addCard.setStyle(WardrobeCardStyles.addCardStyle(false));
            plus.setTextFill(host.uiKit().titleColor());
            title.setTextFill(host.uiKit().bodyColor());
        });
        addCard.setOnMouseClicked(event -> importAction.run());
        host.uiKit().installLiftAnimation(addCard, 1.0, -2.0);
        return addCard;
    }

    public StackPane createSkinCard(SkinPreset skin, boolean selected, boolean removable, String tooltipText, Consumer<SkinPreset> equipAction, Consumer<SkinPreset> deleteAction) {
        // Both faces are rendered for the skin here. The front and back ImageViews sit in one
        // StackPane and are told apart only by their opacity, which the flip animator sets.
        SkinCardImages previews = previewRenderer.render(skin);
        ImageView front = WardrobeCardStyles.createCardPreview(previews.forward(), cardWidth, cardHeight);
        ImageView back = WardrobeCardStyles.createCardPreview(previews.backward(), cardWidth, cardHeight);
        StackPane previewStack = new StackPane(front, back);
        previewStack.setPadding(new Insets(4, 6, 0, 6));
        previewStack.setAlignment(Pos.CENTER);
        // The clip is built from the card size and keeps the preview within it, including while
        // the stack is being scaled horizontally during a flip.
        previewStack.setClip(WardrobeCardStyles.createCardClip(cardWidth, cardHeight));
        WardrobeCardFlipAnimator.initialize(previewStack, front, back);

        StackPane card = new StackPane(previewStack);
        card.setPrefSize(cardWidth, cardHeight);
        card.setMinSize(cardWidth, cardHeight);
        card.setMaxSize(cardWidth, cardHeight);
        card.setCursor(Cursor.HAND);
        card.setStyle(WardrobeCardStyles.cardStyle(selected, false));
        // The delete button is added after the preview stack so it is drawn on top. The delete
        // callback is only wired up when the card is removable.
        if (removable) WardrobeCardDeleteButton.addDeleteButton(card, host, skin, deleteAction);
        card.setOnMouseEntered(event -> {
            card.setStyle(WardrobeCardStyles.cardStyle(selected, true));
            // A selected card never flips on hover. Its exit branch below still snaps it back to
            // the front face at full width through setCardFace.
            if (!selected) WardrobeCardFlipAnimator.animateCard(previewStack, front, back, true);
        });
        card.setOnMouseExited(event -> {
            card.setStyle(WardrobeCardStyles.cardStyle(selected, false));
            if (!selected) WardrobeCardFlipAnimator.animateCard(previewStack, front, back, false);
            else WardrobeCardFlipAnimator.setCardFace(previewStack, front, back, false);
        });
        card.setOnMouseClicked(event -> {
            // Clicking a card that was selected when it was built does nothing, so the equip
            // callback only receives skins from unselected cards.
            if (!selected) equipAction.accept(skin);
        });
        host.uiKit().installLiftAnimation(card, 1.0, -2.0);
        return card;
    }
}
