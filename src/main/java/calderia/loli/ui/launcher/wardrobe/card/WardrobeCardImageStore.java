package calderia.loli.ui.launcher.wardrobe.card;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;

import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Disk cache for the rendered card previews.
 *
 * <p>Format: a {@code DataOutputStream} over a {@code GZIPOutputStream}
 * carrying version, dimensions and the two images' {@code int[]} ARGB pixels.
 * A version number in the header retires old files when the layout changes.
 * Read and write problems are logged and reported as a miss.</p>
 *
 * <p>Files are keyed by the skin's sanitized id plus a content fingerprint
 * {@code v1-<id>-<slim|classic>-<size>-<mtimeMillis>}, so editing a skin invalidates
 * its card and deleting one leaves files that are simply never read again.</p>
 */
public final class WardrobeCardImageStore {
    private static final Logger logger = LogManager.getLogger(WardrobeCardImageStore.class);

    private static final int FORMAT_VERSION = 1;
    /** Sanity bound on a stored dimension; guards against a corrupt header requesting a giant allocation. */
    private static final int MAX_SIDE = 4096;

    private WardrobeCardImageStore() {
    }

    /**
     * Cache key for the rendered card of {@code skin}; the file size and modification
     * time are appended only when the skin has a source file.
     */
    static String cacheKey(SkinPreset skin, boolean slim) {
        // Example: id "a b", classic, a 2048-byte file modified at 5000 gives
        // "v1-a_b-classic-2048-5000". Without a source file the key carries no fingerprint.
        StringBuilder key = new StringBuilder("v").append(FORMAT_VERSION)
                .append('-').append(sanitize(skin.id()))
                .append('-').append(slim ? "slim" : "classic");
        if (skin.filePath() != null) {
            File file = new File(skin.filePath());
            if (file.isFile()) {
                key.append('-').append(file.length()).append('-').append(file.lastModified());
            }
        }
        return key.toString();
    }

    // ── prefetch ────────────────────────────────────────────────────────────

    /** A card's two decoded faces as pixel arrays, held between the prefetch and the render. */
    private record CardPixels(int width, int height, int[] forward, int[] backward) {
    }

    /**
     * Pixels decoded by {@link #prefetchInBackground prefetch} before the first
     * render asks for them. Keyed by cache key; entries are consumed by {@link #load}.
     */
    private static final Map<String, CardPixels> prefetched =
            new ConcurrentHashMap<>();

    /**
     * Reads every stored card into memory on a background thread, so by the
     * time a skin's card is rendered its pixels are already decoded.
     */
    public static void prefetchInBackground() {
        // Daemon thread, so prefetching never keeps the JVM alive at exit.
        Thread worker = new Thread(WardrobeCardImageStore::prefetchNow, "wardrobe-card-cache");
        worker.setDaemon(true);
        worker.start();
    }

    private static void prefetchNow() {
        File directory = cacheDirectory();
        if (directory == null || !directory.isDirectory()) return;
        // listFiles returns null on an I/O error, which is handled as nothing to prefetch.
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".bin"));
        if (files == null) return;
        for (File file : files) {
            // Stripping ".bin" turns the file name back into the key that pictureFile built.
            String cacheKey = file.getName().substring(0, file.getName().length() - ".bin".length());
            CardPixels pixels = readPixels(file, cacheKey);
            // Written here on the worker thread while the UI thread may be loading, hence the
            // concurrent map.
            if (pixels != null) prefetched.put(cacheKey, pixels);
        }
        logger.debug("Prefetched {} wardrobe card previews", prefetched.size());
    }

    /** Returns the cached pair, or {@code null} on any miss or read problem. */
    static SkinCardImages load(String cacheKey) {
        // Each prefetched entry is used once and then freed. A key not yet prefetched, or loaded a
        // second time, is read straight from disk.
        CardPixels pixels = prefetched.remove(cacheKey);
        if (pixels == null) {
            File file = pictureFile(cacheKey);
            if (file == null || !file.isFile()) return null;
            pixels = readPixels(file, cacheKey);
        }
        if (pixels == null) return null;
        return new SkinCardImages(
                toImage(pixels.width(), pixels.height(), pixels.forward()),
                toImage(pixels.width(), pixels.height(), pixels.backward()));
    }

    /** Reads one card file into pixel arrays, or {@code null} on any problem. */
    private static CardPixels readPixels(File file, String cacheKey) {
        try (InputStream raw = Files.newInputStream(file.toPath());
             DataInputStream in = new DataInputStream(new GZIPInputStream(raw))) {
            // A file from another format version counts as a miss.
            if (in.readInt() != FORMAT_VERSION) return null;
            int width = in.readInt();
            int height = in.readInt();
            // Dimensions are checked before allocating. At 4096 x 4096 the array holds 16,777,216
            // ints, and width * height cannot overflow.
            if (width <= 0 || height <= 0 || width > MAX_SIDE || height > MAX_SIDE) return null;
            int[] forward = readPixelArray(in, width * height);
            int backWidth = in.readInt();
            int backHeight = in.readInt();
            // Both faces must share one size, because CardPixels keeps a single width and height.
            if (backWidth != width || backHeight != height) return null;
            return new CardPixels(width, height, forward, readPixelArray(in, width * height));
        } catch (Exception e) {
            logger.debug("Unable to read cached wardrobe card {}: {}", cacheKey, e.toString());
            return null;
        }
    }

    private static int[] readPixelArray(DataInputStream in, int length) throws Exception {
        int[] pixels = new int[length];
        for (int index = 0; index < length; index++) pixels[index] = in.readInt();
        return pixels;
    }

    private static Image toImage(int width, int height, int[] pixels) {
        WritableImage image = new WritableImage(width, height);
        // The stride equals width, so rows are packed back to back, matching how writeImage filled
        // them.
        image.getPixelWriter().setPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), pixels, 0, width);
        return image;
    }

    /** Persists the pair for {@code cacheKey}. Never throws. */
    static void save(String cacheKey, SkinCardImages images) {
        // Nothing is written unless both faces exist.
        if (images == null || images.forward() == null || images.backward() == null) return;
        File file = pictureFile(cacheKey);
        if (file == null) return;
        try {
            Files.createDirectories(file.getParentFile().toPath());
            // Opening the stream truncates any existing file, so re-saving a key replaces it.
            try (OutputStream raw = Files.newOutputStream(file.toPath());
                 DataOutputStream out = new DataOutputStream(new GZIPOutputStream(raw))) {
                out.writeInt(FORMAT_VERSION);
                // Layout: version, then width, height and pixels for each face. This is the same
                // order readPixels expects.
                writeImage(images.forward(), out);
                writeImage(images.backward(), out);
            }
        } catch (Exception e) {
            logger.debug("Unable to cache wardrobe card {}: {}", cacheKey, e.toString());
        }
    }
    private static void writeImage(Image image, DataOutputStream out) throws Exception {
        PixelReader pixels = image.getPixelReader();
        // Image sizes are doubles, so they are rounded to whole pixels.
        int width = (int) Math.round(image.getWidth());
        int height = (int) Math.round(image.getHeight());
        // Throwing aborts the whole save; the catch in save only logs it.
        if (pixels == null || width <= 0 || height <= 0) {
            throw new IllegalStateException("card preview has no pixels to store");
        }
        int[] buffer = new int[width * height];
        pixels.getPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), buffer, 0, width);
        out.writeInt(width);
        out.writeInt(height);
        for (int value : buffer) out.writeInt(value);
    }

    private static File cacheDirectory() {
        // Without a standard root there is no cache directory: loads miss and saves are skipped.
        return FileSettings.standardRoot == null
                ? null
                : new File(FileSettings.launcherStateDirectory(), "wardrobe-cards");
    }

    private static File pictureFile(String cacheKey) {
        File directory = cacheDirectory();
        return directory == null ? null : new File(directory, cacheKey + ".bin");
    }

    private static String sanitize(String value) {
        if (value == null) return "unknown";
        // Every character outside letters, digits, '_', '.' and '-' becomes '_', so "a/b" turns
        // into "a_b" and an id cannot add path separators to the file name.
        return value.replaceAll("[^A-Za-z0-9_.-]", "_");
    }
}
