/*
 * Holder for settings-page controls, assigned by the view while it builds the page.
 */
package calderia.loli.ui.launcher.settings.state;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public final class SettingsState {
    public Label runtimeStatusLabel;
    public VBox runtimesList;
    public Label feedbackLabel;
}
