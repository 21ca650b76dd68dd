/*
 * A texture that has key-value metadata and can be opened as a raw byte stream.
 */
package calderia.loli.launcher.networking.api.mojang.texture;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface Texture {
    Map<String, String> metadata();

    InputStream openStream() throws IOException;

    enum Type {
        SKIN, CAPE, ELYTRA
    }
}
