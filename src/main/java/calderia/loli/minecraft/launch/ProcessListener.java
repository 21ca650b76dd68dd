package calderia.loli.minecraft.launch;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import calderia.loli.launcher.debug.LaunchDebugSupport;
import calderia.loli.minecraft.launch.args.LaunchArguments;
import calderia.loli.utils.Platform;
import calderia.loli.utils.annotations.ObjectCollection;
import calderia.loli.utils.annotations.StaticClass;
import calderia.loli.utils.functions.ExceptionUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Watches one running game: its stdout and stderr go to the launcher log line by line, and once
 * the process has ended (and its output is drained) running turns false, the exit is added to the
 * launch diagnostics and the listener leaves the collection.
 */
public class ProcessListener {
    private static final Logger logger = LogManager.getLogger(ProcessListener.class);
    private static final Logger gameLogger = LogManager.getLogger("Minecraft");

    public final long processID;
    public final Process minecraftInstance;
    public final LaunchArguments arguments;
    public volatile boolean running = true;

    public ProcessListener(Process process, LaunchArguments arguments) {
        this.minecraftInstance = process;
        this.processID = process.pid();
        this.arguments = arguments;
        Collection.add(this);

        Thread stdout = drain(process.getInputStream(), false);
        Thread stderr = drain(process.getErrorStream(), true);
        Thread watcher = new Thread(() -> {
            try {
                int exitCode = process.waitFor();
                stdout.join();
                stderr.join();
                logger.info("Minecraft process {} exited with code {}", processID, exitCode);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                running = false;
                LaunchDebugSupport.appendExitDiagnostics(this);
                Collection.remove(this);
            }
        }, "minecraft-exit-" + processID);
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * Asks the game to quit (it saves on the way out) and kills it if it has not ended after 10
     * seconds.
     */
    public void stop() {
        minecraftInstance.destroy();
        try {
            if (!minecraftInstance.waitFor(10, TimeUnit.SECONDS)) {
                minecraftInstance.destroyForcibly();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            minecraftInstance.destroyForcibly();
        }
    }

    private Thread drain(InputStream stream, boolean errorStream) {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Platform.current.encoding()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (errorStream) {
                        gameLogger.warn(line);
                    } else {
                        gameLogger.info(line);
                    }
                }
            } catch (Exception e) {
                logger.debug("Stopped reading Minecraft output: {}", ExceptionUtils.getMessages(e));
            }
        }, "minecraft-" + (errorStream ? "stderr-" : "stdout-") + processID);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * The games started in this session that are still running, by process id.
     */
    @ObjectCollection
    @StaticClass
    public static class Collection {
        private static final Map<Long, ProcessListener> listeners = new ConcurrentHashMap<>();

        private Collection() {
        }

        /**
         * Null when no running game has the id.
         */
        public static ProcessListener resolve(long pid) {
            return listeners.get(pid);
        }

        public static java.util.Collection<ProcessListener> get() {
            return listeners.values();
        }

        private static void add(ProcessListener listener) {
            listeners.put(listener.processID, listener);
        }

        private static void remove(ProcessListener listener) {
            listeners.remove(listener.processID, listener);
        }
    }
}
