/*
 * Mutable holder for the summary label, status label and card list that the view creates and then
 * updates.
 */
package calderia.loli.ui.launcher.mods.state;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public final class OptionalModsState {
    public Label summaryLabel;
    public Label statusLabel;
    public VBox list;
}
