/*
 * Signs a user in through a browser-based Discord flow run by the launcher backend. auth asks the
 * backend for a login attempt, passes its authorization URL to a caller callback, tries to open
 * that URL in the system browser, and then polls the backend until the attempt completes, fails or
 * reaches its expiry time. Interruption and I/O errors reach the caller wrapped in
 * BackendException.
 */
package calderia.loli.minecraft.auth.discord;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.function.Consumer;

import calderia.loli.launcher.backend.BackendException;
import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.auth.DiscordLauncherLoginAttempt;
import calderia.loli.launcher.backend.auth.DiscordLauncherLoginPoll;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.auth.Authenticator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DiscordLauncherAuthenticator implements Authenticator {
    private static final Logger logger = LogManager.getLogger(DiscordLauncherAuthenticator.class);
    /**
     * Bounds applied to the backend-suggested poll interval in awaitResult.
     */
    private static final long MIN_POLL_INTERVAL_MS = 500L;
    private static final long MAX_POLL_INTERVAL_MS = 5_000L;

    @Override
    public Account auth() {
        // Runs the same flow with a callback that ignores the URL.
        return auth(ignored -> {
        });
    }

    public Account auth(Consumer<String> authorizationReady) {
        try {
            logger.info("Starting Discord launcher authorization.");
            DiscordLauncherLoginAttempt attempt = LauncherBackendClient.startDiscordLauncherLogin();
            // The callback receives the URL before any browser launch is tried, so it still gets
            // the URL when opening fails below.
            authorizationReady.accept(attempt.authorizationUrl());
            try {
                openAuthorization(attempt.authorizationUrl());
            } catch (IOException exception) {
                // Not fatal: polling continues, and the user can still open the URL handed to the
                // callback.
                logger.warn("Could not open the Discord authorization URL automatically.");
            }
            return awaitResult(attempt);
        } catch (InterruptedException exception) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for code further up the stack.
            Thread.currentThread().interrupt();
            throw new BackendException("Discord sign-in was cancelled.", exception);
        } catch (IOException exception) {
            throw new BackendException("Discord sign-in failed.", exception);
        }
    }

    /**
     * Throws IOException for a null or blank URL, or when the platform cannot browse.
     */
    public void openAuthorization(String authorizationUrl) throws IOException {
        if (authorizationUrl == null || authorizationUrl.isBlank()) {
            throw new IOException("Discord authorization URL is missing.");
        }
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new IOException("Could not open the system browser.");
        }
        Desktop.getDesktop().browse(URI.create(authorizationUrl));
    }

    private Account awaitResult(DiscordLauncherLoginAttempt attempt) throws IOException, InterruptedException {
        // Clamps the suggested interval into 500–5000 ms, e.g. 200 becomes max(500, 200) = 500 and
        // 12000 becomes min(5000, 12000) = 5000.
        long intervalMs = Math.max(MIN_POLL_INTERVAL_MS, Math.min(MAX_POLL_INTERVAL_MS, attempt.pollIntervalMs()));
        IOException lastNetworkFailure = null;
        while (Instant.now().isBefore(attempt.expiresAt())) {
            DiscordLauncherLoginPoll poll;
            try {
                poll = LauncherBackendClient.pollDiscordLauncherLogin(attempt);
                // A successful poll clears earlier failures, so a later timeout reports the plain
                // timeout message.
                lastNetworkFailure = null;
            } catch (IOException exception) {
                // Network errors are retried until expiry rather than ending the sign-in.
                lastNetworkFailure = exception;
                logger.warn("Discord authorization poll failed; retrying while the session is active.");
                Thread.sleep(intervalMs);
                continue;
            }
            switch (poll.status()) {
                case COMPLETED -> {
                    logger.info("Discord launcher authorization completed.");
                    return poll.account().toAccount(null);
                }
                // Uses the backend's message when one is present, otherwise a generic one.
                case FAILED -> throw new BackendException(
                        poll.message() == null || poll.message().isBlank()
                                ? "Discord sign-in failed." : poll.message());
                case PENDING -> Thread.sleep(intervalMs);
            }
        }
        // If the last poll before expiry failed on the network, the timeout is reported as an
        // IOException, which auth wraps as "Discord sign-in failed."
        if (lastNetworkFailure != null) {
            throw new IOException("Discord sign-in timed out while the backend was unavailable.",
                    lastNetworkFailure);
        }
        throw new BackendException("Discord sign-in timed out. Try again.");
    }
}
