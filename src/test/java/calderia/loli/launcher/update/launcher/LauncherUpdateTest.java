/*
 * Tests the launcher's self-update against TestBackend. offer() places a jar in the backend's
 * releases folder, getCurrentLauncherRelease fetches the signed release, LauncherUpdatePolicy
 * decides whether to update, and downloadAndApply downloads the jar into the temp dir, where a
 * listener halts it at the APPLYING phase. For the refusals, TestBackend.whileDown frees the
 * backend's port, so that a different server answers at the same address: a BackendServer with its
 * own data dir, or a plain HttpServer sending back a tampered body. The third test only builds the
 * command for the restart.
 */
package calderia.loli.launcher.update.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calderia.loli.launcher.backend.BackendException;
import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.http.BackendHttpClient;
import calderia.loli.launcher.backend.release.LauncherRelease;
import stubs.backend.BackendServer;
import stubs.backend.TestBackend;

/**
 * Launcher self-update against the stand-in backend's current-release route: a newer signed
 * release is offered, downloaded and hash-checked (stopping before the restart), and a release
 * signed with another key, or with an artifact its hash leaves out, is refused.
 */
class LauncherUpdateTest {
    /**
     * The property whose value the restart command has to pass on as a -D argument.
     */
    private static final String KEY_PROPERTY = "wlauncher.signing.publicKey";
    /**
     * The route that both the direct request and the tampering server use.
     */
    private static final String CURRENT_RELEASE = "/launcher-releases/public/current";

    /**
     * A fresh directory for each test. It holds the running jar and any downloads, and downloads()
     * lists everything in it except the running jar.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startBackend() {
        // Before any launcher class reads BackendConfig.
        TestBackend.get();
    }

    @Test
    void newerSignedReleaseIsDownloadedAndOneSignedWithAnotherKeyIsRefused() throws Throwable {
        // The 0.2.0 jar is deleted in finally, so later tests are not offered a newer release.
        Path offered = offer(TestBackend.get().dataDir(), "0.2.0");
        try {
            Path current = Files.writeString(dir.resolve("wlauncher-0.1.0.jar"), "running jar");
            LauncherRelease release = LauncherBackendClient.getCurrentLauncherRelease();
            // A running version of 0.1.0 against the offered 0.2.0 has to produce an update.
            UpdateDecision decision = LauncherUpdatePolicy.decide(current, release, "0.1.0", () -> "0".repeat(64));
            assertTrue(decision.shouldUpdate());

            // The listener keeps the download once it has passed its hash check, then stops the
            // service before the restart.
            List<byte[]> verified = new ArrayList<>();
            // When APPLYING is reached, copies the bytes of the only download, then throws. The
            // first call returning false shows that this throw ends the update as not applied.
            UpdateProgressListener stopBeforeRestart = (phase, done, total) -> {
                if (phase == UpdateProgressListener.Phase.APPLYING) {
                    try {
                        // getFirst throws if the download is missing, which would also fail the
                        // test.
                        verified.add(Files.readAllBytes(downloads(current).getFirst()));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    throw new IllegalStateException("stop before the restart");
                }
            };
            AvailableUpdate update = new AvailableUpdate(release, decision.artifact(), current);
            assertFalse(LauncherUpdateService.downloadAndApply(update, stopBeforeRestart));
            assertEquals(1, verified.size());
            // The verified download must match the offered jar byte for byte.
            assertArrayEquals(Files.readAllBytes(offered), verified.getFirst());

            // A jar changed after the release was signed fails the hash check and is deleted.
            Files.writeString(offered, "changed after signing");
            // verified stays at one entry, so the listener never reached APPLYING. The empty
            // downloads list shows the rejected jar was removed.
            assertFalse(LauncherUpdateService.downloadAndApply(update, stopBeforeRestart));
            assertEquals(1, verified.size());
            assertEquals(List.of(), downloads(current));
        } finally {
            // Deleted in finally, so the offer is withdrawn even when an assertion fails.
            Files.delete(offered);
        }

        // A backend with a signing key of its own, at the address the launcher trusts.
        int port = URI.create(TestBackend.get().baseUrl()).getPort();
        // Runs while the usual backend is down, so the other server can bind the address the
        // launcher uses.
        TestBackend.whileDown(() -> {
            BackendServer other = BackendServer.start(port, dir.resolve("other-backend"));
            try {
                offer(other.dataDir(), "0.3.0");
                // The refusal must carry this exact message, not just any BackendException.
                BackendException refused = assertThrows(BackendException.class, LauncherBackendClient::getCurrentLauncherRelease);
                assertEquals("Launcher release signature is invalid.", refused.getMessage());
            } finally {
                // Stopped in finally, so the port is released even if the assertion fails.
                other.stop();
            }
        });
    }

    @Test
    void aLinuxArtifactThatTheReleaseHashLeavesOutIsRefused() throws Throwable {
        Path offered = offer(TestBackend.get().dataDir(), "0.2.0");
        JsonObject release;
        try {
            // Fetches the raw signed JSON while 0.2.0 is offered; the jar is deleted straight
            // afterwards.
            release = BackendHttpClient.requestJson(CURRENT_RELEASE, "GET", null, null, null);
        } finally {
            Files.delete(offered);
        }
        // The signed release as it came, with a Linux artifact added that its hash does not cover.
        JsonObject linux = release.getAsJsonObject("launcherJar").deepCopy();
        // The Linux artifact differs from launcherJar only in its download URL.
        linux.addProperty("downloadUrl", "/files/other.jar");
        release.add("linuxArtifact", linux);
        // Serialized once; every request to the tampering server gets these same bytes.
        byte[] body = release.toString().getBytes(StandardCharsets.UTF_8);

        int port = URI.create(TestBackend.get().baseUrl()).getPort();
        TestBackend.whileDown(() -> {
            // Binds the backend's port on 127.0.0.1. A backlog of 0 means the system default.
            HttpServer tampering = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            tampering.createContext(CURRENT_RELEASE, exchange -> {
                // The declared length is body.length, so the response has a fixed length rather
                // than a chunked one.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            tampering.start();
            try {
                BackendException refused = assertThrows(BackendException.class, LauncherBackendClient::getCurrentLauncherRelease);
                // This message differs from the signature error above: the signature still holds,
                // but the hash does not cover linuxArtifact.
                assertEquals("Launcher release integrity check failed.", refused.getMessage());
            } finally {
                // stop(0) closes the server at once, without waiting for open exchanges.
                tampering.stop(0);
            }
        });
    }

    @Test
    void applyCommandRunsTheDownloadWithTheSameBackendKey() {
        Path download = dir.resolve("wlauncher-update-1.jar");
        // The earlier value is restored in finally: cleared if it was unset, otherwise set back.
        String previous = System.getProperty(KEY_PROPERTY);
        System.setProperty(KEY_PROPERTY, "stand-in-key");
        try {
            List<String> apply = UpdateCommandBuilder.buildJavaLaunchCommand(download);
            // The command has to end with -jar followed by the download path.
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
        // createDirectories returns the folder, and also succeeds if it already exists.
        Path releases = Files.createDirectories(dataDir.resolve("releases"));
        // The jar's content is just "launcher " plus the version, for example "launcher 0.2.0".
        return Files.writeString(releases.resolve("wlauncher-" + version + ".jar"), "launcher " + version);
    }

    private List<Path> downloads(Path current) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            // toList runs inside the try, so the directory stream is closed only after it has been
            // read.
            return files.filter(file -> !file.equals(current)).toList();
        }
    }
}
