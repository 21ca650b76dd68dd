/*
 * Runs StandInMinecraft.main as a server on a free port in a daemon thread, then polls
 * ServerPing.query up to 50 times, 100 ms apart (about five seconds in all), until it gets a
 * status. That status must report 2 of 10 players, named alice and bob. A query to another free
 * port, where nothing listens, must give null.
 */
package calderia.loli.minecraft.server;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.minecraft.StandInMinecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The server-list ping against the stand-in game started as a server.
 */
class ServerPingTest {
    @Test
    void answeringServerGivesPlayersAndSilentOneGivesNull() throws Exception {
        int port = freePort();
        Thread server = new Thread(() -> {
            try {
                StandInMinecraft.main(new String[]{"--server", "--port", String.valueOf(port), "--name", "Stand-in", "--players", "alice,bob", "--max", "10"});
            } catch (Exception ignored) {
                // The test ends with the JVM.
            }
        });
        // Daemon, so the server thread does not keep the JVM alive once the tests end.
        server.setDaemon(true);
        server.start();

        ServerStatus status = null;
        for (int attempt = 0; attempt < 50 && status == null; attempt++) {
            status = ServerPing.query("127.0.0.1:" + port);
            if (status == null) {
                Thread.sleep(100);
            }
        }
        assertEquals(new ServerStatus(2, 10, List.of("alice", "bob")), status);
        assertNull(ServerPing.query("127.0.0.1", freePort()));
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
