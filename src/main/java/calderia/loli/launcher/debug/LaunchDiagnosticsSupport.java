/*
 * Builds one plain-text report per launch and later appends the game's exit to it.
 * writeLaunchDiagnostics gathers context lines, the command-line description and each critical
 * file's details, then writes them in UTF-8 under the state directory of the current standardRoot.
 * appendExitDiagnostics finds that file again through the arguments' diagnosticsFile, so the
 * report has to exist before the exit can be added.
 */
package calderia.loli.launcher.debug;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import calderia.loli.launcher.app.LauncherMetadata;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.launch.ProcessListener;
import calderia.loli.minecraft.launch.args.LaunchArguments;
import calderia.loli.utils.functions.ExceptionUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes the debug report of one launch to &lt;launcher state&gt;/diagnostics/launch-&lt;time&gt;.txt:
 * the launch context, the command line (tokens masked) and the critical files; the exit of the
 * game is appended to the same file.
 */
final class LaunchDiagnosticsSupport {
    private static final Logger logger = LogManager.getLogger(LaunchDiagnosticsSupport.class);
    /**
     * Fixed-width fields down to milliseconds, so report names sort in time order and launches in
     * different milliseconds get different files.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private LaunchDiagnosticsSupport() {
    }

    static File writeLaunchDiagnostics(LaunchArguments arguments, boolean globalDebugEnabled) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add("WLauncher launch diagnostics");
        lines.add("time=" + LocalDateTime.now());
        lines.add("launcherVersion=" + LauncherMetadata.version);
        lines.add("globalDebug=" + globalDebugEnabled);
        // safe keeps each value on its own key=value line, so a line break in a version or player
        // name cannot start a false entry or section.
        lines.add("versionId=" + LaunchDiagnosticsValueSupport.safe(arguments.profile.version.id()));
        lines.add("minecraftVersion=" + LaunchDiagnosticsValueSupport.safe(arguments.profile.version.version()));
        lines.add("mainClass=" + LaunchDiagnosticsValueSupport.safe(arguments.profile.version.mainClass()));
        lines.add("gameDirectory=" + arguments.getDirectory().root.getAbsolutePath());
        lines.add("standardRoot=" + FileSettings.standardRoot.getAbsolutePath());
        lines.add("player=" + LaunchDiagnosticsValueSupport.safe(arguments.account.username()));
        lines.add("");
        lines.add("[commandline]");
        lines.addAll(LaunchDiagnosticsCommandlineSupport.describeCommandline(arguments.commandline));
        lines.add("");
        lines.add("[files]");
        // One block per entry of criticalFiles, in that map's iteration order.
        for (Map.Entry<String, File> entry : LaunchDiagnosticsFileSupport.criticalFiles(arguments).entrySet()) {
            LaunchDiagnosticsFileSupport.appendFileDetails(lines, entry.getKey(), entry.getValue());
        }

        // Follows standardRoot at call time, so a moved game directory moves its reports too.
        File directory = new File(FileSettings.launcherStateDirectory(), "diagnostics");
        Files.createDirectories(directory.toPath());
        File file = new File(directory, "launch-" + LocalDateTime.now().format(FILE_TIME) + ".txt");
        // Default options create the file or truncate an existing one; the directory was created
        // just above.
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        return file;
    }

    /**
     * Only for a launch that has a report; a failed write is logged, never thrown.
     */
    static void appendExitDiagnostics(ProcessListener listener) {
        // A listener without arguments, or arguments without a report, ends here with nothing
        // written.
        Optional<File> file = listener.arguments == null ? Optional.empty() : listener.arguments.diagnosticsFile();
        if (file.isEmpty()) {
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add("[exit]");
        lines.add("time=" + LocalDateTime.now());
        lines.add("pid=" + listener.processID);
        // exitValue is read only once isAlive is false; a listener called while the game still
        // runs records <running>.
        lines.add("exitCode=" + (listener.minecraftInstance.isAlive() ? "<running>" : String.valueOf(listener.minecraftInstance.exitValue())));
        try {
            // APPEND without CREATE: if the report was deleted since the launch, the write fails
            // and is logged instead of starting a new file holding only the exit block.
            Files.write(file.get().toPath(), lines, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        } catch (IOException e) {
            logger.warn("Failed to append exit diagnostics to {}: {}", file.get().getAbsolutePath(), ExceptionUtils.getMessages(e));
        }
    }
}
