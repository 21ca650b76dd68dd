/*
 * Copies a runtime target's files out of the live launcher root into a standalone directory. The
 * collector supplies relative paths. Each file is copied into a timestamped staging directory
 * beside the output, then the staging directory replaces the output as a whole. A previous export
 * is removed only once all copies have succeeded.
 */
package calderia.loli.minecraft.launch.runtime.export;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;

import calderia.loli.launcher.settings.FileSettings;

import org.apache.logging.log4j.Logger;

final class RuntimeSnapshotExportService {
    private RuntimeSnapshotExportService() {
    }

    /**
     * Both paths are made absolute and normalized before the containment check, so relative or
     * "..". spellings of the same directory are still caught.
     */
    static ExportResult export(RuntimeSnapshotExportRequest request, Logger logger) throws IOException {
        Path outputRoot = request.outputRoot().toPath().toAbsolutePath().normalize();
        Path sourceRoot = FileSettings.standardRoot.toPath().toAbsolutePath().normalize();
        // Refused because replaceDirectory deletes the output root recursively, which would delete
        // live launcher files, or the whole root if the output is the root or contains it.
        if (outputRoot.startsWith(sourceRoot) || sourceRoot.startsWith(outputRoot)) {
            throw new IOException("Runtime export root must be outside the live launcher directory: " + outputRoot);
        }

        // The collection is a set, so a path listed twice is copied once, and the copy count
        // equals the set size.
        Set<String> files = RuntimeSnapshotFileCollector.collect(request.runtimeTarget());
        Path stagingRoot = createStagingRoot(outputRoot);
        // Any leftover directory with the same timestamped name is cleared first, so the copies
        // start from an empty tree.
        deleteRecursively(stagingRoot);
        Files.createDirectories(stagingRoot);

        int copied = 0;
        // If any copy throws, the exception propagates before replaceDirectory runs, so the
        // existing output stays untouched and the partial staging directory remains on disk.
        for (String relativePath : files) {
            File sourceFile = RuntimeSnapshotPathSupport.sourceFile(relativePath);
            File outputFile = RuntimeSnapshotPathSupport.outputFile(stagingRoot.toFile(), relativePath);
            Files.createDirectories(outputFile.toPath().getParent());
            // COPY_ATTRIBUTES keeps file timestamps from the launcher root. REPLACE_EXISTING only
            // matters when the staging tree already holds that path.
            Files.copy(sourceFile.toPath(), outputFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
            copied++;
        }

        replaceDirectory(stagingRoot, outputRoot);
        if (logger != null) {
            logger.info("Exported {} runtime files to {} for {} ({})",
                    copied,
                    outputRoot,
                    request.runtimeTarget().displayName(),
                    request.platform().id());
        }
        // The returned root is the request's File as given, not the normalized path used for the
        // copy and the log message.
        return new ExportResult(request.outputRoot(), request.runtimeTarget().displayName(), request.platform().id(), copied);
    }

    private static Path createStagingRoot(Path outputRoot) {
        // The staging name is a sibling of the output, for example /exports/rt becomes
        // /exports/rt.tmp-<millis>. Keeping it in the same parent lets the later move stay on one
        // filesystem.
        String stagingName = outputRoot.getFileName() + ".tmp-" + System.currentTimeMillis();
        Path parent = outputRoot.getParent();
        return parent == null
                ? Path.of(stagingName).toAbsolutePath().normalize()
                : parent.resolve(stagingName).normalize();
    }

    /**
     * The old output is deleted before the move, so for a short window no output exists. If the
     * atomic move fails with any IOException, a plain move with REPLACE_EXISTING is tried instead.
     */
    private static void replaceDirectory(Path stagingRoot, Path outputRoot) throws IOException {
        deleteRecursively(outputRoot);
        Files.createDirectories(outputRoot.getParent() == null ? outputRoot.toAbsolutePath().getParent() : outputRoot.getParent());
        try {
            Files.move(stagingRoot, outputRoot, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            Files.move(stagingRoot, outputRoot, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * A null or nonexistent root is a no-op. Files are deleted as they are visited, and each
     * directory only after its contents. A listing error for a directory is rethrown and ends the
     * walk.
     */
    private static void deleteRecursively(Path root) throws IOException {
        if (root == null || !Files.exists(root)) {
            return;
        }
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException exception) throws IOException {
                if (exception != null) {
                    throw exception;
                }
                Files.deleteIfExists(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    record ExportResult(File outputRoot, String runtimeDisplayName, String platformId, int fileCount) {
    }
}
