package club.minnced.discord.rpc;

import com.sun.jna.Library;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for java-discord-rpc's DiscordRPC (club.minnced:java-discord-rpc, not on Maven
 * Central), which binds the native discord-rpc library to the local Discord client. The Discord
 * client is not here: INSTANCE is plain Java that logs each call, reports ready on the first
 * Discord_RunCallbacks after Discord_Initialize, and keeps the presence a client would show.
 */
public interface DiscordRPC extends Library {
    DiscordRPC INSTANCE = new StandIn();

    void Discord_Initialize(String applicationId, DiscordEventHandlers handlers, boolean autoRegister, String steamId);

    void Discord_RunCallbacks();

    void Discord_UpdatePresence(DiscordRichPresence presence);

    void Discord_ClearPresence();

    void Discord_Shutdown();

    final class StandIn implements DiscordRPC {
        private static final Logger logger = LogManager.getLogger(DiscordRPC.class);

        private DiscordEventHandlers handlers;
        private boolean readyPending;
        private volatile DiscordRichPresence shown;

        /**
         * The presence the Discord client would show now, or null when none is set.
         */
        public DiscordRichPresence shown() {
            return shown;
        }

        @Override
        public synchronized void Discord_Initialize(String applicationId, DiscordEventHandlers handlers, boolean autoRegister, String steamId) {
            logger.info("[discord-rpc] Initialize application {} (autoRegister {}, steamId {}).", applicationId, autoRegister, steamId);
            this.handlers = handlers;
            this.readyPending = true;
        }

        @Override
        public void Discord_RunCallbacks() {
            DiscordEventHandlers target;
            synchronized (this) {
                if (!readyPending || handlers == null) {
                    return;
                }
                readyPending = false;
                target = handlers;
            }
            if (target.ready != null) {
                DiscordUser user = new DiscordUser();
                user.username = System.getProperty("user.name");
                target.ready.accept(user);
            }
        }

        @Override
        public void Discord_UpdatePresence(DiscordRichPresence presence) {
            logger.info("[discord-rpc] Presence: state={}, details={}, startTimestamp={}, instance={}.",
                    presence.state, presence.details, presence.startTimestamp, presence.instance);
            shown = presence;
        }

        @Override
        public void Discord_ClearPresence() {
            logger.info("[discord-rpc] Presence cleared.");
            shown = null;
        }

        @Override
        public synchronized void Discord_Shutdown() {
            logger.info("[discord-rpc] Shutdown.");
            handlers = null;
            readyPending = false;
        }
    }
}
