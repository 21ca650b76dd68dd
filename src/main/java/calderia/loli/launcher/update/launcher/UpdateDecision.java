/*
 * Holds the outcome of an update check: either UPDATE with the artifact to fetch, or SKIP with the
 * reason it was not fetched.
 */
package calderia.loli.launcher.update.launcher;

import java.util.Objects;

import calderia.loli.launcher.backend.release.LauncherArtifact;

/**
 * Describes whether an update should be downloaded and why that decision was reached.
 */
public record UpdateDecision(Action action, Reason reason, LauncherArtifact artifact) {
    public enum Action {
        UPDATE,
        SKIP
    }

    public enum Reason {
        NONE,
        NOT_PACKAGED,
        NO_RELEASE,
        NO_COMPATIBLE_ARTIFACT,
        NO_DOWNLOAD_URL,
        NOT_NEWER,
        ALREADY_INSTALLED
    }

    /**
     * UPDATE requires reason NONE and a non-null artifact; SKIP requires any reason but NONE, and
     * through this constructor may still carry an artifact.
     */
    public UpdateDecision {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(reason, "reason");
        if (action == Action.UPDATE && (reason != Reason.NONE || artifact == null)) {
            throw new IllegalArgumentException("An update decision needs an artifact and no reason to skip.");
        }
        if (action == Action.SKIP && reason == Reason.NONE) {
            throw new IllegalArgumentException("A skipped update needs a reason.");
        }
    }

    public static UpdateDecision update(LauncherArtifact artifact) {
        return new UpdateDecision(Action.UPDATE, Reason.NONE, artifact);
    }

    /**
     * Passing Reason.NONE throws IllegalArgumentException from the constructor check.
     */
    public static UpdateDecision skip(Reason reason) {
        return new UpdateDecision(Action.SKIP, reason, null);
    }

    public boolean shouldUpdate() {
        return action == Action.UPDATE;
    }
}
