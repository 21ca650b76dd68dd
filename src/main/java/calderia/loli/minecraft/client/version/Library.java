package calderia.loli.minecraft.client.version;

import com.google.gson.JsonObject;

import calderia.loli.net.download.RemoteFileInfo;

/**
 * One library of a version JSON. downloadPath is relative to libraries/ with '/' separators, taken
 * from downloads.artifact.path or else built from the Maven name; it is null for a legacy entry
 * that only carries natives classifiers. downloadInfo is null when the JSON gives no artifact.
 */
public record Library(Name name, String downloadPath, RemoteFileInfo downloadInfo) {
    static Library fromJson(JsonObject json) {
        Name name = json.has("name") ? Name.parse(json.get("name").getAsString()) : null;
        JsonObject downloads = json.has("downloads") && json.get("downloads").isJsonObject() ? json.getAsJsonObject("downloads") : null;
        if (downloads != null && downloads.has("artifact") && downloads.get("artifact").isJsonObject()) {
            JsonObject artifact = downloads.getAsJsonObject("artifact");
            String path = artifact.has("path") ? artifact.get("path").getAsString() : name == null ? null : name.path();
            return new Library(name, path, Version.remoteFile(artifact));
        }
        if (json.has("natives") || name == null) {
            return new Library(name, null, null);
        }
        return new Library(name, name.path(), null);
    }

    /**
     * A Maven coordinate "group:artifact:version[:classifier][@extension]"; classifier is null when
     * absent and the extension defaults to jar.
     */
    public record Name(String groupID, String artifactID, String version, String classifier, String extension) {
        public static Name parse(String text) {
            String coordinate = text.trim();
            String extension = "jar";
            int at = coordinate.indexOf('@');
            if (at >= 0) {
                extension = coordinate.substring(at + 1);
                coordinate = coordinate.substring(0, at);
            }
            String[] parts = coordinate.split(":");
            if (parts.length < 3) {
                throw new IllegalArgumentException("Invalid library name: " + text);
            }
            return new Name(parts[0], parts[1], parts[2], parts.length > 3 ? parts[3] : null, extension);
        }

        /**
         * For example "net.neoforged:neoforge:21.1.235:client" gives
         * "net/neoforged/neoforge/21.1.235/neoforge-21.1.235-client.jar".
         */
        public String path() {
            return groupID.replace('.', '/') + "/" + artifactID + "/" + version + "/"
                    + artifactID + "-" + version + (classifier == null ? "" : "-" + classifier) + "." + extension;
        }

        /**
         * Group, artifact and classifier; two entries with the same key are the same library in
         * different versions.
         */
        String key() {
            return groupID + ":" + artifactID + (classifier == null ? "" : ":" + classifier);
        }
    }
}
