/*
 * Builds the game and loader target for the current launch from JVM system properties and
 * environment variables, falling back to a built-in NeoForge target. Each field is resolved in
 * turn (game version, loader, loader version, installed version id), and the result is validated
 * by the LoaderRuntimeTarget constructor.
 */
package calderia.loli.minecraft.launch.loader;

import calderia.loli.utils.StringValueSupport;

final class CurrentLoaderRuntimeTarget {
    /**
     * Supplies the fallback game version and loader. Its loader version and version id are reused
     * only when both of those still match it.
     */
    private static final LoaderRuntimeTarget DEFAULT_TARGET = new LoaderRuntimeTarget(
        "1.21.1",
        GameLoader.NEOFORGE,
        "21.1.235",
        "neoforge-21.1.235"
    );

    private CurrentLoaderRuntimeTarget() {
    }

    static LoaderRuntimeTarget current() {
        // Candidates are passed in precedence order: system properties before environment
        // variables, and the wlauncher names before the loli names.
        String minecraftVersion = StringValueSupport.firstNonBlankTrimmed(
            System.getProperty("wlauncher.minecraft.version"),
            System.getProperty("loli.minecraft.version"),
            System.getenv("WLAUNCHER_MINECRAFT_VERSION"),
            System.getenv("LOLI_MINECRAFT_VERSION"),
            DEFAULT_TARGET.minecraftVersion()
        );
        GameLoader loader = GameLoader.parseOrDefault(
            StringValueSupport.firstNonBlankTrimmed(
                System.getProperty("wlauncher.loader"),
                System.getProperty("loli.loader"),
                System.getenv("WLAUNCHER_LOADER"),
                System.getenv("LOLI_LOADER")
            ),
            DEFAULT_TARGET.loader()
        );
        // The default loader version and version id apply only to the default game version.
        boolean defaultRuntime = loader == DEFAULT_TARGET.loader()
            && DEFAULT_TARGET.minecraftVersion().equals(minecraftVersion);
        // Forge-specific settings are consulted only for FORGE, after the generic ones. With
        // NeoForge on game version 1.20.1 and nothing set here, no loader version results, and the
        // record constructor throws IllegalArgumentException.
        String loaderVersion = StringValueSupport.firstNonBlankTrimmed(
            System.getProperty("wlauncher.loader.version"),
            System.getProperty("loli.loader.version"),
            System.getenv("WLAUNCHER_LOADER_VERSION"),
            System.getenv("LOLI_LOADER_VERSION"),
            loader == GameLoader.FORGE
                ? StringValueSupport.firstNonBlankTrimmed(
                System.getProperty("wlauncher.forge.version"),
                System.getProperty("loli.forge.version"),
                System.getenv("WLAUNCHER_FORGE_VERSION"),
                System.getenv("LOLI_FORGE_VERSION")
            )
                : null,
            defaultRuntime
                ? DEFAULT_TARGET.loaderVersion()
                : null
        );
        String installedVersionId = StringValueSupport.firstNonBlankTrimmed(
            System.getProperty("wlauncher.installed.version.id"),
            System.getProperty("loli.installed.version.id"),
            System.getenv("WLAUNCHER_INSTALLED_VERSION_ID"),
            System.getenv("LOLI_INSTALLED_VERSION_ID"),
            defaultRuntime
                ? DEFAULT_TARGET.installedVersionId()
                : null
        );
        // A missing installed version id is filled in by the record constructor from the loader
        // and versions.
        return new LoaderRuntimeTarget(minecraftVersion, loader, loaderVersion, installedVersionId);
    }
}
