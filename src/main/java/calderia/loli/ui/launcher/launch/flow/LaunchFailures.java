/*
 * Ends a launch that was cancelled or failed, or that was refused access. Each handler does its
 * thread-neutral work (logging, building the message, deciding whether to drop the session) on the
 * calling thread. It then posts the UI changes to the FX thread, where it clears the busy state
 * before refreshing the summary and showing feedback or switching pages.
 */
package calderia.loli.ui.launcher.launch.flow;

import javafx.application.Platform;

import calderia.loli.launcher.backend.auth.LaunchAccessDecision;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.launch.state.LaunchState;
import calderia.loli.ui.launcher.launch.state.LaunchStateTransitions;
import calderia.loli.ui.launcher.page.Page;

import org.apache.logging.log4j.Logger;

public final class LaunchFailures {
    private LaunchFailures() {
    }

    /**
     * Shows no error: it only clears the busy state and shows the plain cancelled message.
     */
    public static void handleLaunchCancelled(LaunchFlow.Host host, LaunchState state) {
        Platform.runLater(() -> {
            LaunchStateTransitions.clearLaunchBusy(host, state);
            host.refreshLaunchSummary();
            host.setLaunchFeedback(host.tr("ui.launch.feedback.cancelled"), false);
        });
    }

    /**
     * The session check and the account clearing run here on the worker thread; only the UI
     * updates are posted with Platform.runLater.
     */
    public static void handleLaunchFailure(Logger logger, LaunchFlow.Host host, LaunchState state, Exception exception, Account workingAccount) {
        logger.error("Launch pipeline failed.", exception);
        String details = host.summarizeException(exception);
        boolean invalidateManagedSession = host.shouldInvalidateManagedSession(exception);
        // When the error means the managed session is no longer usable, a cleared copy of the
        // account replaces the working one. Otherwise the account is kept as it is.
        Account replacementAccount = invalidateManagedSession ? host.clearManagedAccountSession(workingAccount) : workingAccount;
        Platform.runLater(() -> {
            if (invalidateManagedSession) {
                host.replaceManagedAccount(workingAccount, replacementAccount);
                host.populateAccounts();
            }
            LaunchStateTransitions.clearLaunchBusy(host, state);
            host.refreshLaunchSummary();
            // A dropped session sends the user to the accounts page to sign in again instead of
            // showing the error text.
            if (invalidateManagedSession) {
                host.setActivePage(Page.ACCOUNTS);
            } else {
                host.setLaunchFeedback(host.tr("ui.launch.feedback.failed", details), true);
            }
        });
    }

    /**
     * Covers Throwables that are not Exceptions, such as Errors, so it never tries to invalidate
     * the session.
     */
    public static void handleFatalLaunchFailure(Logger logger, LaunchFlow.Host host, LaunchState state, Throwable throwable) {
        logger.error("Launch pipeline failed with fatal throwable.", throwable);
        String details = summarizeThrowable(throwable);
        Platform.runLater(() -> {
            LaunchStateTransitions.clearLaunchBusy(host, state);
            host.refreshLaunchSummary();
            host.setLaunchFeedback(host.tr("ui.launch.feedback.failed", details), true);
        });
    }

    public static void openAccountsPageIfSignInRequired(LaunchFlow.Host host, LaunchAccessDecision access) {
        // Only a signed-out decision leads to navigation; any other refused state leaves the
        // current page as it is.
        if (access.state() == LaunchAccessDecision.State.SIGNED_OUT) {
            host.setActivePage(Page.ACCOUNTS);
        }
    }

    private static String summarizeThrowable(Throwable throwable) {
        String message = throwable.getMessage();
        // Falls back to the simple class name when the message is null or blank. For example, an
        // OutOfMemoryError with no message is shown as "OutOfMemoryError".
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }
}
