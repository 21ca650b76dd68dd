/*
 * One modpack sync policy entry, hashed as a "policy" signing line.
 */
package calderia.loli.launcher.backend.modpack;

public record ModpackSyncPolicy(
		String label,
		String relativePath,
		String mode,
		String description
) {
}
