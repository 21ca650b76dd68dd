package club.minnced.discord.rpc;

/**
 * Stand-in for java-discord-rpc's DiscordUser (a JNA Structure there): only the user name
 * DiscordPresenceManager reads.
 */
public class DiscordUser {
    public String username;
}
