package calderia.loli.ui.launcher.callbacks;

import javafx.scene.layout.AnchorPane;

/** Enables or disables one styled action button and updates its visible opacity. */
@FunctionalInterface
public interface ActionButtonInteractivitySetter {
    /** Applies interactive state to a styled button pane. */
    void setActionButtonInteractive(AnchorPane button, boolean interactive, double interactiveOpacity);
}
