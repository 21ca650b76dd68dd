/*
 * Derives readable names, versions and lookup slugs for mods from their file names and ids using
 * only string rules. displayName and version cut a base name without its extension into
 * alphanumeric parts and treat the first part that contains a digit as the start of the version.
 * slugCandidates produces an ordered, de-duplicated list of normalized ids from broadest to most
 * literal. humanize and normalizeEntryId are the shared formatting rules that the metadata reader
 * also uses.
 */
package calderia.loli.ui.launcher.mods.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public final class OptionalModNaming {
    private OptionalModNaming() {
    }

    /**
     * A key with underscores, hyphens or capitals is trusted to carry word breaks, so
     * "better_foliage" gives "Better Foliage". An all-lowercase key such as "jei" falls through to
     * the file name.
     */
    public static String displayName(String fileName, String optionalKey) {
        if (optionalKey != null && !optionalKey.isBlank()) {
            String humanizedKey = humanize(optionalKey);
            boolean keyHasStructure = optionalKey.contains("_")
                    || optionalKey.contains("-")
                    || optionalKey.matches(".*[A-Z].*");
            if (keyHasStructure && !humanizedKey.isBlank()) {
                return humanizedKey;
            }
        }

        String baseName = stripExtension(fileName);
        List<String> parts = splitNameParts(baseName, "[^A-Za-z0-9]+");

        List<String> displayParts = new ArrayList<>();
        // Keeps the parts before the first one with a digit. For example,
        // "sodium-fabric-0.5.3.jar" gives [sodium, fabric] and then "Sodium Fabric".
        for (String part : parts) {
            if (part.chars().anyMatch(Character::isDigit)) {
                break;
            }
            displayParts.add(part);
        }

        // If the very first part has a digit, every part is used instead, so "1.20-mod.jar" gives
        // "1 20 Mod".
        if (displayParts.isEmpty()) {
            displayParts = parts;
        }

        if (displayParts.isEmpty()) {
            return humanize(baseName);
        }
        return humanize(String.join(" ", displayParts));
    }

    /**
     * ".", "+" and "-" do not split here. "sodium_0.5.3.jar" gives "0.5.3", but "jei-1.20.1.jar"
     * gives "jei-1.20.1" as one part.
     */
    public static String version(String fileName) {
        String baseName = stripExtension(fileName);
        List<String> parts = splitNameParts(baseName, "[^A-Za-z0-9.+-]+");
        for (String part : parts) {
            if (part.chars().anyMatch(Character::isDigit)) {
                return part;
            }
        }
        return "";
    }

    /**
     * For example, "JourneyMap-forge-1.20.1-5.9.jar" gives [journeymap, journeymapforge,
     * journeymapforge120159]. Loader words such as "forge" are dropped from the first candidate,
     * and duplicates collapse after normalization.
     */
    public static List<String> slugCandidates(String fileName) {
        String baseName = stripExtension(fileName);
        List<String> rawParts = splitNameParts(baseName, "[^A-Za-z0-9]+");

        int versionIndex = -1;
        for (int i = 0; i < rawParts.size(); i++) {
            if (rawParts.get(i).chars().anyMatch(Character::isDigit)) {
                versionIndex = i;
                break;
            }
        }

        // When no part has a digit (-1) or the first part does (0), every part counts as leading.
        List<String> leadingParts = versionIndex > 0
                ? rawParts.subList(0, versionIndex)
                : rawParts;
        List<String> filteredLeadingParts = leadingParts.stream()
                .filter(part -> {
                    String lower = part.toLowerCase(Locale.ROOT);
                    return !List.of("forge", "fabric", "neoforge", "mc", "all", "build", "loader").contains(lower);
                })
                .toList();

        List<String> candidates = new ArrayList<>();
        addSlugCandidate(candidates, String.join("", filteredLeadingParts));
        if (!filteredLeadingParts.isEmpty()) {
            addSlugCandidate(candidates, filteredLeadingParts.getFirst());
        }
        addSlugCandidate(candidates, String.join("", leadingParts));
        if (!rawParts.isEmpty()) {
            addSlugCandidate(candidates, rawParts.getFirst());
        }
        addSlugCandidate(candidates, baseName.replaceAll("[^A-Za-z0-9]+", ""));
        return candidates;
    }

    /**
     * Ignores blank values and stores the normalized form, keeping the order of first insertion
     * without duplicates.
     */
    public static void addSlugCandidate(List<String> candidates, String value) {
        if (value == null || value.isBlank()) {
            return;
        }

        String normalized = normalizeEntryId(value);
        if (!candidates.contains(normalized)) {
            candidates.add(normalized);
        }
    }

    /**
     * Splits camelCase at a lower-to-upper or digit-to-upper change, treats "_" and "-" as spaces,
     * and capitalizes only the first letter of each word. For example, "myCoolMod" becomes "My
     * Cool Mod" and "fooBAR" becomes "Foo BAR".
     */
    public static String humanize(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        String normalized = value.trim();
        normalized = normalized.replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
        normalized = normalized.replace('_', ' ').replace('-', ' ');
        normalized = normalized.replaceAll("\\s+", " ").trim();
        if (normalized.isBlank()) {
            return "";
        }

        return Arrays.stream(normalized.split("\\s+"))
                .filter(part -> !part.isBlank())
                .map(part -> Character.toUpperCase(part.charAt(0)) + part.substring(1))
                .collect(Collectors.joining(" "));
    }

    /**
     * Lowercases, drops a trailing ".jar" or ".zip", then removes everything except a-z and 0-9.
     * For example, "My-Mod.jar" becomes "mymod".
     */
    public static String normalizeEntryId(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        normalized = normalized.replaceAll("(?i)\\.(jar|zip)$", "");
        normalized = normalized.replaceAll("[^a-z0-9]+", "");
        return normalized;
    }

    public static String fallbackIfBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    public static String normalizeDescription(String description, String fallback) {
        String normalized = description == null
                ? ""
                : description.replace("\r", " ").replace("\n", " ").replaceAll("\\s+", " ").trim();
        return normalized.isBlank() ? fallback : normalized;
    }

    private static String stripExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        // An index above 0 keeps a name that starts with a dot, such as ".hidden", whole.
        int extensionIndex = fileName.lastIndexOf('.');
        return extensionIndex > 0 ? fileName.substring(0, extensionIndex) : fileName;
    }

    /**
     * split can leave a leading empty part when the value starts with a separator, and the filter
     * removes it.
     */
    private static List<String> splitNameParts(String value, String regex) {
        return Arrays.stream(value.split(regex))
                .filter(part -> !part.isBlank())
                .toList();
    }

}
