/*
 * Immutable pairing of a launcher release, the artifact chosen from it and the running jar path.
 * Null components are rejected at construction, and the release version and artifact size are
 * exposed as shortcuts for callers.
 */
package calderia.loli.launcher.update.launcher;

import java.nio.file.Path;
import java.util.Objects;

import calderia.loli.launcher.backend.release.LauncherArtifact;
import calderia.loli.launcher.backend.release.LauncherRelease;

public record AvailableUpdate(LauncherRelease release, LauncherArtifact artifact, Path currentJar) {
    public AvailableUpdate {
        Objects.requireNonNull(release, "release");
        Objects.requireNonNull(artifact, "artifact");
        Objects.requireNonNull(currentJar, "currentJar");
    }

    public String version() {
        return release.version();
    }

    public long downloadSize() {
        return artifact.size();
    }
}
