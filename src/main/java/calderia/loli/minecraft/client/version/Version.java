/*
 * Builds a resolved version description from JSON files on disk. The of method reads one file and
 * fromJson turns it into a record. When inheritsFrom is set, of recurses on the parent id and
 * merge combines child and parent, so a chain of any depth resolves from its root upward.
 * Libraries and argument entries keep their JSON rules in Conditional values for later evaluation.
 * Rules are not applied here. remoteFile is also used by Library for artifact downloads.
 */
package calderia.loli.minecraft.client.version;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.net.download.RemoteFileInfo;
import calderia.loli.utils.Conditional;

/**
 * An installed version read from versions/&lt;id&gt;/&lt;id&gt;.json, with its inheritsFrom parent
 * merged in: the child's values win, its libraries come before the parent's (a parent library
 * with the same group, artifact and classifier is dropped), and its arguments follow the parent's.
 * A legacy minecraftArguments string replaces the inherited game arguments; a version without
 * arguments.jvm has null javaArguments.
 *
 * @param version the Minecraft version whose versions/&lt;v&gt;/&lt;v&gt;.jar is the client jar
 * @param javaVersion the required Java feature release, 0 when the JSON does not say
 */
public record Version(
        String id,
        String version,
        String mainClass,
        List<Conditional<Library>> libraries,
        List<Conditional<String>> javaArguments,
        List<Conditional<String>> gameArguments,
        RemoteFileInfo client,
        int javaVersion,
        String assets,
        RemoteFileInfo assetIndex,
        Logging logging
) {
    /**
     * Reads the JSON now; a missing or unreadable file throws UncheckedIOException.
     */
    public static Version of(String id) {
        // The path comes from the static FileSettings.versionsRoot, which must be set before any
        // call; the id names both the folder and the file.
        File file = new File(new File(FileSettings.versionsRoot, id), id + ".json");
        JsonObject json;
        try {
            // Only I/O failures are wrapped; malformed JSON or a non-object root throws Gson's own
            // unchecked exceptions unchanged.
            json = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read Minecraft version json: " + file.getAbsolutePath(), e);
        }
        Version own = fromJson(id, json);
        if (!json.has("inheritsFrom")) {
            return own;
        }
        // The legacy flag is read from the child's raw JSON because, after fromJson, legacy and
        // modern game arguments look the same.
        return merge(own, Version.of(json.get("inheritsFrom").getAsString()), json.has("minecraftArguments"));
    }

    private static Version fromJson(String id, JsonObject json) {
        // Each library keeps its own rules array, or null when it has none, for evaluation at
        // launch time.
        List<Conditional<Library>> libraries = new ArrayList<>();
        if (json.has("libraries")) {
            for (JsonElement element : json.getAsJsonArray("libraries")) {
                JsonObject library = element.getAsJsonObject();
                libraries.add(new Conditional<>(Library.fromJson(library), rules(library)));
            }
        }

        // javaArguments stays null unless arguments.jvm exists, which tells an old-style version
        // apart from one with an empty jvm list; gameArguments is never null.
        List<Conditional<String>> javaArguments = null;
        List<Conditional<String>> gameArguments = new ArrayList<>();
        // The arguments object takes precedence: when it is present, a minecraftArguments string
        // in the same JSON is ignored.
        if (json.has("arguments") && json.get("arguments").isJsonObject()) {
            JsonObject arguments = json.getAsJsonObject("arguments");
            if (arguments.has("jvm")) {
                javaArguments = arguments(arguments.getAsJsonArray("jvm"));
            }
            if (arguments.has("game")) {
                gameArguments = arguments(arguments.getAsJsonArray("game"));
            }
        } else if (json.has("minecraftArguments")) {
            // The legacy string is trimmed and split on runs of whitespace; "--username
            // ${auth_player_name}  --demo" gives three unconditional arguments. The isEmpty check
            // covers a blank string, for which split yields one empty element.
            for (String argument : json.get("minecraftArguments").getAsString().trim().split("\\s+")) {
                if (!argument.isEmpty()) gameArguments.add(Conditional.always(argument));
            }
        }

        // object returns null for a missing or non-object key and accepts a null parent, so the
        // chained lookup of logging.client cannot fail on nulls.
        JsonObject downloads = object(json, "downloads");
        JsonObject javaVersion = object(json, "javaVersion");
        JsonObject logging = object(object(json, "logging"), "client");
        // version falls back to the id when there is no jar key, and merge relies on that equality
        // to spot the fallback.
        return new Version(
                id,
                json.has("jar") ? json.get("jar").getAsString() : id,
                json.has("mainClass") ? json.get("mainClass").getAsString() : null,
                libraries,
                javaArguments,
                gameArguments,
                remoteFile(object(downloads, "client")),
                javaVersion != null && javaVersion.has("majorVersion") ? javaVersion.get("majorVersion").getAsInt() : 0,
                json.has("assets") ? json.get("assets").getAsString() : null,
                remoteFile(object(json, "assetIndex")),
                logging == null ? null : new Logging(
                        logging.has("argument") ? logging.get("argument").getAsString() : null,
                        remoteFile(object(logging, "file"))
                )
        );
    }

    /**
     * The child's libraries go first, and a parent library is dropped when the child has one with
     * the same key; a child asm 9.7 against a parent asm 9.6 keeps only 9.7. Only the child's keys
     * fill the set, so repeats inside the parent list stay.
     */
    private static Version merge(Version child, Version parent, boolean childHasLegacyArguments) {
        List<Conditional<Library>> libraries = new ArrayList<>(child.libraries);
        Set<String> keys = new HashSet<>();
        child.libraries.forEach(library -> keys.add(libraryKey(library)));
        parent.libraries.stream().filter(library -> !keys.contains(libraryKey(library))).forEach(libraries::add);

        // The merged jvm list is null only when neither side has one; otherwise the parent's
        // entries come first and the child's are appended.
        List<Conditional<String>> javaArguments = null;
        if (parent.javaArguments != null || child.javaArguments != null) {
            javaArguments = new ArrayList<>();
            if (parent.javaArguments != null) javaArguments.addAll(parent.javaArguments);
            if (child.javaArguments != null) javaArguments.addAll(child.javaArguments);
        }
        List<Conditional<String>> gameArguments = new ArrayList<>();
        // A legacy child string already holds the whole game command line, so the parent's game
        // arguments are not added before it.
        if (!childHasLegacyArguments) gameArguments.addAll(parent.gameArguments);
        gameArguments.addAll(child.gameArguments);

        // Other fields take the child's value when it has one; null, or 0 for javaVersion, counts
        // as unset, so a child cannot blank out a parent's value.
        return new Version(
                child.id,
                // The child's own id is only a default; without "jar" the parent's client is used.
                child.version.equals(child.id) ? parent.version : child.version,
                child.mainClass != null ? child.mainClass : parent.mainClass,
                libraries,
                javaArguments,
                gameArguments,
                child.client != null ? child.client : parent.client,
                child.javaVersion > 0 ? child.javaVersion : parent.javaVersion,
                child.assets != null ? child.assets : parent.assets,
                child.assetIndex != null ? child.assetIndex : parent.assetIndex,
                child.logging != null ? child.logging : parent.logging
        );
    }

    /**
     * Libraries without a Maven name are keyed by their path; String.valueOf turns a null path
     * into "null", so nameless entries without a path share that key.
     */
    private static String libraryKey(Conditional<Library> library) {
        Library value = library.value();
        return value.name() == null ? String.valueOf(value.downloadPath()) : value.name().key();
    }

    /**
     * Plain strings are always used; {rules, value} entries give one conditional per value.
     */
    private static List<Conditional<String>> arguments(JsonArray array) {
        List<Conditional<String>> arguments = new ArrayList<>();
        for (JsonElement element : array) {
            if (element.isJsonPrimitive()) {
                arguments.add(Conditional.always(element.getAsString()));
            } else if (element.isJsonObject()) {
                JsonObject argument = element.getAsJsonObject();
                JsonElement value = argument.get("value");
                // An object without a value is skipped.
                if (value == null) continue;
                // An array value fans out into one Conditional per item, all sharing the same
                // rules; value ["--width","${resolution_width}"] gives two entries.
                if (value.isJsonArray()) {
                    for (JsonElement item : value.getAsJsonArray()) arguments.add(new Conditional<>(item.getAsString(), rules(argument)));
                } else {
                    arguments.add(new Conditional<>(value.getAsString(), rules(argument)));
                }
            }
        }
        return arguments;
    }

    /**
     * Returns null both for no rules and for a rules value that is not an array, so Conditional
     * receives the same null in both cases.
     */
    private static JsonArray rules(JsonObject json) {
        return json.has("rules") && json.get("rules").isJsonArray() ? json.getAsJsonArray("rules") : null;
    }

    private static JsonObject object(JsonObject json, String key) {
        return json != null && json.has(key) && json.get(key).isJsonObject() ? json.getAsJsonObject(key) : null;
    }

    /**
     * {url, size, sha1}; a missing or malformed url gives a null URL, a missing size 0.
     */
    static RemoteFileInfo remoteFile(JsonObject json) {
        if (json == null) {
            return null;
        }
        URL url = null;
        try {
            // A blank url is skipped before parsing; any syntax error or unknown scheme from
            // URI.create or toURL is caught and leaves url null.
            if (json.has("url") && !json.get("url").getAsString().isBlank()) url = URI.create(json.get("url").getAsString()).toURL();
        } catch (Exception ignored) {
            // Keeps a null URL.
        }
        // sha1 is null when absent; a missing size becomes 0, the same as a declared size of zero.
        return new RemoteFileInfo(
                url,
                json.has("size") ? json.get("size").getAsLong() : 0L,
                json.has("sha1") ? json.get("sha1").getAsString() : null
        );
    }

    /**
     * The client logging setup: a JVM argument with ${path} and the log configuration file.
     */
    public record Logging(String argument, RemoteFileInfo file) {
    }
}
