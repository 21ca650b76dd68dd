/*
 * Public entry point for the debug package. It binds the launcher's fixed property, environment
 * and Forge argument names to LaunchDebugArgumentSupport, raises Log4j levels on demand, and hands
 * diagnostics writing to LaunchDiagnosticsSupport along with the current global debug state.
 * Properties and environment are re-read on every call, so a property changed at runtime takes
 * effect on the next call.
 */
package calderia.loli.launcher.debug;

import java.io.File;
import java.io.IOException;
import java.util.List;

import calderia.loli.minecraft.launch.ProcessListener;
import calderia.loli.minecraft.launch.args.LaunchArguments;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * 集中维护调试日志开关、诊断文件写出以及 JVM 参数注入逻辑。
 */
public final class LaunchDebugSupport {
    public static final String DEBUG_PROPERTY = "wlauncher.debug";
    public static final String LEGACY_DEBUG_PROPERTY = "loli.debug";
    public static final String DEBUG_ENV = "WLAUNCHER_DEBUG";
    public static final String LOG_LEVEL_PROPERTY = "wlauncher.log.level";
    public static final String ROOT_LOG_LEVEL_PROPERTY = "wlauncher.root.log.level";
    public static final String FORGE_CONSOLE_LEVEL_ARGUMENT = "-Dforge.logging.console.level=debug";

    private static final String LOGGER_NAMESPACE = "calderia.loli";
    /**
     * Volatile so that a flag set on one thread is seen by the others. It only makes repeated
     * calls return early; it does not make them exclusive, so two threads arriving together can
     * both apply the levels.
     */
    private static volatile boolean verboseLoggingEnabled;

    private LaunchDebugSupport() {
    }

    public static boolean isGloballyEnabled() {
        return LaunchDebugArgumentSupport.isGloballyEnabled(DEBUG_PROPERTY, LEGACY_DEBUG_PROPERTY, DEBUG_ENV);
    }

    /**
     * The global switch is evaluated first, and when the property or environment enables debugging
     * the list is not scanned at all.
     */
    public static boolean isEnabled(List<String> jvmArguments) {
        return LaunchDebugArgumentSupport.isEnabled(
            jvmArguments,
            DEBUG_PROPERTY,
            LEGACY_DEBUG_PROPERTY,
            isGloballyEnabled()
        );
    }

    public static void applyDebugJvmArguments(List<String> arguments) {
        LaunchDebugArgumentSupport.applyDebugJvmArguments(
            arguments,
            DEBUG_PROPERTY,
            LEGACY_DEBUG_PROPERTY,
            FORGE_CONSOLE_LEVEL_ARGUMENT
        );
    }

    public static void enableVerboseLogging() {
        if (verboseLoggingEnabled) {
            return;
        }

        // Only loggers under the launcher's own namespace go to DEBUG, while the root is set to
        // INFO, so other libraries keep logging at INFO.
        Configurator.setLevel(LOGGER_NAMESPACE, Level.DEBUG);
        Configurator.setRootLevel(Level.INFO);
        verboseLoggingEnabled = true;
    }

    public static File writeLaunchDiagnostics(LaunchArguments arguments) throws IOException {
        return LaunchDiagnosticsSupport.writeLaunchDiagnostics(arguments, isGloballyEnabled());
    }

    public static void appendExitDiagnostics(ProcessListener listener) {
        LaunchDiagnosticsSupport.appendExitDiagnostics(listener);
    }
}
