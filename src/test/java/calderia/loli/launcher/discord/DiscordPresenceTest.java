/*
 * Follows the Discord presence through one game's life. DiscordPresenceManager starts with a
 * client id property set, a child JVM running this class's main plays the game, and a
 * ProcessListener watches it from start to stop. awaitState polls what the DiscordRPC.StandIn
 * behind DiscordRPC.INSTANCE last shows until its state text matches. The finally block shuts the
 * manager down and clears the property, so neither carries over into later tests.
 */
package calderia.loli.launcher.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import club.minnced.discord.rpc.DiscordRPC;
import club.minnced.discord.rpc.DiscordRichPresence;

import org.junit.jupiter.api.Test;

import calderia.loli.minecraft.launch.ProcessListener;

class DiscordPresenceTest {
    private static final String CLIENT_ID_PROPERTY = "wlauncher.discord.clientId";

    /**
     * The "game": a JVM that waits until its input is closed or it is stopped.
     */
    public static void main(String... args) throws Exception {
        // Blocks on stdin, which the parent never writes to, so the child stays alive until its
        // input closes or the process is ended.
        System.in.read();
    }

    @Test
    void presenceFollowsAGameFromStartToStop() throws Exception {
        // The cast throws ClassCastException unless DiscordRPC.INSTANCE is the StandIn type on the
        // test classpath.
        DiscordRPC.StandIn discord = (DiscordRPC.StandIn) DiscordRPC.INSTANCE;
        System.setProperty(CLIENT_ID_PROPERTY, "1234567890");
        try {
            DiscordPresenceManager.init();
            awaitState(discord, "В лаунчере");

            // Starts the java binary of the running JDK with the same classpath and this class as
            // the main class, so the child runs main above.
            Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), DiscordPresenceTest.class.getName()).start();
            ProcessListener listener = new ProcessListener(game, null);
            awaitState(discord, "В игре");

            listener.stop();
            awaitState(discord, "В лаунчере");
        } finally {
            DiscordPresenceManager.shutdown();
            System.clearProperty(CLIENT_ID_PROPERTY);
        }
    }

    private static void awaitState(DiscordRPC.StandIn discord, String state) throws InterruptedException {
        // Checks every 100 ms for up to 15 s, which is at most about 150 reads of the shown
        // presence.
        long deadline = System.currentTimeMillis() + 15_000L;
        while (System.currentTimeMillis() < deadline) {
            DiscordRichPresence shown = discord.shown();
            if (shown != null && state.equals(shown.state)) {
                return;
            }
            Thread.sleep(100L);
        }
        // One last read after the deadline, so a failure reports the expected state against the
        // last one shown, or null if nothing was shown.
        DiscordRichPresence shown = discord.shown();
        assertEquals(state, shown == null ? null : shown.state);
    }
}
