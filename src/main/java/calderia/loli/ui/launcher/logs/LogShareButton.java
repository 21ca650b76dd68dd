/*
 * Puts a button in the launcher's log view that uploads the current log and copies the result to
 * the clipboard. A click shows a "working" status, runs LogShareService.share() through
 * BackgroundTaskSupport so the UI thread is not blocked, then hands the result back with
 * Platform.runLater. Clipboard writes and status updates therefore happen on the JavaFX
 * application thread. The Host supplies the translations, the text colour and the status line.
 */
package calderia.loli.ui.launcher.logs;

import javafx.application.Platform;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

import calderia.loli.launcher.debug.LogShareService;
import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.utils.BackgroundTaskSupport;

public final class LogShareButton {
    private static final int ACTION_BUTTON_SIZE = 78;

    private final Host host;

    public LogShareButton(Host host) {
        this.host = host;
    }

    public AnchorPane createShareActionButton() {
        return LauncherButtons.iconButton(
                UISettings.colorStyle.getSwitch().simple,
                ACTION_BUTTON_SIZE,
                ACTION_BUTTON_SIZE,
                LauncherButtons.shareLogGlyph(host.launcherTextColor()),
                host.tr("ui.logs.share.tooltip"),
                event -> shareLog()
        );
    }

    /**
     * The status is set before the background task starts, so the user sees feedback even if the
     * upload takes a long time.
     */
    private void shareLog() {
        host.setShareStatus(host.tr("ui.logs.share.working"), false);
        BackgroundTaskSupport.startDaemon("log-share", () -> {
            LogShareService.ShareResult result = LogShareService.share();
            // The clipboard and the UI nodes may only be touched on the FX thread, so the result
            // is marshalled back rather than applied on the worker thread.
            Platform.runLater(() -> applyResult(result));
        });
    }

    /**
     * Prefers a link, then non-blank raw text, and otherwise reports failure with the error flag
     * set.
     */
    private void applyResult(LogShareService.ShareResult result) {
        if (result.hasLink()) {
            copyToClipboard(result.url());
            host.setShareStatus(host.tr("ui.logs.share.copied_link"), false);
            return;
        }
        if (result.text() != null && !result.text().isBlank()) {
            copyToClipboard(result.text());
            host.setShareStatus(host.tr("ui.logs.share.copied_text"), false);
            return;
        }
        host.setShareStatus(host.tr("ui.logs.share.failed"), true);
    }

    /**
     * Replaces the whole system clipboard content with one plain-text string.
     */
    private static void copyToClipboard(String value) {
        ClipboardContent content = new ClipboardContent();
        content.putString(value);
        Clipboard.getSystemClipboard().setContent(content);
    }

    public interface Host {
        LauncherUiKit uiKit();

        Color launcherTextColor();

        String tr(String key, Object... args);

        void setShareStatus(String message, boolean error);
    }
}
