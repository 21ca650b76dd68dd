/*
 * Decides whether an installed runtime file can be kept, downloads it when it cannot, and maps
 * manifest paths under the launcher root. Reuse first tries the recorded size and timestamp, then
 * a size and SHA-256 comparison with the manifest.
 */
package calderia.loli.minecraft.launch.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.runtime.RuntimeFile;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.utils.files.FileHashSupport;

final class RuntimeFileSupport {

    private RuntimeFileSupport() {}

    /**
     * A null state, a missing entry or an absent file gives false; otherwise length and timestamp
     * must equal the record, and paths that need strong validation are also hashed.
     */
    static boolean matchesRecordedState(RuntimeFile file, File target, LocalRuntimeState state) {
        if (state == null || state.files() == null) {
            return false;
        }

        LocalRuntimeFileState recorded = state.files().get(file.relativePath());
        if (recorded == null || !target.isFile()) {
            return false;
        }

        return target.length() == recorded.size()
                && target.lastModified() == recorded.lastModified()
                && (!requiresStrongValidation(file.relativePath()) || matchesSha256(target.toPath(), file.sha256()));
    }

    /**
     * The recorded-state shortcut applies only for the same runtime snapshot; if it is skipped or
     * fails, the file must exist with the manifest size and hash.
     */
    static boolean canReuseFile(RuntimeFile file, File target, LocalRuntimeState state, boolean sameRuntime) {
        if (sameRuntime && matchesRecordedState(file, target, state)) {
            return true;
        }

        return target.isFile()
                && target.length() == file.size()
                && matchesSha256(target.toPath(), file.sha256());
    }

    /**
     * Only paths under assets/objects/ skip hashing. Backslashes become slashes first, and a null
     * path counts as empty, so it is hashed.
     */
    static boolean requiresStrongValidation(String relativePath) {
        String normalizedPath = relativePath == null ? "" : relativePath.replace('\\', '/');
        return !normalizedPath.startsWith("assets/objects/");
    }

    static void downloadRuntimeFile(RuntimeFile file, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        LauncherBackendClient.downloadVerifiedFile(
                file.downloadUrls(),
                target,
                file.size(),
                file.sha256(),
                null
        );
    }

    /**
     * The normalized absolute path must stay under the launcher root, so a path such as ../x
     * throws; that normalized path is what gets returned.
     */
    static File resolveTarget(String relativePath) throws IOException {
        File target = new File(FileSettings.standardRoot, relativePath.replace('/', File.separatorChar));
        Path rootPath = FileSettings.standardRoot.toPath().toAbsolutePath().normalize();
        Path targetPath = target.toPath().toAbsolutePath().normalize();
        if (!targetPath.startsWith(rootPath)) {
            throw new IOException("Runtime file escapes the launcher root: " + relativePath);
        }
        return targetPath.toFile();
    }

    static boolean matchesSha256(Path file, String expectedSha256) {
        return FileHashSupport.matchesSha256(file, expectedSha256);
    }

    static LocalRuntimeFileState toLocalRuntimeFileState(File file) {
        return new LocalRuntimeFileState(file.length(), file.lastModified());
    }
}
