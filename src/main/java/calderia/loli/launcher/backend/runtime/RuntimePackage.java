/*
 * Optional runtime zip archive, signed apart from the manifest that references it.
 */
package calderia.loli.launcher.backend.runtime;

public record RuntimePackage(
		String format,
		long size,
		String sha256,
		String runtimeSha256,
		String downloadUrl,
		String signature
) {
}
