/*
 * Shared mutable handles to the accounts screen's widgets, left null until AccountsView builds
 * them.
 */
package calderia.loli.ui.launcher.accounts.state;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public final class AccountsState {
    public Label feedbackLabel;
    public VBox onboardingContainer;
    public VBox accountContainer;
}
