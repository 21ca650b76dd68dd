/*
 * Computes SHA-256 or SHA-1 digests as lowercase hex, of files streamed in 64 KiB chunks or of
 * UTF-8 text, and checks a file's digest against an expected hex string.
 */
package calderia.loli.utils.files;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class FileHashSupport {
	private FileHashSupport() {}

	public static String sha256(Path path) throws IOException {
		return hash(path, "SHA-256");
	}

	public static String sha256(String text) {
		return HexFormat.of().formatHex(digest("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static boolean matchesSha256(Path path, String expected) {
		return matches(path, expected, "SHA-256");
	}

	public static boolean matchesSha1(Path path, String expected) {
		return matches(path, expected, "SHA-1");
	}

	private static boolean matches(Path path, String expected, String algorithm) {
		// A null path, a blank expected hash or anything that is not a regular file gives false
		// without hashing.
		if (path == null || expected == null || expected.isBlank() || !Files.isRegularFile(path)) return false;
		try {
			// Compared case-insensitively after trimming, so an uppercase or padded expected hash
			// still matches; a read failure counts as no match.
			return hash(path, algorithm).equalsIgnoreCase(expected.trim());
		} catch (IOException e) {
			return false;
		}
	}

	private static String hash(Path path, String algorithm) throws IOException {
		MessageDigest digest = digest(algorithm);
		try (InputStream input = Files.newInputStream(path)) {
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	/**
	 * A missing algorithm becomes an unchecked IllegalStateException; SHA-1 and SHA-256 are
	 * required on every Java platform.
	 */
	private static MessageDigest digest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
