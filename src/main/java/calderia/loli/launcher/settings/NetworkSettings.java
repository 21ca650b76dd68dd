package calderia.loli.launcher.settings;

import dev.dewy.nbt.tags.collection.CompoundTag;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Proxy and timeouts for every HTTP connection the launcher opens.
 */
public final class NetworkSettings {
    private static final int DEFAULT_CONNECT_TIMEOUT = 10_000;
    private static final int DEFAULT_READ_TIMEOUT = 30_000;

    /**
     * Null means a direct connection (Proxy.NO_PROXY).
     */
    public static Proxy proxy = null;
    /**
     * Milliseconds.
     */
    public static int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    public static int readTimeout = DEFAULT_READ_TIMEOUT;

    private NetworkSettings() {
    }

    static void initDefault() {
        proxy = null;
        connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        readTimeout = DEFAULT_READ_TIMEOUT;
    }

    /**
     * A proxy is stored as type, host and port; without a "proxy" entry the connection is direct.
     */
    static void load(CompoundTag tag) {
        connectTimeout = tag.getInt("connect_timeout").getValue();
        readTimeout = tag.getInt("read_timeout").getValue();
        CompoundTag proxyTag = tag.getCompound("proxy");
        proxy = proxyTag == null
                ? null
                : new Proxy(
                        Proxy.Type.valueOf(proxyTag.getString("type").getValue()),
                        InetSocketAddress.createUnresolved(proxyTag.getString("host").getValue(), proxyTag.getInt("port").getValue())
                );
    }

    static CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("connect_timeout", connectTimeout);
        tag.putInt("read_timeout", readTimeout);
        if (proxy != null && proxy.type() != Proxy.Type.DIRECT && proxy.address() instanceof InetSocketAddress address) {
            CompoundTag proxyTag = new CompoundTag();
            proxyTag.putString("type", proxy.type().name());
            proxyTag.putString("host", address.getHostString());
            proxyTag.putInt("port", address.getPort());
            tag.put("proxy", proxyTag);
        }
        return tag;
    }
}
