/*
 * Decides whether launch debugging is on, either from system properties and an environment
 * variable or from -D flags in a JVM argument list, and adds debug flags to that list when it is.
 * isGloballyEnabled and parseDebugArgument both pass their raw text through isEnabledValue, so a
 * property that is set but blank counts as on, and only a short list of negative words counts as
 * off. applyDebugJvmArguments calls isEnabled with the global switch forced off, so it reacts only
 * to flags already in the list.
 */
package calderia.loli.launcher.debug;

import java.util.List;
import java.util.Locale;

import calderia.loli.utils.StringValueSupport;

final class LaunchDebugArgumentSupport {
    private LaunchDebugArgumentSupport() {
    }

    /**
     * The three sources are passed in priority order: new property, legacy property, environment
     * variable. Whatever firstNonBlank returns is judged by isEnabledValue, so a null result means
     * off.
     */
    static boolean isGloballyEnabled(String debugProperty, String legacyDebugProperty, String debugEnv) {
        return isEnabledValue(StringValueSupport.firstNonBlank(
            System.getProperty(debugProperty),
            System.getProperty(legacyDebugProperty),
            System.getenv(debugEnv)
        ));
    }

    static boolean isEnabled(
        List<String> jvmArguments,
        String debugProperty,
        String legacyDebugProperty,
        boolean globalDebugEnabled
    ) {
        if (globalDebugEnabled) {
            return true;
        }

        if (jvmArguments == null || jvmArguments.isEmpty()) {
            return false;
        }

        // The first argument that names either property decides the result. For example,
        // "-Dwlauncher.debug=false" placed before "-Dloli.debug=true" yields false, and the later
        // flag is never looked at.
        for (String argument : jvmArguments) {
            Boolean parsed = parseDebugArgument(argument, debugProperty, legacyDebugProperty);
            if (parsed != null) {
                return parsed;
            }
        }

        return false;
    }

    static void applyDebugJvmArguments(
        List<String> arguments,
        String debugProperty,
        String legacyDebugProperty,
        String forgeConsoleLevelArgument
    ) {
        if (arguments == null || arguments.isEmpty() || !isEnabled(arguments, debugProperty, legacyDebugProperty, false)) {
            return;
        }

        // The prefix test leaves any existing form of the new property untouched. A list enabled
        // only by "-Dloli.debug" gets "-Dwlauncher.debug=true" appended. The list must be mutable
        // because add is called on it.
        if (arguments.stream().noneMatch(argument -> argument != null && argument.startsWith("-D" + debugProperty))) {
            arguments.add("-D" + debugProperty + "=true");
        }
        if (arguments.stream().noneMatch(argument -> argument != null && argument.startsWith("-Dforge.logging.console.level="))) {
            arguments.add(forgeConsoleLevelArgument);
        }
    }

    private static Boolean parseDebugArgument(String argument, String debugProperty, String legacyDebugProperty) {
        if (argument == null || !argument.startsWith("-D")) {
            return null;
        }

        String content = argument.substring(2);
        int equalsIndex = content.indexOf('=');
        String key = equalsIndex >= 0 ? content.substring(0, equalsIndex) : content;
        if (!debugProperty.equals(key) && !legacyDebugProperty.equals(key)) {
            return null;
        }

        // A bare flag such as "-Dloli.debug" has no '=' and counts as true. "-Dloli.debug=" gives
        // an empty value, which isEnabledValue also treats as on.
        String value = equalsIndex >= 0 ? content.substring(equalsIndex + 1) : "true";
        return isEnabledValue(value);
    }

    private static boolean isEnabledValue(String value) {
        if (value == null) {
            return false;
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return true;
        }

        // Matching is trimmed and case-insensitive, so " OFF " is off, while any unlisted text
        // such as "2" or "maybe" is on.
        return !List.of("0", "false", "off", "no", "disabled").contains(normalized);
    }
}
