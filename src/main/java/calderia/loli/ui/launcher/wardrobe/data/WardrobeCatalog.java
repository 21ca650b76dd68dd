/*
 * Static tables for the built-in skins: preferred order, translation keys for display names and
 * forced slim flags, all keyed by the lower-case file base name. It also builds and parses names
 * of built-in skins stored as remote skins, which carry a preset prefix before the display name.
 * Parsing accepts several prefix spellings, while building uses only BUILT_IN_REMOTE_SKIN_PREFIX.
 */
package calderia.loli.ui.launcher.wardrobe.data;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class WardrobeCatalog {
    /**
     * Put in front of a display name when a built-in skin is stored remotely, e.g. "Preset:
     * Hunter".
     */
    public static final String BUILT_IN_REMOTE_SKIN_PREFIX = "Preset: ";

    // Accepted prefix variants, including mis-decoded separators
    private static final List<String> BUILT_IN_REMOTE_SKIN_PREFIXES = List.of(
            BUILT_IN_REMOTE_SKIN_PREFIX,
            "Preset \u00b7 ",
            "Preset \u2022 ",
            "Preset - ",
            "Preset \u0412\u00b7 ",
            "Preset \u0420\u2019\u0412\u00b7 ");

    /**
     * List position gives the sort order; entries match lower-case base names without extension.
     */
    private static final List<String> BUILT_IN_SKIN_ORDER = List.of(
            "villager",
            "commoner",
            "laborer",
            "apprentice",
            "blacksmith",
            "merchant",
            "scholar",
            "traveler",
            "hunter",
            "recruit",
            "warrior",
            "noble",
            "lady",
            "viking");

    private static final Map<String, String> BUILT_IN_SKIN_DISPLAY_NAMES = Map.ofEntries(
            Map.entry("villager", "ui.wardrobe.skin.villager"),
            Map.entry("commoner", "ui.wardrobe.skin.commoner"),
            Map.entry("laborer", "ui.wardrobe.skin.laborer"),
            Map.entry("apprentice", "ui.wardrobe.skin.apprentice"),
            Map.entry("blacksmith", "ui.wardrobe.skin.blacksmith"),
            Map.entry("merchant", "ui.wardrobe.skin.merchant"),
            Map.entry("scholar", "ui.wardrobe.skin.scholar"),
            Map.entry("traveler", "ui.wardrobe.skin.traveler"),
            Map.entry("hunter", "ui.wardrobe.skin.hunter"),
            Map.entry("recruit", "ui.wardrobe.skin.recruit"),
            Map.entry("warrior", "ui.wardrobe.skin.warrior"),
            Map.entry("noble", "ui.wardrobe.skin.noble"),
            Map.entry("lady", "ui.wardrobe.skin.lady"),
            Map.entry("viking", "ui.wardrobe.skin.viking"));

    /**
     * Only entries listed here bypass pixel detection, and both force the slim model.
     */
    private static final Map<String, Boolean> BUILT_IN_SKIN_MODEL_OVERRIDES = Map.ofEntries(
            Map.entry("merchant", true),
            Map.entry("lady", true));

    private WardrobeCatalog() {
    }

    /**
     * Returns null for names not in the table, which the loader takes as its cue to derive a name
     * from the file.
     */
    public static String displayNameTranslationKey(String normalizedSkinId) {
        return BUILT_IN_SKIN_DISPLAY_NAMES.get(normalizedSkinId);
    }

    /**
     * Example: "Hunter.png" becomes "hunter" and returns 8; an unknown or blank name returns 14 +
     * 100 = 114, so it sorts after every listed skin.
     */
    public static int orderIndex(String fileName) {
        if (fileName == null || fileName.isBlank()) return BUILT_IN_SKIN_ORDER.size() + 100;
        String normalized = fileName.toLowerCase(Locale.ROOT)
                .replaceFirst("\\.png$", "");
        int index = BUILT_IN_SKIN_ORDER.indexOf(normalized);
        return index >= 0 ? index : BUILT_IN_SKIN_ORDER.size() + 100;
    }

    /**
     * Null means no override and detection decides.
     */
    public static Boolean slimModelOverride(String normalizedSkinId) {
        return BUILT_IN_SKIN_MODEL_OVERRIDES.get(normalizedSkinId);
    }

    public static boolean isBuiltInRemoteSkinName(String skinName) {
        return normalizeBuiltInRemoteSkinName(skinName) != null;
    }

    /**
     * Pairs with trimBuiltInRemoteSkinPrefix: "Hunter" gives "Preset: Hunter", which trims back to
     * "Hunter".
     */
    public static String toBuiltInRemoteSkinName(String displayName) {
        return BUILT_IN_REMOTE_SKIN_PREFIX + displayName;
    }

    /**
     * Names without a known prefix, including null and blank ones, are returned unchanged.
     */
    public static String trimBuiltInRemoteSkinPrefix(String remoteSkinName) {
        String normalized = normalizeBuiltInRemoteSkinName(remoteSkinName);
        return normalized != null ? normalized : remoteSkinName;
    }

    /**
     * Prefixes are tried in list order and the first match wins; the remainder is trimmed, so
     * "Preset: Hunter " yields "Hunter", and a bare prefix yields an empty string that still
     * counts as a built-in name.
     */
    private static String normalizeBuiltInRemoteSkinName(String skinName) {
        if (skinName == null || skinName.isBlank()) return null;
        for (String prefix : BUILT_IN_REMOTE_SKIN_PREFIXES) {
            if (skinName.startsWith(prefix)) {
                return skinName.substring(prefix.length()).trim();
            }
        }
        return null;
    }
}
