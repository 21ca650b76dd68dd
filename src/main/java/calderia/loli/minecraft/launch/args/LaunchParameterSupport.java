/*
 * Collects the values that fill the ${...} placeholders of a version's launch arguments, drawing
 * on the account, the profile's version, the game directory, the launcher metadata and the launch
 * options. It also finds the client log configuration file that the version's logging entry points
 * to. Both helpers are static and keep no state. Assets, libraries and log configs are all
 * resolved under FileSettings.standardRoot, so they share one root folder.
 */
package calderia.loli.minecraft.launch.args;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import calderia.loli.launcher.app.LauncherBranding;
import calderia.loli.launcher.app.LauncherMetadata;
import calderia.loli.launcher.backend.auth.BackendAccountProperties;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.client.MinecraftDirectory;
import calderia.loli.minecraft.client.Profile;
import calderia.loli.minecraft.client.version.Version;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.QuickPlay;
import calderia.loli.utils.Platform;

final class LaunchParameterSupport {
    private LaunchParameterSupport() {}

    /**
     * The ${...} values of the version JSON's arguments. The map is mutable; the caller adds
     * classpath, natives_directory and path.
     */
    static Map<String, String> buildParameters(LaunchOptions options, Profile profile, Account account, MinecraftDirectory directory) {
        // A new HashMap is built on each call, so values the caller adds for one launch never
        // reach another launch.
        Map<String, String> parameters = new HashMap<>();
        Version version = profile.version;
        String assetsRoot = new File(FileSettings.standardRoot, "assets").getAbsolutePath();

        parameters.put("auth_player_name", account.username());
        parameters.put("auth_uuid", account.uuid());
        parameters.put("auth_access_token", account.token());
        // The session joins the token and the uuid with colons; token "abc" and uuid "u1" give
        // "token:abc:u1".
        parameters.put("auth_session", "token:" + account.token() + ":" + account.uuid());
        // Both are passed as "--clientId <v>" and "--xuid <v>"; a blank value would be dropped
        // and leave the flag without its value, so "0" stands in.
        String clientToken = BackendAccountProperties.accountProperty(account, "yggdrasilClientToken");
        parameters.put("clientid", clientToken.isBlank() ? "0" : clientToken);
        parameters.put("auth_xuid", account.xboxUserId() == null || account.xboxUserId().isBlank() ? "0" : account.xboxUserId());
        parameters.put("user_type", "mojang");
        parameters.put("user_properties", "{}");

        parameters.put("version_name", version.id());
        // The version_type placeholder gets the launcher name, not a value read from the version.
        parameters.put("version_type", LauncherBranding.LAUNCHER_NAME);
        parameters.put("game_directory", directory.root.getAbsolutePath());
        // The same absolute assets folder fills both assets_root and game_assets, so either
        // placeholder resolves to one place.
        parameters.put("assets_root", assetsRoot);
        parameters.put("game_assets", assetsRoot);
        parameters.put("assets_index_name", version.assets());

        parameters.put("library_directory", new File(FileSettings.standardRoot, "libraries").getAbsolutePath());
        parameters.put("classpath_separator", Platform.current.pathSeparator());
        parameters.put("launcher_name", LauncherBranding.LAUNCHER_NAME);
        parameters.put("launcher_version", LauncherMetadata.version);

        // Without a window size these keys are absent, and interpolation leaves
        // ${resolution_width} and ${resolution_height} as written.
        if (options.windowSize != null) {
            parameters.put("resolution_width", Integer.toString(options.windowSize.width()));
            parameters.put("resolution_height", Integer.toString(options.windowSize.height()));
        }

        QuickPlay quickPlay = options.quickPlay;
        if (quickPlay != null && quickPlay.singleplayer() != null) {
            // A null world name is still stored under the key, and interpolation then turns it
            // into "".
            parameters.put("quickPlaySingleplayer", quickPlay.singleplayer().world());
        }
        if (quickPlay != null && quickPlay.multiplayer() != null && quickPlay.multiplayer().address() != null) {
            // The address is trimmed, so " host:25565 " becomes "host:25565"; a null address adds
            // no key at all.
            parameters.put("quickPlayMultiplayer", quickPlay.multiplayer().address().trim());
        }
        return parameters;
    }

    /**
     * assets/log_configs/&lt;file&gt; named by the last segment of the logging URL, or "" when the
     * version has no client logging setup or the file is not on disk.
     */
    static String resolveLogConfigurationPath(Profile profile) {
        Version.Logging logging = profile.version.logging();
        // The URL is null when the version has no logging entry or that entry has no file, and the
        // early return below then gives "".
        URL url = logging == null || logging.file() == null ? null : logging.file().url();
        if (url == null || url.getPath() == null) {
            return "";
        }
        String urlPath = url.getPath();
        // The name is the text after the last '/': "/a/client-1.12.xml" gives "client-1.12.xml". A
        // path ending in '/' gives "", and a path with no '/' is used whole, because lastIndexOf
        // returns -1 and the substring then starts at 0.
        String fileName = urlPath.substring(urlPath.lastIndexOf('/') + 1);
        File file = new File(new File(new File(FileSettings.standardRoot, "assets"), "log_configs"), fileName);
        return !fileName.isBlank() && file.isFile() ? file.getAbsolutePath() : "";
    }
}
