/*
 * Reads optional members from Gson objects without throwing on absent input: each accessor goes
 * through value, which returns null for a null object or a null or blank key.
 */
package calderia.loli.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class JsonValueSupport {

	private JsonValueSupport() {}

	public static String stringOrEmpty(JsonObject object, String key) {
		String value = nullableString(object, key);
		return value == null ? "" : value;
	}

	public static String nullableString(JsonObject object, String key) {
		JsonElement value = value(object, key);
		// A JSON null counts as missing, but arrays and objects are not filtered out and go
		// straight to getAsString.
		return value != null && !value.isJsonNull() ? value.getAsString() : null;
	}

	public static JsonObject objectOrNull(JsonObject object, String key) {
		JsonElement value = value(object, key);
		return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
	}

	private static JsonElement value(JsonObject object, String key) {
		if (object == null || key == null || key.isBlank()) return null;
		return object.get(key);
	}
}
