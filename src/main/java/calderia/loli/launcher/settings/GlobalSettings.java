package calderia.loli.launcher.settings;

import dev.dewy.nbt.tags.collection.CompoundTag;

/**
 * Launcher-wide values read by the config service.
 */
public final class GlobalSettings {
    private static final int DEFAULT_SAVE_CONFIG_MAX_RETRIES = 5;
    private static final long DEFAULT_AUTO_SAVE_INTERVAL = 300_000L;

    /**
     * Save attempts before giving up. LauncherConfigService counts attempts in a byte, so this
     * stays within 1..127.
     */
    public static int saveConfigMaxRetries = DEFAULT_SAVE_CONFIG_MAX_RETRIES;
    /**
     * Milliseconds between auto-saves. Must stay above 0, since the auto-save thread spins
     * otherwise.
     */
    public static long autoSaveInterval = DEFAULT_AUTO_SAVE_INTERVAL;

    private GlobalSettings() {
    }

    static void initDefault() {
        saveConfigMaxRetries = DEFAULT_SAVE_CONFIG_MAX_RETRIES;
        autoSaveInterval = DEFAULT_AUTO_SAVE_INTERVAL;
    }

    /**
     * Out-of-range values are brought back into range.
     */
    static void load(CompoundTag tag) {
        saveConfigMaxRetries = Math.clamp(tag.getInt("save_config_max_retries").getValue(), 1, 127);
        long interval = tag.getLong("auto_save_interval").getValue();
        autoSaveInterval = interval > 0 ? interval : DEFAULT_AUTO_SAVE_INTERVAL;
    }

    static CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("save_config_max_retries", saveConfigMaxRetries);
        tag.putLong("auto_save_interval", autoSaveInterval);
        return tag;
    }
}
