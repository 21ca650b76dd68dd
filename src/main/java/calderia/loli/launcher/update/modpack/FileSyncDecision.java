/*
 * Pairs the action chosen for one manifest file with the reason behind it; a null action or reason
 * throws when the record is built.
 */
package calderia.loli.launcher.update.modpack;

import java.util.Objects;

public record FileSyncDecision(Action action, Reason reason) {
    public enum Action {
        IGNORE,
        SEED,
        SKIP,
        DOWNLOAD
    }

    public enum Reason {
        NOT_MANAGED,
        ALREADY_SEEDED,
        NEVER_SEEDED,
        TRACKED_STATE_MATCHES,
        CONTENT_MATCHES,
        CONTENT_DIFFERS
    }

    public FileSyncDecision {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(reason, "reason");
    }

    /**
     * True only for SEED and DOWNLOAD, the two actions that fetch file content.
     */
    public boolean transfers() {
        return action == Action.SEED || action == Action.DOWNLOAD;
    }
}
