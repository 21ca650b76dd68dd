/*
 * Flips a card preview between its front and back images by squeezing the preview stack's
 * horizontal scale to 0.08, swapping which image is opaque at the narrowest point, then widening
 * it back to 1 over 260 ms. Per-card state lives in the stack's properties map: the running
 * Timeline and a flag for which face is showing. initialize puts the card on its front face before
 * any flip.
 */
package calderia.loli.ui.launcher.wardrobe.card;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

public final class WardrobeCardFlipAnimator {
    private static final int CARD_FLIP_DURATION_MS = 260;
    private static final String CARD_FLIP_ANIMATION_KEY = "wardrobeCardFlipAnimation";
    private static final String CARD_SHOWING_BACK_KEY = "wardrobeCardShowingBack";

    private WardrobeCardFlipAnimator() {
    }

    public static void initialize(StackPane previewStack, ImageView front, ImageView back) {
        back.setOpacity(0);
        setCardVisuals(previewStack, front, back, false);
    }

    public static void animateCard(StackPane previewStack, ImageView front, ImageView back, boolean showBack) {
        // Any flip still running is stopped first, so two timelines never drive the same scale at
        // once. A stopped Timeline does not fire its finish handler.
        Object existingAnimation = previewStack.getProperties().remove(CARD_FLIP_ANIMATION_KEY);
        if (existingAnimation instanceof Timeline timeline) timeline.stop();

        // The face currently showing is read from opacity or the stored flag, then written back so
        // the images and the flag agree before a new timeline starts.
        boolean currentShowingBack = back.getOpacity() > front.getOpacity() || Boolean.TRUE.equals(previewStack.getProperties().get(CARD_SHOWING_BACK_KEY));
        setCardVisuals(previewStack, front, back, currentShowingBack);

        // The new flip starts from wherever the interrupted one left the scale, and never below
        // the 0.08 squeeze width.
        double currentScale = Math.max(0.08, previewStack.getScaleX());
        boolean alreadyShowingTarget = showBack ? back.getOpacity() >= 0.99 : front.getOpacity() >= 0.99;
        // When the target face is already showing at full width, the face is recorded and no
        // animation runs.
        if (alreadyShowingTarget && Math.abs(previewStack.getScaleX() - 1.0) < 0.01) {
            previewStack.getProperties().put(CARD_SHOWING_BACK_KEY, showBack);
            previewStack.setScaleX(1.0);
            return;
        }

        Timeline flipTimeline = buildFlipTimeline(previewStack, front, back, currentShowingBack, showBack, currentScale);
        flipTimeline.setOnFinished(event -> {
            previewStack.getProperties().remove(CARD_FLIP_ANIMATION_KEY);
            previewStack.setScaleX(1.0);
            setCardVisuals(previewStack, front, back, showBack);
        });
        previewStack.getProperties().put(CARD_FLIP_ANIMATION_KEY, flipTimeline);
        flipTimeline.play();
    }

    public static void setCardFace(StackPane previewStack, ImageView front, ImageView back, boolean showBack) {
        previewStack.setScaleX(1.0);
        setCardVisuals(previewStack, front, back, showBack);
    }

    private static Timeline buildFlipTimeline(StackPane previewStack, ImageView front, ImageView back, boolean currentShowingBack, boolean showBack, double currentScale) {
        // This branch covers an interrupted flip where the face already matches the target. For
        // example, if the mouse leaves at 60 ms while the front is still showing at a scale near
        // 0.5, the preview only widens back to 1 over 130 ms, with no swap.
        if (currentShowingBack == showBack) {
            return new Timeline(new KeyFrame(Duration.ZERO, new KeyValue(previewStack.scaleXProperty(), currentScale, Interpolator.LINEAR)), new KeyFrame(Duration.millis(CARD_FLIP_DURATION_MS / 2.0), new KeyValue(previewStack.scaleXProperty(), 1.0, Interpolator.EASE_BOTH)));
        }
        // Full flip: the scale goes from its current value to 0.08 by 130 ms, where this key
        // frame's handler swaps the opaque image, then out to 1 by 260 ms. Starting from scale 1,
        // the preview narrows, changes face when nearly edge-on, and widens again.
        return new Timeline(new KeyFrame(Duration.ZERO, new KeyValue(previewStack.scaleXProperty(), currentScale, Interpolator.LINEAR)), new KeyFrame(Duration.millis(CARD_FLIP_DURATION_MS / 2.0), event -> setCardVisuals(previewStack, front, back, showBack), new KeyValue(previewStack.scaleXProperty(), 0.08, Interpolator.EASE_BOTH)), new KeyFrame(Duration.millis(CARD_FLIP_DURATION_MS), new KeyValue(previewStack.scaleXProperty(), 1.0, Interpolator.EASE_BOTH)));
    }

    private static void setCardVisuals(StackPane previewStack, ImageView front, ImageView back, boolean showBack) {
        front.setOpacity(showBack ? 0 : 1);
        back.setOpacity(showBack ? 1 : 0);
        previewStack.getProperties().put(CARD_SHOWING_BACK_KEY, showBack);
    }
}
