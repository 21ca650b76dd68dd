package calderia.loli.minecraft.java.install;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.utils.files.FileHashSupport;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Low-level helpers for extracting and validating managed Java runtime archives.
 */
public final class ManagedJavaArchiveSupport {
	/**
	 * Static helpers only; the class is never instantiated.
	 */
	private ManagedJavaArchiveSupport() {}

	/**
	 * Extracts an archive into the provided target directory.
	 *
	 * @param archive archive path
	 * @param extractRoot target extraction directory
	 * @param archiveType archive type
	 * @throws IOException on extraction failures
	 */
	public static void extractArchive(@NotNull Path archive, @NotNull Path extractRoot, @NotNull String archiveType) throws IOException {
		// The type match ignores case, and any type other than "tar.gz" is extracted as a zip.
		if ("tar.gz".equalsIgnoreCase(archiveType)) {
			extractTarGz(archive, extractRoot);
		} else {
			extractZip(archive, extractRoot);
		}
	}

	/**
	 * Searches the extracted package and detects a runnable Java home.
	 *
	 * @param extractRoot extraction directory
	 * @return detected Java home or {@code null}
	 * @throws IOException on traversal failures
	 */
	public static @Nullable Path detectJavaHome(@NotNull Path extractRoot) throws IOException {
		// The walk goes at most 6 levels deep. That covers a single top-level folder plus bin, and
		// tolerates a few extra wrapper folders.
		try (Stream<Path> stream = Files.walk(extractRoot, 6)) {
			// The shallowest match wins, so a nested jre/bin/java loses to the package's own
			// bin/java.
			Optional<Path> javaExecutable = stream
					.filter(Files::isRegularFile)
					.filter(ManagedJavaArchiveSupport::isJavaExecutable)
					.min(Comparator.comparingInt(Path::getNameCount));
			if (javaExecutable.isEmpty()) {
				return null;
			}
			// The home is two levels above the executable. For example,
			// extractRoot/zulu-jre/bin/java gives extractRoot/zulu-jre.
			var binDir = javaExecutable.get().getParent();
			return binDir == null ? null : binDir.getParent();
		}
	}

	/**
	 * Marks the Java executable as executable on POSIX systems.
	 *
	 * @param managedHome managed Java home
	 */
	public static void markExecutable(@NotNull Path managedHome) {
		var binDir = managedHome.resolve("bin");
		if (!Files.isDirectory(binDir)) {
			return;
		}
		// Files.copy from an archive stream writes only contents, so the extracted java binary
		// starts without an execute bit.
		var javaExecutable = binDir.resolve(JavaRuntime.executableName);
		File executable = javaExecutable.toFile();
		if (executable.isFile()) {
			//noinspection ResultOfMethodCallIgnored
			executable.setExecutable(true, false);
		}
		// The POSIX call also sets group and other read and execute (mode 755). Where it fails,
		// the setExecutable call above is the only change.
		try {
			Files.setPosixFilePermissions(javaExecutable, EnumSet.of(
					PosixFilePermission.OWNER_READ,
					PosixFilePermission.OWNER_WRITE,
					PosixFilePermission.OWNER_EXECUTE,
					PosixFilePermission.GROUP_READ,
					PosixFilePermission.GROUP_EXECUTE,
					PosixFilePermission.OTHERS_READ,
					PosixFilePermission.OTHERS_EXECUTE
			));
		} catch (Exception ignored) {
			// Non-POSIX filesystems are acceptable.
		}
	}

	/**
	 * Verifies the file SHA-256 when provided by metadata.
	 *
	 * @param file file path
	 * @param expectedSha256 expected checksum, may be blank
	 * @return {@code true} when the checksum matches or none is given
	 */
	public static boolean matchesSha256(@NotNull Path file, @Nullable String expectedSha256) {
		// A null or blank checksum skips verification and counts as a match.
		if (expectedSha256 == null || expectedSha256.isBlank()) {
			return true;
		}
		return FileHashSupport.matchesSha256(file, expectedSha256);
	}

	/**
	 * Recursively deletes a directory tree if it exists.
	 *
	 * @param path directory or file path
	 * @throws IOException on deletion failures
	 */
	public static void deleteRecursively(@Nullable Path path) throws IOException {
		// A null or missing path is a no-op.
		if (path == null || !Files.exists(path)) {
			return;
		}
		try (Stream<Path> stream = Files.walk(path)) {
			// Reverse path order puts children before their parents, so each directory is already
			// empty when its turn comes. Failed deletes are swallowed, so parts of the tree can
			// remain.
			stream.sorted(Comparator.reverseOrder())
					.forEach(target -> {
						try {
							Files.deleteIfExists(target);
						} catch (IOException ignored) {
							// Best effort cleanup.
						}
					});
		}
	}

	private static void extractZip(@NotNull Path archive, @NotNull Path extractRoot) throws IOException {
		try (ZipInputStream stream = new ZipInputStream(new BufferedInputStream(Files.newInputStream(archive)))) {
			ZipEntry entry;
			while ((entry = stream.getNextEntry()) != null) {
				// Entries whose normalized path leaves extractRoot, such as "../x", abort the
				// whole extraction.
				Path target = extractRoot.resolve(entry.getName()).normalize();
				if (!target.startsWith(extractRoot)) {
					throw new IOException("Archive entry escapes the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(target);
					continue;
				}
				// Parent directories are created on demand because archives may omit directory
				// entries.
				Files.createDirectories(Objects.requireNonNullElse(target.getParent(), extractRoot));
				// The stream is positioned at the current entry's data. REPLACE_EXISTING lets a
				// duplicate entry overwrite the earlier one.
				Files.copy(stream, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static void extractTarGz(@NotNull Path archive, @NotNull Path extractRoot) throws IOException {
		try (InputStream fileInput = Files.newInputStream(archive);
		     BufferedInputStream bufferedInput = new BufferedInputStream(fileInput);
		     GzipCompressorInputStream gzipInput = new GzipCompressorInputStream(bufferedInput);
		     TarArchiveInputStream tarInput = new TarArchiveInputStream(gzipInput)) {
			TarArchiveEntry entry;
			while ((entry = tarInput.getNextTarEntry()) != null) {
				// The same escape rule applies as for zip entries.
				Path target = extractRoot.resolve(entry.getName()).normalize();
				if (!target.startsWith(extractRoot)) {
					throw new IOException("Archive entry escapes the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(target);
					continue;
				}
				Files.createDirectories(Objects.requireNonNullElse(target.getParent(), extractRoot));
				// File contents are copied, and an execute bit in the tar mode makes the file
				// executable, so helper binaries beside bin/java can run too.
				Files.copy(tarInput, target, StandardCopyOption.REPLACE_EXISTING);
				if ((entry.getMode() & 0111) != 0) {
					//noinspection ResultOfMethodCallIgnored
					target.toFile().setExecutable(true, false);
				}
			}
		}
	}

	private static boolean isJavaExecutable(@NotNull Path path) {
		// Matching ignores case and covers both the Unix and Windows launcher names.
		String fileName = String.valueOf(path.getFileName()).toLowerCase(Locale.ROOT);
		return "java".equals(fileName) || "java.exe".equals(fileName) || "javaw.exe".equals(fileName);
	}
}
