/*
 * Tests the managed Discord account against TestBackend through three cases. In the first,
 * DiscordLauncherAuthenticator signs in, with a URL opener that hands the authorization URL to
 * TestBackend. In the second, AccountOnboarding drives the nickname step on the JavaFX thread. In
 * the third, a revoked token makes a refresh fail. fx() runs each UI action on the FX application
 * thread and waits up to 10 s for its result. Host records the account that onboarding stores, and
 * shows messages as their keys.
 */
package calderia.loli.minecraft.auth;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calderia.loli.launcher.backend.BackendException;
import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.minecraft.auth.discord.DiscordLauncherAuthenticator;
import calderia.loli.ui.launcher.accounts.onboarding.AccountOnboarding;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import stubs.backend.TestBackend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The managed Discord account against the stand-in backend, through the launcher's own code.
 */
class ManagedAccountTest {
    @BeforeAll
    static void startBackend() {
        // Before any launcher class reads BackendConfig.
        TestBackend.get();
    }

    @Test
    void discordSignInCompletesOnceAuthorizationUrlIsOpened() {
        // The opener returns at once, and a virtual thread opens the URL 1.5 s later, so auth is
        // already waiting when authorization happens.
        Account account = new DiscordLauncherAuthenticator().auth(url -> Thread.ofVirtual().start(() -> {
            try {
                Thread.sleep(1500);
                TestBackend.open(url);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));

        // A fresh account must be allowed to launch and still have its one username change left.
        assertTrue(LauncherBackendClient.launchAccessDecision(account).isAllowed());
        assertTrue(LauncherBackendClient.canChangeUsernameOnce(account));
    }

    @Test
    void nicknameStepRefusesInvalidNameThenSetsItOnce() throws Exception {
        Account account = TestBackend.signIn();
        CompletableFuture<Account> stored = new CompletableFuture<>();
        try {
            // The toolkit has to be running before Platform.runLater can be used in fx().
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // Another test started the toolkit.
        }
        AccountOnboarding onboarding = fx(() -> new AccountOnboarding(new Host(stored)));
        Parent root = fx(() -> {
            // "a!" is passed as the initial username. The first click, made without editing the
            // field, expects the invalid key.
            onboarding.requestInitialMinecraftUsername(account, "a!");
            return onboarding.content();
        });
        // Relies on the step's layout. The status label is the second-to-last child, and the last
        // child is an HBox whose first child, an AnchorPane, holds the save Button. If that layout
        // changes, the casts throw.
        List<Node> step = root.getChildrenUnmodifiable();
        Label status = (Label) step.get(step.size() - 2);
        Button save = (Button) ((AnchorPane) ((HBox) step.getLast()).getChildren().getFirst()).getChildren().stream()
                .filter(Button.class::isInstance).findFirst().orElseThrow();
        // lookup returns the first node in the tree that carries the text-field style class.
        TextField field = (TextField) root.lookup(".text-field");

        // Validation is synchronous: had a request started, the status would read "saving".
        assertEquals("ui.onboarding.nickname.invalid", fx(() -> click(save, status)));

        // Six characters of the uuid make the name differ per account, for example "Nick_" plus
        // six characters gives an 11-character name.
        String name = "Nick_" + account.uuid().substring(0, 6);
        // The click's result is not used here; the saved account arrives through the stored
        // future.
        fx(() -> {
            field.setText(name);
            return click(save, status);
        });
        // Waits up to 10 s for storeManagedAccount to be called with the renamed account.
        Account named = stored.get(10, TimeUnit.SECONDS);
        assertEquals(name, named.username());
        assertEquals(account.identifier(), named.identifier());
        // Both the local check and the backend's current user must report that no further username
        // change is left.
        assertFalse(LauncherBackendClient.canChangeUsernameOnce(named));
        assertFalse(LauncherBackendClient.getCurrentUser(named).canChangeUsernameOnce());
    }

    @Test
    void revokedTokenEndsTheSession() throws IOException {
        Account account = TestBackend.signIn();
        // Revokes the token held in the account's webToken property before the refresh is
        // attempted.
        TestBackend.get().revokeToken(LauncherBackendClient.accountProperty(account, "webToken"));

        BackendException exception = assertThrows(BackendException.class, () -> LauncherBackendClient.refreshAccount(account));
        assertTrue(exception.indicatesEndedSession());
    }

    private static String click(Button button, Label status) {
        // A synthesized click with the primary button, dispatched straight to the button with no
        // pick result.
        Event.fireEvent(button, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
        // Read in the same FX call as the click, so only a status that the click sets
        // synchronously shows up here.
        return status.getText();
    }

    private static <T> T fx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                // Passing the failure on makes get rethrow it wrapped in an ExecutionException,
                // rather than timing out.
                result.completeExceptionally(e);
            }
        });
        // Throws TimeoutException if the FX thread does not finish the action within 10 s.
        return result.get(10, TimeUnit.SECONDS);
    }

    /** The accounts page's part of the nickname step: messages are shown as their keys. */
    private record Host(CompletableFuture<Account> stored) implements AccountOnboarding.Host {
        @Override
        public LauncherUiKit uiKit() {
            return new LauncherUiKit(Color.WHITE, Color.GRAY);
        }

        @Override
        public void setActionButtonInteractive(AnchorPane button, boolean interactive, double interactiveOpacity) {
        }

        @Override
        public String tr(String key, Object... args) {
            // Returning the key unchanged is why the assertions compare against message keys.
            return key;
        }

        @Override
        public String summarizeException(Exception exception) {
            return exception.getMessage();
        }

        @Override
        public Account resolveAccount() {
            return null;
        }

        @Override
        public void refreshLaunchSummary() {
        }

        @Override
        public void populateAccounts() {
        }

        @Override
        public void setAccountsFeedback(String message, boolean error) {
        }

        @Override
        public void storeManagedAccount(Account account) {
            // Only the first call completes the future; any later completion is ignored.
            stored.complete(account);
        }
    }
}
