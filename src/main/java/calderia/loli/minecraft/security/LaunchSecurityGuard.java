/*
 * Checks run just before the Minecraft process starts. verifyBeforeLaunch inspects the JVM command
 * line through JvmLaunchArgumentPolicy, logs each violation as a warning and throws a
 * LaunchSecurityException. sanitizeProcessEnvironment strips Java option and classpath variables
 * from an environment map in place, through JavaLaunchEnvironmentPolicy.
 */
package calderia.loli.minecraft.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import calderia.loli.minecraft.launch.args.LaunchArguments;
import calderia.loli.minecraft.security.launch.JavaLaunchEnvironmentPolicy;
import calderia.loli.minecraft.security.launch.JvmLaunchArgumentPolicy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LaunchSecurityGuard {
    private static final Logger logger = LogManager.getLogger(LaunchSecurityGuard.class);

    private LaunchSecurityGuard() {
    }

    /**
     * Returns normally only when the policy reports no violations. Otherwise every violation goes
     * into the single exception thrown.
     */
    public static void verifyBeforeLaunch(LaunchArguments arguments) throws LaunchSecurityException {
        List<SecurityViolation> violations = new ArrayList<>();
        violations.addAll(JvmLaunchArgumentPolicy.inspect(arguments));
        if (!violations.isEmpty()) {
            violations.forEach(violation -> logger.warn("Launch security violation: {}", violation.summary()));
            throw new LaunchSecurityException(violations);
        }
    }

    /**
     * The map is changed in place, so it must be the mutable environment of the process about to
     * start. Only the names of removed keys are logged, never their values.
     */
    public static void sanitizeProcessEnvironment(Map<String, String> environment) {
        List<String> removedKeys = JavaLaunchEnvironmentPolicy.removeJavaInjectionVariables(environment);
        if (!removedKeys.isEmpty()) {
            logger.info("Removed Java injection environment variables for Minecraft process: {}", removedKeys);
        }
    }
}
