/*
 * Stores Java runtimes in NBT as string tags holding each executable's absolute path, and rebuilds
 * them by passing that path to JavaRuntime.fromPath. When a whole list is loaded, entries are
 * parsed in parallel and each failing entry is logged and dropped instead of aborting the load.
 * Saved lists are built from a parallel stream but filled one element at a time.
 */
package calderia.loli.minecraft.java.discovery;

import dev.dewy.nbt.tags.collection.ListTag;
import dev.dewy.nbt.tags.primitive.StringTag;

import java.io.File;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.utils.exceptions.IllegalJavaException;
import calderia.loli.utils.functions.ExceptionUtils;

import org.apache.logging.log4j.Logger;

public final class JavaRuntimeNbtSupport {
    private JavaRuntimeNbtSupport() {
    }

    public static JavaRuntime loadRuntime(StringTag tag) throws IllegalJavaException {
        return JavaRuntime.fromPath(new File(tag.getValue()));
    }

    public static StringTag saveRuntime(JavaRuntime runtime) {
        return new StringTag(runtime.executable().getAbsolutePath());
    }

    public static Set<JavaRuntime> loadRuntimeSet(ListTag<StringTag> tag, Logger logger) {
        // Each entry maps to a stream of zero or one runtime, so flatMap silently omits bad
        // entries and the Set removes duplicates.
        return tag.getValue().parallelStream()
                .flatMap(subTag -> parseRuntimeTag(subTag, logger))
                .collect(Collectors.toSet());
    }

    public static ListTag<StringTag> saveRuntimeSet(Collection<JavaRuntime> runtimes) {
        ListTag<StringTag> tag = new ListTag<>();
        // ListTag is not thread-safe, so additions happen one at a time
        runtimes.parallelStream()
                .map(JavaRuntimeNbtSupport::saveRuntime)
                .forEachOrdered(tag::add);
        return tag;
    }

    private static Stream<JavaRuntime> parseRuntimeTag(StringTag tag, Logger logger) {
        try {
            // Wrapping the single result in a Stream lets the failure case return Stream.empty()
            // for flatMap.
            return Stream.of(loadRuntime(tag));
        } catch (Exception e) {
            // Every Exception is caught here, so one stale or invalid path never fails the whole
            // set.
            logger.warn("Failed to load Java runtime from NBT: {}", ExceptionUtils.getMessages(e));
            return Stream.empty();
        }
    }
}
