package calderia.loli.minecraft.launch.options;

import java.lang.management.ManagementFactory;

/**
 * Heap bounds for the game in MB: minimum becomes -Xms (left out when 0 or less), maximum -Xmx.
 */
public record MemoryRange(long minimum, long maximum) {
    /**
     * Physical memory of this machine in MB, or 0 when it cannot be read.
     */
    public static final long totalMemory = readTotalMemory();

    /**
     * Only the maximum; the JVM picks the initial heap.
     */
    public static MemoryRange of(long maximum) {
        return new MemoryRange(0, maximum);
    }

    /**
     * Half of the physical memory, kept between 2048 and 8192 MB and rounded down to 256 MB. With
     * an unknown total it is 2048 MB; for example 16384 gives 8192 and 6000 gives 2816.
     */
    public static MemoryRange recommendMemoryRange() {
        long recommended = Math.max(2048, Math.min(8192, totalMemory / 2));
        return of(recommended - recommended % 256);
    }

    private static long readTotalMemory() {
        try {
            if (ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean bean) {
                return bean.getTotalMemorySize() / (1024 * 1024);
            }
        } catch (Throwable ignored) {
            // Falls through to 0, which callers treat as unknown.
        }
        return 0;
    }
}
