/*
 * Turns a process command line into readable diagnostic lines. Classpath and module-path values
 * are split on the platform separator, and each entry is reported with its absolute path, whether
 * it is a regular file, its size and, for jars, the module name found by ModuleFinder. Every other
 * argument is printed with its index. Values that follow known credential options, and values of
 * -D properties whose text contains "token", are passed through maskValue.
 */
package calderia.loli.launcher.debug;

import java.io.File;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import calderia.loli.utils.Platform;

final class LaunchDiagnosticsCommandlineSupport {
    private LaunchDiagnosticsCommandlineSupport() {
    }

    static List<String> describeCommandline(List<String> commandline) {
        if (commandline == null || commandline.isEmpty()) {
            return List.of("commandline=<empty>");
        }

        List<String> lines = new ArrayList<>();
        for (int i = 0; i < commandline.size(); i++) {
            String argument = commandline.get(i);
            if ("-cp".equals(argument) || "-classpath".equals(argument)) {
                // The path value is consumed together with its option, so indices keep matching
                // list positions. With ':' as separator, ["java","-cp","a.jar:b.jar","Main"] gives
                // arg[0]=java, classpathEntries=2, two classpath lines, then arg[3]=Main. A
                // trailing "-cp" with nothing after it yields classpathEntries=0.
                appendPathList(lines, "classpath", i + 1 < commandline.size() ? commandline.get(i + 1) : "");
                i++;
                continue;
            }

            if ("-p".equals(argument) || "--module-path".equals(argument)) {
                appendPathList(lines, "modulePath", i + 1 < commandline.size() ? commandline.get(i + 1) : "");
                i++;
                continue;
            }

            lines.add("arg[" + i + "]=" + sanitizeArgument(commandline, i));
        }
        return lines;
    }

    private static void appendPathList(List<String> lines, String label, String rawPathList) {
        if (rawPathList == null || rawPathList.isBlank()) {
            lines.add(label + "Entries=0");
            return;
        }

        // Pattern.quote keeps the separator from being read as a regex. split drops trailing empty
        // strings, so "a.jar:" counts 1 entry, but ":a.jar" counts 2, and its empty first entry
        // resolves to the working directory.
        String[] entries = rawPathList.split(Pattern.quote(Platform.current.pathSeparator()));
        lines.add(label + "Entries=" + entries.length);
        for (int i = 0; i < entries.length; i++) {
            lines.add(label + "[" + i + "]=" + describePathEntry(entries[i]));
        }
    }

    private static String describePathEntry(String rawPath) {
        File file = new File(rawPath == null ? "" : rawPath);
        StringBuilder builder = new StringBuilder();
        builder.append(file.getAbsolutePath());
        // "exists" reports isFile, so an existing directory shows false and gets no size.
        builder.append(" | exists=").append(file.isFile());
        if (file.isFile()) {
            builder.append(" | size=").append(file.length());
            if (file.getName().endsWith(".jar")) {
                builder.append(" | module=").append(resolveModuleName(file).orElse("<unresolved>"));
            }
        }
        return builder.toString();
    }

    private static Optional<String> resolveModuleName(File file) {
        try {
            // A jar without module-info still yields an automatic module name from ModuleFinder. A
            // jar that ModuleFinder rejects throws, and the failure is reported as "error:" plus
            // the exception class.
            return ModuleFinder.of(file.toPath())
                .findAll()
                .stream()
                .findFirst()
                .map(ModuleReference::descriptor)
                .map(ModuleDescriptor::name);
        } catch (Exception exception) {
            return Optional.of("error:" + exception.getClass().getSimpleName());
        }
    }

    private static String sanitizeArgument(List<String> arguments, int index) {
        String argument = arguments.get(index);
        if (argument == null) {
            return "<null>";
        }

        // The value right after an option such as "--accessToken" is masked whatever its content.
        if (index > 0) {
            String previous = arguments.get(index - 1);
            if (isSensitiveKey(previous)) {
                return LaunchDiagnosticsValueSupport.maskValue(argument);
            }
        }

        // The "token" match is case-insensitive over the whole argument. For example,
        // "-Dauth.Token=abc" keeps "-Dauth.Token=" and masks only "abc".
        if (argument.startsWith("-D") && argument.toLowerCase(Locale.ROOT).contains("token")) {
            int separator = argument.indexOf('=');
            if (separator > 0) {
                return argument.substring(0, separator + 1)
                    + LaunchDiagnosticsValueSupport.maskValue(argument.substring(separator + 1));
            }
        }

        return argument;
    }

    private static boolean isSensitiveKey(String argument) {
        return argument != null && switch (argument) {
            case "--accessToken", "--auth_access_token", "--clientId", "--uuid", "--auth_uuid" -> true;
            default -> false;
        };
    }
}
