/*
 * Resolves the backend base URL, the Yggdrasil root, the authlib-injector download URL and the
 * signing public key once at class initialization, each from a list of system properties,
 * environment variables and a built-in default, and exposes them through static getters. Timeouts
 * are instead computed on every call from NetworkSettings with fixed lower bounds.
 * resolveAbsoluteUrl turns relative paths into URLs on the resolved base.
 */
package calderia.loli.launcher.backend;

import calderia.loli.launcher.settings.NetworkSettings;
import calderia.loli.utils.StringValueSupport;

public final class BackendConfig {
    private static final int MIN_PUBLIC_REQUEST_TIMEOUT_MS = 10_000;

    private static final String PROPERTY_PREFIX = "wlauncher.";

    private static final String LEGACY_PROPERTY_PREFIX = "laurel.";

    /**
     * Must stay declared before YGGDRASIL_ROOT_URL: static fields initialize in textual order, so
     * a later declaration would leave this null while the root URL is built.
     */
    private static final String BACKEND_BASE_URL = resolveBackendBaseUrl();

    private static final String YGGDRASIL_ROOT_URL = BACKEND_BASE_URL + "/api/yggdrasil";

    /**
     * Candidates are passed in this order: the prefixed system property, the older property name,
     * two environment variables, then the built-in default.
     */
    private static final String AUTHLIB_INJECTOR_URL = firstNonBlank(
            System.getProperty(propertyKey("authlibInjector.url")),
            System.getProperty("loli.authlibInjector.url"),
            System.getenv("WLAUNCHER_AUTHLIB_INJECTOR_URL"),
            System.getenv("LOLI_AUTHLIB_INJECTOR_URL"),
            "https://repo.maven.apache.org/maven2/org/glavo/hmcl/authlib-injector/1.2.7/authlib-injector-1.2.7.jar"
    );

    private static final String SIGNING_PUBLIC_KEY = firstNonBlank(
            System.getProperty(propertyKey("signing.publicKey")),
            System.getProperty("loli.signing.publicKey"),
            System.getenv("WLAUNCHER_SIGNING_PUBLIC_KEY"),
            System.getenv("LOLI_SIGNING_PUBLIC_KEY"),
            "MCowBQYDK2VwAyEA1s32WLLjwZJAnKft7eMhVIT8CVRZBPq1OrhGZEXIitg="
    );

    private BackendConfig() {
    }

    public static String backendBaseUrl() {
        return BACKEND_BASE_URL;
    }

    public static String yggdrasilRootUrl() {
        return YGGDRASIL_ROOT_URL;
    }

    public static String authlibInjectorUrl() {
        return AUTHLIB_INJECTOR_URL;
    }

    public static String signingPublicKey() {
        return SIGNING_PUBLIC_KEY;
    }

    public static int requestTimeoutMillis() {
        // Floors the configured read timeout at 10000 ms, e.g. a readTimeout of 3000 yields 10000,
        // while 20000 passes through unchanged.
        return Math.max(NetworkSettings.readTimeout, MIN_PUBLIC_REQUEST_TIMEOUT_MS);
    }

    public static int connectTimeoutMillis() {
        // Same idea with a 5000 ms floor for connecting.
        return Math.max(NetworkSettings.connectTimeout, 5_000);
    }

    public static String resolveAbsoluteUrl(String value) {
        if (value == null || value.isBlank()) {
            throw new BackendException("Backend URL is missing.");
        }
        if (!(value.startsWith("http://") || value.startsWith("https://"))) {
            return BACKEND_BASE_URL + (value.startsWith("/") ? value : "/" + value);
        }
        return value;
    }

    public static String propertyKey(String suffix) {
        return PROPERTY_PREFIX + suffix;
    }

    public static String legacyPropertyKey(String suffix) {
        return LEGACY_PROPERTY_PREFIX + suffix;
    }

    public static String firstNonBlank(String... values) {
        String value = StringValueSupport.firstNonBlank(values);
        // Never returns null; when the helper finds no value the result is an empty string.
        return value == null ? "" : value;
    }

    private static String resolveBackendBaseUrl() {
        String value = firstNonBlank(
                System.getProperty(propertyKey("backend.baseUrl")),
                System.getProperty("loli.backend.baseUrl"),
                System.getenv("WLAUNCHER_BACKEND_BASE_URL"),
                System.getenv("LOLI_BACKEND_BASE_URL"),
                "https://panel.launcher-host.example"
        );
        // Strips every trailing slash, so a configured base ending in "//" still joins cleanly
        // with paths that begin with "/".
        return value.replaceAll("/+$", "");
    }
}
