package club.minnced.discord.rpc;

import com.sun.jna.Callback;

/**
 * Stand-in for java-discord-rpc's DiscordEventHandlers (a JNA Structure there): the callbacks
 * DiscordPresenceManager sets, as plain public fields.
 */
public class DiscordEventHandlers {
    public OnReady ready;
    public OnStatus disconnected;
    public OnStatus errored;

    public interface OnReady extends Callback {
        void accept(DiscordUser user);
    }

    public interface OnStatus extends Callback {
        void accept(int errorCode, String message);
    }
}
