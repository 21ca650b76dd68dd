/*
 * Signs out by removing every launcher-managed account and clearing the selection. It then has the
 * host clear remote wardrobe skins, refresh the account list, launch summary and wardrobe, persist
 * the config and show a removed message.
 */
package calderia.loli.ui.launcher.accounts.managed;

import java.util.List;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.launch.Launcher;

public final class ManagedAccountSignOut {
    private final Host host;

    public ManagedAccountSignOut(Host host) {
        this.host = host;
    }

    public void signOutManagedAccount() {
        // The accounts are collected into a list before removal, so the collection is not changed
        // while it is streamed; accounts that are not managed stay.
        List<Account> managedAccounts = Account.Collection.get().stream()
                .filter(LauncherBackendClient::isLauncherManaged)
                .toList();
        managedAccounts.forEach(Account.Collection::remove);
        Launcher.account = null;
        // Remote skins are cleared before the wardrobe is refreshed and repopulated.
        host.clearWardrobeRemoteSkins();
        host.populateAccounts();
        host.refreshLaunchSummary();
        host.refreshWardrobeSelection();
        host.populateWardrobeCards();
        host.persistLauncherConfigAsync();
        host.setAccountsFeedback(host.tr("ui.accounts.feedback.removed"), false);
    }

    public interface Host {
        void clearWardrobeRemoteSkins();

        void populateAccounts();

        void refreshLaunchSummary();

        void refreshWardrobeSelection();

        void populateWardrobeCards();

        void persistLauncherConfigAsync();

        void setAccountsFeedback(String message, boolean error);

        String tr(String key, Object... args);
    }
}
