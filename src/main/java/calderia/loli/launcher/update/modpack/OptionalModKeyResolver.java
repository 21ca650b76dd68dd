/*
 * Derives lower-case optional-mod keys from a mod's file name and normalizes recorded keys, so
 * keys saved with a file and keys guessed from its name can be compared with the disabled list.
 */
package calderia.loli.launcher.update.modpack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class OptionalModKeyResolver {
    /**
     * Loader and build words dropped from the name parts before the version, compared
     * case-insensitively.
     */
    private static final List<String> IGNORED_SUFFIX_PARTS = List.of(
            "forge", "fabric", "neoforge", "mc", "all", "build", "loader"
    );

    private OptionalModKeyResolver() {
    }

    static String normalizeOptionalKey(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    static String firstOptionalKeyCandidate(String fileName) {
        return buildOptionalKeyCandidates(fileName).stream().findFirst().orElse("");
    }

    /**
     * Example: jei-forge-1.20.1-15.2.0.jar splits into the parts jei, forge, 1, 20, 1, 15, 2, 0.
     * The version starts at part 2 and forge is dropped, so the distinct candidates are jei,
     * jeiforge and jeiforge12011520, and the first key is jei.
     */
    private static List<String> buildOptionalKeyCandidates(String fileName) {
        String baseName = fileName;
        int extensionIndex = fileName.lastIndexOf('.');
        // A dot at index 0 does not count as an extension, so a name like .hidden keeps its whole
        // text as the base name.
        if (extensionIndex > 0) {
            baseName = fileName.substring(0, extensionIndex);
        }

        String[] rawParts = Arrays.stream(baseName.split("[^A-Za-z0-9]+"))
                .filter(part -> !part.isBlank())
                .toArray(String[]::new);
        // The first part containing a digit is treated as the start of the version
        int versionIndex = -1;
        for (int index = 0; index < rawParts.length; index++) {
            if (rawParts[index].chars().anyMatch(Character::isDigit)) {
                versionIndex = index;
                break;
            }
        }

        // If no part has a digit, or the first part does, every part counts as a leading part.
        List<String> leadingParts = versionIndex > 0
                ? new ArrayList<>(Arrays.asList(rawParts).subList(0, versionIndex))
                : new ArrayList<>(Arrays.asList(rawParts));
        leadingParts.removeIf(part -> IGNORED_SUFFIX_PARTS.contains(part.toLowerCase(Locale.ROOT)));

        List<String> candidates = new ArrayList<>();
        if (!leadingParts.isEmpty()) {
            candidates.add(String.join("", leadingParts).toLowerCase(Locale.ROOT));
            candidates.add(leadingParts.getFirst().toLowerCase(Locale.ROOT));
        }
        // Keeps the pre-version parts with the ignored words still in. Example: forge-1.0.jar
        // leaves no leading parts, so this step gives forge.
        if (versionIndex > 0) {
            List<String> preVersionParts = Arrays.asList(rawParts).subList(0, versionIndex);
            candidates.add(String.join("", preVersionParts).toLowerCase(Locale.ROOT));
        }
        if (rawParts.length > 0) {
            candidates.add(rawParts[0].toLowerCase(Locale.ROOT));
        }
        // The whole base name with separators stripped is the last resort; an empty name yields no
        // candidates, and the first candidate is then empty.
        candidates.add(baseName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", ""));
        return candidates.stream()
                .filter(value -> value != null && !value.isBlank())
                .distinct()
                .toList();
    }

}
