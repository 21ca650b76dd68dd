package club.minnced.discord.rpc;

/**
 * Stand-in for java-discord-rpc's DiscordRichPresence (a JNA Structure there): only the fields
 * DiscordPresenceManager sets.
 */
public class DiscordRichPresence {
    public String state;
    public String details;
    public long startTimestamp;
    public byte instance;
}
