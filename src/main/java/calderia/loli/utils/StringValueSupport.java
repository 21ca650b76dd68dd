/*
 * Picks the first non-blank string among the arguments; the trimmed variant trims only the chosen
 * value, so padding never decides which one wins.
 */
package calderia.loli.utils;

public final class StringValueSupport {
	private StringValueSupport() {}

	/**
	 * The first non-blank value as it is, or null.
	 */
	public static String firstNonBlank(String... values) {
		if (values == null) return null;
		for (String value : values) {
			if (value != null && !value.isBlank()) return value;
		}
		return null;
	}

	public static String firstNonBlankTrimmed(String... values) {
		String value = firstNonBlank(values);
		return value == null ? null : value.trim();
	}
}
