package calderia.loli.minecraft.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import calderia.loli.minecraft.client.version.Version;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.utils.annotations.ObjectCollection;
import calderia.loli.utils.annotations.StaticClass;
import calderia.loli.utils.containers.Switchable;
import calderia.loli.utils.functions.ExceptionUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A launchable game: a name and icon for display, the installed version, and launch options of
 * its own that replace the launcher's only while enabled.
 */
public class Profile {
    private static final Logger logger = LogManager.getLogger(Profile.class);

    public final String name;
    public final String iconPath;
    public final Version version;
    public final Switchable<LaunchOptions> options;

    private Profile(String name, String iconPath, Version version, Switchable<LaunchOptions> options) {
        this.name = name;
        this.iconPath = iconPath;
        this.version = version;
        this.options = options;
    }

    public static Profile of(String name, String iconPath, Version version, Switchable<LaunchOptions> options) {
        return new Profile(name, iconPath, version, options);
    }

    /**
     * Profiles by installed version id, the key Launcher.profile holds.
     */
    @ObjectCollection
    @StaticClass
    public static class Collection {
        private static final Map<String, Profile> profiles = new ConcurrentHashMap<>();

        private Collection() {
        }

        public static void add(Profile profile) {
            profiles.put(profile.version.id(), profile);
        }

        /**
         * A profile added this session, else one read from the installed version JSON. Null for a
         * null key or a version that is not installed (or cannot be read).
         */
        public static Profile resolve(String versionId) {
            if (versionId == null || versionId.isBlank()) {
                return null;
            }
            Profile profile = profiles.get(versionId);
            if (profile != null) {
                return profile;
            }
            try {
                return of(versionId, null, Version.of(versionId), Switchable.ofDisabled(LaunchOptions.copyOf(LaunchOptions.defaultOptions)));
            } catch (Exception e) {
                logger.debug("Profile {} is not available: {}", versionId, ExceptionUtils.getMessages(e));
                return null;
            }
        }
    }
}
