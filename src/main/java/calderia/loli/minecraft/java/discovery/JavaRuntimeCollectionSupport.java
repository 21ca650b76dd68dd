/*
 * Builds and maintains the launcher's set of Java runtimes. Discovery gathers candidate
 * executables from environment variables, fixed install folders and the managed root. It dedupes
 * them by real path, inspects them in parallel and returns them in a TreeSet ordered by the
 * caller's comparator. refreshKnownRuntimes checks an existing mutable set again in place, and
 * recommendedComparator ranks runtimes when choosing one to launch with. An inspection failure is
 * logged and drops that candidate instead of failing the whole operation.
 */
package calderia.loli.minecraft.java.discovery;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.utils.Platform;
import calderia.loli.utils.exceptions.IllegalJavaException;
import calderia.loli.utils.functions.ExceptionUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JavaRuntimeCollectionSupport {
    private static final Logger logger = LogManager.getLogger(JavaRuntimeCollectionSupport.class);

    private JavaRuntimeCollectionSupport() {
    }

    /**
     * Runtimes that can run the required version come first (Java 21 runs a game that needs 17);
     * among them the preferred one, then those of exactly the required version, then the JVM
     * running the launcher, then the base order (newest first).
     */
    public static Comparator<JavaRuntime> recommendedComparator(int requiredVersion,
                                                                JavaRuntime preferred,
                                                                Comparator<JavaRuntime> base,
                                                                Optional<JavaRuntime> current) {
        // Each key sorts false or 0 first, so each stage moves matching runtimes ahead. With
        // required 17, a preferred 21, a current 17, another 17 and an 11, the order is: the
        // preferred 21, then the current 17, then the other 17, with the 11 last. A preferred
        // runtime below the required version still sorts after every capable one.
        return Comparator.<JavaRuntime, Boolean>comparing(runtime -> runtime.version().feature() < requiredVersion)
                .thenComparing(runtime -> !runtime.equals(preferred))
                .thenComparing(runtime -> runtime.version().feature() != requiredVersion)
                .thenComparing(runtime -> current.map(runtime::equals).orElse(false) ? 0 : 1)
                .thenComparing(base);
    }

    /**
     * Inspects every known runtime again: one that no longer runs is removed, one whose version
     * or platform changed is replaced.
     */
    public static void refreshKnownRuntimes(Set<JavaRuntime> runtimes) {
        // The loop walks a copy because it removes entries from the given set and adds new ones to
        // it; a null refresh result means the runtime is unchanged and it stays.
        for (JavaRuntime runtime : List.copyOf(runtimes)) {
            try {
                JavaRuntime refreshed = runtime.refresh();
                if (refreshed != null) {
                    // Remove comes before add because Set.add keeps an existing equal element, so
                    // add alone could leave the stale instance in place.
                    runtimes.remove(runtime);
                    runtimes.add(refreshed);
                }
            } catch (IllegalJavaException e) {
                logger.info("Removing Java runtime {}: {}", runtime.executable().getAbsolutePath(), ExceptionUtils.getMessages(e));
                runtimes.remove(runtime);
            }
        }
    }

    /**
     * The running JVM plus every java executable found under JAVA_HOME, on the PATH, in the usual
     * JDK folders of the system and the user, and under the managed Java root. Paths are resolved
     * to their real files first, so a PATH link and its target are inspected once.
     */
    public static Collection<JavaRuntime> discoverPotentialRuntimes(Comparator<JavaRuntime> comparator, Optional<JavaRuntime> current) {
        // LinkedHashSet keeps discovery order (JAVA_HOME, PATH, then search roots) and drops
        // repeated real paths; the order only affects inspection, since the result is sorted
        // afterwards.
        Set<File> executables = new LinkedHashSet<>();
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null && !javaHome.isBlank()) {
            addExecutable(executables, javaExecutable(new File(javaHome.trim())));
        }
        String path = System.getenv("PATH");
        if (path != null) {
            // The separator is quoted because split takes a regex; each PATH entry is treated as a
            // bin folder that holds the executable directly.
            for (String entry : path.split(Pattern.quote(File.pathSeparator))) {
                if (!entry.isBlank()) addExecutable(executables, new File(entry.trim(), JavaRuntime.executableName));
            }
        }
        for (File root : searchRoots()) {
            addHomesUnder(executables, root);
        }

        // The TreeSet uses the comparator for duplicates too, so two runtimes it ranks equal are
        // kept once; current is added first, so a found runtime equal to it is not added again.
        Set<JavaRuntime> runtimes = new TreeSet<>(comparator);
        current.ifPresent(runtimes::add);
        // forEachOrdered hands results over one at a time in encounter order, and the lock also
        // guards the TreeSet, which is not thread-safe.
        executables.parallelStream()
                .map(JavaRuntimeCollectionSupport::inspect)
                .flatMap(Optional::stream)
                .forEachOrdered(runtime -> {
                    synchronized (runtimes) {
                        runtimes.add(runtime);
                    }
                });
        return runtimes;
    }

    private static List<File> searchRoots() {
        List<File> roots = new ArrayList<>();
        String home = System.getProperty("user.home");
        // Any operating system other than Windows or macOS uses the default Unix-style folders.
        switch (Platform.current.operatingSystem()) {
            case WINDOWS -> {
                // Each Program Files variable is read because they can name different folders; an
                // unset one is skipped, and repeated folders collapse later in the executable set.
                for (String variable : new String[]{"ProgramFiles", "ProgramFiles(x86)", "ProgramW6432"}) {
                    String programFiles = System.getenv(variable);
                    if (programFiles == null) continue;
                    for (String vendor : new String[]{"Java", "Eclipse Adoptium", "Eclipse Foundation", "Zulu", "Microsoft", "BellSoft", "Amazon Corretto"}) {
                        roots.add(new File(programFiles, vendor));
                    }
                }
            }
            case MACOS -> {
                roots.add(new File("/Library/Java/JavaVirtualMachines"));
                roots.add(new File(home, "Library/Java/JavaVirtualMachines"));
            }
            default -> {
                roots.add(new File("/usr/lib/jvm"));
                roots.add(new File("/usr/lib64/jvm"));
                roots.add(new File("/usr/java"));
                roots.add(new File("/opt/java"));
                roots.add(new File("/opt/jdk"));
            }
        }
        // These user folders and the managed root are searched on every platform; a folder that
        // does not exist simply contributes nothing.
        roots.add(new File(home, ".jdks"));
        roots.add(new File(home, ".sdkman/candidates/java"));
        if (FileSettings.managedJavaRoot != null) {
            roots.add(FileSettings.managedJavaRoot);
        }
        return roots;
    }

    /**
     * Each folder directly under root is taken as a Java home (macOS bundles keep it in
     * Contents/Home).
     */
    private static void addHomesUnder(Set<File> executables, File root) {
        // listFiles returns null for a missing or unreadable root, which ends the scan of that
        // root.
        File[] homes = root.listFiles(File::isDirectory);
        if (homes == null) return;
        for (File home : homes) {
            // Both layouts are tried for every folder, and addExecutable ignores whichever does
            // not exist; examples are jdk-21.jdk/Contents/Home/bin/java on macOS and
            // jdk-21/bin/java elsewhere.
            addExecutable(executables, javaExecutable(home));
            addExecutable(executables, javaExecutable(new File(home, "Contents/Home")));
        }
    }

    private static File javaExecutable(File home) {
        return new File(new File(home, "bin"), JavaRuntime.executableName);
    }

    private static void addExecutable(Set<File> executables, File executable) {
        if (!executable.isFile()) return;
        try {
            // toRealPath follows links, so a link on the PATH pointing into a JDK matches that
            // JDK's own bin/java; if resolving fails, the absolute path is kept instead.
            executables.add(executable.toPath().toRealPath().toFile());
        } catch (IOException e) {
            executables.add(executable.getAbsoluteFile());
        }
    }

    private static Optional<JavaRuntime> inspect(File executable) {
        try {
            // A candidate that fromPath rejects is logged at debug level and becomes empty, which
            // the discovery stream drops.
            return Optional.of(JavaRuntime.fromPath(executable));
        } catch (IllegalJavaException e) {
            logger.debug("Skipping {}: {}", executable.getAbsolutePath(), ExceptionUtils.getMessages(e));
            return Optional.empty();
        }
    }
}
