/*
 * Progress update with a message and a completion fraction in 0..1, or the UNKNOWN sentinel when
 * no fraction applies.
 */
package calderia.loli.launcher.update.modpack;

public record ModpackProgress(String message, double fraction) {
    public static final double UNKNOWN = -1.0;

    public static ModpackProgress message(String message) {
        return new ModpackProgress(message, UNKNOWN);
    }

    /**
     * A non-positive total yields UNKNOWN; otherwise the ratio is clamped, so 150 of 100 bytes
     * reports 1.0.
     */
    public static ModpackProgress of(String message, long completedBytes, long totalBytes) {
        if (totalBytes <= 0L) {
            return message(message);
        }
        double fraction = (double) completedBytes / totalBytes;
        return new ModpackProgress(message, Math.min(1.0, Math.max(0.0, fraction)));
    }

    public boolean hasFraction() {
        return fraction >= 0.0;
    }
}
