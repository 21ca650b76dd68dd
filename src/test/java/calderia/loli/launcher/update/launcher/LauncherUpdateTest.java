package calderia.loli.launcher.update.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calderia.loli.launcher.backend.release.LauncherArtifact;
import calderia.loli.launcher.backend.release.LauncherRelease;

class LauncherUpdateTest {
    private static final String KEY_PROPERTY = "wlauncher.signing.publicKey";

    @TempDir
    Path dir;

    @Test
    void newerReleaseIsOfferedOlderIsNot() throws Exception {
        Path current = Files.writeString(dir.resolve("wlauncher-0.1.0.jar"), "running jar");
        LauncherRelease release = release("0.2.0");

        UpdateDecision newer = LauncherUpdatePolicy.decide(current, release, "0.1.0", () -> "0".repeat(64));
        assertTrue(newer.shouldUpdate());
        assertSame(release.launcherJar(), newer.artifact());

        assertEquals(UpdateDecision.Reason.NOT_NEWER,
                LauncherUpdatePolicy.decide(current, release, "0.10.0", () -> "0".repeat(64)).reason());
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

    private static LauncherRelease release(String version) {
        String name = "wlauncher-" + version + ".jar";
        LauncherArtifact jar = new LauncherArtifact(name, "releases/" + name, "/launcher-releases/public/files/" + name,
                1024L, "f".repeat(64), "jar", "2025-01-01T00:00:00Z");
        return new LauncherRelease("wlauncher-" + version, version, null, "2025-01-01T00:00:00Z", true,
                "a".repeat(64), "signature", jar, null, null, null);
    }
}
