/*
 * Sends JSON requests to the backend and downloads files with resume and retry. `request` builds a
 * call against a URL from `BackendConfig.resolveAbsoluteUrl`, sends it through one shared, lazily
 * built `HttpClient`, and passes the body to `parseResponse`, which throws `BackendException` for
 * status 400 and above. `requestJson` and `requestJsonArray` then narrow the result to the
 * expected JSON type. `downloadFile` loops over a URL list and calls `downloadFileOnce`, which
 * resumes from the bytes already on disk with a Range header and checks byte counts before
 * returning. `writeFormField` and `writeFileField` append multipart parts to a buffer the caller
 * owns.
 */
package calderia.loli.launcher.backend.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calderia.loli.launcher.backend.BackendConfig;
import calderia.loli.launcher.backend.BackendException;

public final class BackendHttpClient {
    /**
     * Progress is reported at most once per this many milliseconds, except for the chunk that
     * reaches the known total.
     */
    private static final long PROGRESS_REPORT_INTERVAL_MS = 100L;
    private static final Duration DOWNLOAD_TIMEOUT = Duration.ofMinutes(30);
    /**
     * Matches a 206 range such as "bytes 500-999/1000"; group 3 may be "*" when the server does
     * not know the full size.
     */
    private static final Pattern CONTENT_RANGE_PATTERN =
            Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)");
    private static final Pattern UNSATISFIED_RANGE_PATTERN =
            Pattern.compile("bytes \\*/(\\d+)");
    private static final int DOWNLOAD_BUFFER_SIZE = 64 * 1024;

    private BackendHttpClient() {
    }

    /**
     * A 2xx reply whose body is empty, not JSON, or not an object still ends in
     * `BackendException`, because `parseResponse` turns such bodies into `JsonNull`.
     */
    public static JsonObject requestJson(String path, String method, String bearerToken, byte[] body, String contentType) throws IOException {
        JsonElement json = request(path, method, bearerToken, body, contentType);
        if (json == null || json.isJsonNull() || !json.isJsonObject()) {
            throw new BackendException("Unexpected backend response.");
        }
        return json.getAsJsonObject();
    }

    public static JsonArray requestJsonArray(String path, String method, String bearerToken, byte[] body, String contentType) throws IOException {
        JsonElement json = request(path, method, bearerToken, body, contentType);
        if (json == null || json.isJsonNull() || !json.isJsonArray()) {
            throw new BackendException("Unexpected backend response.");
        }
        return json.getAsJsonArray();
    }

    /**
     * A blank token or content type leaves that header out, and a null body sends no body. A
     * successful reply that is empty or not JSON comes back as `JsonNull` rather than failing.
     */
    public static JsonElement request(String path, String method, String bearerToken, byte[] body, String contentType) throws IOException {
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(URI.create(BackendConfig.resolveAbsoluteUrl(path)))
                    .timeout(Duration.ofMillis(BackendConfig.requestTimeoutMillis()))
                    .header("Accept", "application/json");

            if (bearerToken != null && !bearerToken.isBlank()) {
                builder.header("Authorization", "Bearer " + bearerToken);
            }

            if (contentType != null && !contentType.isBlank()) {
                builder.header("Content-Type", contentType);
            }

            HttpRequest request = builder.method(
                    method,
                    body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body)
            ).build();

            // The whole body is read as a UTF-8 string before it is parsed, so status handling
            // happens only after the full body has arrived.
            HttpResponse<String> response = client().send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            return parseResponse(response.body(), response.statusCode());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("Backend request interrupted.", e);
        }
    }

    /**
     * Each non-blank URL is tried in order, in up to three passes, and the first success returns
     * at once. After a failure in pass 1 or 2 it waits 200 ms times the pass number (200 ms, then
     * 400 ms); pass 3 has no wait. The destination is left in place between tries, so a later try
     * can resume a partial file.
     */
    public static void downloadFile(List<String> urls, File destination, BiConsumer<Long, Long> progressConsumer) throws IOException {
        if (urls == null || urls.isEmpty()) {
            throw new IOException("Download URL is missing.");
        }

        IOException lastException = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            for (String url : urls) {
                if (url == null || url.isBlank()) {
                    continue;
                }

                try {
                    downloadFileOnce(url, destination, progressConsumer);
                    return;
                } catch (IOException e) {
                    lastException = e;
                    if (attempt >= 3) {
                        continue;
                    }

                    try {
                        Thread.sleep(200L * attempt);
                    } catch (InterruptedException interruptedException) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Backend download interrupted.", interruptedException);
                    }
                }
            }
        }

        // If every URL is blank, no try ever runs and the generic failure is thrown; otherwise the
        // most recent failure is rethrown.
        throw lastException == null ? new IOException("Backend download failed.") : lastException;
    }

    /**
     * Writes the boundary line, the disposition header, a blank line, the value and a closing
     * CRLF. Neither part writer emits the final "--boundary--" line, so the caller must add it
     * after the last part.
     */
    public static void writeFormField(ByteArrayOutputStream output, String boundary, String name, String value) throws IOException {
        output.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(value.getBytes(StandardCharsets.UTF_8));
        output.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    public static void writeFileField(ByteArrayOutputStream output, String boundary, String fieldName, String fileName, String contentType, byte[] bytes) throws IOException {
        output.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(("Content-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(bytes);
        output.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The size of an existing regular file is the resume offset. For example, a 4096-byte file
     * leads to "Range: bytes=4096-", and a missing or empty file leads to no Range header.
     */
    private static void downloadFileOnce(String url, File destination, BiConsumer<Long, Long> progressConsumer) throws IOException {
        File parent = destination.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        Path destinationPath = destination.toPath();
        long existingBytes = Files.isRegularFile(destinationPath)
                ? Files.size(destinationPath)
                : 0L;
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(BackendConfig.resolveAbsoluteUrl(url)))
                .timeout(DOWNLOAD_TIMEOUT)
                .header("Accept", "*/*")
                .header("Accept-Encoding", "identity");
        if (existingBytes > 0L) {
            requestBuilder.header("Range", "bytes=" + existingBytes + "-");
        }
        HttpRequest request = requestBuilder.GET().build();

        try {
            HttpResponse<InputStream> response = client().send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream inputStream = response.body()) {
                // A 416 reply means the requested offset is past the end. If the server's full
                // size equals the local size, the file is already complete; otherwise the file is
                // deleted so the next try starts from zero.
                if (response.statusCode() == 416) {
                    if (completedPartialDownload(response, existingBytes)) {
                        reportProgress(progressConsumer, existingBytes, existingBytes);
                        return;
                    }
                    Files.deleteIfExists(destinationPath);
                    // The exception makes `downloadFile` move on to its next try, which then has
                    // no file to resume.
                    throw new IOException("Server rejected the saved partial download; restarting it.");
                }
                if (response.statusCode() != 200 && response.statusCode() != 206) {
                    throw new IOException("Download failed with HTTP " + response.statusCode() + ".");
                }

                DownloadResponse downloadResponse = resolveDownloadResponse(response, existingBytes);
                // This is the length of this response's body only, or -1 if absent. It is compared
                // with the bytes read in this response, not with the running total that includes
                // the resumed bytes.
                long responseBytes = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
                byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
                long downloaded = downloadResponse.initialBytes();
                long responseDownloaded = 0L;
                long lastReportedAt = 0L;
                // The first report shows the resume offset before any new bytes arrive.
                reportProgress(progressConsumer, downloaded, downloadResponse.totalBytes());

                try (OutputStream outputStream = Files.newOutputStream(destinationPath, downloadResponse.openOptions())) {
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) >= 0) {
                        // A zero-length read is not end of stream, so it is skipped rather than
                        // treated as done.
                        if (bytesRead == 0) {
                            continue;
                        }

                        outputStream.write(buffer, 0, bytesRead);
                        downloaded += bytesRead;
                        responseDownloaded += bytesRead;

                        if (progressConsumer == null) {
                            continue;
                        }

                        long now = System.currentTimeMillis();
                        // Once the known total is reached, reporting is forced, so the final chunk
                        // is never dropped by the time throttle.
                        boolean reachedTotal = downloadResponse.totalBytes() > 0L && downloaded >= downloadResponse.totalBytes();
                        if (reachedTotal || now - lastReportedAt >= PROGRESS_REPORT_INTERVAL_MS) {
                            lastReportedAt = now;
                            progressConsumer.accept(downloaded, downloadResponse.totalBytes());
                        }
                    }
                }

                // Catches a body cut short. For example, Content-Length 500 with the stream ending
                // after 300 bytes throws here even though the read loop ended normally.
                if (responseBytes >= 0L && responseDownloaded != responseBytes) {
                    throw new IOException(
                            "Incomplete download for " + destination.getAbsolutePath()
                                    + ": expected response body of " + responseBytes
                                    + " bytes, got " + responseDownloaded + " bytes."
                    );
                }

                // Checks the whole file. For "bytes 4096-9999/10000", it starts at 4096 and needs
                // 5904 more bytes to reach 10000. An unknown total (-1) skips this check.
                if (downloadResponse.totalBytes() >= 0L && downloaded != downloadResponse.totalBytes()) {
                    throw new IOException(
                            "Incomplete download for " + destination.getAbsolutePath()
                                    + ": expected " + downloadResponse.totalBytes()
                                    + " bytes, got " + downloaded + " bytes."
                    );
                }

                // This closing report may repeat the last in-loop report; consumers should expect
                // equal consecutive values.
                reportProgress(progressConsumer, downloaded, downloadResponse.totalBytes());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Backend download interrupted.", e);
        }
    }

    /**
     * A 200 reply means the full content is coming, so the file is truncated and counting starts
     * at zero, even if a Range was sent. A 206 reply must carry a Content-Range whose start equals
     * the local size; otherwise it throws, and the file is left as it was.
     */
    private static DownloadResponse resolveDownloadResponse(HttpResponse<?> response, long existingBytes)
            throws IOException {
        if (response.statusCode() == 200) {
            long totalBytes = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
            return new DownloadResponse(0L, totalBytes,
                    new StandardOpenOption[]{
                            StandardOpenOption.CREATE,
                            StandardOpenOption.WRITE,
                            StandardOpenOption.TRUNCATE_EXISTING
                    });
        }

        String contentRange = response.headers().firstValue("Content-Range")
                .orElseThrow(() -> new IOException("Partial response is missing Content-Range."));
        Matcher matcher = CONTENT_RANGE_PATTERN.matcher(contentRange);
        if (!matcher.matches()) {
            throw new IOException("Invalid Content-Range: " + contentRange);
        }

        long start = Long.parseLong(matcher.group(1));
        if (start != existingBytes) {
            throw new IOException("Partial response starts at " + start + " instead of " + existingBytes + ".");
        }

        // A "*" total becomes -1, which turns off the total-size check in `downloadFileOnce`.
        long totalBytes = "*".equals(matcher.group(3))
                ? -1L
                : Long.parseLong(matcher.group(3));
        return new DownloadResponse(existingBytes, totalBytes,
                new StandardOpenOption[]{
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.APPEND
                });
    }

    private static boolean completedPartialDownload(HttpResponse<?> response, long existingBytes) {
        String contentRange = response.headers().firstValue("Content-Range").orElse("");
        Matcher matcher = UNSATISFIED_RANGE_PATTERN.matcher(contentRange);
        return matcher.matches() && Long.parseLong(matcher.group(1)) == existingBytes;
    }

    private static void reportProgress(BiConsumer<Long, Long> progressConsumer, long downloaded, long total) {
        if (progressConsumer != null) {
            progressConsumer.accept(downloaded, total);
        }
    }

    private static HttpClient buildHttpClient() {
        return HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(BackendConfig.connectTimeoutMillis()))
                .build();
    }

    /**
     * The holder class is initialised on first use, so the client and its connect timeout are
     * created once, lazily and thread-safely by class initialisation, and then shared by every
     * request and download.
     */
    private static HttpClient client() {
        return HttpClientHolder.INSTANCE;
    }

    private static final class HttpClientHolder {
        private static final HttpClient INSTANCE = buildHttpClient();
    }

    /**
     * `initialBytes` is the count already on disk that the progress total starts from.
     * `totalBytes` is the full file size, or -1 when unknown. `openOptions` chooses between
     * truncating and appending.
     */
    private record DownloadResponse(long initialBytes, long totalBytes, StandardOpenOption[] openOptions) {
    }

    /**
     * A blank or unparsable body becomes `JsonNull` instead of an exception. Status 400 and above
     * throws with a message built from that JSON or from the raw text; below 400 the JSON,
     * possibly `JsonNull`, is returned.
     */
    static JsonElement parseResponse(String rawResponse, int statusCode) {
        JsonElement json;

        if (rawResponse == null || rawResponse.isBlank()) {
            json = JsonNull.INSTANCE;
        } else {
            try {
                json = JsonParser.parseString(rawResponse);
            } catch (Exception ignored) {
                json = JsonNull.INSTANCE;
            }
        }

        if (statusCode >= 400) {
            throw BackendException.ofStatus(extractErrorMessage(json, rawResponse, statusCode), statusCode);
        }

        return json;
    }

    /**
     * Message fields are checked in a fixed order: a primitive "errorMessage", then "message" (the
     * first element of a non-empty array, or a primitive), then a primitive "error". For example,
     * {"message":["a","b"]} gives "a".
     */
    private static String extractErrorMessage(JsonElement json, String rawResponse, int statusCode) {
        if (json != null && json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();

            JsonElement errorMessage = object.get("errorMessage");
            if (errorMessage != null && errorMessage.isJsonPrimitive()) {
                return errorMessage.getAsString();
            }

            JsonElement message = object.get("message");
            if (message != null) {
                if (message.isJsonArray() && !message.getAsJsonArray().isEmpty()) {
                    return message.getAsJsonArray().get(0).getAsString();
                }

                if (message.isJsonPrimitive()) {
                    return message.getAsString();
                }
            }

            JsonElement error = object.get("error");
            if (error != null && error.isJsonPrimitive()) {
                return error.getAsString();
            }
        }

        // The raw text covers error bodies that are not JSON or have none of the recognised
        // fields.
        if (rawResponse != null && !rawResponse.isBlank()) {
            return rawResponse;
        }

        return "Backend request failed with HTTP " + statusCode + ".";
    }
}
