package calderia.loli.utils.functions;

import java.util.ArrayList;
import java.util.List;

public final class ExceptionUtils {
	private ExceptionUtils() {}

	/**
	 * The messages of the exception and its causes joined with ": ", the class name standing in for a
	 * missing message; repeated messages are given once.
	 */
	public static String getMessages(Throwable throwable) {
		List<String> messages = new ArrayList<>();
		for (Throwable current = throwable; current != null && messages.size() < 16; current = current.getCause()) {
			String message = current.getMessage();
			if (message == null || message.isBlank()) message = current.getClass().getSimpleName();
			if (!messages.contains(message)) messages.add(message);
			if (current.getCause() == current) break;
		}
		return String.join(": ", messages);
	}
}
