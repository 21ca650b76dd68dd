/*
 * Writes a vanilla version, a loader version that inherits it by id, and their library jars into a
 * temporary root, then points the FileSettings roots there. Each test builds LaunchArguments from
 * one set of options, a profile naming the loader version, and an account. The first test splits
 * the resulting command at the loader's main class: index 0 is the java executable, the part
 * before the main class holds the JVM arguments and the part after it holds the game arguments; it
 * then passes the command to the security guard. The second test adds a foreign -javaagent and
 * expects the guard to throw. An agent jar is created under the launcher working root before the
 * tests when it is absent, and removed after them.
 */
package calderia.loli.minecraft.launch.args;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import calderia.loli.launcher.files.LauncherDirectories;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.client.MinecraftDirectory;
import calderia.loli.minecraft.client.Profile;
import calderia.loli.minecraft.client.version.Version;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.MemoryRange;
import calderia.loli.minecraft.launch.options.QuickPlay;
import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.minecraft.security.LaunchSecurityException;
import calderia.loli.minecraft.security.LaunchSecurityGuard;
import calderia.loli.utils.Platform;
import calderia.loli.utils.containers.Switchable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The command line LaunchArguments builds from a loader version that inherits a vanilla one, and
 * the security guard's verdict on it.
 */
class LaunchArgumentsTest {
    /**
     * Two game argument groups are gated by rules on features; the game assertions expect both,
     * since launchArguments sets a window size and a multiplayer quick play. The base library
     * gives an explicit artifact path under libraries.
     */
    private static final String VANILLA_JSON = """
            {"id": "1.21.1", "mainClass": "net.minecraft.client.main.Main", "assets": "17",
             "arguments": {
               "game": ["--username", "${auth_player_name}", "--gameDir", "${game_directory}",
                 {"rules": [{"action": "allow", "features": {"has_custom_resolution": true}}],
                  "value": ["--width", "${resolution_width}", "--height", "${resolution_height}"]},
                 {"rules": [{"action": "allow", "features": {"is_quick_play_multiplayer": true}}],
                  "value": ["--quickPlayMultiplayer", "${quickPlayMultiplayer}"]}],
               "jvm": ["-Djava.library.path=${natives_directory}", "-cp", "${classpath}"]},
             "libraries": [{"name": "org.example:base:1.0",
               "downloads": {"artifact": {"path": "org/example/base/1.0/base-1.0.jar", "size": 4}}}]}
            """;
    /**
     * Keeps only the id, inheritsFrom, its own main class, one JVM and one game argument, and a
     * library with a name but no downloads; the jar written for it sits at the path the
     * coordinates yield, org.example:loader:1 giving org/example/loader/1/loader-1.jar.
     */
    private static final String LOADER_JSON = """
            {"id": "loader-1", "inheritsFrom": "1.21.1", "mainClass": "org.example.loader.Main",
             "arguments": {"jvm": ["-Dloader.version=1"], "game": ["--launchTarget", "client"]},
             "libraries": [{"name": "org.example:loader:1"}]}
            """;

    /**
     * Static, so JUnit creates one directory for the whole class, and layOutGameDirectory can fill
     * it before any test runs.
     */
    @TempDir
    static Path root;
    private static File authlibJar;
    /**
     * The outermost folder the test made for the agent, removed afterwards; null when the agent
     * was already there.
     */
    private static File createdForAgent;

    @BeforeAll
    static void layOutGameDirectory() throws Exception {
        // Set before any LaunchArguments is built; both version files below are written as
        // versions/<id>/<id>.json under versionsRoot.
        FileSettings.standardRoot = root.toFile();
        FileSettings.versionsRoot = root.resolve("versions").toFile();
        FileSettings.managedJavaRoot = root.resolve("java").toFile();
        write(root.resolve("versions/1.21.1/1.21.1.json"), VANILLA_JSON);
        write(root.resolve("versions/1.21.1/1.21.1.jar"), "jar!");
        write(root.resolve("versions/loader-1/loader-1.json"), LOADER_JSON);
        write(root.resolve("libraries/org/example/base/1.0/base-1.0.jar"), "base");
        write(root.resolve("libraries/org/example/loader/1/loader-1.jar"), "loader");

        // The agent AuthlibInjectorManager hands out must exist; it lives under the launcher root.
        authlibJar = new File(LauncherDirectories.workingRoot, "authlib/authlib-injector.jar");
        // When the jar already exists, createdForAgent stays null and removeAgent deletes nothing.
        if (!authlibJar.isFile()) {
            createdForAgent = authlibJar;
            while (!createdForAgent.getParentFile().exists()) createdForAgent = createdForAgent.getParentFile();
            write(authlibJar.toPath(), "agent");
        }
    }

    @AfterAll
    static void removeAgent() throws Exception {
        // Deletes the jar, then each parent up to and including createdForAgent, innermost first,
        // so each folder is already emptied when its turn comes; with createdForAgent null the
        // loop never runs.
        for (File file = authlibJar; createdForAgent != null; file = file.getParentFile()) {
            Files.deleteIfExists(file.toPath());
            if (file.equals(createdForAgent)) break;
        }
    }

    @Test
    void buildsTheCommandFromTheVersionAndTheOptions() throws Exception {
        LaunchArguments arguments = launchArguments(List.of("-Dcustom=1", "-Xmx3G"));
        List<String> command = arguments.commandline;
        // The loader's main class marks the border between the JVM arguments and the game
        // arguments.
        int mainClass = command.indexOf("org.example.loader.Main");
        List<String> jvm = command.subList(1, mainClass);
        List<String> game = command.subList(mainClass + 1, command.size());
        // A File for the same temporary directory, shadowing the static Path field.
        File root = FileSettings.standardRoot;

        assertTrue(command.get(0).endsWith("java"), command.get(0));
        // The custom -Xmx replaces the one from the memory setting; -Xms stays.
        assertTrue(jvm.containsAll(List.of("-Xms512m", "-Xmx3G", "-Dloader.version=1", "-Dcustom=1")), jvm.toString());
        assertTrue(jvm.stream().noneMatch("-Xmx2048m"::equals), jvm.toString());
        // The natives folder is resolved under the loader version's folder, not under the
        // inherited 1.21.1 one.
        assertTrue(jvm.contains("-Djava.library.path=" + new File(root, "versions/loader-1/natives").getAbsolutePath()), jvm.toString());
        // The agent argument is the jar's absolute path, then '=' and a URL ending in
        // /api/yggdrasil.
        assertTrue(jvm.stream().anyMatch(argument -> argument.startsWith("-javaagent:" + authlibJar.getAbsolutePath() + "=")
                && argument.endsWith("/api/yggdrasil")), jvm.toString());
        // Exactly one -cp: the inherited JVM arguments bring it, the loader brings none, and
        // merging the two versions must not duplicate it.
        assertEquals(1, jvm.stream().filter("-cp"::equals).count(), jvm.toString());
        // Classpath order: the loader's own library first, then the inherited base library, then
        // the game jar of the inherited version, joined with the platform's path separator.
        assertEquals(String.join(Platform.current.pathSeparator(),
                        new File(root, "libraries/org/example/loader/1/loader-1.jar").getAbsolutePath(),
                        new File(root, "libraries/org/example/base/1.0/base-1.0.jar").getAbsolutePath(),
                        new File(root, "versions/1.21.1/1.21.1.jar").getAbsolutePath()),
                jvm.get(jvm.indexOf("-cp") + 1));
        // The game arguments in full and in order: inherited ones with placeholders filled from
        // the account and options, the two rule-gated groups, then the loader's arguments last.
        assertEquals(List.of("--username", "Steve", "--gameDir", root.getAbsolutePath(),
                "--width", "1280", "--height", "720",
                "--quickPlayMultiplayer", "play.launcher.example:25570",
                "--launchTarget", "client"), game);

        // The guard is expected to return without throwing for this command.
        LaunchSecurityGuard.verifyBeforeLaunch(arguments);
    }

    @Test
    void guardRefusesAForeignJavaAgent() throws Exception {
        // A second -javaagent, pointing at a jar in the temporary root rather than at the authlib
        // jar.
        LaunchArguments arguments = launchArguments(List.of("-javaagent:" + root.resolve("evil.jar")));

        assertThrows(LaunchSecurityException.class, () -> LaunchSecurityGuard.verifyBeforeLaunch(arguments));
    }

    private static LaunchArguments launchArguments(List<String> javaArguments) throws Exception {
        // Options start from copyOf the defaults and are then changed field by field.
        LaunchOptions options = LaunchOptions.copyOf(LaunchOptions.defaultOptions);
        options.gameDir = new Switchable<>(new MinecraftDirectory(FileSettings.standardRoot), true);
        // The JVM running the tests serves as the game's java, so command index 0 is an executable
        // under java.home/bin.
        options.javaRuntime = new Switchable<>(new JavaRuntime(
                new File(System.getProperty("java.home"), "bin/" + JavaRuntime.executableName), Runtime.version(), Platform.current), true);
        options.memoryRange = new Switchable<>(new MemoryRange(512, 2048), true);
        options.javaArguments = new Switchable<>(javaArguments, true);
        options.windowSize = WindowSize.window(1280, 720);
        options.quickPlay = QuickPlay.multiplayer(QuickPlay.Multiplayer.of("play.launcher.example:25570"));
        // The account name, Steve, becomes --username; the other account values are not checked
        // here.
        Account account = new Account("Steve", "access-token", "0123456789abcdef0123456789abcdef", Map.of(),
                Account.UserType.YGGDRASIL, null, UUID.randomUUID());
        // Version.of names only the loader id; the inherited 1.21.1 data reaches the command
        // through its inheritsFrom.
        Profile profile = Profile.of("Test", null, Version.of("loader-1"), Switchable.ofDisabled(options));
        return new LaunchArguments(options, profile, account);
    }

    private static void write(Path file, String content) throws Exception {
        // Creates missing parent folders first; an existing file is overwritten.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }
}
