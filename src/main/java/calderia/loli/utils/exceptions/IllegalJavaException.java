package calderia.loli.utils.exceptions;

import java.io.File;

/**
 * The file is not a usable Java executable.
 */
public class IllegalJavaException extends Exception {
	public IllegalJavaException(File executable, Throwable cause) {
		super("Not a usable Java runtime: " + (executable == null ? "null" : executable.getAbsolutePath()), cause);
	}
}
