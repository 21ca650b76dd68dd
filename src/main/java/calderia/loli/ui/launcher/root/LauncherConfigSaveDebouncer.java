/*
 * Bursts of save requests collapse into one save: each request restarts a 420 ms JavaFX pause, and
 * only when it runs out is LauncherConfigService.saveAll started as a background daemon task.
 */
package calderia.loli.ui.launcher.root;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.util.Duration;

import calderia.loli.launcher.config.LauncherConfigService;
import calderia.loli.utils.BackgroundTaskSupport;

final class LauncherConfigSaveDebouncer {
    private final PauseTransition debounce = new PauseTransition(Duration.millis(420));

    LauncherConfigSaveDebouncer() {
        this.debounce.setOnFinished(event -> saveInBackground());
    }

    void requestSave() {
        if (Platform.isFxApplicationThread()) {
            debounce.playFromStart();
            return;
        }
        // Animations belong to the FX thread, so callers on other threads queue the restart there.
        Platform.runLater(debounce::playFromStart);
    }

    private void saveInBackground() {
        BackgroundTaskSupport.startDaemon("launcher-config-save", LauncherConfigService::saveAll);
    }
}
