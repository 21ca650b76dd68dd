package calderia.loli.minecraft.launch.loader;

import java.util.Locale;

/**
 * The mod loader a runtime is built on. id() is the lower-case name; it goes into runtime ids and
 * the backend's signed runtime manifest, so it must not change.
 */
public enum GameLoader {
    VANILLA("vanilla", "Vanilla"),
    FORGE("forge", "Forge"),
    NEOFORGE("neoforge", "NeoForge"),
    FABRIC("fabric", "Fabric"),
    QUILT("quilt", "Quilt");

    private final String id;
    private final String displayName;

    GameLoader(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Matches the id, ignoring case and surrounding whitespace, so "NeoForge" and " neoforge "
     * both give NEOFORGE. Null for null, blank or unknown text.
     */
    public static GameLoader parse(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (GameLoader loader : values()) {
            if (loader.id.equals(normalized)) {
                return loader;
            }
        }
        return null;
    }

    public static GameLoader parseOrDefault(String value, GameLoader defaultValue) {
        GameLoader loader = parse(value);
        return loader == null ? defaultValue : loader;
    }
}
