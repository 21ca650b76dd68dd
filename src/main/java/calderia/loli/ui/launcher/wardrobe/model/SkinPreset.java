/*
 * Immutable skin entry holding identifiers, a resource path, a file path and two flags.
 */
package calderia.loli.ui.launcher.wardrobe.model;

public record SkinPreset(String id, String name, String resourcePath, String filePath, boolean slim, boolean custom) {
}
