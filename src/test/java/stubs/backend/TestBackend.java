package stubs.backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.function.Executable;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.auth.DiscordLauncherLoginAttempt;
import calderia.loli.minecraft.auth.Account;

/**
 * One stand-in backend per test JVM. BackendConfig reads the base URL and signing key once, at
 * class load, so call get() before touching launcher classes. Also points the authlib-injector URL
 * at the stand-in, and user.home at a temporary directory, so launcher files written by tests never
 * land in the real home.
 */
public final class TestBackend {
    private static BackendServer server;

    private TestBackend() {
    }

    public static synchronized BackendServer get() {
        if (server == null) {
            try {
                Path root = Files.createTempDirectory("wlauncher-test-");
                server = BackendServer.start(0, root.resolve("backend"));
                System.setProperty("user.home", Files.createDirectories(root.resolve("home")).toString());
                System.setProperty("wlauncher.backend.baseUrl", server.baseUrl());
                System.setProperty("wlauncher.signing.publicKey", server.publicKeyBase64());
                System.setProperty("wlauncher.authlibInjector.url", server.url("/files/authlib-injector.jar"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }

    /**
     * Runs the task while the backend is down, then starts it again on the same port and data.
     */
    public static synchronized void whileDown(Executable task) throws Throwable {
        int port = URI.create(get().baseUrl()).getPort();
        server.stop();
        try {
            task.execute();
        } finally {
            server = BackendServer.start(port, server.dataDir());
        }
    }

    /**
     * The launcher's Discord sign-in, with the authorization URL opened at once.
     */
    public static Account signIn() throws IOException {
        DiscordLauncherLoginAttempt attempt = LauncherBackendClient.startDiscordLauncherLogin();
        open(attempt.authorizationUrl());
        return LauncherBackendClient.pollDiscordLauncherLogin(attempt).account().toAccount(null);
    }

    /**
     * A plain GET, as a browser opening the URL would; returns the status.
     */
    public static int open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try (InputStream ignored = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
