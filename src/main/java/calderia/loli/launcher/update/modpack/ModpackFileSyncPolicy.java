/*
 * Maps a file's sync mode plus lazily checked facts about its local copy to a FileSyncDecision;
 * the facts are suppliers so later checks run only when earlier ones do not settle the case.
 */
package calderia.loli.launcher.update.modpack;

import java.util.function.BooleanSupplier;

import calderia.loli.launcher.update.modpack.FileSyncDecision.Action;
import calderia.loli.launcher.update.modpack.FileSyncDecision.Reason;

public final class ModpackFileSyncPolicy {
    private ModpackFileSyncPolicy() {
    }

    public static FileSyncDecision decide(
            ModpackManifestSupport.SyncMode mode,
            boolean alreadySeeded,
            BooleanSupplier targetExists,
            BooleanSupplier trackedStateMatches,
            BooleanSupplier contentMatchesManifest
    ) {
        return switch (mode) {
            case IGNORE -> new FileSyncDecision(Action.IGNORE, Reason.NOT_MANAGED);
            // A seed-once file is fetched only if it was never seeded and no file exists at the
            // target, so an existing local copy is never replaced.
            case SEED_ONCE -> alreadySeeded || targetExists.getAsBoolean()
                    ? new FileSyncDecision(Action.SKIP, Reason.ALREADY_SEEDED)
                    : new FileSyncDecision(Action.SEED, Reason.NEVER_SEEDED);
            case SYNC -> decideSync(trackedStateMatches, contentMatchesManifest);
        };
    }

    private static FileSyncDecision decideSync(
            BooleanSupplier trackedStateMatches,
            BooleanSupplier contentMatchesManifest
    ) {
        // The content check runs only when the tracked-state check fails; both failing means a
        // download.
        if (trackedStateMatches.getAsBoolean()) {
            return new FileSyncDecision(Action.SKIP, Reason.TRACKED_STATE_MATCHES);
        }
        if (contentMatchesManifest.getAsBoolean()) {
            return new FileSyncDecision(Action.SKIP, Reason.CONTENT_MATCHES);
        }
        return new FileSyncDecision(Action.DOWNLOAD, Reason.CONTENT_DIFFERS);
    }
}
