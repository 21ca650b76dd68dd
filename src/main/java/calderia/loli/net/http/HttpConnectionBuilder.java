/*
 * Wraps an HttpURLConnection so callers can chain headers and a method and then send it through
 * HttpRequester. The connection is opened in the constructor with the launcher-wide proxy and
 * timeouts, so every builder carries the same network settings.
 */
package calderia.loli.net.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;

import calderia.loli.launcher.settings.NetworkSettings;
import calderia.loli.utils.interfaces.Builder;

public class HttpConnectionBuilder implements Builder<HttpURLConnection> {
    private final HttpURLConnection connection;

    public HttpConnectionBuilder(URL url) throws IOException {
        // A null proxy setting falls back to Proxy.NO_PROXY, so the connection goes direct instead
        // of through any system default proxy.
        this.connection = (HttpURLConnection) url.openConnection(
                NetworkSettings.proxy == null ? Proxy.NO_PROXY : NetworkSettings.proxy);
        this.connection.setConnectTimeout(NetworkSettings.connectTimeout);
        this.connection.setReadTimeout(NetworkSettings.readTimeout);
        this.connection.setDoOutput(true);
    }

    public static HttpConnectionBuilder create(URL url) throws IOException {
        return new HttpConnectionBuilder(url);
    }

    public HttpConnectionBuilder header(String key, String value) {
        this.connection.setRequestProperty(key, value);
        return this;
    }

    /**
     * Call this before any request, because HttpURLConnection refuses to change its method once
     * connected and reports that as an IOException.
     */
    public HttpConnectionBuilder method(Method method) throws IOException {
        this.connection.setRequestMethod(method.name());
        return this;
    }

    public HttpRequester.Response request() throws IOException {
        return HttpRequester.request(connection);
    }

    public HttpRequester.Response request(String payload, String contentType) throws IOException {
        return HttpRequester.request(connection, payload, contentType);
    }

    public HttpRequester.Response request(byte[] payload, String contentType) throws IOException {
        return HttpRequester.request(connection, payload, contentType);
    }

    public HttpRequester.Response request(byte[] payload, Charset encoding, String contentType) throws IOException {
        return HttpRequester.request(connection, payload, encoding, contentType);
    }

    /**
     * Returns the same live connection, not a copy, so later builder calls still change it.
     */
    @Override
    public HttpURLConnection build() {
        return this.connection;
    }

    public enum Method {
        GET, POST, PATCH, HEAD, OPTIONS, PUT, DELETE, TRACE
    }
}
