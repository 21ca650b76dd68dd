/*
 * Runs the launcher's self-update. checkForUpdate fetches the current release under a deadline and
 * asks LauncherUpdatePolicy whether to update. downloadAndApply downloads the artifact into a temp
 * jar beside the running jar, verifies its SHA-256 and starts a detached helper. processArguments
 * is the entry point that helper uses when it is launched with the apply flag. On Windows with a
 * resolvable launcher executable the helper is a generated cmd script; otherwise the downloaded
 * jar itself is started, waits until the target can be replaced and restarts from it. Failures are
 * logged and turned into null or false, except on the apply path, which shows an error dialog.
 */
package calderia.loli.launcher.update.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JOptionPane;

import calderia.loli.launcher.app.LauncherMetadata;
import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.release.LauncherRelease;
import calderia.loli.utils.functions.ExceptionUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LauncherUpdateService {
    private static final Logger log = LogManager.getLogger(LauncherUpdateService.class);
    /**
     * processArguments expects exactly this flag followed by one target jar path, the same pair
     * requestUpdate appends to the helper command.
     */
    private static final String APPLY_UPDATE_ARGUMENT = "--apply-update-to";
    /**
     * Only looked up so that discardLegacyPendingUpdate can delete such a file from the app
     * directory.
     */
    private static final String WINDOWS_PENDING_UPDATE_JAR_NAME = "wlauncher-update-pending.jar";

    /**
     * Caps how long startup waits for the backend release lookup, here five seconds.
     */
    private static final long RELEASE_CHECK_DEADLINE_MILLIS = 5_000L;

    private LauncherUpdateService() {
    }

    /**
     * Returns true whenever the arguments form an apply request, whether applying succeeded or
     * not, and false for any other list, including null or extra arguments. For example
     * {"--apply-update-to", "C:\app\launcher.jar"} applies the update to that path.
     */
    public static boolean processArguments(String... args) {
        if (args != null && args.length == 2 && APPLY_UPDATE_ARGUMENT.equals(args[0])) {
            try {
                applyDownloadedUpdate(Path.of(args[1]));
            } catch (Exception e) {
                log.error("Failed to apply downloaded launcher update", e);
                showUpdateError(UpdateMessages.updateApplyFailedMessage(), e);
            }
            return true;
        }

        return false;
    }

    /**
     * Only acts on Windows. Every path, a successful delete or an error included, returns false.
     */
    public static boolean discardLegacyPendingUpdate() {
        if (!UpdateCommandBuilder.isWindows()) {
            return false;
        }

        try {
            Path currentJar = UpdateCommandBuilder.resolveCurrentJarPath();
            if (currentJar == null) {
                log.info("Pending launcher update check skipped: current launcher is not running from a packaged jar.");
                return false;
            }
            Path appDirectory = currentJar.getParent();
            // getParent is null for a single-element path, which leaves no directory to look in.
            if (appDirectory == null) {
                log.info("Pending launcher update check skipped: launcher app directory is unavailable.");
                return false;
            }
            Path pendingJar = appDirectory.resolve(WINDOWS_PENDING_UPDATE_JAR_NAME);
            if (!Files.isRegularFile(pendingJar)) {
                return false;
            }
            log.warn("Discarding legacy pending launcher update {}. Current updater uses direct verified downloads.", pendingJar);
            Files.deleteIfExists(pendingJar);
            return false;
        } catch (Exception e) {
            log.warn("Failed to clean legacy pending launcher update: {}", ExceptionUtils.getMessages(e));
            return false;
        }
    }

    /**
     * Returns null rather than throwing for any skip or error. Without a packaged jar no backend
     * call is made and the policy reports NOT_PACKAGED. The checksum supplier is lazy, so the
     * current jar is read only if the policy reaches that check.
     */
    public static AvailableUpdate checkForUpdate() {
        try {
            Path currentJar = UpdateCommandBuilder.resolveCurrentJarPath();
            if (currentJar != null) {
                log.info("Checking launcher self-update. Local version: {}, jar: {}.",
                    LauncherMetadata.version, currentJar);
            }
            LauncherRelease release = currentJar == null
                ? null
                : fetchCurrentReleaseWithDeadline();
            UpdateDecision decision = LauncherUpdatePolicy.decide(currentJar, release,
                LauncherMetadata.version.toString(), () -> currentJarSha256(currentJar));
            if (!decision.shouldUpdate()) {
                logSkip(decision, release);
                return null;
            }
            // release cannot be null here, because the policy skips with NO_RELEASE when it is.
            log.info("Launcher update {} available: artifact {} ({} bytes).",
                release.version(), decision.artifact().name(), decision.artifact().size());
            return new AvailableUpdate(release, decision.artifact(), currentJar);
        } catch (Exception e) {
            log.warn("Launcher self-update check failed: {}", ExceptionUtils.getMessages(e));
            return null;
        }
    }

    /**
     * Returns true once the helper has been started; the actual replacement happens later in that
     * helper. Any failure, including a null update failing inside the try, returns false.
     */
    public static boolean downloadAndApply(AvailableUpdate update, UpdateProgressListener listener) {
        // Swapping a null listener for the no-op one lets the progress calls below skip null
        // checks.
        UpdateProgressListener progress = listener == null ? UpdateProgressListener.NONE : listener;
        Path downloadTarget = null;
        try {
            Path currentJar = update.currentJar();
            String expectedSha256 = LauncherUpdatePolicy.normalizeSha256(update.artifact().sha256());
            // A missing checksum is refused here even though the policy lets such an artifact
            // through, because the download could not be verified.
            if (expectedSha256 == null) {
                throw new IllegalStateException("Launcher update artifact has no checksum.");
            }
            progress.progress(UpdateProgressListener.Phase.DOWNLOADING, 0, update.downloadSize());
            // The temp jar is created in the running jar's directory rather than the system temp
            // directory.
            downloadTarget = Files.createTempFile(currentJar.getParent(), "wlauncher-update-", ".jar");
            LauncherBackendClient.downloadFile(update.artifact().downloadUrl(), downloadTarget.toFile(),
                (downloaded, total) -> progress.progress(UpdateProgressListener.Phase.DOWNLOADING, downloaded, total));
            // A total of -1 marks phases that have no byte count.
            progress.progress(UpdateProgressListener.Phase.VERIFYING, 0, -1);
            String downloadedSha256 = UpdateApplier.calculateSha256(downloadTarget);
            // Compared case-insensitively, so upper- and lower-case hex checksums match.
            if (!expectedSha256.equalsIgnoreCase(downloadedSha256)) {
                Files.deleteIfExists(downloadTarget);
                throw new IllegalStateException("Launcher update checksum mismatch.");
            }
            progress.progress(UpdateProgressListener.Phase.APPLYING, 0, -1);
            requestUpdate(downloadTarget, currentJar);
            log.info("Launcher update {} downloaded. Scheduling restart.", update.version());
            return true;
        } catch (Exception e) {
            log.warn("Launcher self-update failed: {}", ExceptionUtils.getMessages(e));
            // A failed download or helper start leaves no temp jar behind.
            if (downloadTarget != null) {
                //noinspection ResultOfMethodCallIgnored
                downloadTarget.toFile().delete();
            }
            return false;
        }
    }

    /**
     * Returns false when no update is found or the update fails, and true once the helper has
     * started. The status dialog is optional: if creating or showing it throws, the update still
     * runs and progress is ignored.
     */
    public static boolean updateAndRestartIfNeeded() {
        AvailableUpdate update = checkForUpdate();
        if (update == null) {
            return false;
        }
        UpdateStatusDialog statusDialog = null;
        try {
            statusDialog = new UpdateStatusDialog();
            statusDialog.show(UpdateMessages.downloadingTitle(),
                UpdateMessages.downloadingDetail(update.version()));
        } catch (Exception e) {
            log.warn("Launcher update dialog unavailable, installing without it: {}",
                ExceptionUtils.getMessages(e));
            statusDialog = null;
        }
        // Effectively final copy, so that the progress lambda can capture it.
        UpdateStatusDialog activeDialog = statusDialog;
        try {
            return downloadAndApply(update, (phase, completedBytes, totalBytes) -> {
                if (activeDialog == null) {
                    return;
                }
                switch (phase) {
                    case DOWNLOADING -> activeDialog.updateProgress(completedBytes, totalBytes);
                    // APPLYING is the last phase reported before the helper starts, so the dialog
                    // is marked completed here. VERIFYING falls to the default branch and leaves
                    // the dialog unchanged.
                    case APPLYING -> {
                        activeDialog.setState(UpdateMessages.applyingTitle(), UpdateMessages.applyingDetail());
                        activeDialog.markCompleted();
                    }
                    default -> {
                    }
                }
            });
        } finally {
            // Closed on success and on failure alike.
            if (activeDialog != null) {
                activeDialog.close();
            }
        }
    }

    /**
     * Delegates to a script only on Windows with a resolvable launcher executable. Otherwise,
     * Windows without an executable included, the downloaded jar is started with the apply flag
     * and the target path, and processArguments picks these up in the new process.
     */
    private static void requestUpdate(Path downloadedJar, Path currentJar) throws Exception {
        if (UpdateCommandBuilder.isWindows()) {
            Path launcherExecutable = UpdateCommandBuilder.resolveLauncherExecutable(currentJar);
            if (launcherExecutable != null) {
                scheduleWindowsDirectUpdate(downloadedJar, currentJar, launcherExecutable);
                return;
            }
        }

        List<String> command = UpdateCommandBuilder.buildJavaLaunchCommand(downloadedJar);
        command.add(APPLY_UPDATE_ARGUMENT);
        command.add(currentJar.toString());
        UpdateApplier.startDetachedProcess(command, currentJar.getParent());
    }

    private static void scheduleWindowsDirectUpdate(Path downloadedJar, Path currentJar, Path launcherExecutable)
            throws Exception {
        Path appDirectory = currentJar.getParent();
        if (appDirectory == null) {
            throw new IOException("Launcher app directory is unavailable.");
        }
        // The script is created in the app directory, which is also the working directory given to
        // cmd.exe.
        Path scriptPath = Files.createTempFile(appDirectory, "wlauncher-update-", ".cmd");
        long currentProcessId = ProcessHandle.current().pid();
        String script = UpdateApplier.buildWindowsReplaceAndRestartScript(
            downloadedJar, currentJar, launcherExecutable, currentProcessId);
        Files.writeString(scriptPath, script, StandardCharsets.UTF_8);
        UpdateApplier.startDetachedProcess(List.of("cmd.exe", "/c", scriptPath.toString()), appDirectory);
    }

    /**
     * Runs inside the process started from the downloaded jar, so the "current" jar here is the
     * new download. It waits until the target can be replaced, then restarts from the target, and
     * the download is deleted when this process exits.
     */
    private static void applyDownloadedUpdate(Path targetJar) throws Exception {
        Path downloadedJar = UpdateCommandBuilder.resolveCurrentJarPath();
        if (downloadedJar == null) {
            throw new IOException("Downloaded launcher update jar is unavailable.");
        }

        // Exceptions thrown while waiting propagate to processArguments, which logs them and shows
        // an error dialog.
        UpdateApplier.waitUntilTargetCanBeReplaced(downloadedJar, targetJar);

        List<String> restartCommand = UpdateCommandBuilder.buildRestartCommand(targetJar);
        log.info("Applied launcher update to {}. Restarting with {}.", targetJar, restartCommand);
        UpdateApplier.startDetachedProcess(restartCommand, targetJar.getParent());
        // Deletion is deferred rather than done now, since this process is running from that jar.
        downloadedJar.toFile().deleteOnExit();
    }

    // Fetches the current release on a daemon thread and waits at most
    // RELEASE_CHECK_DEADLINE_MILLIS; returns null on timeout or failure.
    private static LauncherRelease fetchCurrentReleaseWithDeadline() {
        // Because the thread is a daemon, a stuck backend call cannot keep the JVM alive after
        // startup moves on.
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "launcher-update-check");
            thread.setDaemon(true);
            return thread;
        });
        try {
            Future<LauncherRelease> pending = executor.submit(LauncherBackendClient::getCurrentLauncherRelease);
            return pending.get(RELEASE_CHECK_DEADLINE_MILLIS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            log.warn("Self-update check did not answer within {} ms. Continuing startup without it.",
                RELEASE_CHECK_DEADLINE_MILLIS);
            return null;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that code further up the stack can still see it.
            Thread.currentThread().interrupt();
            log.warn("Self-update check interrupted. Continuing startup without it.");
            return null;
        } catch (Exception e) {
            log.warn("Self-update check failed: {}", ExceptionUtils.getMessages(e));
            return null;
        } finally {
            // Interrupts the fetch if it is still running.
            executor.shutdownNow();
        }
    }

    /**
     * Returns null if the jar cannot be read; the policy's comparison then fails, so an unreadable
     * jar never counts as already installed.
     */
    private static String currentJarSha256(Path currentJar) {
        try {
            return UpdateApplier.calculateSha256(currentJar);
        } catch (Exception e) {
            log.warn("Could not calculate current launcher checksum: {}", ExceptionUtils.getMessages(e));
            return null;
        }
    }

    private static void logSkip(UpdateDecision decision, LauncherRelease release) {
        // release is null only for NOT_PACKAGED and NO_RELEASE, and neither of those messages
        // prints the version.
        String version = release == null ? "unknown" : release.version();
        switch (decision.reason()) {
            case NOT_PACKAGED -> log.info("Self-update skipped: current launcher is not running from a packaged jar.");
            case NO_RELEASE -> log.warn("Self-update skipped: backend returned no current launcher release.");
            case NO_COMPATIBLE_ARTIFACT ->
                log.warn("Self-update skipped: release {} has no compatible update artifact.", version);
            case NO_DOWNLOAD_URL ->
                log.warn("Self-update skipped: release {} artifact has no download URL.", version);
            case NOT_NEWER -> log.info("Self-update skipped: release {} is not newer than local {}.",
                version, LauncherMetadata.version);
            case ALREADY_INSTALLED -> log.info("Self-update skipped: local launcher checksum already matches release {} (local version {}).",
                version, LauncherMetadata.version);
            case NONE -> log.warn("Self-update skipped without a reason.");
            default -> {
            }
        }
    }

    private static void showUpdateError(String message, Exception cause) {
        // When a cause is given, its messages are appended after a blank line. The null parent
        // gives the dialog no owner window.
        String detail = cause == null ? message : message + "\n\n" + ExceptionUtils.getMessages(cause);
        JOptionPane.showMessageDialog(null, detail, "WLauncher", JOptionPane.ERROR_MESSAGE);
    }
}
