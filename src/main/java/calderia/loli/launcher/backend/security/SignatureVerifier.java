/*
 * Produces and checks signed backend data. buildSigningLine encodes an action and its values into
 * one line, and joinSigningLines joins such lines into a payload. createSha256Hex gives a
 * lowercase hex digest, and verifySignature checks an Ed25519 signature over a payload against the
 * configured public key. The decoded key is cached after the first success, and every failure
 * surfaces as a BackendException.
 */
package calderia.loli.launcher.backend.security;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import calderia.loli.launcher.backend.BackendConfig;
import calderia.loli.launcher.backend.BackendException;

public final class SignatureVerifier {
    /**
     * Holds the decoded key once built. It is volatile so other threads see a fully set reference;
     * a failed load leaves it null, so the next call retries.
     */
    private static volatile PublicKey cachedSigningPublicKey;

    private SignatureVerifier() {
    }

    /**
     * Each value is Base64url-encoded without padding, which has no '|', so values cannot fake a
     * separator. Example: ("x", "ab") gives "x|YWI". Null and "" both encode to nothing, giving
     * "x|".
     */
    public static String buildSigningLine(String action, Object... values) {
        StringBuilder builder = new StringBuilder(action);

        for (Object value : values) {
            builder.append('|')
                    .append(base64UrlValue(value));
        }

        return builder.toString();
    }

    public static String joinSigningLines(List<String> lines) {
        return String.join("\n", lines);
    }

    /**
     * Every result is 64 lowercase hex characters, two per digest byte. A null value fails inside
     * the try and is wrapped like any other error.
     */
    public static String createSha256Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            digest.update(bytes, 0, bytes.length);

            StringBuilder builder = new StringBuilder();
            for (byte current : digest.digest()) {
                builder.append(String.format("%02x", current));
            }

            return builder.toString();
        } catch (Exception e) {
            throw new BackendException("Failed to calculate payload checksum.", e);
        }
    }

    public static void verifySignature(String signingPayload, String signatureBase64, String failureMessage) {
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initVerify(resolveSigningPublicKey());
            signature.update(signingPayload.getBytes(StandardCharsets.UTF_8));

            // The signature must be standard Base64; malformed text throws
            // IllegalArgumentException, which the general catch below wraps.
            if (!signature.verify(Base64.getDecoder().decode(signatureBase64))) {
                throw new BackendException(failureMessage);
            }
        } catch (BackendException e) {
            throw e;
        } catch (Exception e) {
            throw new BackendException(failureMessage, e);
        }
    }

    private static String base64UrlValue(Object value) {
        String normalized = value == null ? "" : String.valueOf(value);
        return Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(normalized.getBytes(StandardCharsets.UTF_8));
    }

    private static PublicKey resolveSigningPublicKey() {
        try {
            // Two threads can race past this check and both decode the key; both build equal keys,
            // so either write is fine.
            PublicKey key = cachedSigningPublicKey;
            if (key != null) {
                return key;
            }

            // The configured value is Base64 of an X.509 SubjectPublicKeyInfo encoding of an
            // Ed25519 key.
            byte[] encodedKey = Base64.getDecoder().decode(BackendConfig.signingPublicKey());
            PublicKey resolved = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(encodedKey));

            cachedSigningPublicKey = resolved;
            return resolved;
        } catch (Exception e) {
            throw new BackendException("Failed to load launcher signing public key.", e);
        }
    }
}
