/*
 * Shows a status message through the host and animates the status label: fade in over 180 ms, hold
 * 2.4 s, fade out over 280 ms, then clear the message. The running animation lives in
 * state.statusTransition, so each call stops the previous one before starting; null or blank text
 * clears the message at once.
 */
package calderia.loli.ui.launcher.wardrobe.controller;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.util.Duration;

import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;

public final class WardrobeStatusTransition {
    private WardrobeStatusTransition() {
    }

    public static void setStatus(WardrobeState state, MessageHost host, String text, boolean error) {
        // Without a label there is nothing to animate, and the host message is left as it was.
        if (state.statusLabel == null) return;
        // Stopping the old sequence before replacing it keeps its onFinished handler from running
        // later and clearing the new message.
        if (state.statusTransition != null) {
            state.statusTransition.stop();
            state.statusTransition = null;
        }

        boolean hasText = text != null && !text.isBlank();
        if (!hasText) {
            // Opacity is reset because a stopped animation may have left the label partly faded.
            state.statusLabel.setOpacity(1);
            host.setMessage("", false);
            return;
        }

        // Fade the message in, hold it, then fade out and clear it
        host.setMessage(text, error);
        state.statusLabel.setOpacity(0);
        FadeTransition fadeIn = new FadeTransition(Duration.millis(180), state.statusLabel);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);
        fadeIn.setInterpolator(Interpolator.EASE_BOTH);
        PauseTransition hold = new PauseTransition(Duration.millis(2400));
        FadeTransition fadeOut = new FadeTransition(Duration.millis(280), state.statusLabel);
        fadeOut.setFromValue(1);
        fadeOut.setToValue(0);
        fadeOut.setInterpolator(Interpolator.EASE_BOTH);
        state.statusTransition = new SequentialTransition(fadeIn, hold, fadeOut);
        // After the fade out, opacity returns to 1 and the message is cleared; a full run takes
        // 180 + 2400 + 280 = 2860 ms.
        state.statusTransition.setOnFinished(event -> {
            state.statusLabel.setOpacity(1);
            host.setMessage("", false);
            state.statusTransition = null;
        });
        state.statusTransition.playFromStart();
    }

    /**
     * Receives the text and error flag; an empty string with false is sent to clear the message.
     */
    public interface MessageHost {
        void setMessage(String message, boolean error);
    }
}
