/*
 * One modpack manifest file entry; all fields but updatedAt go into its signing line.
 */
package calderia.loli.launcher.backend.modpack;

public record ModpackFile(
		String relativePath,
		long size,
		String sha256,
		String updatedAt,
		String bucket,
		String syncMode,
		String optionalKey,
		boolean disabledByDefault,
		String downloadUrl
) {
}
