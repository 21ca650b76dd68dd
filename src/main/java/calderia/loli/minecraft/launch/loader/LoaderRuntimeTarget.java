/*
 * Describes one game install: game version, loader, loader version and installed version id. The
 * compact constructor trims and validates its input and fills in a missing version id. As a
 * result, the game version is never blank, and the loader version is blank only for VANILLA. The
 * static parse and infer methods rebuild a target from loose strings, guessing the loader from the
 * version id or loader version when none is given.
 */
package calderia.loli.minecraft.launch.loader;

import java.util.Locale;
import java.util.Objects;

public record LoaderRuntimeTarget(
    String minecraftVersion,
    GameLoader loader,
    String loaderVersion,
    String installedVersionId
) {
    public LoaderRuntimeTarget {
        Objects.requireNonNull(minecraftVersion, "minecraftVersion");
        Objects.requireNonNull(loader, "loader");
        // Trimming happens before the blank check, so a value of spaces only is rejected, and the
        // trimmed value feeds the inferred version id.
        minecraftVersion = minecraftVersion.trim();
        if (minecraftVersion.isBlank()) {
            throw new IllegalArgumentException("minecraftVersion");
        }

        String normalizedLoaderVersion = loaderVersion == null ? "" : loaderVersion.trim();
        String normalizedInstalledVersionId = installedVersionId == null ? "" : installedVersionId.trim();
        // Only VANILLA may omit the loader version; a missing one is stored as an empty string
        // rather than null.
        if (loader != GameLoader.VANILLA && normalizedLoaderVersion.isBlank()) {
            throw new IllegalArgumentException("loaderVersion");
        }

        loaderVersion = normalizedLoaderVersion;
        // A blank id is inferred, e.g. NEOFORGE with 21.1.235 becomes neoforge-21.1.235.
        installedVersionId = normalizedInstalledVersionId.isBlank()
            ? inferInstalledVersionId(loader, minecraftVersion, normalizedLoaderVersion)
            : normalizedInstalledVersionId;
    }

    public String displayName() {
        if (loader == GameLoader.VANILLA || loaderVersion == null || loaderVersion.isBlank()) {
            return loader.displayName();
        }
        return loader.displayName() + " " + loaderVersion;
    }

    /**
     * Vanilla or versionless targets use the bare game version; others join the game version,
     * loader id and loader version with hyphens.
     */
    public String runtimeId() {
        String normalizedLoaderVersion = loaderVersion == null ? "" : loaderVersion.trim();
        if (loader == GameLoader.VANILLA || normalizedLoaderVersion.isBlank()) {
            return minecraftVersion;
        }
        return minecraftVersion + "-" + loader.id() + "-" + normalizedLoaderVersion;
    }

    public static LoaderRuntimeTarget parse(
        String minecraftVersion,
        String loaderValue,
        String loaderVersion,
        String installedVersionId
    ) {
        // When the loader string does not parse, the loader is guessed from the other values, with
        // FORGE as the last resort.
        GameLoader parsedLoader = GameLoader.parse(loaderValue);
        if (parsedLoader == null) {
            parsedLoader = inferLoader(installedVersionId, loaderVersion);
        }
        return new LoaderRuntimeTarget(
            minecraftVersion,
            parsedLoader == null ? GameLoader.FORGE : parsedLoader,
            loaderVersion,
            installedVersionId
        );
    }

    public static String inferInstalledVersionId(GameLoader loader, String minecraftVersion, String loaderVersion) {
        if (loader == null) {
            return minecraftVersion;
        }
        String normalizedVersion = loaderVersion == null ? "" : loaderVersion.trim();
        return switch (loader) {
            case VANILLA -> minecraftVersion;
            // Forge ids embed only the build: game 1.20.1 with version 1.20.1-47.2.0 or 47.2.0
            // both give 1.20.1-forge-47.2.0.
            case FORGE -> minecraftVersion + "-forge-" + extractForgeBuild(minecraftVersion, normalizedVersion);
            case NEOFORGE -> "neoforge-" + normalizedVersion;
            case FABRIC -> "fabric-loader-" + normalizedVersion + "-" + minecraftVersion;
            case QUILT -> "quilt-loader-" + normalizedVersion + "-" + minecraftVersion;
        };
    }

    public static GameLoader inferLoader(String installedVersionId, String loaderVersion) {
        String normalizedInstalledVersionId = installedVersionId == null ? "" : installedVersionId.trim().toLowerCase(Locale.ROOT);
        String normalizedLoaderVersion = loaderVersion == null ? "" : loaderVersion.trim().toLowerCase(Locale.ROOT);

        // Loader versions starting with 20. or 21. are treated as NeoForge.
        if (normalizedInstalledVersionId.startsWith("neoforge-")
            || normalizedInstalledVersionId.contains("-neoforge-")
            || normalizedLoaderVersion.startsWith("21.")
            || normalizedLoaderVersion.startsWith("20.")) {
            // Within this branch the result is NEOFORGE. Because this test runs first, a loader
            // version such as 20.4.80 wins even over an id containing -forge-.
            return normalizedInstalledVersionId.contains("neoforge")
                || normalizedLoaderVersion.startsWith("20.")
                || normalizedLoaderVersion.startsWith("21.")
                ? GameLoader.NEOFORGE
                : null;
        }
        // Matches ids such as 1.20.1-forge-47.2.0 or forge-47.2.0.
        if (normalizedInstalledVersionId.contains("-forge-")
            || normalizedInstalledVersionId.startsWith("forge-")) {
            return GameLoader.FORGE;
        }
        if (normalizedInstalledVersionId.contains("fabric")) {
            return GameLoader.FABRIC;
        }
        if (normalizedInstalledVersionId.contains("quilt")) {
            return GameLoader.QUILT;
        }
        // An unrecognized id paired with any loader version is taken as Forge. If either value is
        // blank, the loader stays unknown and null is returned.
        if (!normalizedInstalledVersionId.isBlank() && !normalizedLoaderVersion.isBlank()) {
            return GameLoader.FORGE;
        }
        return null;
    }

    /**
     * Strips a leading game-version prefix case-insensitively and keeps the rest as typed.
     * Versions without the prefix pass through trimmed.
     */
    private static String extractForgeBuild(String minecraftVersion, String forgeVersion) {
        String normalized = forgeVersion == null ? "" : forgeVersion.trim();
        String prefix = minecraftVersion + "-";
        if (normalized.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) {
            return normalized.substring(prefix.length());
        }
        return normalized;
    }
}
