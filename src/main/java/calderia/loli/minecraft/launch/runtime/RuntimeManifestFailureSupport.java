/*
 * Classifies an exception as a hard manifest failure when it is a BackendException whose message,
 * lower-cased with the root locale, mentions signature, integrity, payload, a missing backend
 * field or file count. Any other exception type, and a null or blank message, give false.
 */
package calderia.loli.minecraft.launch.runtime;

import java.util.Locale;

import calderia.loli.launcher.backend.BackendException;

final class RuntimeManifestFailureSupport {

    private RuntimeManifestFailureSupport() {}

    static boolean isHardManifestFailure(Exception exception) {
        if (!(exception instanceof BackendException)) {
            return false;
        }

        String message = exception.getMessage();
        if (message == null || message.isBlank()) {
            return false;
        }

        String normalized = message.toLowerCase(Locale.ROOT);
        return normalized.contains("signature")
                || normalized.contains("integrity")
                || normalized.contains("payload")
                || normalized.contains("missing backend field")
                || normalized.contains("file count");
    }
}
