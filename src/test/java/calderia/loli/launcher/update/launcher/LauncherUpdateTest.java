package calderia.loli.launcher.update.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calderia.loli.launcher.backend.BackendException;
import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.release.LauncherRelease;
import stubs.backend.BackendServer;
import stubs.backend.TestBackend;

/**
 * Launcher self-update against the stand-in backend's current-release route: a newer signed
 * release is offered, downloaded and hash-checked (stopping before the restart), and a release
 * signed with another key is refused.
 */
class LauncherUpdateTest {
    private static final String KEY_PROPERTY = "wlauncher.signing.publicKey";

    @TempDir
    Path dir;

    @BeforeAll
    static void startBackend() {
        // Before any launcher class reads BackendConfig.
        TestBackend.get();
    }

    @Test
    void newerSignedReleaseIsDownloadedAndOneSignedWithAnotherKeyIsRefused() throws Throwable {
        Path offered = offer(TestBackend.get().dataDir(), "0.2.0");
        try {
            Path current = Files.writeString(dir.resolve("wlauncher-0.1.0.jar"), "running jar");
            LauncherRelease release = LauncherBackendClient.getCurrentLauncherRelease();
            UpdateDecision decision = LauncherUpdatePolicy.decide(current, release, "0.1.0", () -> "0".repeat(64));
            assertTrue(decision.shouldUpdate());

            // The listener stops the service once the download has passed its hash check.
            AtomicInteger verified = new AtomicInteger();
            UpdateProgressListener stopBeforeRestart = (phase, done, total) -> {
                if (phase == UpdateProgressListener.Phase.APPLYING) {
                    verified.incrementAndGet();
                    throw new IllegalStateException("stop before the restart");
                }
            };
            AvailableUpdate update = new AvailableUpdate(release, decision.artifact(), current);
            assertFalse(LauncherUpdateService.downloadAndApply(update, stopBeforeRestart));
            assertEquals(1, verified.get());
            List<Path> downloads = downloads(current);
            assertArrayEquals(Files.readAllBytes(offered), Files.readAllBytes(downloads.getFirst()));

            // A jar changed after the release was signed fails the hash check and is deleted.
            Files.writeString(offered, "changed after signing");
            assertFalse(LauncherUpdateService.downloadAndApply(update, stopBeforeRestart));
            assertEquals(1, verified.get());
            assertEquals(downloads, downloads(current));
        } finally {
            Files.delete(offered);
        }

        // A backend with a signing key of its own, at the address the launcher trusts.
        int port = URI.create(TestBackend.get().baseUrl()).getPort();
        TestBackend.whileDown(() -> {
            BackendServer other = BackendServer.start(port, dir.resolve("other-backend"));
            try {
                offer(other.dataDir(), "0.3.0");
                BackendException refused = assertThrows(BackendException.class, LauncherBackendClient::getCurrentLauncherRelease);
                assertEquals("Launcher release signature is invalid.", refused.getMessage());
            } finally {
                other.stop();
            }
        });
    }

    @Test
    void applyCommandRunsTheDownloadWithTheSameBackendKey() {
        Path download = dir.resolve("wlauncher-update-1.jar");
        String previous = System.getProperty(KEY_PROPERTY);
        System.setProperty(KEY_PROPERTY, "stand-in-key");
        try {
            List<String> apply = UpdateCommandBuilder.buildJavaLaunchCommand(download);
            assertEquals(List.of("-jar", download.toString()), apply.subList(apply.size() - 2, apply.size()));
            assertTrue(apply.contains("-D" + KEY_PROPERTY + "=stand-in-key"), apply.toString());
        } finally {
            if (previous == null) {
                System.clearProperty(KEY_PROPERTY);
            } else {
                System.setProperty(KEY_PROPERTY, previous);
            }
        }
    }

    /**
     * The stand-in offers dataDir/releases/wlauncher-VERSION.jar as the current release.
     */
    private static Path offer(Path dataDir, String version) throws IOException {
        Path releases = Files.createDirectories(dataDir.resolve("releases"));
        return Files.writeString(releases.resolve("wlauncher-" + version + ".jar"), "launcher " + version);
    }

    private List<Path> downloads(Path current) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(file -> !file.equals(current)).toList();
        }
    }
}
