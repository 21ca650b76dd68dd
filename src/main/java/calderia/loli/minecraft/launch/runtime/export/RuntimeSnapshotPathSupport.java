/*
 * Resolves runtime-relative paths against either the configured standard root, for source files,
 * or a caller-given output root. Every lookup goes through the same check, which throws an
 * IOException when the root is unset, the path is blank, or the normalized result lies outside the
 * root. requireRegularFile adds an existence check on the source side.
 */
package calderia.loli.minecraft.launch.runtime.export;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import calderia.loli.launcher.settings.FileSettings;

final class RuntimeSnapshotPathSupport {
    private RuntimeSnapshotPathSupport() {
    }

    static File sourceFile(String relativePath) throws IOException {
        return resolveUnderRoot(FileSettings.standardRoot, relativePath);
    }

    static File outputFile(File outputRoot, String relativePath) throws IOException {
        return resolveUnderRoot(outputRoot, relativePath);
    }

    static void requireRegularFile(String relativePath) throws IOException {
        File file = sourceFile(relativePath);
        if (!file.isFile()) {
            throw new IOException("Required runtime file is missing: " + file.getAbsolutePath());
        }
    }

    /**
     * Forward slashes are turned into the platform separator and ".." segments are removed by
     * normalize before comparing. Path.startsWith compares whole name components. For example,
     * "../x" under root "/r" resolves to "/x", which is not under "/r", so it throws.
     */
    private static File resolveUnderRoot(File root, String relativePath) throws IOException {
        if (root == null) {
            throw new IOException("Runtime root is not configured.");
        }
        if (relativePath == null || relativePath.isBlank()) {
            throw new IOException("Runtime file path is blank.");
        }
        Path rootPath = root.toPath().toAbsolutePath().normalize();
        Path resolvedPath = rootPath.resolve(relativePath.replace('/', File.separatorChar)).normalize();
        if (!resolvedPath.startsWith(rootPath)) {
            throw new IOException("Runtime path escapes root: " + relativePath);
        }
        return resolvedPath.toFile();
    }
}
