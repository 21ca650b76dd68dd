/*
 * Chooses which release artifact suits the running OS and CPU, finds the jar the launcher runs
 * from, and builds the command that starts it again. A restart prefers the native WLauncher.exe
 * found beside an app folder; otherwise it builds a java -jar command that carries selected system
 * properties into the new process. System properties are read at each call and nothing is cached.
 * Lookups that fail return null instead of throwing, so callers must check for null.
 */
package calderia.loli.launcher.update.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import calderia.loli.launcher.app.LauncherVersion;
import calderia.loli.launcher.backend.release.LauncherArtifact;
import calderia.loli.launcher.backend.release.LauncherRelease;

/**
 * Picks the right update artifact and builds restart commands for the current runtime layout.
 */
public final class UpdateCommandBuilder {
    private UpdateCommandBuilder() {
    }

    /**
     * A null release yields null. Only x64 Linux and macOS get their platform artifacts, and only
     * when the release has one; every other case, Windows included, gets the plain launcher jar.
     */
    static LauncherArtifact resolveUpdateArtifact(LauncherRelease release) {
        if (release == null) {
            return null;
        }
        String architecture = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Example: "amd64" and "x86_64" count as x64, while "aarch64" contains 64 but is excluded,
        // and "x86" lacks 64 entirely.
        boolean x64Compatible = architecture.contains("64") && !architecture.contains("arm") && !architecture.contains("aarch");
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (x64Compatible) {
            if (osName.contains("linux") && release.linuxArtifact() != null) {
                return release.linuxArtifact();
            }
            if ((osName.contains("mac") || osName.contains("os x")) && release.macosArtifact() != null) {
                return release.macosArtifact();
            }
        }
        return release.launcherJar();
    }

    /**
     * Returns null when the class was loaded from a directory rather than a jar, when the name
     * lacks a .jar suffix, or when the location can't be read or turned into a path, since any
     * exception is caught.
     */
    static Path resolveCurrentJarPath() {
        try {
            Path path = Path.of(LauncherUpdateService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (!Files.isRegularFile(path) || !path.toString().toLowerCase(Locale.ROOT).endsWith(".jar")) {
                return null;
            }
            return path;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * The native executable is used only when resolveLauncherExecutable finds it as a regular
     * file; otherwise the JVM is started directly on the jar.
     */
    static List<String> buildRestartCommand(Path jarPath) {
        Path launcherExecutable = resolveLauncherExecutable(jarPath);
        if (launcherExecutable != null) {
            return List.of(launcherExecutable.toString());
        }
        return buildJavaLaunchCommand(jarPath);
    }

    static List<String> buildJavaLaunchCommand(Path jarPath) {
        List<String> command = new ArrayList<>();
        // The -D options must come before -jar, because arguments after the jar path would be
        // handed to the launcher's main method instead of the JVM.
        command.add(resolveJavaExecutable().toString());
        addSystemProperty(command, "prism.order");
        addSystemProperty(command, "wlauncher.discord.clientId");
        addSystemProperty(command, "loli.discord.clientId");
        addSystemProperty(command, "wlauncher.backend.baseUrl");
        addSystemProperty(command, "loli.backend.baseUrl");
        addSystemProperty(command, "wlauncher.signing.publicKey");
        addSystemProperty(command, "loli.signing.publicKey");
        addSystemProperty(command, "wlauncher.authlibInjector.url");
        addSystemProperty(command, "loli.authlibInjector.url");
        command.add("-jar");
        command.add(jarPath.toString());
        return command;
    }

    static Path resolveLauncherExecutable(Path jarPath) {
        try {
            Path appDirectory = jarPath.getParent();
            // The expected layout is <root>/app/<jar> with WLauncher.exe in <root>, and "app" is
            // matched case-insensitively. A jar at a filesystem root has a parent with no file
            // name, which fails the check; a relative "app/<jar>" has no grandparent, and the
            // resulting exception is caught and returns null.
            if (appDirectory == null || !"app".equalsIgnoreCase(String.valueOf(appDirectory.getFileName()))) {
                return null;
            }
            Path launcherExecutable = appDirectory.getParent().resolve("WLauncher.exe");
            if (!Files.isRegularFile(launcherExecutable)) {
                return null;
            }
            return launcherExecutable;
        } catch (Exception exception) {
            return null;
        }
    }

    static int compareVersions(String left, String right) {
        return LauncherVersion.compareCompatible(left, right);
    }

    static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("windows");
    }

    /**
     * On Windows javaw.exe is tried before java.exe; if neither exists under java.home, the bare
     * name is returned for the OS to find on its search path.
     */
    private static Path resolveJavaExecutable() {
        List<Path> candidates = new ArrayList<>();
        if (isWindows()) {
            candidates.add(Path.of(System.getProperty("java.home"), "bin", "javaw.exe"));
            candidates.add(Path.of(System.getProperty("java.home"), "bin", "java.exe"));
        } else {
            candidates.add(Path.of(System.getProperty("java.home"), "bin", "java"));
        }
        return candidates.stream()
                .filter(Files::isRegularFile)
                .findFirst()
                .orElseGet(() -> Path.of(isWindows() ? "javaw.exe" : "java"));
    }

    /**
     * Unset and blank properties are left out, so the restarted process falls back to its own
     * defaults for them.
     */
    private static void addSystemProperty(List<String> command, String key) {
        String value = System.getProperty(key);
        if (value != null && !value.isBlank()) {
            command.add("-D" + key + "=" + value);
        }
    }
}
