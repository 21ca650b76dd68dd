package calderia.loli.minecraft.launch.args;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LaunchArgumentInterpolationSupport {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private LaunchArgumentInterpolationSupport() {}

    /**
     * Replaces every ${key} found in the map; a null value counts as "". Keys the map does not
     * hold are left as written, so "-Dx=${a}-${b}" with only a=1 gives "-Dx=1-${b}".
     */
    static String applyParameters(String argument, Map<String, String> parameters) {
        Matcher matcher = PLACEHOLDER.matcher(argument);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String key = matcher.group(1);
            String replacement = parameters.containsKey(key)
                    ? (parameters.get(key) == null ? "" : parameters.get(key))
                    : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
