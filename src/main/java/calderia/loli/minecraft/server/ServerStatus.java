package calderia.loli.minecraft.server;

import java.util.List;

/**
 * A snapshot of a server's status as answered by the status protocol.
 *
 * @param online      the number of players connected at the moment
 * @param maximum     the largest number of players the server allows
 * @param playerNames the names of the players listed in the reply
 */
public record ServerStatus(int online, int maximum, List<String> playerNames) {}
