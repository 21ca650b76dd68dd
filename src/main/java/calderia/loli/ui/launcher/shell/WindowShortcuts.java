/*
 * Installs scene-level key filters for window shortcuts: F11 or Alt+Enter toggles fullscreen,
 * Escape leaves it, Shortcut+W or Shortcut+Q closes the window, and Shortcut+M minimizes unless
 * the host is a utility window.
 */
package calderia.loli.ui.launcher.shell;

import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public final class WindowShortcuts {
    private final Host host;
    /**
     * Key that last triggered a toggle, held until that key is released so repeated key-pressed
     * events from holding it down do not toggle again.
     */
    private KeyCode toggleShortcutKey;

    public WindowShortcuts(Host host) {
        this.host = host;
    }

    public void install(Scene scene) {
        // Event filters run before handlers on the scene's nodes, and consuming the event stops it
        // from reaching them.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, this::handlePressed);
        scene.addEventFilter(KeyEvent.KEY_RELEASED, this::handleReleased);
    }

    private void handlePressed(KeyEvent event) {
        if (event == null) {
            return;
        }

        if (event.getCode() == KeyCode.F11 || (event.getCode() == KeyCode.ENTER && event.isAltDown())) {
            if (this.toggleShortcutKey == event.getCode()) {
                event.consume();
                return;
            }
            this.toggleShortcutKey = event.getCode();
            this.host.toggleFullscreenAnimated();
            event.consume();
            return;
        }

        // Escape acts only while expanded, so it can only switch back to windowed.
        if (event.getCode() == KeyCode.ESCAPE && this.host.isExpanded()) {
            if (this.toggleShortcutKey == event.getCode()) {
                event.consume();
                return;
            }
            this.toggleShortcutKey = event.getCode();
            this.host.toggleFullscreenAnimated();
            event.consume();
            return;
        }

        if (event.isShortcutDown() && (event.getCode() == KeyCode.W || event.getCode() == KeyCode.Q)) {
            this.host.closeWindow();
            event.consume();
            return;
        }

        if (!this.host.isUtility() && event.isShortcutDown() && event.getCode() == KeyCode.M) {
            this.host.minimizeAnimated();
            event.consume();
        }
    }

    private void handleReleased(KeyEvent event) {
        if (event == null) {
            return;
        }

        // Releasing a different key leaves the remembered toggle key in place.
        if (this.toggleShortcutKey != null && this.toggleShortcutKey == event.getCode()) {
            this.toggleShortcutKey = null;
        }
    }

    public interface Host {
        boolean isExpanded();
        boolean isUtility();
        void toggleFullscreenAnimated();
        void closeWindow();
        void minimizeAnimated();
    }

}
