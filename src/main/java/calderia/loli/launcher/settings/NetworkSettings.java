/*
 * Holds the proxy and timeouts as static fields and moves the two timeouts to and from the
 * settings compound.
 */
package calderia.loli.launcher.settings;

import dev.dewy.nbt.tags.collection.CompoundTag;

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
     * Timeouts are taken as stored, with no range check; the proxy is neither loaded nor saved, so
     * it keeps its value until initDefault sets it back to null.
     */
    static void load(CompoundTag tag) {
        connectTimeout = tag.getInt("connect_timeout").getValue();
        readTimeout = tag.getInt("read_timeout").getValue();
    }

    static CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("connect_timeout", connectTimeout);
        tag.putInt("read_timeout", readTimeout);
        return tag;
    }
}
