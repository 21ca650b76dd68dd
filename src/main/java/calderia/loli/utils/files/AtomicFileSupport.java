/*
 * Writes files by staging content in a temporary file in the target's own directory, then moving
 * it over the target. Where the filesystem supports atomic moves, readers see only the old or the
 * new content. writeString chains createSiblingTempFile, then replace.
 */
package calderia.loli.utils.files;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class AtomicFileSupport {

	private AtomicFileSupport() {}

	public static Path createSiblingTempFile(Path target, String suffix) throws IOException {
		Path directory = target.toAbsolutePath().getParent();
		if (directory == null) throw new IOException("Unable to resolve parent directory for " + target);
		Files.createDirectories(directory);
		// Using the target's directory keeps the later move on one filesystem; the target's name
		// is the prefix, and the returned file already exists.
		return Files.createTempFile(directory, target.getFileName().toString(), suffix);
	}

	public static Path siblingPath(Path target, String suffix) throws IOException {
		Path absoluteTarget = target.toAbsolutePath();
		Path directory = absoluteTarget.getParent();
		if (directory == null) throw new IOException("Unable to resolve parent directory for " + target);
		Files.createDirectories(directory);
		// Only builds a name and creates no file, e.g. data.json with suffix .bak gives
		// data.json.bak.
		return directory.resolve(absoluteTarget.getFileName().toString() + suffix);
	}

	public static void replace(Path source, Path target) throws IOException {
		Path directory = target.toAbsolutePath().getParent();
		if (directory == null) throw new IOException("Unable to resolve parent directory for " + target);
		Files.createDirectories(directory);
		try {
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException ignored) {
			// If the atomic move fails, a plain replacing move is tried, so the write goes through
			// without atomicity.
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static void writeString(Path target, String content, Charset charset) throws IOException {
		Path tempFile = createSiblingTempFile(target, ".tmp");
		try {
			Files.writeString(tempFile, content, charset);
			replace(tempFile, target);
		} finally {
			// After a successful replace the temp file is already gone and this does nothing; on
			// failure it removes the leftover.
			Files.deleteIfExists(tempFile);
		}
	}
}
