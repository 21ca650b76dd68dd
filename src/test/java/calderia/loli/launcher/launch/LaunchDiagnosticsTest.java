package calderia.loli.launcher.launch;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.debug.LaunchDebugSupport;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.launch.ProcessListener;
import calderia.loli.minecraft.launch.loader.LoaderInstallationResult;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import stubs.backend.TestBackend;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A stand-in launch with wlauncher.debug=true writes the diagnostics report under the game dir,
 * with the command line and the access token masked.
 */
class LaunchDiagnosticsTest {
    @BeforeAll
    static void startBackend() {
        // Before any launcher class reads BackendConfig.
        TestBackend.get();
    }

    @Test
    void debugLaunchWritesDiagnosticsWithTheTokenMasked() throws Exception {
        LaunchPipelineCoordinator pipeline = new LaunchPipelineCoordinator();
        var attempt = LauncherBackendClient.startDiscordLauncherLogin();
        TestBackend.open(attempt.authorizationUrl());
        Account account = pipeline.refreshAccountAccess(LauncherBackendClient.pollDiscordLauncherLogin(attempt).account().toAccount(null));
        Account.Collection.add(account);
        pipeline.syncBuild(message -> {
        });
        pipeline.prepareRuntime(message -> {
        });
        Account session = pipeline.refreshLauncherSession(account);
        Account.Collection.remove(account);
        Account.Collection.add(session);
        LaunchOptions options = LaunchOptions.copyOf(LaunchOptions.defaultOptions);
        LoaderInstallationResult installation = pipeline.ensureRuntimeInstalled(null, message -> {
        });
        pipeline.applyRuntimeOptions(options, installation);
        pipeline.ensureAuthlibInjector(session, message -> {
        });
        pipeline.applyGlobalLaunchContext(options, session);

        System.setProperty(LaunchDebugSupport.DEBUG_PROPERTY, "true");
        ProcessListener listener;
        try {
            listener = pipeline.launch(pipeline.buildRuntimeProfile(installation));
        } finally {
            System.clearProperty(LaunchDebugSupport.DEBUG_PROPERTY);
        }
        try {
            File report = listener.arguments.diagnosticsFile().orElseThrow();
            assertTrue(report.toPath().startsWith(FileSettings.standardRoot.toPath()), report.toString());
            String text = Files.readString(report.toPath());
            String token = session.token();
            assertTrue(text.contains("=--accessToken"), text);
            assertTrue(text.contains("=" + token.substring(0, 4) + "***(" + token.length() + ")"), text);
            assertFalse(text.contains(token), text);
        } finally {
            listener.stop();
        }
    }
}
