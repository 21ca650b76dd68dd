/*
 * Reads the mod metadata inside one jar into a fixed list of Info records. The constructor tries
 * each reader in a set order and stops at the first that gives non-null: null means the metadata
 * entry is absent, while an empty list means a TOML file with no mods table. Each reader falls
 * back to the mod id when the display name is blank. Each reader also hands an icon path to
 * loadIcon, which reads from the same open JarFile, so all reading must finish before the
 * constructor closes it.
 */
package calderia.loli.minecraft.client.resources;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javafx.scene.image.Image;

import calderia.loli.utils.JsonValueSupport;

/**
 * The mods declared by one mod archive, read from META-INF/neoforge.mods.toml,
 * META-INF/mods.toml, quilt.mod.json or fabric.mod.json (the first one present). Versions are
 * kept as written, so they may hold ${...} placeholders.
 */
public final class Modification {
    /**
     * Unmodifiable list built in the constructor; it is empty when a TOML file was found but lists
     * no mods.
     */
    public final Collection<Info> infos;

    /**
     * Throws when the archive cannot be read or carries none of the metadata files.
     */
    public Modification(File file) throws IOException {
        // The jar is open only for this block, and icons are decoded inside it because loadIcon
        // reads entries from this JarFile.
        try (JarFile jar = new JarFile(file)) {
            // The order decides which metadata wins when a jar carries several files; for example,
            // a jar with both mods.toml and fabric.mod.json yields only the mods.toml entries.
            List<Info> read = readToml(jar, "META-INF/neoforge.mods.toml");
            if (read == null) {
                read = readToml(jar, "META-INF/mods.toml");
            }
            if (read == null) {
                read = readQuilt(jar);
            }
            if (read == null) {
                read = readFabric(jar);
            }
            if (read == null) {
                throw new IOException("No mod metadata in " + file.getName());
            }
            // List.copyOf makes infos unmodifiable, so callers cannot change the list a reader
            // built.
            this.infos = List.copyOf(read);
        }
    }

    /**
     * One entry per [[mods]] table; a file-level logoFile serves mods without their own.
     */
    private static List<Info> readToml(JarFile jar, String entryName) throws IOException {
        ZipEntry entry = jar.getEntry(entryName);
        if (entry == null) {
            return null;
        }
        UnmodifiableConfig config;
        // The reader is closed before the mods are walked; the parsed config keeps the values, and
        // icons are read later straight from the jar.
        try (InputStreamReader reader = new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8)) {
            config = new TomlParser().parse(reader);
        }
        List<UnmodifiableConfig> mods = config.get("mods");
        List<Info> infos = new ArrayList<>();
        // A file without a mods table still counts as found, so the other formats are not tried
        // and infos ends up empty.
        if (mods == null) {
            return infos;
        }
        // Read once for all mods; text gives "" when the key is absent, and a mod's own logoFile
        // is used only when it is not blank.
        String globalLogo = text(config, "logoFile");
        for (UnmodifiableConfig mod : mods) {
            String modId = text(mod, "modId");
            String logo = text(mod, "logoFile");
            // The description is trimmed of surrounding whitespace, such as the newlines a
            // multi-line TOML string can carry.
            infos.add(new Info(
                    modId,
                    text(mod, "displayName").isBlank() ? modId : text(mod, "displayName"),
                    text(mod, "version"),
                    text(mod, "description").trim(),
                    loadIcon(jar, logo.isBlank() ? globalLogo : logo)
            ));
        }
        return infos;
    }

    private static List<Info> readQuilt(JarFile jar) throws IOException {
        JsonObject root = readJson(jar, "quilt.mod.json");
        // A file without a quilt_loader object counts as absent, so null is returned and the
        // fabric.mod.json reader gets its turn.
        JsonObject loader = root == null ? null : JsonValueSupport.objectOrNull(root, "quilt_loader");
        if (loader == null) {
            return null;
        }
        JsonObject metadata = JsonValueSupport.objectOrNull(loader, "metadata");
        // The id and version sit directly in quilt_loader, while the name, description and icon
        // sit under its metadata object.
        String modId = JsonValueSupport.stringOrEmpty(loader, "id");
        String name = JsonValueSupport.stringOrEmpty(metadata, "name");
        return List.of(new Info(
                modId,
                name.isBlank() ? modId : name,
                JsonValueSupport.stringOrEmpty(loader, "version"),
                JsonValueSupport.stringOrEmpty(metadata, "description"),
                loadIcon(jar, iconPath(metadata == null ? null : metadata.get("icon")))
        ));
    }

    private static List<Info> readFabric(JarFile jar) throws IOException {
        JsonObject root = readJson(jar, "fabric.mod.json");
        if (root == null) {
            return null;
        }
        String modId = JsonValueSupport.stringOrEmpty(root, "id");
        String name = JsonValueSupport.stringOrEmpty(root, "name");
        return List.of(new Info(
                modId,
                name.isBlank() ? modId : name,
                JsonValueSupport.stringOrEmpty(root, "version"),
                JsonValueSupport.stringOrEmpty(root, "description"),
                loadIcon(jar, iconPath(root.get("icon")))
        ));
    }

    private static JsonObject readJson(JarFile jar, String entryName) throws IOException {
        ZipEntry entry = jar.getEntry(entryName);
        if (entry == null) {
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8)) {
            // getAsJsonObject throws IllegalStateException when the top-level value is not an
            // object; that and Gson parse errors are not caught here.
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * A string is the path itself; an object maps sizes to paths and the largest size wins.
     */
    private static String iconPath(JsonElement icon) {
        if (icon == null || icon.isJsonNull()) {
            return "";
        }
        if (icon.isJsonPrimitive()) {
            return icon.getAsString();
        }
        // bestSize starts at -1, so the first string entry wins even when its key is "0" or not a
        // number (either counts as 0). For example, {"16":"a.png","128":"b.png","64":"c.png"}
        // gives "b.png", and on equal sizes the earlier entry stays.
        String best = "";
        int bestSize = -1;
        // An array or any other shape falls through to "", which loadIcon treats as no icon.
        if (icon.isJsonObject()) {
            for (var entry : icon.getAsJsonObject().entrySet()) {
                int size;
                try {
                    size = Integer.parseInt(entry.getKey());
                } catch (NumberFormatException e) {
                    size = 0;
                }
                if (size > bestSize && entry.getValue().isJsonPrimitive()) {
                    bestSize = size;
                    best = entry.getValue().getAsString();
                }
            }
        }
        return best;
    }

    /**
     * A missing or undecodable icon gives null.
     */
    private static Image loadIcon(JarFile jar, String path) {
        // Jar entry names are relative with '/' separators, so backslashes are swapped and leading
        // "/" or "./" are stripped repeatedly; "/./assets\icon.png" becomes "/./assets/icon.png",
        // then "./assets/icon.png", then "assets/icon.png".
        String normalized = path == null ? "" : path.replace('\\', '/');
        while (normalized.startsWith("/") || normalized.startsWith("./")) {
            normalized = normalized.substring(normalized.startsWith("/") ? 1 : 2);
        }
        if (normalized.isBlank()) {
            return null;
        }
        ZipEntry entry = jar.getEntry(normalized);
        if (entry == null) {
            return null;
        }
        // isError catches images that fail to decode without throwing, and any exception while
        // reading maps to null too, so a bad icon leaves the mod listed without an image.
        try (InputStream stream = jar.getInputStream(entry)) {
            Image image = new Image(stream);
            return image.isError() ? null : image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * toString also renders non-string TOML values, so an integer version 3 becomes "3"; a missing
     * key gives "", which lets callers use isBlank without null checks.
     */
    private static String text(UnmodifiableConfig config, String key) {
        Object value = config.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * iconImage is null when loadIcon found or decoded no image.
     */
    public record Info(String modID, String name, String version, String description, Image iconImage) {
    }
}
