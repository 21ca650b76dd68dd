/*
 * Builds a short label naming the versions of at most the first two detected Java runtimes, using
 * a translated placeholder for a runtime with no version.
 */
package calderia.loli.ui.launcher.settings.state;

import java.util.List;
import java.util.stream.Collectors;

import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.utils.Translation;

public final class JavaRuntimeSummary {
    private JavaRuntimeSummary() {
    }

    public static String summarize() {
        List<String> runtimes = JavaRuntime.Collection.get()
                .stream()
                .limit(2)
                .map(runtime -> runtime.version() == null ? Translation.get("generic.unknown") : runtime.version().toString())
                .collect(Collectors.toList());

        // An empty collection is reported as still scanning rather than as no runtimes found.
        if (runtimes.isEmpty()) {
            return Translation.get("ui.settings.runtime.summary.scanning");
        }

        if (runtimes.size() == 1) {
            return runtimes.getFirst();
        }

        // Because of the limit of two, exactly two runtimes and more than two both read like "17,
        // 21...".
        return runtimes.getFirst() + ", " + runtimes.get(1) + "...";
    }
}
