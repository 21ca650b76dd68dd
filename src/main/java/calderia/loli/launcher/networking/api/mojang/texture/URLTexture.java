/*
 * Texture backed by a URL: each openStream call opens a new HTTP connection and returns its
 * response stream, which the caller must close.
 */
package calderia.loli.launcher.networking.api.mojang.texture;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import calderia.loli.net.http.HttpConnectionBuilder;

public record URLTexture(URL url, Map<String, String> metadata) implements Texture {
    @Override
    public InputStream openStream() throws IOException {
        return HttpConnectionBuilder.create(url).build().getInputStream();
    }
}
