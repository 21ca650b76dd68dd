package calderia.loli.minecraft.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pings a Minecraft server over the status protocol and reads the answer.
 */
public final class ServerPing {

    private static final Logger logger = LogManager.getLogger(ServerPing.class);

    private static final int DEFAULT_PORT = 25565;
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 3000;

    private ServerPing() {
    }

    /**
     * Looks up a server by an address written as "host" or "host:port".
     *
     * @return null when the address is blank, a port is unusable or the server does not answer
     */
    public static ServerStatus query(String address) {
        if (address == null || address.isBlank()) {
            return null;
        }
        String host = address.trim();
        int port = DEFAULT_PORT;
        int separator = host.lastIndexOf(':');
        // Only a single colon after the first character splits off a port, so "host:25566" gives
        // port 25566, while a string with several colons, such as an IPv6 literal, is used whole
        // as the host on port 25565.
        if (separator > 0 && host.indexOf(':') == separator) {
            try {
                port = Integer.parseInt(host.substring(separator + 1).trim());
                host = host.substring(0, separator);
            } catch (NumberFormatException e) {
                // A port that is not a number fails the lookup instead of falling back to the
                // default port.
                return null;
            }
        }
        // An out-of-range port such as 70000 parses here and is rejected when the socket address
        // is built, which the catch below turns into null.
        return query(host, port);
    }

    /**
     * Sends a handshake and a status request to the server and parses its reply. Connecting and
     * reading are bounded by timeouts.
     *
     * @return null when the server does not answer a status request
     */
    public static ServerStatus query(String host, int port) {
        try (Socket socket = new Socket()) {
            // The read timeout also bounds the blocking reads of the reply, so a server that
            // accepts the connection but never answers gives up after 3 seconds.
            socket.setSoTimeout(READ_TIMEOUT_MS);
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);

            OutputStream out = socket.getOutputStream();
            // The handshake has to reach the server before the status request, so the order of
            // these two writes matters.
            out.write(ServerPingCodec.buildHandshake(host, port));
            out.write(ServerPingCodec.buildStatusRequest());
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            return ServerPingCodec.parseStatus(readStatusJson(in));
        } catch (Exception e) {
            logger.debug("Server {}:{} did not answer a status ping: {}", host, port, e.toString());
            return null;
        }
    }

    private static String readStatusJson(DataInputStream in) throws IOException {
        int packetLength = ServerPingCodec.readVarInt(in);
        // Lengths are capped at 2 MiB so that a bogus announced length cannot allocate a huge
        // buffer below.
        if (packetLength <= 0 || packetLength > 2097152) {
            throw new IOException("Status reply announced an unusable length: " + packetLength);
        }
        int packetId = ServerPingCodec.readVarInt(in);
        if (packetId != 0) {
            throw new IOException("Expected a status reply, got packet " + packetId);
        }
        int jsonLength = ServerPingCodec.readVarInt(in);
        if (jsonLength <= 0 || jsonLength > 2097152) {
            throw new IOException("Status reply announced an unusable json length: " + jsonLength);
        }
        byte[] json = new byte[jsonLength];
        // This blocks until every announced byte has arrived, or fails at end of stream or on the
        // read timeout.
        in.readFully(json);
        return new String(json, StandardCharsets.UTF_8);
    }
}
