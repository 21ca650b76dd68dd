/*
 * Removes environment variables that can inject JVM options or a classpath into a child Java
 * process, matching names without regard to case.
 */
package calderia.loli.minecraft.security.launch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class JavaLaunchEnvironmentPolicy {
    /**
     * Names are compared after upper-casing with Locale.ROOT, so a key such as "classpath" or
     * "_java_options" also matches.
     */
    private static final Set<String> JAVA_INJECTION_VARIABLES = Set.of(
            "JAVA_TOOL_OPTIONS",
            "JDK_JAVA_OPTIONS",
            "_JAVA_OPTIONS",
            "JAVA_OPTIONS",
            "CLASSPATH"
    );

    private JavaLaunchEnvironmentPolicy() {
    }

    public static List<String> removeJavaInjectionVariables(Map<String, String> environment) {
        if (environment == null || environment.isEmpty()) {
            return List.of();
        }
        List<String> removed = new ArrayList<>();
        // Iterating over a copy of the keys lets entries be removed from the map without
        // disturbing the loop.
        List<String> keys = new ArrayList<>(environment.keySet());
        for (String key : keys) {
            if (key == null) {
                continue;
            }
            String normalized = key.toUpperCase(Locale.ROOT);
            if (JAVA_INJECTION_VARIABLES.contains(normalized)) {
                environment.remove(key);
                removed.add(key);
            }
        }
        // Returns the removed keys in their original case as an unmodifiable list. A null or empty
        // map returns an empty list and is left untouched.
        return List.copyOf(removed);
    }
}
