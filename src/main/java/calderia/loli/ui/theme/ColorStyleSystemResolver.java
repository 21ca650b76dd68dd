/*
 * Chooses between the bright and dark styles by running a platform command and searching its
 * standard output for a marker, ignoring case. On Windows, an AppsUseLightTheme value of 0x0 means
 * dark. On macOS and Linux, output containing "dark" means dark. Exit status and error output are
 * ignored, so a command that prints nothing matching falls back to bright. An unknown system or
 * any exception also gives bright.
 */
package calderia.loli.ui.theme;

import java.io.InputStream;
import java.io.OutputStream;

import calderia.loli.utils.Platform;
import calderia.loli.utils.functions.ExceptionUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class ColorStyleSystemResolver {
    private static final Logger logger = LogManager.getLogger(ColorStyleSystemResolver.class);

    private ColorStyleSystemResolver() {
    }

    static ColorStyle resolve(ColorStyle bright, ColorStyle dark) {
        try {
            return switch (Platform.current.operatingSystem()) {
                // The registry value 0 turns the light app theme off, and reg prints it as 0x0.
                case WINDOWS -> commandOutputContainsIgnoreCase(
                        new String[]{"reg", "query", "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize", "/v", "AppsUseLightTheme"},
                        "0x0"
                ) ? dark : bright;
                case MACOS -> commandOutputContainsIgnoreCase(
                        new String[]{"defaults", "read", "-g", "AppleInterfaceStyle"},
                        "dark"
                ) ? dark : bright;
                // Only the GNOME GTK theme name is checked. Any name containing "dark", such as
                // Adwaita-dark, counts as dark.
                case LINUX -> commandOutputContainsIgnoreCase(
                        new String[]{"gsettings", "get", "org.gnome.desktop.interface", "gtk-theme"},
                        "dark"
                ) ? dark : bright;
                default -> {
                    logger.warn("Unknown operating system, use bright style default.");
                    yield bright;
                }
            };
        } catch (Exception e) {
            logger.warn("Unable to determine system color scheme, use bright default: {}", ExceptionUtils.getMessages(e));
            return bright;
        }
    }

    private static boolean commandOutputContainsIgnoreCase(String[] command, String probe) throws Exception {
        // The command array is passed without a shell. readAllBytes blocks until the process
        // closes its standard output, and the process is not waited on for its exit code.
        Process process = Runtime.getRuntime().exec(command);
        // Only standard output is read, to its end, in the default charset. All three streams are
        // closed and the process is destroyed afterwards.
        try (InputStream stdout = process.getInputStream();
             InputStream stderr = process.getErrorStream();
             OutputStream stdin = process.getOutputStream()) {
            String output = new String(stdout.readAllBytes());
            return output.toLowerCase().contains(probe.toLowerCase());
        } finally {
            process.destroy();
        }
    }
}
