/*
 * Picks the installed profile under a versions root that fits a LoaderRuntimeTarget. A
 * subdirectory becomes a VersionCandidate only if its <dir>/<dir>.json inherits the target
 * Minecraft version, names the target loader and passes the loader-version check. Candidates are
 * then scored by how closely they name the requested ids. findInstalledVersion ranks by score,
 * findRecentlyInstalledVersion ranks by modification time near an install start, and
 * waitForInstalledVersion polls both. No state is kept, so every call rereads the disk.
 */
package calderia.loli.minecraft.launch.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import calderia.loli.utils.StringValueSupport;

public final class LoaderVersionLocator {
    private LoaderVersionLocator() {
    }

    /**
     * Returns null when versionsRoot has no subdirectories or cannot be listed. When two
     * candidates have the same score, the later-modified directory wins.
     */
    public static ResolvedVersion findInstalledVersion(LoaderRuntimeTarget target, File versionsRoot) {
        File[] candidates = versionsRoot.listFiles(File::isDirectory);
        if (candidates == null || candidates.length == 0) {
            return null;
        }

        return List.of(candidates).stream()
                .map(dir -> toVersionCandidate(dir, target))
                .filter(Objects::nonNull)
                .max(Comparator.comparingInt(VersionCandidate::score)
                        .thenComparingLong(VersionCandidate::lastModified))
                .map(candidate -> new ResolvedVersion(candidate.id(), candidate.loaderVersion()))
                .orElse(null);
    }

    /**
     * Each attempt tries both lookups, and the method sleeps delayMs only between attempts. So 20
     * attempts at 500 ms wait at most 19 × 500 = 9500 ms plus scan time. Zero attempts returns
     * null at once, and an interrupt restores the interrupt flag and returns null.
     */
    public static ResolvedVersion waitForInstalledVersion(
            LoaderRuntimeTarget target,
            long installStartedAt,
            File versionsRoot,
            int attempts,
            long delayMs
    ) {
        for (int attempt = 0; attempt < attempts; attempt++) {
            ResolvedVersion resolvedVersion = findInstalledVersion(target, versionsRoot);
            if (resolvedVersion != null) {
                return resolvedVersion;
            }

            resolvedVersion = findRecentlyInstalledVersion(target, installStartedAt, versionsRoot);
            if (resolvedVersion != null) {
                return resolvedVersion;
            }

            if (attempt + 1 >= attempts) {
                continue;
            }

            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    /**
     * Missing parts and parts that are not plain ints count as 0, and String.compareTo decides
     * only when all parts tie. So 1.20.1 beats 1.20 (1 against 0), while 1.0 and 1 tie on numbers
     * and 1.0 wins as the longer string. Both arguments must be non-null.
     */
    public static int compareVersionStrings(String left, String right) {
        String[] leftParts = left.split("[.-]");
        String[] rightParts = right.split("[.-]");
        int partCount = Math.max(leftParts.length, rightParts.length);
        for (int index = 0; index < partCount; index++) {
            int leftPart = index < leftParts.length ? parseIntPart(leftParts[index]) : 0;
            int rightPart = index < rightParts.length ? parseIntPart(rightParts[index]) : 0;
            if (leftPart != rightPart) {
                return Integer.compare(leftPart, rightPart);
            }
        }
        return left.compareTo(right);
    }

    private static ResolvedVersion findRecentlyInstalledVersion(
            LoaderRuntimeTarget target,
            long installStartedAt,
            File versionsRoot
    ) {
        File[] candidates = versionsRoot.listFiles(File::isDirectory);
        if (candidates == null || candidates.length == 0) {
            return null;
        }

        // Keeps directories modified no more than 10 seconds before the install began, clamped at
        // 0, so a start of 1,000,000 ms gives a cutoff of 990,000. Here recency outranks score,
        // the reverse of findInstalledVersion.
        long minimumLastModified = Math.max(0L, installStartedAt - 10_000L);
        return List.of(candidates).stream()
                .filter(dir -> dir.lastModified() >= minimumLastModified)
                .map(dir -> toVersionCandidate(dir, target))
                .filter(Objects::nonNull)
                .max(Comparator.comparingLong(VersionCandidate::lastModified)
                        .thenComparingInt(VersionCandidate::score))
                .map(candidate -> new ResolvedVersion(candidate.id(), candidate.loaderVersion()))
                .orElse(null);
    }

    /**
     * Returns null for a directory without <name>.json, with another inheritsFrom version (a
     * missing one is read as empty), with another inferred loader, or with a rejected loader
     * version. Any read or parse exception also gives null, so one broken profile never stops the
     * scan.
     */
    private static VersionCandidate toVersionCandidate(File dir, LoaderRuntimeTarget target) {
        File versionJson = new File(dir, dir.getName() + ".json");
        if (!versionJson.isFile()) {
            return null;
        }

        try {
            JsonObject json = JsonParser
                    .parseString(Files.readString(versionJson.toPath(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            String id = json.has("id") ? json.get("id").getAsString() : dir.getName();
            String inherits = json.has("inheritsFrom") ? json.get("inheritsFrom").getAsString() : "";
            if (!target.minecraftVersion().equalsIgnoreCase(inherits)) {
                return null;
            }

            GameLoader actualLoader = inferLoader(json, id, dir.getName());
            if (actualLoader != target.loader()) {
                return null;
            }

            String actualLoaderVersion = extractLoaderVersion(
                    target.loader(),
                    json,
                    id,
                    dir.getName(),
                    target.minecraftVersion()
            );
            if (!matchesRequestedLoaderVersion(target, actualLoaderVersion, id, dir.getName())) {
                return null;
            }

            // The base is 10, plus 100 for a matching installedVersionId, 90 for a matching loader
            // version, and 80 when the id or directory name is the loader version itself.
            // Directory neoforge-21.1.77, with target version 21.1.77 and installed id
            // neoforge-21.1.77, scores 10 + 100 + 90 = 200.
            int score = 10;
            if (id.equalsIgnoreCase(target.installedVersionId()) || dir.getName().equalsIgnoreCase(target.installedVersionId())) {
                score += 100;
            }
            if (actualLoaderVersion != null && actualLoaderVersion.equalsIgnoreCase(target.loaderVersion())) {
                score += 90;
            }
            if (id.equalsIgnoreCase(target.loaderVersion()) || dir.getName().equalsIgnoreCase(target.loaderVersion())) {
                score += 80;
            }

            // When no version was extracted, the requested version is reported instead. This
            // always happens for loaders other than NeoForge and Forge.
            return new VersionCandidate(id, actualLoaderVersion == null ? target.loaderVersion() : actualLoaderVersion, dir.lastModified(), score);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A null or blank request accepts anything. Otherwise an exact case-insensitive version match
     * passes, and failing that, only a profile whose id or directory name equals a given
     * installedVersionId passes.
     */
    private static boolean matchesRequestedLoaderVersion(
            LoaderRuntimeTarget target,
            String actualLoaderVersion,
            String id,
            String dirName
    ) {
        if (target.loaderVersion() == null || target.loaderVersion().isBlank()) {
            return true;
        }
        if (actualLoaderVersion != null && actualLoaderVersion.equalsIgnoreCase(target.loaderVersion())) {
            return true;
        }
        if (target.installedVersionId() != null && !target.installedVersionId().isBlank()) {
            return target.installedVersionId().equalsIgnoreCase(id)
                    || target.installedVersionId().equalsIgnoreCase(dirName);
        }
        return false;
    }

    /**
     * NeoForge is tested first because neoforge names also contain forge, and it alone can also be
     * recognised from game arguments. The other loaders come from the id or directory name only,
     * with VANILLA as the default.
     */
    private static GameLoader inferLoader(JsonObject json, String id, String dirName) {
        String lowerId = id == null ? "" : id.toLowerCase(Locale.ROOT);
        String lowerDir = dirName == null ? "" : dirName.toLowerCase(Locale.ROOT);
        String launchTarget = gameArgumentValue(json, "--launchTarget");
        if (lowerId.contains("neoforge")
                || lowerDir.contains("neoforge")
                || gameArgumentValue(json, "--fml.neoForgeVersion") != null
                || (launchTarget != null && launchTarget.toLowerCase(Locale.ROOT).contains("neo"))) {
            return GameLoader.NEOFORGE;
        }
        if ((lowerId.contains("forge") || lowerDir.contains("forge"))
                && !lowerId.contains("neoforge")
                && !lowerDir.contains("neoforge")) {
            return GameLoader.FORGE;
        }
        if (lowerId.contains("fabric") || lowerDir.contains("fabric")) {
            return GameLoader.FABRIC;
        }
        if (lowerId.contains("quilt") || lowerDir.contains("quilt")) {
            return GameLoader.QUILT;
        }
        return GameLoader.VANILLA;
    }

    private static String extractLoaderVersion(
            GameLoader loader,
            JsonObject json,
            String id,
            String dirName,
            String minecraftVersion
    ) {
        return switch (loader) {
            case NEOFORGE -> StringValueSupport.firstNonBlankTrimmed(
                    gameArgumentValue(json, "--fml.neoForgeVersion"),
                    extractSuffix(id, "neoforge-"),
                    extractSuffix(dirName, "neoforge-")
            );
            // For id 1.20.1-forge-47.2.0 on Minecraft 1.20.1 with no --fml.forgeVersion argument,
            // the second entry yields 47.2.0. The last two entries fall back to the whole name
            // with a leading 1.20.1- removed.
            case FORGE -> StringValueSupport.firstNonBlankTrimmed(
                    gameArgumentValue(json, "--fml.forgeVersion"),
                    stripMinecraftPrefix(extractSuffix(id, minecraftVersion + "-forge-"), minecraftVersion),
                    stripMinecraftPrefix(extractSuffix(dirName, minecraftVersion + "-forge-"), minecraftVersion),
                    stripMinecraftPrefix(id, minecraftVersion),
                    stripMinecraftPrefix(dirName, minecraftVersion)
            );
            default -> null;
        };
    }

    /**
     * Returns the string that follows the first string element equal to key, or null if that next
     * element is not a string. The loop stops one short of the end because a trailing key has no
     * value. A mistyped arguments or game member throws, and toVersionCandidate catches it.
     */
    private static String gameArgumentValue(JsonObject json, String key) {
        if (json == null || !json.has("arguments")) {
            return null;
        }
        JsonObject arguments = json.getAsJsonObject("arguments");
        if (arguments == null || !arguments.has("game")) {
            return null;
        }
        List<JsonElement> gameArguments = arguments.getAsJsonArray("game").asList();
        for (int index = 0; index < gameArguments.size() - 1; index++) {
            JsonElement element = gameArguments.get(index);
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                continue;
            }
            if (!key.equals(element.getAsString())) {
                continue;
            }
            JsonElement next = gameArguments.get(index + 1);
            if (next.isJsonPrimitive() && next.getAsJsonPrimitive().isString()) {
                return next.getAsString();
            }
            return null;
        }
        return null;
    }

    /**
     * Compares case-insensitively but returns the trimmed remainder in its original case, so
     * NeoForge-21.1.77 with prefix neoforge- gives 21.1.77.
     */
    private static String extractSuffix(String value, String prefix) {
        if (value == null || prefix == null) {
            return null;
        }
        String normalizedValue = value.trim().toLowerCase(Locale.ROOT);
        String normalizedPrefix = prefix.trim().toLowerCase(Locale.ROOT);
        if (!normalizedValue.startsWith(normalizedPrefix)) {
            return null;
        }
        return value.trim().substring(prefix.length());
    }

    private static String stripMinecraftPrefix(String value, String minecraftVersion) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String prefix = minecraftVersion + "-";
        if (value.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) {
            return value.substring(prefix.length());
        }
        return value;
    }

    /**
     * Empty parts, words such as beta, and numbers beyond int range all give 0.
     */
    private static int parseIntPart(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    private record VersionCandidate(
            String id,
            String loaderVersion,
            long lastModified,
            int score
    ) {
    }

    /**
     * loaderVersion may be the requested version when none could be read from the profile.
     */
    public record ResolvedVersion(
            String installedVersionId,
            String loaderVersion
    ) {
    }
}
