/*
 * Reloads the selected account's skin list from the launcher backend and pushes it into the shared
 * WardrobeState and the UI through Host. refresh fetches on a daemon thread, sorting the list and
 * finding the active skin there, then hands the results to the FX thread. There they are dropped
 * if the launcher's selected account has changed in the meantime. Accounts that are not
 * launcher-managed skip the network and only clear the remote list. After a list is applied, the
 * coordinator may start a fix for a built-in skin's model type before the selection and cards are
 * rebuilt.
 */
package calderia.loli.ui.launcher.wardrobe.controller;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.skin.RemoteSkin;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.launch.Launcher;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;
import calderia.loli.utils.BackgroundTaskSupport;

public final class WardrobeRemoteSkinSync {
    private final Host host;
    private final WardrobeState state;
    private final WardrobeRemoteSkinCoordinator remoteSkinCoordinator;

    public WardrobeRemoteSkinSync(Host host, WardrobeState state, WardrobeRemoteSkinCoordinator remoteSkinCoordinator) {
        this.host = host;
        this.state = state;
        this.remoteSkinCoordinator = remoteSkinCoordinator;
    }

    /**
     * statusText is shown only once the refresh has finished and only if it is not blank. The
     * error flag is passed along unchanged.
     */
    public void refresh(String statusText, boolean error) {
        Account account = host.resolveAccount();
        if (account == null || !LauncherBackendClient.isLauncherManaged(account)) {
            host.clearRemoteSkins();
            host.refreshSelection();
            host.populateCards();
            if (statusText != null && !statusText.isBlank()) {
                host.setStatus(statusText, error);
            }
            return;
        }

        // The id is captured before the thread starts so both callbacks can detect an account
        // switch that happens during the fetch.
        UUID expectedAccountId = account.identifier();
        BackgroundTaskSupport.startDaemon("wardrobe-sync", () -> {
            try {
                List<RemoteSkin> skins = LauncherBackendClient.getSkins(account);
                // The list is sorted by name ignoring case, which is the order the cards are shown
                // in.
                List<SkinPreset> syncedSkins = skins.stream()
                        .map(remoteSkinCoordinator::toRemoteSkinPreset)
                        .sorted(Comparator.comparing(SkinPreset::name, String.CASE_INSENSITIVE_ORDER))
                        .toList();
                // Only the first skin marked active counts, and the value is null when none is
                // marked.
                String activeSkinId = skins.stream()
                        .filter(RemoteSkin::active)
                        .map(RemoteSkin::id)
                        .findFirst()
                        .orElse(null);
                Platform.runLater(() -> applySyncedSkins(expectedAccountId, syncedSkins, activeSkinId, statusText, error));
            } catch (Exception e) {
                Platform.runLater(() -> applySyncFailure(expectedAccountId, e));
            }
        });
    }

    private void applySyncedSkins(UUID expectedAccountId, List<SkinPreset> syncedSkins, String activeSkinId, String statusText, boolean error) {
        if (!isExpectedAccountSelected(expectedAccountId)) {
            return;
        }

        state.remoteSkins.clear();
        state.remoteSkins.addAll(syncedSkins);
        state.activeRemoteSkinId = activeSkinId;
        // Runs after activeRemoteSkinId is set, because the consistency check reads it. The
        // account is resolved again on the FX thread.
        remoteSkinCoordinator.ensureBuiltInSkinModelConsistency(host.resolveAccount());
        host.refreshSelection();
        host.populateCards();
        if (statusText != null && !statusText.isBlank()) {
            host.setStatus(statusText, error);
        }
    }

    private void applySyncFailure(UUID expectedAccountId, Exception exception) {
        if (!isExpectedAccountSelected(expectedAccountId)) {
            return;
        }
        host.clearRemoteSkins();
        host.refreshSelection();
        host.populateCards();
        host.setStatus(host.tr("ui.wardrobe.status.sync_failed", host.summarizeException(exception)), true);
    }

    /**
     * Compares the launcher's current account with the captured id using equals. No selected
     * account counts as a mismatch.
     */
    private boolean isExpectedAccountSelected(UUID expectedAccountId) {
        return Launcher.account != null && Launcher.account.equals(expectedAccountId);
    }

    public interface Host {
        Account resolveAccount();

        void clearRemoteSkins();

        void refreshSelection();

        void populateCards();

        void setStatus(String statusText, boolean error);

        String tr(String key, Object... args);

        String summarizeException(Exception exception);
    }
}
