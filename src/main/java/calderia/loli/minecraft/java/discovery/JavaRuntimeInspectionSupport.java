/*
 * Runs a Java executable with -XshowSettings:properties -version and reads the system properties
 * it prints to build a JavaRuntime: a parsed version plus a Platform built from OS, architecture,
 * separators and encoding. runtimeFromHome only resolves bin/<name> under a home directory and
 * then delegates to inspectExecutable. Any failure, from starting the process to parsing the
 * version, is rethrown as IllegalJavaException wrapping the cause.
 */
package calderia.loli.minecraft.java.discovery;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.utils.Platform;
import calderia.loli.utils.exceptions.IllegalJavaException;

public final class JavaRuntimeInspectionSupport {
    private JavaRuntimeInspectionSupport() {
    }

    public static JavaRuntime inspectExecutable(File path) throws IllegalJavaException {
        var builder = new ProcessBuilder(path.getAbsolutePath(), "-XshowSettings:properties", "-version");
        // The JVM writes the property dump and version banner to stderr, so merging it into stdout
        // is what makes them readable below.
        builder.redirectErrorStream(true);
        try {
            Process process = builder.start();
            // readAllBytes blocks until the child closes its output, and the bytes are decoded
            // with the platform default charset.
            String content = new String(process.getInputStream().readAllBytes());
            validateOutput(content);
            String versionString = normalizeVersionString(readProperty(content, "java.version"));
            return new JavaRuntime(path, Runtime.Version.parse(versionString), new Platform(
                    Platform.OperatingSystem.infer(readProperty(content, "os.name")),
                    Platform.Architecture.infer(readProperty(content, "sun.arch.data.model"), readProperty(content, "os.arch")),
                    readProperty(content, "file.separator"),
                    readProperty(content, "path.separator"),
                    readProperty(content, "line.separator"),
                    Platform.inferEncoding(readProperty(content, "sun.jnu.encoding"))
            ));
        } catch (Exception e) {
            throw new IllegalJavaException(path, e);
        }
    }

    public static JavaRuntime runtimeFromHome(File home, String executableName) throws IllegalJavaException {
        return inspectExecutable(new File(home, "bin/" + executableName));
    }

    private static void validateOutput(String content) throws IOException {
        // Both markers must appear, so output from something that is not a Java launcher fails
        // here rather than producing null properties later.
        if (content == null || !content.contains("Property settings:") || !content.contains("Runtime Environment")) {
            throw new IOException("Illegal java executable output");
        }
    }

    /**
     * Legacy versions are reshaped for Runtime.Version.parse, e.g. "1.8.0_292" becomes "8.0_292"
     * and then "8.0.292"; a missing property becomes "", which parse rejects.
     */
    private static String normalizeVersionString(String rawVersion) {
        String version = rawVersion == null ? "" : rawVersion;
        if (version.startsWith("1.")) {
            version = version.substring(2);
        }
        return version.replace("_", ".");
    }

    private static String readProperty(String content, String key) {
        // Dots are escaped so they match literally, and .* stops at the line end; the first match
        // wins, and null is returned if the key is absent.
        Matcher matcher = Pattern.compile(key.replace(".", "\\.") + " = (?<value>.*)").matcher(content);
        if (matcher.find()) {
            return matcher.group("value");
        }
        return null;
    }
}
