package calderia.loli.minecraft.launch.forge;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import calderia.loli.net.http.HttpConnectionBuilder;
import calderia.loli.utils.files.AtomicFileSupport;
import calderia.loli.utils.files.FileHashSupport;

import org.apache.logging.log4j.Logger;

/**
 * Plain HTTP downloads for the installer steps (Mojang and loader Maven files).
 */
public final class ForgeDownloadSupport {
    private ForgeDownloadSupport() {
    }

    /**
     * Skips the download when the target already exists, is not empty and matches the hash. An
     * empty hash skips the check; a 40-character hash is SHA-1 (Mojang metadata), a longer one
     * SHA-256. The body goes to a sibling .part file, is checked, and then replaces the target.
     */
    public static void downloadIfNeeded(URL url, File target, String expectedHash, String userAgent, Logger logger) throws Exception {
        String hash = expectedHash == null ? "" : expectedHash.trim();
        if (target.isFile() && target.length() > 0 && (hash.isEmpty() || matches(target.toPath(), hash))) {
            return;
        }
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }

        logger.info("Downloading {} -> {}", url, target.getAbsolutePath());
        Path staging = AtomicFileSupport.siblingPath(target.toPath(), ".part");
        HttpURLConnection connection = HttpConnectionBuilder.create(url)
                .header("User-Agent", userAgent)
                .method(HttpConnectionBuilder.Method.GET)
                .build();
        try {
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("Download failed with HTTP " + status + ": " + url);
            }
            try (InputStream input = connection.getInputStream(); OutputStream output = Files.newOutputStream(staging)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    // A cancel interrupts the worker thread; the download stops at the next chunk.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Download interrupted: " + url);
                    }
                    output.write(buffer, 0, read);
                }
            }
            if (!hash.isEmpty() && !matches(staging, hash)) {
                throw new IOException("Downloaded file failed hash verification: " + url);
            }
            AtomicFileSupport.replace(staging, target.toPath());
        } finally {
            connection.disconnect();
            Files.deleteIfExists(staging);
        }
    }

    private static boolean matches(Path file, String hash) {
        return hash.length() == 40
                ? FileHashSupport.matchesSha1(file, hash)
                : FileHashSupport.matchesSha256(file, hash);
    }
}
