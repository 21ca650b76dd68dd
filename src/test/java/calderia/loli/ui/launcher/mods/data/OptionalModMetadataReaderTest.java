/*
 * Builds one-entry jars and checks what OptionalModMetadataReader.read returns for each. The key
 * passed to read becomes the id of the result in place of the mod's own id, as with cool-mod read
 * under coolmod. From fabric.mod.json the expected icon is the 128 entry, not the 16 one. From
 * mods.toml the expected values come from the second [[mods]] block; the version placeholder is
 * filled from the manifest's Implementation-Version, and the top-level logoFile serves as the
 * icon.
 */
package calderia.loli.ui.launcher.mods.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calderia.loli.ui.launcher.mods.model.OptionalModMetadata;

class OptionalModMetadataReaderTest {
    @TempDir
    Path dir;

    @Test
    void readsFabricModJson() throws Exception {
        Path jar = jar("cool-mod-fabric-1.2.0.jar", null, "fabric.mod.json",
                "{\"id\":\"cool-mod\",\"name\":\"Cool Mod\",\"version\":\"1.2.0\",\"description\":\"Makes things cool.\","
                        + "\"icon\":{\"16\":\"assets/coolmod/small.png\",\"128\":\"assets/coolmod/icon.png\"}}");

        OptionalModMetadata metadata = new OptionalModMetadataReader().read(jar, "coolmod").orElseThrow();

        assertEquals(new OptionalModMetadata("coolmod", "Cool Mod", "1.2.0", "Makes things cool.", "assets/coolmod/icon.png"), metadata);
    }

    @Test
    void readsModsTomlWithJarVersionPlaceholder() throws Exception {
        Path jar = jar("better-thing-3.4.5.jar", "3.4.5", "META-INF/mods.toml", """
                modLoader = "javafml"
                loaderVersion = "[1,)"
                logoFile = "logo.png"

                [[mods]]
                modId = "betterlib"
                version = "1.0.0"

                [[mods]]
                modId = "better_thing"
                displayName = "Better Thing"
                version = "${file.jarVersion}"
                description = "Does better things."
                """);

        OptionalModMetadata metadata = new OptionalModMetadataReader().read(jar, "betterthing").orElseThrow();

        assertEquals(new OptionalModMetadata("betterthing", "Better Thing", "3.4.5", "Does better things.", "logo.png"), metadata);
    }

    /**
     * Writes a jar with a manifest and a single entry holding the given text as UTF-8.
     */
    private Path jar(String name, String implementationVersion, String entryName, String content) throws Exception {
        Path jar = dir.resolve(name);
        Manifest manifest = new Manifest();
        // Manifest-Version is set because the manifest format requires it.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Null leaves Implementation-Version out, as for the fabric jar.
        if (implementationVersion != null) {
            manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, implementationVersion);
        }
        // JarOutputStream writes the manifest entry ahead of the one added here; closing it
        // finishes the jar file.
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out, manifest)) {
            jarOut.putNextEntry(new JarEntry(entryName));
            jarOut.write(content.getBytes(StandardCharsets.UTF_8));
            jarOut.closeEntry();
        }
        return jar;
    }
}
