/*
 * Converts a runtime state to and from JSON. The top-level object holds runtimeId,
 * installedVersionId, runtimeSha256, validationVersion and a files object keyed by relative path,
 * where each value holds size and lastModified.
 */
package calderia.loli.minecraft.launch.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

final class RuntimeStateJsonSupport {

    private RuntimeStateJsonSupport() {}

    /**
     * A missing files key gives an empty map, and file values that are not objects are skipped. A
     * file object lacking size or lastModified throws, which RuntimeStateStore.read turns into a
     * null state. Insertion order follows the JSON.
     */
    static LocalRuntimeState fromJson(JsonObject object) {
        Map<String, LocalRuntimeFileState> files = new LinkedHashMap<>();
        JsonObject fileStates = object.has("files") ? object.getAsJsonObject("files") : null;
        if (fileStates != null) {
            for (Map.Entry<String, JsonElement> entry : fileStates.entrySet()) {
                if (!entry.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject fileObject = entry.getValue().getAsJsonObject();
                files.put(entry.getKey(), new LocalRuntimeFileState(
                        fileObject.get("size").getAsLong(),
                        fileObject.get("lastModified").getAsLong()
                ));
            }
        }

        return new LocalRuntimeState(
                nullableString(object, "runtimeId"),
                nullableString(object, "installedVersionId"),
                nullableString(object, "runtimeSha256"),
                nullableInt(object, "validationVersion"),
                files
        );
    }

    /**
     * Files are written in the map's iteration order; a null identifier becomes a JSON null, which
     * fromJson reads back as null.
     */
    static JsonObject toJson(LocalRuntimeState state) {
        JsonObject root = new JsonObject();
        root.addProperty("runtimeId", state.runtimeId());
        root.addProperty("installedVersionId", state.installedVersionId());
        root.addProperty("runtimeSha256", state.runtimeSha256());
        root.addProperty("validationVersion", state.validationVersion());

        JsonObject files = new JsonObject();
        for (Map.Entry<String, LocalRuntimeFileState> entry : state.files().entrySet()) {
            JsonObject file = new JsonObject();
            file.addProperty("size", entry.getValue().size());
            file.addProperty("lastModified", entry.getValue().lastModified());
            files.add(entry.getKey(), file);
        }
        root.add("files", files);
        return root;
    }

    private static String nullableString(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    /**
     * A missing or null validationVersion reads as 0, which never equals the executor's current
     * version, so such a state is never treated as the same snapshot.
     */
    private static int nullableInt(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsInt() : 0;
    }
}
