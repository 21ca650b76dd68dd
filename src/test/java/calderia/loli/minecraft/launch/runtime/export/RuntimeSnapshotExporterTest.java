/*
 * Lays out a game directory holding a vanilla version, a loader version that inherits it, their
 * two libraries, one asset index with one object, and an unrelated mod. It then runs
 * RuntimeSnapshotExporter.main with command-line flags naming that installed loader version. The
 * first test expects the output to hold byte-identical copies of exactly the files in SNAPSHOT and
 * nothing else. The second expects an IOException when the output folder contains the game folder,
 * with the game files left in place. The FileSettings roots are saved before each test and
 * restored after it, so whatever the export changes there does not reach other tests.
 */
package calderia.loli.minecraft.launch.runtime.export;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calderia.loli.launcher.settings.FileSettings;

class RuntimeSnapshotExporterTest {
    /**
     * A 40-character hash whose first two characters, ab, name its folder under assets/objects.
     */
    private static final String HASH = "ab" + "c".repeat(38);
    /**
     * Every file the export should copy; mods/unrelated.jar is absent, and the file count at the
     * end checks that nothing else was copied.
     */
    private static final List<String> SNAPSHOT = List.of(
            "versions/1.21.1/1.21.1.json",
            "versions/1.21.1/1.21.1.jar",
            "versions/fabric-loader-0.16.5-1.21.1/fabric-loader-0.16.5-1.21.1.json",
            "libraries/com/example/base/1.0/base-1.0.jar",
            "libraries/net/fabricmc/fabric-loader/0.16.5/fabric-loader-0.16.5.jar",
            "assets/indexes/17.json",
            "assets/objects/ab/" + HASH);

    @TempDir
    Path dir;
    private Path game;
    private File[] savedRoots;

    @BeforeEach
    void createGameDir() throws IOException {
        // The index order here must match the order restoreRoots reads them back in.
        savedRoots = new File[]{FileSettings.standardRoot, FileSettings.versionsRoot, FileSettings.isolateRoot,
                FileSettings.downloadTempRoot, FileSettings.managedJavaRoot};
        game = dir.resolve("game");
        write("versions/1.21.1/1.21.1.json", """
                {"id": "1.21.1", "mainClass": "net.minecraft.client.main.Main", "assets": "17",
                 "libraries": [{"name": "com.example:base:1.0",
                   "downloads": {"artifact": {"path": "com/example/base/1.0/base-1.0.jar", "size": 4}}}]}""");
        write("versions/1.21.1/1.21.1.jar", "game");
        // A library with coordinates only; its jar is written at the path they yield,
        // net/fabricmc/fabric-loader/0.16.5/fabric-loader-0.16.5.jar.
        write("versions/fabric-loader-0.16.5-1.21.1/fabric-loader-0.16.5-1.21.1.json", """
                {"id": "fabric-loader-0.16.5-1.21.1", "inheritsFrom": "1.21.1",
                 "mainClass": "net.fabricmc.loader.impl.launch.knot.KnotClient",
                 "libraries": [{"name": "net.fabricmc:fabric-loader:0.16.5"}]}""");
        write("libraries/com/example/base/1.0/base-1.0.jar", "base");
        write("libraries/net/fabricmc/fabric-loader/0.16.5/fabric-loader-0.16.5.jar", "loader");
        write("assets/indexes/17.json", "{\"objects\": {\"icons/icon.png\": {\"hash\": \"" + HASH + "\", \"size\": 4}}}");
        write("assets/objects/ab/" + HASH, "icon");
        write("mods/unrelated.jar", "mod");
    }

    @AfterEach
    void restoreRoots() {
        FileSettings.standardRoot = savedRoots[0];
        FileSettings.versionsRoot = savedRoots[1];
        FileSettings.isolateRoot = savedRoots[2];
        FileSettings.downloadTempRoot = savedRoots[3];
        FileSettings.managedJavaRoot = savedRoots[4];
    }

    @Test
    void exportsTheInstalledRuntimeOfAGameDir() throws Exception {
        Path output = dir.resolve("snapshot");
        RuntimeSnapshotExporter.main(arguments(output));

        for (String path : SNAPSHOT) {
            assertArrayEquals(Files.readAllBytes(game.resolve(path)), Files.readAllBytes(output.resolve(path)), path);
        }
        // Counts regular files only, so folders created for the copies do not count; the try
        // closes the stream that walk opens.
        try (var files = Files.walk(output)) {
            assertEquals(SNAPSHOT.size(), files.filter(Files::isRegularFile).count());
        }
    }

    @Test
    void refusesAnOutputThatHoldsTheGameDir() {
        // dir is the parent of game, so this output folder would contain the game directory.
        assertThrows(IOException.class, () -> RuntimeSnapshotExporter.main(arguments(dir)));
        assertTrue(Files.isRegularFile(game.resolve("mods/unrelated.jar")));
    }

    private String[] arguments(Path output) {
        return new String[]{"--root", game.toString(), "--output", output.toString(),
                "--minecraft-version", "1.21.1", "--loader", "fabric", "--loader-version", "0.16.5",
                "--installed-version-id", "fabric-loader-0.16.5-1.21.1"};
    }

    private void write(String path, String text) throws IOException {
        Path file = game.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
