/*
 * Builds a gzip tar in the temp dir with three entries, two of mode 0755 and one of 0644. It
 * unpacks the tar with ManagedJavaArchiveSupport.extractArchive as format "tar.gz", then checks
 * that the execute bit is kept on the unpacked files.
 */
package calderia.loli.minecraft.java.install;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A managed Java runtime unpacked from a tar.gz, as Linux packages come: the tar's execute bits
 * stay on its binaries.
 */
class ManagedJavaArchiveTest {
    @TempDir
    Path dir;

    @Test
    void tarGzRuntimeKeepsTheExecuteBitsOfItsBinaries() throws Exception {
        Path archive = dir.resolve("runtime.tar.gz");
        // Closing the tar in try-with-resources also finishes the gzip stream before extraction
        // reads it.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
                new GzipCompressorOutputStream(Files.newOutputStream(archive)))) {
            // Octal literals: 0755 is rwxr-xr-x, while 0644 has no execute bit.
            add(tar, "zulu-jre/bin/java", 0755);
            add(tar, "zulu-jre/lib/jspawnhelper", 0755);
            add(tar, "zulu-jre/release", 0644);
        }
        Path extracted = dir.resolve("extracted");

        ManagedJavaArchiveSupport.extractArchive(archive, extracted, "tar.gz");

        // Of the two 0755 entries, only jspawnhelper is checked.
        assertTrue(Files.isExecutable(extracted.resolve("zulu-jre/lib/jspawnhelper")));
        assertFalse(Files.isExecutable(extracted.resolve("zulu-jre/release")));
    }

    private static void add(TarArchiveOutputStream tar, String name, int mode) throws Exception {
        byte[] content = name.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setMode(mode);
        // The size must equal the number of bytes written, or closeArchiveEntry fails.
        entry.setSize(content.length);
        tar.putArchiveEntry(entry);
        tar.write(content);
        tar.closeArchiveEntry();
    }
}
