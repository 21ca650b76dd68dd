package calderia.loli.launcher.update.launcher;

/**
 * Receives phase updates from the launcher update pipeline.
 */
@FunctionalInterface
public interface UpdateProgressListener {
    /**
     * A no-op listener for callers that need no progress, in place of null.
     */
    UpdateProgressListener NONE = (phase, completedBytes, totalBytes) -> {
    };

    void progress(Phase phase, long completedBytes, long totalBytes);

    enum Phase {
        DOWNLOADING,
        VERIFYING,
        APPLYING
    }
}
