/*
 * Publishes Discord Rich Presence that shows whether the user is in the launcher or has a game
 * process running. init reads the application id, registers the ready, disconnect and error
 * handlers, and starts one daemon thread that runs the library callbacks and re-syncs presence
 * every 2 seconds. Every presence change goes through updatePresence, which sends only after the
 * ready handler has fired and only when details or state differ from what was last sent. The
 * disconnect and error handlers clear the ready flag and that cache, so the next ready event
 * resends. shutdown stops the thread before the native shutdown and resets all state so init can
 * run again.
 */
package calderia.loli.launcher.discord;

import club.minnced.discord.rpc.DiscordEventHandlers;
import club.minnced.discord.rpc.DiscordRPC;
import club.minnced.discord.rpc.DiscordRichPresence;
import club.minnced.discord.rpc.DiscordUser;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import calderia.loli.minecraft.launch.ProcessListener;
import calderia.loli.utils.StringValueSupport;
import calderia.loli.utils.annotations.StaticClass;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@StaticClass
public class DiscordPresenceManager {
    private static final Logger logger = LogManager.getLogger(DiscordPresenceManager.class);
    private static final DiscordRPC rpc = DiscordRPC.INSTANCE;

    private static final String CLIENT_ID_PROPERTY = "wlauncher.discord.clientId";
    private static final String LEGACY_CLIENT_ID_PROPERTY = "loli.discord.clientId";
    private static final String CLIENT_ID_ENV = "WLAUNCHER_DISCORD_CLIENT_ID";
    private static final String LEGACY_CLIENT_ID_ENV = "LOLI_DISCORD_CLIENT_ID";

    private static final String LAUNCHER_DETAILS = null;
    private static final String LAUNCHER_STATE = "В лаунчере";
    private static final String IN_GAME_DETAILS = null;
    private static final String IN_GAME_STATE = "В игре";
    /**
     * Taken once when the class is initialised and used for both states, so the elapsed time
     * Discord shows does not restart when a game launches or exits.
     */
    private static final long START_TIMESTAMP = Instant.now().getEpochSecond();

    /**
     * Volatile because forceSync and the callback handlers read or write these flags without
     * holding the class lock.
     */
    private static volatile boolean initialized = false;
    private static volatile boolean ready = false;
    private static volatile String currentDetails = null;
    private static volatile String currentState = null;
    private static volatile String pendingDetails = LAUNCHER_DETAILS;
    private static volatile String pendingState = LAUNCHER_STATE;
    private static ScheduledExecutorService callbacksExecutor;

    /**
     * Precedence is current property, legacy property, current env variable, legacy env variable,
     * so any non-blank system property beats the environment; the value is trimmed, e.g. "  123 "
     * becomes "123", and null means presence stays off.
     */
    private static String resolveClientId() {
        String fromProperty = StringValueSupport.firstNonBlank(
                System.getProperty(CLIENT_ID_PROPERTY),
                System.getProperty(LEGACY_CLIENT_ID_PROPERTY)
        );
        if (fromProperty != null && !fromProperty.isBlank()) {
            return fromProperty.trim();
        }

        String fromEnv = StringValueSupport.firstNonBlank(
                System.getenv(CLIENT_ID_ENV),
                System.getenv(LEGACY_CLIENT_ID_ENV)
        );
        if (fromEnv != null && !fromEnv.isBlank()) {
            return fromEnv.trim();
        }

        return null;
    }

    /**
     * Calling it again after a successful start does nothing; when no client id is found it
     * returns without setting initialized, so a later call can still enable presence.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }

        String clientId = resolveClientId();
        if (clientId == null) {
            logger.info("Discord Rich Presence disabled. Set {} or {} to enable it.", CLIENT_ID_PROPERTY, CLIENT_ID_ENV);
            return;
        }

        try {
            DiscordEventHandlers handlers = new DiscordEventHandlers();
            handlers.ready = DiscordPresenceManager::handleReady;
            handlers.disconnected = DiscordPresenceManager::handleDisconnected;
            handlers.errored = DiscordPresenceManager::handleErrored;

            logger.info("Initializing Discord Rich Presence with application {}.", clientId);
            rpc.Discord_Initialize(clientId, handlers, false, null);
            initialized = true;
            ready = false;
            pendingDetails = LAUNCHER_DETAILS;
            pendingState = LAUNCHER_STATE;

            // A daemon thread, so a still-running scheduler does not keep the JVM alive when
            // shutdown is never called.
            callbacksExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "discord-rpc-callbacks");
                thread.setDaemon(true);
                return thread;
            });
            // Starts at once, then every 2 seconds; the catch stays inside the task because a
            // scheduled task that throws suppresses all of its later runs.
            callbacksExecutor.scheduleAtFixedRate(() -> {
                try {
                    rpc.Discord_RunCallbacks();
                    syncWithProcesses();
                } catch (Throwable t) {
                    logger.warn("Failed to process Discord callbacks: {}", t.getMessage());
                }
            }, 0L, 2L, TimeUnit.SECONDS);

            logger.info("Discord Rich Presence initialized.");
        } catch (Throwable t) {
            logger.warn("Discord Rich Presence init failed: {}", t.getMessage());
            initialized = false;
            ready = false;
        }
    }

    /**
     * Not synchronized itself; it relies on updatePresence taking the class lock, and does nothing
     * before init succeeds.
     */
    public static void forceSync() {
        if (!initialized) {
            return;
        }
        syncWithProcesses();
    }

    public static synchronized void shutdown() {
        if (!initialized) {
            return;
        }
        try {
            // Stopping the executor first means no new tick starts after the native shutdown, and
            // a tick that is running gets up to 2 seconds to finish before it.
            ScheduledExecutorService executor = callbacksExecutor;
            if (executor != null) {
                executor.shutdownNow();
                executor.awaitTermination(2L, TimeUnit.SECONDS);
                callbacksExecutor = null;
            }
            rpc.Discord_ClearPresence();
            rpc.Discord_Shutdown();
        } catch (Throwable t) {
            logger.warn("Discord Rich Presence shutdown failed: {}", t.getMessage());
        } finally {
            // Done in finally so the state resets even if the native calls throw, letting a later
            // init start again.
            initialized = false;
            ready = false;
            currentDetails = null;
            currentState = null;
            pendingDetails = LAUNCHER_DETAILS;
            pendingState = LAUNCHER_STATE;
        }
    }

    /**
     * Any listener with running set means in-game; null entries are skipped, and an empty
     * collection gives launcher presence.
     */
    private static void syncWithProcesses() {
        ProcessListener active = ProcessListener.Collection.get().stream()
                .filter(Objects::nonNull)
                .filter(listener -> listener.running)
                .findFirst()
                .orElse(null);

        if (active == null) {
            setLauncherPresence();
            return;
        }

        updatePresence(IN_GAME_DETAILS, IN_GAME_STATE);
    }

    private static void setLauncherPresence() {
        updatePresence(LAUNCHER_DETAILS, LAUNCHER_STATE);
    }

    /**
     * Synchronized because the callback thread and forceSync callers can both reach it. Example:
     * once ready with nothing sent, a call with (null, IN_GAME_STATE) sends and caches it; the
     * next tick with the same pair returns early.
     */
    private static synchronized void updatePresence(String details, String state) {
        if (!initialized) {
            return;
        }
        pendingDetails = details;
        pendingState = state;
        if (!ready) {
            return;
        }
        if (Objects.equals(currentDetails, details) && Objects.equals(currentState, state)) {
            return;
        }

        DiscordRichPresence presence = new DiscordRichPresence();
        presence.startTimestamp = START_TIMESTAMP;
        // A blank details string is sent as null, the same as no details.
        presence.details = details == null || details.isBlank() ? null : details;
        presence.state = state;
        presence.instance = 1;
        rpc.Discord_UpdatePresence(presence);

        currentDetails = details;
        currentState = state;
    }

    /**
     * Clearing the cache forces the following sync to send even if the values match those sent
     * before a disconnect.
     */
    private static void handleReady(DiscordUser user) {
        ready = true;
        currentDetails = null;
        currentState = null;
        String username = user == null || user.username == null ? "unknown" : user.username;
        logger.info("Discord Rich Presence ready for {}.", username);
        syncWithProcesses();
    }

    /**
     * Only marks the connection as not ready; updatePresence then sends nothing until the ready
     * handler runs again.
     */
    private static void handleDisconnected(int errorCode, String message) {
        ready = false;
        currentDetails = null;
        currentState = null;
        logger.warn("Discord Rich Presence disconnected [{}]: {}", errorCode, message);
    }

    private static void handleErrored(int errorCode, String message) {
        ready = false;
        currentDetails = null;
        currentState = null;
        logger.warn("Discord Rich Presence errored [{}]: {}", errorCode, message);
    }
}
