/*
 * Inspects the JVM part of a launch command line and returns violations, where an empty list means
 * the launch may proceed. The JVM part runs from the second element up to the first element equal
 * to the profile's main class, or to the end if that class is absent. Each argument there is
 * checked for Java agents, module path entries and blocked flags. Then exactly one classpath must
 * be present, and each of its entries must lie under a managed root: the launch directory root,
 * the standard root, the versions root or the managed Java root.
 */
package calderia.loli.minecraft.security.launch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.launch.AuthlibInjectorManager;
import calderia.loli.minecraft.launch.args.LaunchArguments;
import calderia.loli.minecraft.security.SecurityViolation;
import calderia.loli.utils.Platform;

public final class JvmLaunchArgumentPolicy {
    /**
     * These match only exactly, with case intact, after trimming.
     */
    private static final List<String> BLOCKED_EXACT_ARGUMENTS = List.of(
            "-Xdebug",
            "-Xnoagent",
            "-Xverify:none",
            "-noverify"
    );
    /**
     * These match as prefixes without regard to case. For example,
     * "-AgentLib:jdwp=transport=dt_socket" matches "-agentlib:".
     */
    private static final List<String> BLOCKED_PREFIXES = List.of(
            "-agentpath:",
            "-agentlib:",
            "-Xrunjdwp",
            "-Xbootclasspath",
            "-XX:OnError=",
            "-XX:OnOutOfMemoryError=",
            "-Djava.system.class.loader=",
            "-Djdk.attach.allowAttachSelf=",
            "--patch-module",
            "--upgrade-module-path"
    );
    private static final String SHORT_MODULE_PATH_ARGUMENT = "-p";
    private static final String MODULE_PATH_ARGUMENT = "--module-path";

    private JvmLaunchArgumentPolicy() {
    }

    /**
     * A null or empty command line yields a single violation instead of an empty list, so it can
     * never pass.
     */
    public static List<SecurityViolation> inspect(LaunchArguments arguments) {
        if (arguments == null || arguments.commandline == null || arguments.commandline.isEmpty()) {
            return List.of(new SecurityViolation("jvm", "commandline", "Launch command line is empty."));
        }

        List<SecurityViolation> violations = new ArrayList<>();
        List<String> commandline = arguments.commandline;
        String mainClass = arguments.profile.version.mainClass();
        // indexOf finds the first element equal to the main class, and everything before it is
        // treated as a JVM argument.
        int mainClassIndex = commandline.indexOf(mainClass);
        int jvmEndIndex = mainClassIndex < 0 ? commandline.size() : mainClassIndex;

        for (int index = 1; index < jvmEndIndex; index++) {
            String argument = commandline.get(index);
            if (argument == null || argument.isBlank()) {
                continue;
            }
            // The agent check runs before the blocked lists, and only agents recognized by
            // AuthlibInjectorManager pass.
            if (argument.startsWith("-javaagent:")) {
                if (!AuthlibInjectorManager.isManagedJavaAgentArgument(argument)) {
                    violations.add(new SecurityViolation("jvm", argument, "External Java agents are not allowed."));
                }
                continue;
            }
            if (SHORT_MODULE_PATH_ARGUMENT.equals(argument) || MODULE_PATH_ARGUMENT.equals(argument)) {
                // With the separate-value form, the next element is the path. If that element
                // would be the main class or beyond, the value counts as missing.
                if (index + 1 >= jvmEndIndex) {
                    violations.add(new SecurityViolation("jvm", argument, "Module path value is missing."));
                    continue;
                }
                violations.addAll(validateModulePath(arguments, commandline.get(index + 1)));
                // Skips the value element so the path list is not inspected again as an argument.
                index++;
                continue;
            }
            // Inline form, for example "--module-path=a.jar" has the value "a.jar".
            if (argument.startsWith(MODULE_PATH_ARGUMENT + "=")) {
                String value = argument.substring((MODULE_PATH_ARGUMENT + "=").length());
                if (value.isBlank()) {
                    violations.add(new SecurityViolation("jvm", argument, "Module path value is missing."));
                } else {
                    violations.addAll(validateModulePath(arguments, value));
                }
                continue;
            }
            if (isBlockedArgument(argument)) {
                violations.add(new SecurityViolation("jvm", argument, "Argument can inject or weaken the Minecraft JVM."));
            }
        }

        violations.addAll(validateClasspath(arguments, jvmEndIndex));
        return List.copyOf(violations);
    }

    private static boolean isBlockedArgument(String argument) {
        String normalized = argument.trim();
        if (BLOCKED_EXACT_ARGUMENTS.stream().anyMatch(normalized::equals)) {
            return true;
        }
        String lower = normalized.toLowerCase(Locale.ROOT);
        return BLOCKED_PREFIXES.stream()
                .map(value -> value.toLowerCase(Locale.ROOT))
                .anyMatch(lower::startsWith);
    }

    /**
     * Only "-cp" and "-classpath" among the JVM arguments count. None gives one violation and two
     * or more give another, and both stop before any entries are checked.
     */
    private static List<SecurityViolation> validateClasspath(LaunchArguments arguments, int jvmEndIndex) {
        List<SecurityViolation> violations = new ArrayList<>();
        List<String> commandline = arguments.commandline;
        List<Integer> classpathIndexes = new ArrayList<>();
        for (int index = 1; index < jvmEndIndex; index++) {
            String argument = commandline.get(index);
            if ("-cp".equals(argument) || "-classpath".equals(argument)) {
                classpathIndexes.add(index);
            }
        }
        if (classpathIndexes.isEmpty()) {
            violations.add(new SecurityViolation("jvm", "classpath", "Minecraft classpath is missing."));
            return violations;
        }
        if (classpathIndexes.size() > 1) {
            violations.add(new SecurityViolation("jvm", "classpath", "Multiple classpath arguments are not allowed."));
            return violations;
        }
        int classpathIndex = classpathIndexes.get(0);
        if (classpathIndex + 1 >= commandline.size()) {
            violations.add(new SecurityViolation("jvm", "classpath", "Classpath value is missing."));
            return violations;
        }
        String classpath = commandline.get(classpathIndex + 1);
        violations.addAll(validateManagedPathEntries(arguments, classpath, "Classpath entries must stay inside managed launcher directories."));
        return violations;
    }

    private static List<SecurityViolation> validateModulePath(LaunchArguments arguments, String modulePath) {
        return validateManagedPathEntries(arguments, modulePath, "Module path entries must stay inside managed launcher directories.");
    }

    private static List<SecurityViolation> validateManagedPathEntries(LaunchArguments arguments,
                                                                      String rawValue,
                                                                      String violationMessage) {
        List<SecurityViolation> violations = new ArrayList<>();
        List<Path> allowedRoots = managedRoots(arguments);

        // The platform separator is quoted so it splits literally, and blank entries are skipped.
        // Relative entries are made absolute against the current working directory before the root
        // test.
        for (String rawEntry : rawValue.split(Pattern.quote(Platform.current.pathSeparator()))) {
            if (rawEntry == null || rawEntry.isBlank()) {
                continue;
            }
            Path entry = Path.of(rawEntry).toAbsolutePath().normalize();
            boolean insideManagedRoot = allowedRoots.stream().anyMatch(root -> isInside(root, entry));
            if (!insideManagedRoot) {
                violations.add(new SecurityViolation("jvm", rawEntry, violationMessage));
            }
        }
        return violations;
    }

    /**
     * Null directories are skipped, and roots that are equal after normalization are kept once.
     */
    private static List<Path> managedRoots(LaunchArguments arguments) {
        List<Path> roots = new ArrayList<>();
        addManagedRoot(roots, arguments.getDirectory().root);
        addManagedRoot(roots, FileSettings.standardRoot);
        addManagedRoot(roots, FileSettings.versionsRoot);
        addManagedRoot(roots, FileSettings.managedJavaRoot);
        return roots;
    }

    private static void addManagedRoot(List<Path> roots, File directory) {
        if (directory == null) {
            return;
        }
        Path normalized = directory.toPath().toAbsolutePath().normalize();
        if (!roots.contains(normalized)) {
            roots.add(normalized);
        }
    }

    /**
     * Real paths resolve symbolic links before comparing. If either path cannot be resolved, for
     * example because the entry does not exist, the lexical startsWith on the normalized paths
     * decides instead.
     */
    private static boolean isInside(Path root, Path path) {
        try {
            Path realRoot = root.toRealPath();
            Path realPath = path.toRealPath();
            return realPath.startsWith(realRoot);
        } catch (IOException ignored) {
            return path.startsWith(root);
        }
    }
}
