package calderia.loli.launcher.debug;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.utils.functions.ExceptionUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;

/**
 * Gathers the logs a user shares. There is no upload endpoint, so the result is the text of the
 * launcher's log file (the "File" appender of log4j2.xml) and of the game's logs/latest.log, and
 * never a link.
 */
public final class LogShareService {
    private static final Logger logger = LogManager.getLogger(LogShareService.class);
    private static final String LAUNCHER_LOG_APPENDER = "File";

    private LogShareService() {
    }

    /**
     * Files that are missing or unreadable are left out; with none left the text is null.
     */
    public static ShareResult share() {
        StringBuilder text = new StringBuilder();
        appendLog(text, launcherLogFile());
        appendLog(text, FileSettings.standardRoot == null ? null : new File(new File(FileSettings.standardRoot, "logs"), "latest.log"));
        return new ShareResult(null, text.isEmpty() ? null : text.toString());
    }

    private static File launcherLogFile() {
        try {
            Appender appender = LoggerContext.getContext(false).getConfiguration().getAppender(LAUNCHER_LOG_APPENDER);
            return appender instanceof FileAppender fileAppender ? new File(fileAppender.getFileName()) : null;
        } catch (Exception e) {
            logger.warn("Launcher log file is unknown: {}", ExceptionUtils.getMessages(e));
            return null;
        }
    }

    private static void appendLog(StringBuilder text, File file) {
        if (file == null || !file.isFile()) {
            return;
        }
        try {
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (!text.isEmpty()) {
                text.append(System.lineSeparator());
            }
            text.append("===== ").append(file.getAbsolutePath()).append(" =====").append(System.lineSeparator()).append(content);
        } catch (Exception e) {
            logger.warn("Failed to read log {}: {}", file, ExceptionUtils.getMessages(e));
        }
    }

    public record ShareResult(String url, String text) {
        public boolean hasLink() {
            return url != null && !url.isBlank();
        }
    }
}
