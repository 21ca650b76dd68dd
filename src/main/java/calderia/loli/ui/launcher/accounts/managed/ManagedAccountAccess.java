/*
 * Keeps Account.Collection down to launcher-managed accounts, with at most one of them, and keeps
 * Launcher.account pointing at that one. Backend refreshes run on a daemon thread and post their
 * results to the JavaFX thread, where the account is swapped through replaceManagedAccount. Host
 * callbacks let the UI repopulate lists, open sign-in or username prompts and persist the config.
 */
package calderia.loli.ui.launcher.accounts.managed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.application.Platform;

import calderia.loli.launcher.backend.BackendConfig;
import calderia.loli.launcher.backend.BackendException;
import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.auth.LaunchAccessDecision;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.launch.Launcher;
import calderia.loli.utils.BackgroundTaskSupport;

public final class ManagedAccountAccess {
    private final Host host;

    public ManagedAccountAccess(Host host) {
        this.host = host;
    }

    /**
     * The list is normalised before populateAccounts so the UI shows only the kept account. Then
     * one path follows: sign-in when no managed account exists, the username prompt when a
     * one-time rename is allowed (with no refresh), or else a background refresh.
     */
    public void beginStartupAccessFlow() {
        pruneUnsupportedAccounts();
        enforceSingleManagedAccount(null);
        host.populateAccounts();
        host.refreshLaunchSummary();
        Account account = resolveAccount();
        if (account == null) {
            host.showDiscordAccountSignIn();
            return;
        }
        if (LauncherBackendClient.canChangeUsernameOnce(account)) {
            host.showInitialMinecraftUsername(account, account.username());
            return;
        }
        refreshManagedAccountAccessAsync(true);
    }

    public void refreshManagedAccountAccessAsync() {
        refreshManagedAccountAccessAsync(false);
    }

    /**
     * When openOnboardingOnFailure is true, sign-in opens if no account resolves, or after a
     * failed refresh leaves the account SIGNED_OUT; the no-argument overload never opens it.
     */
    public void refreshManagedAccountAccessAsync(boolean openOnboardingOnFailure) {
        Account account = resolveAccount();
        if (account == null) {
            host.refreshLaunchSummary();
            if (openOnboardingOnFailure) {
                host.showDiscordAccountSignIn();
            }
            return;
        }
        // The backend call stays off the JavaFX thread, and every collection change and UI call is
        // posted back with Platform.runLater.
        BackgroundTaskSupport.startDaemon("launcher-account-refresh", () -> {
            try {
                Account refreshed = LauncherBackendClient.refreshAccount(account);
                Platform.runLater(() -> {
                    replaceManagedAccount(account, refreshed);
                    host.populateAccounts();
                    host.refreshLaunchSummary();
                    if (LauncherBackendClient.canChangeUsernameOnce(refreshed)) {
                        host.showInitialMinecraftUsername(refreshed, refreshed.username());
                    }
                });
            } catch (Exception exception) {
                // Only an ended session strips the token properties; any other failure keeps the
                // same instance, so the identity check below skips replacing it.
                Account replacement = shouldInvalidateManagedSession(exception) ? clearManagedAccountSession(account) : account;
                Platform.runLater(() -> {
                    if (replacement != account) {
                        replaceManagedAccount(account, replacement);
                        host.populateAccounts();
                    }
                    host.refreshLaunchSummary();
                    if (openOnboardingOnFailure && replacement != null && LauncherBackendClient.launchAccessDecision(replacement).state() == LaunchAccessDecision.State.SIGNED_OUT) {
                        host.showDiscordAccountSignIn();
                    }
                });
            }
        });
    }

    /**
     * A null replacement is ignored. The selection moves to the new account only if the old one
     * was selected, and enforcing with nextAccount preferred keeps it when it is managed.
     */
    public void replaceManagedAccount(Account oldAccount, Account nextAccount) {
        if (nextAccount == null) {
            return;
        }
        if (oldAccount != null) {
            Account.Collection.remove(oldAccount);
        }
        Account.Collection.add(nextAccount);
        if (Launcher.account != null && oldAccount != null && Launcher.account.equals(oldAccount.identifier())) {
            Launcher.account = nextAccount.identifier();
        }
        enforceSingleManagedAccount(nextAccount);
        host.persistLauncherConfigAsync();
    }

    /**
     * Copies the properties into a new map and removes the web token and token type under both the
     * current and the legacy keys. The identifier and other fields are kept, so the copy can
     * replace the original.
     */
    public Account clearManagedAccountSession(Account account) {
        if (account == null) {
            return null;
        }
        Map<String, String> properties = new HashMap<>();
        if (account.properties() != null) {
            properties.putAll(account.properties());
        }
        for (String suffix : new String[]{"webToken", "tokenType"}) {
            properties.remove(BackendConfig.propertyKey(suffix));
            properties.remove(BackendConfig.legacyPropertyKey(suffix));
        }
        return new Account(account.username(), account.token(), account.uuid(), properties, account.userType(), account.xboxUserId(), account.identifier());
    }

    public boolean shouldInvalidateManagedSession(Exception exception) {
        return exception instanceof BackendException backendException && backendException.indicatesEndedSession();
    }

    /**
     * A stored managed account with the same backend user id is replaced and its identifier
     * reused, so signing in again keeps the identifier. A null or blank id matches nothing.
     */
    public void storeManagedAccount(Account account) {
        pruneUnsupportedAccounts();
        String userId = LauncherBackendClient.managedUserId(account);
        Account existing = findManagedAccountByUserId(userId);
        if (existing != null) {
            Account.Collection.remove(existing);
            account = new Account(account.username(), account.token(), account.uuid(), account.properties(), account.userType(), account.xboxUserId(), existing.identifier());
        }
        Account.Collection.add(account);
        enforceSingleManagedAccount(account);
        Launcher.account = account.identifier();
        host.persistLauncherConfigAsync();
    }

    public void pruneUnsupportedAccounts() {
        // The accounts are collected into a list before any are removed, so the collection is not
        // changed while it is streamed; the selection is cleared only if it pointed at a removed
        // account.
        List<Account> unsupported = Account.Collection.get().stream()
                .filter(account -> !LauncherBackendClient.isLauncherManaged(account))
                .toList();
        boolean selectedRemoved = unsupported.stream()
                .anyMatch(account -> Launcher.account != null && Launcher.account.equals(account.identifier()));
        unsupported.forEach(Account.Collection::remove);
        if (selectedRemoved) {
            Launcher.account = null;
        }
    }

    /**
     * The kept account is the preferred one if it is among the managed ones, else the selected
     * managed one, else the first. Example: with managed A and B, selection B and preferred null,
     * B is kept and A removed.
     */
    public void enforceSingleManagedAccount(Account preferred) {
        List<Account> managedAccounts = Account.Collection.get().stream()
                .filter(LauncherBackendClient::isLauncherManaged)
                .toList();
        if (managedAccounts.isEmpty()) {
            Launcher.account = null;
            return;
        }
        Account keep = preferred;
        boolean keepExists = false;
        if (keep != null) {
            UUID preferredId = keep.identifier();
            keepExists = managedAccounts.stream()
                    .anyMatch(account -> account.identifier().equals(preferredId));
        }
        if (keep == null || !keepExists) {
            keep = managedAccounts.stream()
                    .filter(account -> Launcher.account != null && Launcher.account.equals(account.identifier()))
                    .findFirst()
                    .orElse(managedAccounts.getFirst());
        }
        for (Account account : managedAccounts) {
            if (!account.identifier().equals(keep.identifier())) {
                Account.Collection.remove(account);
            }
        }
        Launcher.account = keep.identifier();
    }

    /**
     * After normalising, the selection wins if it resolves to a managed account; otherwise the
     * first managed account is returned, or null if there is none.
     */
    public Account resolveAccount() {
        pruneUnsupportedAccounts();
        enforceSingleManagedAccount(null);
        if (Launcher.account != null) {
            Account selected = Account.Collection.resolve(Launcher.account);
            if (selected != null && LauncherBackendClient.isLauncherManaged(selected)) {
                return selected;
            }
        }
        return Account.Collection.get().stream()
                .filter(LauncherBackendClient::isLauncherManaged)
                .findFirst()
                .orElse(null);
    }

    private Account findManagedAccountByUserId(String userId) {
        if (userId == null || userId.isBlank()) {
            return null;
        }
        return Account.Collection.get().stream()
                .filter(LauncherBackendClient::isLauncherManaged)
                .filter(account -> userId.equals(LauncherBackendClient.managedUserId(account)))
                .findFirst()
                .orElse(null);
    }

    public interface Host {
        void populateAccounts();

        void refreshLaunchSummary();

        void showDiscordAccountSignIn();

        void showInitialMinecraftUsername(Account account, String suggestedUsername);

        void persistLauncherConfigAsync();

        String summarizeException(Exception exception);
    }
}
