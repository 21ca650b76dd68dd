/*
 * A checked exception for a failed launch, with a message and optionally its cause.
 */
package calderia.loli.utils.exceptions;

public class LaunchException extends Exception {
	public LaunchException(String message) {
		super(message);
	}

	public LaunchException(String message, Throwable cause) {
		super(message, cause);
	}
}
