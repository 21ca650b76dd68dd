/*
 * Wraps the backend's /skins endpoints: listing, multipart upload, activation and deletion. Each
 * call authenticates with the account's web token and goes through BackendHttpClient. JSON
 * responses become RemoteSkin values through parseRemoteSkin, which sets the slim flag from the
 * model field.
 */
package calderia.loli.launcher.backend.skin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import calderia.loli.launcher.backend.auth.BackendAccountProperties;
import calderia.loli.launcher.backend.http.BackendHttpClient;
import calderia.loli.launcher.backend.http.JsonFieldReader;
import calderia.loli.minecraft.auth.Account;

public final class SkinApi {
    private SkinApi() {
    }

    public static List<RemoteSkin> getSkins(Account account) throws IOException {
        JsonArray response = BackendHttpClient.requestJsonArray(
                "/skins",
                "GET",
                BackendAccountProperties.requireWebToken(account),
                null,
                null
        );

        List<RemoteSkin> skins = new ArrayList<>();
        // Array elements that are null or not objects are skipped silently, so the list can be
        // shorter than the response.
        for (JsonElement element : response) {
            if (element != null && element.isJsonObject()) {
                skins.add(parseRemoteSkin(element.getAsJsonObject()));
            }
        }

        return skins;
    }

    public static RemoteSkin uploadSkin(Account account, String displayName, boolean slim, File skinFile) throws IOException {
        return uploadSkin(
                account,
                displayName,
                slim,
                Files.readAllBytes(skinFile.toPath()),
                skinFile.getName()
        );
    }

    public static RemoteSkin uploadSkin(Account account, String displayName, boolean slim, byte[] fileData, String filename) throws IOException {
        // A random UUID in the boundary makes it very unlikely to occur inside the PNG bytes,
        // which would break the multipart framing.
        String boundary = "----WLauncherBoundary" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();

        BackendHttpClient.writeFormField(body, boundary, "displayName", displayName);
        // Only SLIM or WIDE is sent, matching parseRemoteSkin, which treats only SLIM, in any
        // case, as slim.
        BackendHttpClient.writeFormField(body, boundary, "model", slim ? "SLIM" : "WIDE");
        BackendHttpClient.writeFormField(body, boundary, "activate", "true");
        BackendHttpClient.writeFileField(body, boundary, "file", filename, "image/png", fileData);
        // The closing delimiter ends with "--" and must follow every field; anything written after
        // it lies outside the form.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        // The Content-Type must carry the same boundary string that framed the body.
        return parseRemoteSkin(BackendHttpClient.requestJson(
                "/skins",
                "POST",
                BackendAccountProperties.requireWebToken(account),
                body.toByteArray(),
                "multipart/form-data; boundary=" + boundary
        ));
    }

    /**
     * The id is put into the path unencoded, so it should be an id as returned by the backend.
     */
    public static RemoteSkin activateSkin(Account account, String skinId) throws IOException {
        return parseRemoteSkin(BackendHttpClient.requestJson(
                "/skins/" + skinId + "/activate",
                "PATCH",
                BackendAccountProperties.requireWebToken(account),
                "{}".getBytes(StandardCharsets.UTF_8),
                "application/json"
        ));
    }

    /**
     * The response is ignored; only a failure thrown by the client signals a problem.
     */
    public static void deleteSkin(Account account, String skinId) throws IOException {
        BackendHttpClient.request(
                "/skins/" + skinId,
                "DELETE",
                BackendAccountProperties.requireWebToken(account),
                null,
                null
        );
    }

    /**
     * A missing or unknown model gives false, because equalsIgnoreCase with null or any other text
     * is false.
     */
    private static RemoteSkin parseRemoteSkin(JsonObject object) {
        return new RemoteSkin(
                JsonFieldReader.stringValue(object, "id"),
                JsonFieldReader.stringValue(object, "displayName"),
                "SLIM".equalsIgnoreCase(JsonFieldReader.stringValue(object, "model")),
                JsonFieldReader.booleanValue(object, "isActive"),
                JsonFieldReader.stringValue(object, "fileUrl")
        );
    }
}
