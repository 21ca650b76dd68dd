/*
 * Gathers JVM arguments: the profile's version arguments whose conditions pass, with null or blank
 * ones dropped, followed by the user's enabled custom arguments, again without blanks. The
 * combined list then goes through LaunchJvmNormalizationSupport.normalize.
 */
package calderia.loli.minecraft.launch.args;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import calderia.loli.minecraft.client.Profile;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.utils.Conditional;

final class LaunchJvmArgumentSupport {
    private LaunchJvmArgumentSupport() {}

    static List<String> resolveJvmArguments(LaunchOptions options, Profile profile, Map<String, Boolean> features) {
        List<String> versionArguments = profile.version == null || profile.version.javaArguments() == null ? new ArrayList<>() :
                profile.version.javaArguments().stream()
                        .filter(Objects::nonNull)
                        .filter(argument -> argument.check(features))
                        .map(Conditional::value)
                        .filter(Objects::nonNull)
                        .filter(argument -> !argument.isBlank())
                        .collect(Collectors.toCollection(ArrayList::new));

        // Disabled or absent custom arguments become an empty list, so only the version arguments
        // are passed on.
        List<String> customArguments = options.javaArguments == null ? List.of() : options.javaArguments.getIfEnabled(List.of());
        if (customArguments != null && !customArguments.isEmpty()) {
            List<String> mergedArguments = new ArrayList<>(versionArguments.size() + customArguments.size());
            // Custom arguments are placed after the version arguments, keeping each group's order.
            mergedArguments.addAll(versionArguments);
            for (String argument : customArguments) {
                if (argument == null || argument.isBlank()) continue;
                mergedArguments.add(argument);
            }
            return LaunchJvmNormalizationSupport.normalize(mergedArguments);
        }

        // Normalization also runs when there are no custom arguments, so both paths return the
        // same kind of list.
        return LaunchJvmNormalizationSupport.normalize(versionArguments);
    }
}
