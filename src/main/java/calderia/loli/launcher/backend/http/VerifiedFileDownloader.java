/*
 * Makes sure a target file matches an expected size and SHA-256, downloading it only when the
 * current file is missing or fails the checks. Each download goes into a ".part" sibling path
 * through `BackendHttpClient.downloadFile`. `AtomicFileSupport.replace` moves it over the target
 * only after the staged copy passes `isValid`. A staged copy that fails is deleted before the next
 * of up to two tries, so that try does not resume bad bytes.
 */
package calderia.loli.launcher.backend.http;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;

import calderia.loli.utils.files.AtomicFileSupport;
import calderia.loli.utils.files.FileHashSupport;

public final class VerifiedFileDownloader {
    private static final int MAX_INTEGRITY_ATTEMPTS = 2;

    private VerifiedFileDownloader() {
    }

    /**
     * A negative `expectedSize` skips the size check, and a null or blank hash skips the hash
     * check. The staging file is not cleared before the first try, so `downloadFile` may resume a
     * leftover ".part" from an earlier run.
     */
    public static void download(List<String> urls, File targetFile, long expectedSize,
                                String expectedSha256, BiConsumer<Long, Long> progressConsumer)
            throws IOException {
        if (isValid(targetFile.toPath(), expectedSize, expectedSha256)) {
            if (progressConsumer != null) {
                // When the file is already valid, progress is reported once as complete, using
                // `expectedSize` for both values (-1 if the size is unknown).
                progressConsumer.accept(expectedSize, expectedSize);
            }
            return;
        }

        Path staging = AtomicFileSupport.siblingPath(targetFile.toPath(), ".part");
        for (int attempt = 1; attempt <= MAX_INTEGRITY_ATTEMPTS; attempt++) {
            BackendHttpClient.downloadFile(urls, staging.toFile(), progressConsumer);
            if (isValid(staging, expectedSize, expectedSha256)) {
                AtomicFileSupport.replace(staging, targetFile.toPath());
                return;
            }
            Files.deleteIfExists(staging);
        }
        throw new IOException("Downloaded file failed integrity verification: " + targetFile.getName());
    }

    /**
     * Checks are ordered from cheapest to most costly: a non-file returns false first, then a size
     * mismatch, and only then is the SHA-256 computed.
     */
    private static boolean isValid(Path file, long expectedSize, String expectedSha256)
            throws IOException {
        if (!Files.isRegularFile(file)) {
            return false;
        }
        if (expectedSize >= 0L && Files.size(file) != expectedSize) {
            return false;
        }
        return expectedSha256 == null || expectedSha256.isBlank()
                || FileHashSupport.matchesSha256(file, expectedSha256);
    }
}
