package calderia.loli.launcher.backend.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import calderia.loli.launcher.backend.BackendException;

/**
 * Reads fields of backend JSON replies. Numbers and booleans read as strings give their JSON text.
 */
public final class JsonFieldReader {
    private JsonFieldReader() {
    }

    /**
     * Throws BackendException when the field is absent, null or not a plain value.
     */
    public static String stringValue(JsonObject object, String key) {
        String value = nullableStringValue(object, key);
        if (value == null) {
            throw new BackendException("Missing backend field: " + key);
        }
        return value;
    }

    public static String nullableStringValue(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /**
     * An absent or null field gives false.
     */
    public static boolean booleanValue(JsonObject object, String key) {
        return Boolean.TRUE.equals(nullableBooleanValue(object, key));
    }

    public static Boolean nullableBooleanValue(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : null;
    }
}
