/*
 * Wraps one HttpURLConnection exchange so callers get the status code and the whole body as bytes
 * in a single Response. The String, byte and payload-less overloads all end in the four-argument
 * request, which writes any payload, reads the reply or error body, and disconnects afterwards.
 */
package calderia.loli.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Sends a request over an HttpURLConnection and reads the whole reply. A status of 400 or above is
 * returned with the error body, not thrown.
 */
public final class HttpRequester {
    private HttpRequester() {
    }

    public static URL newURL(String url) throws IOException {
        try {
            // URI.create reports bad text with IllegalArgumentException, which is rethrown as
            // IOException so callers handle a single exception type.
            return URI.create(url).toURL();
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid URL: " + url, e);
        }
    }

    public static Response request(HttpURLConnection connection) throws IOException {
        return request(connection, (byte[]) null, null);
    }

    public static Response request(HttpURLConnection connection, String payload, String contentType) throws IOException {
        return request(connection, payload.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8, contentType);
    }

    public static Response request(HttpURLConnection connection, byte[] payload, String contentType) throws IOException {
        return request(connection, payload, null, contentType);
    }

    /**
     * The encoding, when given, is added to the Content-Type as its charset.
     */
    public static Response request(HttpURLConnection connection, byte[] payload, Charset encoding, String contentType) throws IOException {
        try {
            if (payload != null) {
                if (contentType != null) {
                    // For example, application/json with UTF-8 becomes application/json;
                    // charset=UTF-8. The header must be set before getOutputStream, because
                    // opening the output starts the request.
                    connection.setRequestProperty("Content-Type",
                            encoding == null ? contentType : contentType + "; charset=" + encoding.name());
                }
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            int code = connection.getResponseCode();
            InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream can return null when the reply has no body; that gives an empty data
            // array instead of a failure.
            if (body == null) {
                return new Response(code, new byte[0]);
            }
            try (body) {
                return new Response(code, body.readAllBytes());
            }
        } finally {
            // Runs after the reply is read and also when any step throws, so this method releases
            // the connection on every path.
            connection.disconnect();
        }
    }

    /**
     * toString gives the body as UTF-8 text.
     */
    public record Response(int code, byte[] data) {
        @Override
        public String toString() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }
}
