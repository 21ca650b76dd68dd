package calderia.loli.minecraft.launch.args;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class LaunchJvmNormalizationSupport {
    /**
     * Options whose value is the next token; the pair is kept together.
     */
    private static final Set<String> OPTIONS_WITH_VALUE = Set.of(
            "-cp", "-classpath", "--class-path", "-p", "--module-path",
            "--add-modules", "--add-opens", "--add-exports", "--add-reads",
            "--limit-modules", "--upgrade-module-path", "--patch-module"
    );

    private LaunchJvmNormalizationSupport() {}

    /**
     * Drops repeated settings: -Xmx, -Xms, -Xss, a -D property, an -XX option, the class path and
     * the module path each appear once, at the place of their first occurrence with the value of
     * the last, so a custom "-Xmx6G" after the version's "-Xmx2G" wins. Any other argument (or
     * option/value pair such as "--add-opens x") is kept once.
     */
    static List<String> normalize(List<String> arguments) {
        Map<String, List<String>> units = new LinkedHashMap<>();
        for (int index = 0; index < arguments.size(); index++) {
            String argument = arguments.get(index);
            if (argument == null || argument.isBlank()) continue;
            List<String> unit = new ArrayList<>(2);
            unit.add(argument);
            if (OPTIONS_WITH_VALUE.contains(argument) && index + 1 < arguments.size()) {
                unit.add(arguments.get(++index));
            }
            units.put(key(unit), unit);
        }
        List<String> normalized = new ArrayList<>();
        units.values().forEach(normalized::addAll);
        return normalized;
    }

    private static String key(List<String> unit) {
        String argument = unit.get(0);
        if (argument.startsWith("-Xmx") || argument.startsWith("-Xms") || argument.startsWith("-Xss")) {
            return argument.substring(0, 4);
        }
        if (argument.startsWith("-D")) {
            int separator = argument.indexOf('=');
            return separator < 0 ? argument : argument.substring(0, separator);
        }
        if (argument.startsWith("-XX:")) {
            String option = argument.substring(4);
            if (option.startsWith("+") || option.startsWith("-")) option = option.substring(1);
            int separator = option.indexOf('=');
            return "-XX:" + (separator < 0 ? option : option.substring(0, separator));
        }
        return switch (argument) {
            case "-cp", "-classpath", "--class-path" -> "-cp";
            case "-p", "--module-path" -> "-p";
            default -> String.join("\u0000", unit);
        };
    }
}
