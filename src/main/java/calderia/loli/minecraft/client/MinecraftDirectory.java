/*
 * Holds a game directory rooted at a folder and keeps a set of the mod archives parsed from its
 * mods subfolder. Construction scans right away, and refresh rebuilds the set on demand. The NBT
 * loader stores the directory as a string tag holding the root's absolute path and rebuilds it
 * from that path.
 */
package calderia.loli.minecraft.client;

import dev.dewy.nbt.tags.primitive.StringTag;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import calderia.loli.minecraft.client.resources.Modification;
import calderia.loli.utils.functions.ExceptionUtils;
import calderia.loli.utils.interfaces.NbtLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinecraftDirectory {
    private static final Logger logger = LogManager.getLogger(MinecraftDirectory.class);

    public static final NbtLoader<MinecraftDirectory, StringTag> loader = new NbtLoader<>() {
        @Override
        public MinecraftDirectory load(StringTag tag) {
            return new MinecraftDirectory(new File(tag.getValue()));
        }

        @Override
        public StringTag save(MinecraftDirectory object) {
            return new StringTag(object.root.getAbsolutePath());
        }
    };
    public final File root;
    /**
     * Concurrent set because the parallel stream in refresh adds to it from several threads.
     */
    public final Set<Modification> mods = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public MinecraftDirectory(File root) {
        this.root = root;
        refresh();
    }

    public void refresh() {
        File modsDir = new File(root, "mods");
        // Clearing first means readers may see an empty or partial set while a scan runs.
        mods.clear();
        try {
            // listFiles returns null when mods is missing or not a directory; the resulting
            // exception is caught below and leaves the set empty.
            Arrays.stream(Objects.requireNonNull(modsDir.listFiles()))
                    .filter(File::isFile)
                    .filter(MinecraftDirectory::isModArchive)
                    .parallel()
                    .flatMap(mod -> {
                        try {
                            return Stream.of(new Modification(mod));
                        } catch (Exception e) {
                            // A file that fails to parse is logged and skipped, so one bad archive
                            // does not stop the rest.
                            logger.warn("Failed to parse mod from file {}: {}", mod.getAbsolutePath(), ExceptionUtils.getMessages(e));
                            return Stream.empty();
                        }
                    })
                    .forEach(mods::add);
        } catch (Exception ignored) {
            // A missing or unreadable mods directory leaves the set empty.
        }
    }

    private static boolean isModArchive(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        // The check ignores case, so "Mod.JAR" matches as "mod.jar".
        return name.endsWith(".jar") || name.endsWith(".zip");
    }
}
