package calderia.loli.launcher.update.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import calderia.loli.utils.files.AtomicFileSupport;
import calderia.loli.utils.files.FileHashSupport;

/**
 * Applies the update artifact and schedules the external swap/restart work.
 */
public final class UpdateApplier {
    private UpdateApplier() {
    }

    /**
     * Builds the Windows helper script that replaces the launcher JAR after the current process exits.
     */
    static String buildWindowsReplaceAndRestartScript(Path sourceJar, Path targetJar, Path launcherExecutable, long currentProcessId) {
        String newline = "\r\n";
        String currentProcessIdText = Long.toString(currentProcessId);
        // Keeping the temp copy beside the target keeps the final move within one directory, e.g.
        // launcher.jar becomes launcher.jar.tmp.
        Path tempTargetJar = targetJar.resolveSibling(targetJar.getFileName() + ".tmp");
        Path errorLog = targetJar.resolveSibling("wlauncher-update-error.log");
        // Single quotes are doubled because this path sits inside a single-quoted PowerShell
        // string in the script below.
        String escapedLauncherExecutable = launcherExecutable.toString().replace("'", "''");
        // The script polls once a second until the given PID is gone. It then force-stops every
        // WLauncher.exe whose path matches, and retries copy plus move up to 90 times, one second
        // apart. On success it deletes the source jar, restarts the launcher and deletes itself.
        // On failure it appends to the error log and still restarts. The trailing empty element
        // ends the script with CRLF. The script is written in UTF-8, so it switches cmd to code
        // page 65001 before any line that holds a path.
        return String.join(newline,
                "@echo off",
                "chcp 65001 >nul",
                "setlocal",
                "set attempts=0",
                ":wait_launcher",
                "tasklist /FI \"PID eq " + currentProcessIdText + "\" | findstr /I /C:\"" + currentProcessIdText + "\" >nul",
                "if not errorlevel 1 (",
                "  timeout /t 1 /nobreak >nul",
                "  goto wait_launcher",
                ")",
                "powershell -NoProfile -ExecutionPolicy Bypass -Command \"Get-CimInstance Win32_Process -Filter 'Name = ''WLauncher.exe''' | Where-Object { $_.ExecutablePath -ieq '" + escapedLauncherExecutable + "' } | ForEach-Object { Stop-Process -Id $_.ProcessId -Force -ErrorAction SilentlyContinue }\" >nul 2>nul",
                ":apply",
                "set /a attempts+=1",
                "if %attempts% GTR 90 goto failed",
                "del /f /q \"" + tempTargetJar + "\" >nul 2>nul",
                "copy /Y \"" + sourceJar + "\" \"" + tempTargetJar + "\" >nul 2>nul",
                "if errorlevel 1 (",
                "  timeout /t 1 /nobreak >nul",
                "  goto apply",
                ")",
                "move /Y \"" + tempTargetJar + "\" \"" + targetJar + "\" >nul 2>nul",
                "if errorlevel 1 (",
                "  timeout /t 1 /nobreak >nul",
                "  goto apply",
                ")",
                "del /f /q \"" + sourceJar + "\" >nul 2>nul",
                "start \"\" \"" + launcherExecutable + "\"",
                "del /f /q \"%~f0\" >nul 2>nul",
                "exit /b 0",
                ":failed",
                "echo Failed to apply launcher update after %attempts% attempts. Source: " + sourceJar + " Target: " + targetJar + ">> \"" + errorLog + "\"",
                "start \"\" \"" + launcherExecutable + "\"",
                "del /f /q \"%~f0\" >nul 2>nul",
                "");
    }

    static String calculateSha256(Path file) throws Exception {
        return FileHashSupport.sha256(file);
    }

    static void waitUntilTargetCanBeReplaced(Path sourceJar, Path targetJar) throws Exception {
        Exception lastFailure = null;
        // 90 attempts with a one-second sleep matches the helper script's budget of about 90
        // seconds.
        for (int attempt = 1; attempt <= 90; attempt++) {
            Path tempTarget = null;
            try {
                tempTarget = AtomicFileSupport.createSiblingTempFile(targetJar, ".tmp");
                Files.copy(sourceJar, tempTarget, StandardCopyOption.REPLACE_EXISTING);
                AtomicFileSupport.replace(tempTarget, targetJar);
                return;
            } catch (Exception exception) {
                lastFailure = exception;
                // tempTarget stays null when creating the temp file failed. Otherwise it is
                // removed so failed attempts leave no partial copies.
                if (tempTarget != null) {
                    Files.deleteIfExists(tempTarget);
                }
                Thread.sleep(1_000L);
            }
        }
        // The cause is the exception from the last attempt only.
        throw new IOException("Timed out while replacing launcher jar: " + targetJar, lastFailure);
    }

    /**
     * Starts a helper process without waiting for it.
     */
    static void startDetachedProcess(List<String> command, Path workingDirectory) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command);
        if (workingDirectory != null) {
            builder.directory(workingDirectory.toFile());
        }
        // The returned Process is neither kept nor waited for, so the helper can outlive this JVM.
        builder.start();
    }
}
