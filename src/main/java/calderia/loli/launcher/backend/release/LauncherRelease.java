/*
 * Parsed current launcher release; any of the four artifacts is null when the server omits it or
 * sends JSON null.
 */
package calderia.loli.launcher.backend.release;

public record LauncherRelease(
		String id,
		String version,
		String notes,
		String updatedAt,
		boolean current,
		String releaseSha256,
		String signature,
		LauncherArtifact launcherJar,
		LauncherArtifact windowsArtifact,
		LauncherArtifact linuxArtifact,
		LauncherArtifact macosArtifact
) {
}
