/*
 * Parsed modpack manifest; fileCount must equal files.size() for ModpackApi to accept it.
 */
package calderia.loli.launcher.backend.modpack;

import java.util.List;

public record ModpackManifest(
		String generatedAt,
		int fileCount,
		String manifestSha256,
		String signature,
		List<ModpackSyncPolicy> policies,
		List<ModpackFile> files
) {
}
