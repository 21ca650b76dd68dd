/*
 * One downloadable launcher artifact; every field goes into its release signing line.
 */
package calderia.loli.launcher.backend.release;

public record LauncherArtifact(
		String name,
		String relativePath,
		String downloadUrl,
		long size,
		String sha256,
		String extension,
		String updatedAt
) {
}
