/*
 * Decides whether the running launcher should update by running checks in a fixed order. It
 * returns a skip decision with the reason of the first check that fails, or an update decision
 * that carries the chosen artifact. The supplier that hashes the current jar is consulted last:
 * only after every other check passes, and only if the artifact publishes a checksum.
 */
package calderia.loli.launcher.update.launcher;

import java.nio.file.Path;
import java.util.function.Supplier;

import calderia.loli.launcher.backend.release.LauncherArtifact;
import calderia.loli.launcher.backend.release.LauncherRelease;

public final class LauncherUpdatePolicy {

    private LauncherUpdatePolicy() {
    }

    public static UpdateDecision decide(Path currentJar,
                                        LauncherRelease release,
                                        String localVersion,
                                        Supplier<String> currentJarSha256) {
        if (currentJar == null) {
            return UpdateDecision.skip(UpdateDecision.Reason.NOT_PACKAGED);
        }

        if (release == null) {
            return UpdateDecision.skip(UpdateDecision.Reason.NO_RELEASE);
        }

        LauncherArtifact artifact = UpdateCommandBuilder.resolveUpdateArtifact(release);
        if (artifact == null) {
            return UpdateDecision.skip(UpdateDecision.Reason.NO_COMPATIBLE_ARTIFACT);
        }

        if (artifact.downloadUrl() == null || artifact.downloadUrl().isBlank()) {
            return UpdateDecision.skip(UpdateDecision.Reason.NO_DOWNLOAD_URL);
        }

        // Equal versions also skip, since only a strictly greater release version counts as newer.
        if (UpdateCommandBuilder.compareVersions(release.version(), localVersion) <= 0) {
            return UpdateDecision.skip(UpdateDecision.Reason.NOT_NEWER);
        }

        String expectedSha256 = normalizeSha256(artifact.sha256());
        // Hashing the current jar happens only here. A supplier returning null never matches, so
        // in that case the update goes ahead.
        if (expectedSha256 != null && expectedSha256.equalsIgnoreCase(currentJarSha256.get())) {
            return UpdateDecision.skip(UpdateDecision.Reason.ALREADY_INSTALLED);
        }

        return UpdateDecision.update(artifact);
    }

    /**
     * Trims a checksum and maps null, empty or blank input to null, so callers treat all three the
     * same as no checksum.
     */
    static String normalizeSha256(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }
}
