/*
 * Normalizes relative paths to forward-slash form, tests them against managed roots and resolves
 * them to files that must stay inside FileSettings.standardRoot. The sync code uses these helpers
 * to hash, copy and write files, and to delete managed files the manifest no longer lists, pruning
 * folders left empty.
 */
package calderia.loli.launcher.update.modpack;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.utils.files.AtomicFileSupport;
import calderia.loli.utils.files.FileHashSupport;

public final class ModpackFileSupport {
    private ModpackFileSupport() {
    }

    /**
     * Separators are normalized first, then the fully normalized absolute path is compared with
     * the root, so "mods/../../x" throws while "mods/../config/a" passes; the returned File keeps
     * any ".." segments as given.
     */
    static File resolveManagedFile(String relativePath) {
        String normalizedPath = normalizeRelativePath(relativePath);
        File root = FileSettings.standardRoot;
        Path base = root.toPath().toAbsolutePath().normalize();
        Path resolved = base.resolve(normalizedPath).normalize();
        if (!resolved.startsWith(base)) {
            throw new IllegalArgumentException("Path is outside the game folder: " + relativePath);
        }
        return new File(root, normalizedPath);
    }

    /**
     * Null becomes empty; backslashes turn into slashes and all leading slashes are stripped, so
     * "\\mods\\a.jar" becomes "mods/a.jar".
     */
    static String normalizeRelativePath(String value) {
        return value == null ? "" : value.replace('\\', '/').replaceFirst("^/+", "");
    }

    static boolean isWithinManagedRoots(String relativePath, List<String> managedRoots) {
        String normalizedPath = normalizeRelativePath(relativePath);
        if (climbsOutOfItsFolder(normalizedPath)) {
            return false;
        }
        // A root matches itself or anything after it plus a slash, so "modsX/a.jar" is not inside
        // root "mods"; the roots themselves are compared as given, not normalized.
        return managedRoots.stream()
                .anyMatch(root -> normalizedPath.equals(root) || normalizedPath.startsWith(root + "/"));
    }

    // A path with a ".." segment could reach outside the managed roots, so it never counts as inside them.
    private static boolean climbsOutOfItsFolder(String normalizedPath) {
        for (String segment : normalizedPath.split("/")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false if the source is not a regular file or both hashes match ignoring case;
     * otherwise overwrites the target and returns true.
     */
    static boolean copyIfChanged(File source, File target) throws IOException {
        if (!source.isFile()) {
            return false;
        }

        File parentDirectory = target.getParentFile();
        if (parentDirectory != null) {
            parentDirectory.mkdirs();
        }

        // If hashing either file fails, the error is dropped and the copy goes ahead, so a
        // comparison that cannot be made counts as changed.
        if (target.isFile()) {
            try {
                String sourceHash = calculateSha256(source.toPath());
                String targetHash = calculateSha256(target.toPath());
                if (sourceHash.equalsIgnoreCase(targetHash)) {
                    return false;
                }
            } catch (Exception ignored) {
            }
        }

        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    static String calculateSha256(Path path) throws IOException {
        return FileHashSupport.sha256(path);
    }

    static String calculateSha256(String content) throws IOException {
        return FileHashSupport.sha256(content);
    }

    static void writeStringAtomically(File target, String value) throws IOException {
        AtomicFileSupport.writeString(target.toPath(), value, StandardCharsets.UTF_8);
    }

    /**
     * Deletes each regular file under an existing managed root unless its normalized root-relative
     * path is in one of the allowed sets or starts with a preserved prefix, and returns how many
     * were deleted; entries in the sets must be in normalized form to match.
     */
    static int removeUnexpectedManagedFiles(
            Set<String> manifestPaths,
            Set<String> allowedGeneratedPaths,
            List<String> managedRoots,
            List<String> preservedRuntimePrefixes) throws IOException {
        int removedFiles = 0;
        Set<String> allowedPaths = new HashSet<>(manifestPaths);
        allowedPaths.addAll(allowedGeneratedPaths);

        for (String rootName : managedRoots) {
            File root = resolveManagedFile(rootName);
            if (!root.exists()) {
                continue;
            }

            try (Stream<Path> stream = Files.walk(root.toPath())) {
                // The walk is collected into a list before any deletion, so the directory stream
                // is not being read while files and folders are removed.
                List<Path> files = stream
                        .filter(Files::isRegularFile)
                        .sorted(Comparator.reverseOrder())
                        .toList();
                for (Path file : files) {
                    String relativePath = normalizeRelativePath(FileSettings.standardRoot.toPath().relativize(file).toString());
                    if (!allowedPaths.contains(relativePath) && !isPreservedGeneratedRuntimePath(relativePath, preservedRuntimePrefixes)
                            && Files.deleteIfExists(file)) {
                        removedFiles++;
                        pruneEmptyParents(file.getParent().toFile());
                    }
                }
            }
        }

        return removedFiles;
    }

    /**
     * Walks up from the folder deleting empty ones and stops at the first folder with children, at
     * a failed delete, or at a folder whose path equals standardRoot, which is never deleted.
     */
    static void pruneEmptyParents(File directory) {
        File root = FileSettings.standardRoot;
        File current = directory;

        while (current != null && !current.equals(root)) {
            File[] children = current.listFiles();
            if (children != null && children.length > 0) {
                return;
            }

            if (!current.delete()) {
                return;
            }

            current = current.getParentFile();
        }
    }

    private static boolean isPreservedGeneratedRuntimePath(String relativePath, List<String> preservedRuntimePrefixes) {
        if (relativePath == null || relativePath.isBlank()) {
            return false;
        }

        String normalizedPath = normalizeRelativePath(relativePath);
        for (String prefix : preservedRuntimePrefixes) {
            // A plain string prefix test with no folder boundary, so a prefix meant as a folder
            // should end in a slash; blank paths never match.
            if (normalizedPath.startsWith(prefix)) {
                return true;
            }
        }

        return false;
    }
}
