package calderia.loli.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Packets of the server-list ping: a handshake in the status state, the status request, and the
 * status reply's JSON. Every packet is a VarInt length followed by a VarInt id and its fields.
 */
public final class ServerPingCodec {
    /**
     * Sent as the protocol version; -1 is the value clients use when they only ask for status.
     */
    private static final int STATUS_PROTOCOL_VERSION = -1;
    /**
     * The handshake's next state: 1 is status.
     */
    private static final int NEXT_STATE_STATUS = 1;

    private ServerPingCodec() {
    }

    /**
     * Packet 0x00 with protocol version, host, unsigned short port and next state 1.
     */
    public static byte[] buildHandshake(String host, int port) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeVarInt(body, 0x00);
        writeVarInt(body, STATUS_PROTOCOL_VERSION);
        byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
        writeVarInt(body, hostBytes.length);
        body.writeBytes(hostBytes);
        body.write((port >>> 8) & 0xFF);
        body.write(port & 0xFF);
        writeVarInt(body, NEXT_STATE_STATUS);
        return framed(body.toByteArray());
    }

    /**
     * Packet 0x00 with no fields.
     */
    public static byte[] buildStatusRequest() {
        return framed(new byte[]{0x00});
    }

    /**
     * Reads at most five bytes, seven bits each, low group first.
     */
    public static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int position = 0; position < 5; position++) {
            int current = in.readUnsignedByte();
            value |= (current & 0x7F) << (7 * position);
            if ((current & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("VarInt is too big");
    }

    /**
     * Reads players.online, players.max and the names in players.sample. Absent values give 0 and
     * an empty list.
     */
    public static ServerStatus parseStatus(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonObject players = root.has("players") && root.get("players").isJsonObject()
                ? root.getAsJsonObject("players")
                : new JsonObject();
        int online = players.has("online") ? players.get("online").getAsInt() : 0;
        int maximum = players.has("max") ? players.get("max").getAsInt() : 0;
        List<String> names = new ArrayList<>();
        if (players.has("sample") && players.get("sample").isJsonArray()) {
            JsonArray sample = players.getAsJsonArray("sample");
            for (JsonElement element : sample) {
                if (element.isJsonObject() && element.getAsJsonObject().has("name")) {
                    names.add(element.getAsJsonObject().get("name").getAsString());
                }
            }
        }
        return new ServerStatus(online, maximum, List.copyOf(names));
    }

    private static byte[] framed(byte[] body) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        writeVarInt(packet, body.length);
        packet.writeBytes(body);
        return packet.toByteArray();
    }

    private static void writeVarInt(ByteArrayOutputStream out, int value) {
        int remaining = value;
        while ((remaining & ~0x7F) != 0) {
            out.write((remaining & 0x7F) | 0x80);
            remaining >>>= 7;
        }
        out.write(remaining);
    }
}
