/*
 * Builds the list of built-in skins from PNG files under assets/img/skin on the classpath, whether
 * classes run from a directory or a jar. Each discovered path is loaded through the host's UI kit,
 * checked to be a skin image, and turned into a SkinPreset with an id, a translated or derived
 * display name and a slim flag, paired with its image. Ordering, display-name keys and slim
 * overrides come from WardrobeCatalog, so files named after catalog entries appear in the
 * catalog's order.
 */
package calderia.loli.ui.launcher.wardrobe.data;

import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javafx.scene.image.Image;

import moe.briroto.minecraft.skin.fx.SkinHelper;

import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.model.WardrobeBuiltInSkin;
import calderia.loli.ui.launcher.wardrobe.preview.WardrobeSkinModelDetector;

public final class WardrobeBuiltInSkinLoader {
    private final Host host;

    public WardrobeBuiltInSkinLoader(Host host) {
        this.host = host;
    }

    public List<WardrobeBuiltInSkin> load() {
        List<WardrobeBuiltInSkin> skins = new ArrayList<>();
        for (String resourcePath : discoverResources()) {
            Image image = host.uiKit().assetImage(resourcePath);
            // Files that fail to load or do not look like a skin image are dropped without notice.
            if (image == null || image.isError() || !SkinHelper.isSkin(image)) continue;

            // Example: "assets/img/skin/Skin_Hunter.png" gives base name "Skin_Hunter" and id
            // "builtin-skin_hunter". The ".png" check here is case-sensitive while discovery is
            // not, so "X.PNG" keeps its extension in the base name.
            String fileName = resourcePath.substring(resourcePath.lastIndexOf('/') + 1);
            String baseName = fileName.endsWith(".png")
                    ? fileName.substring(0, fileName.length() - 4)
                    : fileName;
            String id = "builtin-" + baseName.toLowerCase(Locale.ROOT);
            // The preset carries the resource path, no file path and custom set to false, which is
            // what the resolver's built-in filters and fallback pick select on.
            SkinPreset preset = new SkinPreset(
                    id,
                    displayName(baseName),
                    resourcePath,
                    null,
                    slimModel(baseName, image),
                    false);
            skins.add(new WardrobeBuiltInSkin(preset, image));
        }
        return skins;
    }

    /**
     * Returns an empty list when the folder is missing or anything fails, since every exception is
     * swallowed.
     */
    private List<String> discoverResources() {
        List<String> resourcePaths = new ArrayList<>();
        FileSystem fileSystem = null;
        boolean closeFileSystem = false;
        try {
            URL resourceUrl = ClassLoader.getSystemResource("assets/img/skin");
            if (resourceUrl == null) return resourcePaths;

            URI uri = resourceUrl.toURI();
            Path rootPath;
            // Inside a jar the skin folder has to be read through a zip file system
            if ("jar".equalsIgnoreCase(uri.getScheme())) {
                try {
                    // An already-open zip file system for the jar is reused and left open; only
                    // one created here is closed in the finally block.
                    fileSystem = FileSystems.getFileSystem(uri);
                } catch (FileSystemNotFoundException ignored) {
                    fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap());
                    closeFileSystem = true;
                }
                rootPath = fileSystem.getPath("/assets/img/skin");
            } else {
                rootPath = Path.of(uri);
            }

            try (Stream<Path> paths = Files.list(rootPath)) {
                paths.filter(Files::isRegularFile)
                        .map(path -> path.getFileName().toString())
                        .filter(name -> name.toLowerCase(Locale.ROOT).endsWith(".png"))
                        .sorted(Comparator
                                .comparingInt(WardrobeCatalog::orderIndex)
                                .thenComparing(String.CASE_INSENSITIVE_ORDER))
                        .map(name -> "assets/img/skin/" + name)
                        .forEach(resourcePaths::add);
            }
        } catch (Exception ignored) {
        } finally {
            if (closeFileSystem && fileSystem != null && fileSystem.isOpen()) {
                try {
                    fileSystem.close();
                } catch (Exception ignored) {
                }
            }
        }
        return resourcePaths;
    }

    /**
     * Catalog names get their translated name; other names are cleaned and title-cased.
     */
    private String displayName(String baseName) {
        String normalizedKey = baseName == null ? "" : baseName.trim().toLowerCase(Locale.ROOT);
        String predefined = WardrobeCatalog.displayNameTranslationKey(normalizedKey);
        if (predefined != null && !predefined.isBlank()) {
            return host.tr(predefined);
        }
        // Strip a "skin" prefix and a trailing hash, then title-case the words
        String normalized = baseName.replaceFirst("(?i)^skin[_-]?", "");
        normalized = normalized.replaceFirst("(?i)[_-][0-9a-f]{32,}$", "");
        normalized = normalized.replace('_', ' ').replace('-', ' ').trim();
        // A name made only of the prefix and hash falls back to the generic translated skin name.
        if (normalized.isEmpty()) return host.tr("ui.wardrobe.skin.generic");

        StringBuilder title = new StringBuilder(normalized.length());
        for (String part : normalized.split("\\s+")) {
            if (part.isBlank()) continue;
            if (title.length() > 0) title.append(' ');
            title.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                title.append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return title.toString();
    }

    /**
     * A catalog override takes precedence over pixel detection, so merchant and lady are always
     * slim.
     */
    private boolean slimModel(String baseName, Image image) {
        String normalizedKey = baseName == null ? "" : baseName.trim().toLowerCase(Locale.ROOT);
        Boolean override = WardrobeCatalog.slimModelOverride(normalizedKey);
        if (override != null) return override;
        return WardrobeSkinModelDetector.detectSlimModel(image);
    }

    public interface Host extends UiKitProvider, TranslationProvider {
    }
}
