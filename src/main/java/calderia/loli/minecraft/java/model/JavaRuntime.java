/*
 * Represents a Java installation by its executable, parsed version and platform, and keeps a
 * process-wide sorted set of known runtimes. Instances come from the inspection support, built
 * from an executable path or a home directory, and are stored as NBT string tags through the
 * loader. Equality and hashing use only the executable, while ordering uses version and then
 * architecture bits. The nested Collection holds shared static state: a concurrent skip-list set
 * ordered newest first. It is filled by init, add or a background daemon search thread, and
 * queried for recommended runtimes.
 */
package calderia.loli.minecraft.java.model;

import dev.dewy.nbt.tags.collection.ListTag;
import dev.dewy.nbt.tags.primitive.StringTag;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Supplier;

import calderia.loli.minecraft.java.discovery.JavaRuntimeCollectionSupport;
import calderia.loli.minecraft.java.discovery.JavaRuntimeInspectionSupport;
import calderia.loli.minecraft.java.discovery.JavaRuntimeNbtSupport;
import calderia.loli.utils.Platform;
import calderia.loli.utils.annotations.ObjectCollection;
import calderia.loli.utils.annotations.StaticClass;
import calderia.loli.utils.exceptions.IllegalJavaException;
import calderia.loli.utils.functions.ExceptionUtils;
import calderia.loli.utils.interfaces.NbtLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/// 一个Java运行时。
/// @param executable java.exe或者java的位置
/// @param version java版本，为 Java 9 及之后版本的格式
/// @param platform java对应的平台信息
/// @see Platform
public record JavaRuntime(File executable, Runtime.Version version, Platform platform) implements Comparable<JavaRuntime> {
    private static final Logger logger = LogManager.getLogger(JavaRuntime.class);
    /**
     * A failed load is rethrown as an unchecked IllegalArgumentException, with the
     * IllegalJavaException as its cause.
     */
    public static final NbtLoader<JavaRuntime, StringTag> loader = new NbtLoader<>() {
        @Override
        public JavaRuntime load(StringTag object) {
            try {
                return JavaRuntimeNbtSupport.loadRuntime(object);
            } catch (IllegalJavaException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public StringTag save(JavaRuntime object) {
            return JavaRuntimeNbtSupport.saveRuntime(object);
        }
    };
    /**
     * Fixed once at class initialization from the current operating system, and used to locate the
     * executable inside a home directory.
     */
    public static final String executableName = Platform.current.operatingSystem() == Platform.OperatingSystem.WINDOWS ? "java.exe" : "java";
    /// 依赖于程序当前所在的java运行时，查不到则为空的`Optional`
    public static final Optional<JavaRuntime> current = ((Supplier<Optional<JavaRuntime>>) () -> {
        try {
            return Optional.of(JavaRuntimeInspectionSupport.runtimeFromHome(new File(System.getProperty("java.home")), executableName));
        } catch (IllegalJavaException e) {
            logger.warn("Failed to get current Java runtime: {}", ExceptionUtils.getMessages(e));
            return Optional.empty();
        }
    }).get();

    /// 通过给定的java路径创建一个JavaRuntime。
    public static JavaRuntime fromPath(File path) throws IllegalJavaException {
        return JavaRuntimeInspectionSupport.inspectExecutable(path);
    }

    /// 通过本机的java home目录创建一个JavaRuntime。
    public static JavaRuntime fromHome(File home) throws IllegalJavaException {
        return JavaRuntimeInspectionSupport.runtimeFromHome(home, executableName);
    }

    /// 刷新Java运行时的版本信息，返回一个新建的JavaRuntime；如果无需刷新，则返回null。
    public JavaRuntime refresh() throws IllegalJavaException {
        var newRuntime = fromPath(executable);
        // Only version and architecture bits are compared, so a re-inspection counts as changed
        // only when they differ. For example, 17.0.2 re-inspected as 17.0.8 returns the new
        // runtime, while 17.0.8 both times returns null.
        if (this.compareTo(newRuntime) != 0) return newRuntime;
        return null;
    }

    @Override
    public String toString() {
        return "Java " + version.toString() + " (" + executable.getAbsolutePath() + ", " + platform + ")";
    }
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o instanceof JavaRuntime that) {
            // Only the executable File is compared, matching hashCode, so the same path with a
            // different version is still equal.
            return executable.equals(that.executable);
        } else {
            return false;
        }
    }
    @Override
    public int hashCode() {
        return Objects.hash(executable);
    }

    /**
     * Runtime.Version's natural order decides first, so 21 ranks above 17. For the same 17.0.8, 64
     * bits ranks above 32. Runtimes at different paths with the same version and bits compare as
     * 0.
     */
    @Override
    public int compareTo(@NotNull JavaRuntime o) {
        // 首先比较版本，其次比较架构位数
        return Comparator.comparing(JavaRuntime::version)
                .thenComparingInt(f -> f.platform.architecture().bits())
                .compare(this, o);
    }

    /// 管理Java运行时的集合。
    @ObjectCollection
    @StaticClass
    public static class Collection implements Runnable {
        /**
         * Load adds the loaded runtimes to the shared set through init and returns null, while
         * save ignores its argument and writes out the whole current set.
         */
        public static final NbtLoader<Void, ListTag<StringTag>> loader = new NbtLoader<>() {
            @Override
            public Void load(ListTag<StringTag> object) {
                init(JavaRuntimeNbtSupport.loadRuntimeSet(object, logger));
                return null;
            }

            @Override
            public ListTag<StringTag> save(Void object) {
                return JavaRuntimeNbtSupport.saveRuntimeSet(runtimes);
            }
        };
        /**
         * Reverse order puts the newest version and the higher bit count first. The skip-list set
         * uses this comparator to detect duplicates, so the path tiebreak lets /a/java and
         * /b/java, both 17.0.8 64-bit, coexist, whereas the same path twice stays one entry.
         */
        private static final Comparator<JavaRuntime> comparator = Comparator.<JavaRuntime>reverseOrder().thenComparing(f -> f.executable.getAbsolutePath());
        /**
         * get hands out this live reference. Iterating it does not throw
         * ConcurrentModificationException while the search thread adds entries.
         */
        private static final Set<JavaRuntime> runtimes = new ConcurrentSkipListSet<>(comparator);
        /**
         * Read and written only while holding the Collection.class monitor.
         */
        private static Thread thread = null;

        public static void init(java.util.Collection<JavaRuntime> runtimes) {
            Collection.runtimes.addAll(runtimes);
        }

        /// 获取一个Java运行时集合的引用。
        public static Set<JavaRuntime> get() {
            return runtimes;
        }

        /// 获取集合中排在最前面的java运行时，集合为空时返回null。
        public static JavaRuntime getOne() {
            // The first element in comparator order, meaning the highest version and then the most
            // bits.
            return runtimes.stream().findFirst().orElse(null);
        }

        /// 获取特定版本的推荐java运行时（结果为null时输出一条警告）。
        public static JavaRuntime getOne(int version, JavaRuntime defaultValue) {
            // Null results only when the set is empty, defaultValue is null and current is empty.
            // The warning is logged and null is still returned.
            var runtime = getRecommended(version, defaultValue);
            if (runtime == null) logger.warn("No Java runtime with major version {} found, use default value instead.", version);
            return runtime;
        }

        /// 返回推荐优先级最高的Java运行时。<p>
        /// 集合为空时返回preferred；若preferred为null，则返回当前Java，不存在时返回null。
        public static JavaRuntime getRecommended(int requiredVersion, JavaRuntime preferred) {
            // When the set is not empty, some element of it is always returned, whatever its
            // version, because the fallback applies only to an empty set.
            return runtimes.stream().sorted(recommendedComparator(requiredVersion, preferred)).findFirst().orElseGet(() -> preferred != null ? preferred : current.orElse(null));
        }

        public static List<JavaRuntime> sortRecommended(int requiredVersion, JavaRuntime preferred) {
            // Gives a snapshot list that Stream.toList makes unmodifiable, and later changes to
            // the set do not show in it.
            return runtimes.stream().sorted(recommendedComparator(requiredVersion, preferred)).toList();
        }

        private static Comparator<JavaRuntime> recommendedComparator(int requiredVersion, JavaRuntime preferred) {
            return JavaRuntimeCollectionSupport.recommendedComparator(requiredVersion, preferred, comparator, current);
        }

        /// 向集合中添加单个Java运行时。
        public static void add(JavaRuntime runtime) {
            // An entry matching an existing one on version, bits and absolute path is ignored.
            runtimes.add(runtime);
        }

        /// 搜索计算机上的Java运行时。此操作为异步操作，将在另一个线程上执行。
        public static synchronized void search() {
            // The check and the start happen under one lock, so concurrent calls start at most one
            // thread and a running search makes the call a no-op. Daemon status keeps it from
            // holding the JVM open.
            if (!isSearching()) {
                // The new instance serves only as the Runnable, because all the state it touches
                // is static.
                thread = new Thread(new Collection(), "java");
                thread.setDaemon(true);
                thread.start();
            }
        }

        /// 判断是否正在搜索Java运行时。
        public static synchronized boolean isSearching() {
            return thread != null && thread.isAlive();
        }

        /// 等待当前后台 Java 搜索完成，返回搜索线程是否已结束。
        public static boolean awaitSearchCompletion(long timeoutMillis) {
            Thread activeThread;
            // The thread is read under the lock but joined outside it, so search and isSearching
            // are not blocked while waiting. Following Thread.join, a timeout of 0 waits
            // indefinitely.
            synchronized (Collection.class) {
                activeThread = thread;
            }
            if (activeThread == null) return true;
            try {
                activeThread.join(timeoutMillis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and reports the search as not
                // finished.
                Thread.currentThread().interrupt();
                return false;
            }
            return !activeThread.isAlive();
        }

        @Override
        public void run() {
            // Known entries are refreshed before discovery, and newly found runtimes then merge
            // into the same set, where the comparator drops repeats.
            JavaRuntimeCollectionSupport.refreshKnownRuntimes(runtimes);
            logger.info("Start searching for potential Java runtimes...");
            runtimes.addAll(JavaRuntimeCollectionSupport.discoverPotentialRuntimes(comparator, current));
            logger.debug("Found {} Java runtimes in total: ", runtimes.size());
            for (JavaRuntime runtime : runtimes) {
                logger.debug(runtime.toString());
            }
        }
    }
}
