/*
 * Copies one file onto another path through java.nio Files.copy, replacing any file that already
 * exists at the target.
 */
package calderia.loli.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileManager {
	private FileManager() {}

	public static void copyFile(File source, File target) throws IOException {
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
