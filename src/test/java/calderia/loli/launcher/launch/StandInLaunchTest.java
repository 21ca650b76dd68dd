/*
 * Runs the launch steps against TestBackend in the order that launch() takes them. It then checks
 * what the started game wrote to logs/latest.log, which mods landed under
 * FileSettings.standardRoot, and, with the debug property set, whether the diagnostics file masks
 * the access token. Other tests each call a single piece: RuntimeSynchronizer with a progress
 * callback that cancels, LoaderRuntimeInstaller.currentTarget under a different Minecraft version
 * property, and the artifact check on broken NeoForge profile JSON. A test that starts a game
 * stops its ProcessListener in finally.
 */
package calderia.loli.launcher.launch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.debug.LaunchDebugSupport;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.launch.ProcessListener;
import calderia.loli.minecraft.launch.loader.GameLoader;
import calderia.loli.minecraft.launch.loader.LoaderInstallationResult;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeArtifactSupport;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeInstaller;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeTarget;
import calderia.loli.minecraft.launch.loader.RuntimeInstallationSource;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.MemoryRange;
import calderia.loli.minecraft.launch.options.WindowSize;
import calderia.loli.minecraft.launch.runtime.RuntimeSynchronizer;
import calderia.loli.ui.launcher.launch.flow.LaunchCancelledException;
import calderia.loli.utils.exceptions.LaunchException;
import stubs.backend.TestBackend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The launch pipeline against the stand-in backend: modpack sync, runtime snapshot, authlib-injector
 * and the stand-in game started with the launcher's own command line; with wlauncher.debug, the
 * diagnostics report.
 */
class StandInLaunchTest {
    @BeforeAll
    static void startBackend() {
        // Before any launcher class reads BackendConfig.
        TestBackend.get();
    }

    @Test
    void launchStartsStandInGameWithSettingsFromTheLaunchOptions() throws Exception {
        LaunchOptions options = LaunchOptions.copyOf(LaunchOptions.defaultOptions);
        // The 640 maximum is what the -Xmx640 check below expects. The value only applies because
        // enabled is set on the next line.
        options.memoryRange.set(new MemoryRange(256, 640));
        options.memoryRange.enabled = true;
        options.javaArguments.set(List.of("-Dstandin.marker=launcher-settings"));
        options.javaArguments.enabled = true;
        // Matches the "Window: 854x480" line that the game log is expected to contain.
        options.windowSize = WindowSize.window(854, 480);
        Launched launched = launch(options);
        try {
            // The loader must come from the backend's runtime snapshot and be installed as
            // neoforge-21.1.235.
            assertEquals(RuntimeInstallationSource.BACKEND_RUNTIME_SNAPSHOT, launched.installation().source());
            assertEquals("neoforge-21.1.235", launched.installation().installedVersionId());
            String log = awaitGameLog(new File(FileSettings.standardRoot, "logs/latest.log").toPath());
            assertTrue(log.contains("Player: " + launched.session().username()), log);
            assertTrue(log.contains("Game dir: " + FileSettings.standardRoot.getAbsolutePath()), log);
            assertTrue(log.contains("Window: 854x480"), log);
            assertTrue(log.contains("-Dstandin.marker=launcher-settings"), log);
            // (?s) lets . match line breaks, so -Xmx640 may appear anywhere in the multi-line log,
            // with either an m or an M suffix.
            assertTrue(log.matches("(?s).*-Xmx640[mM].*"), log);
            // The game's command line must carry the authlib-injector jar followed by the
            // backend's Yggdrasil root URL.
            assertTrue(log.contains("authlib-injector.jar=" + LauncherBackendClient.yggdrasilRootUrl()), log);
        } finally {
            // Stops the game in finally, so a failed assertion does not leave the child process
            // running.
            launched.listener().stop();
        }
        // The modpack reached the game dir; the optional mod disabled by default stays out.
        assertTrue(new File(FileSettings.standardRoot, "mods/standin-core-1.0.0.jar").isFile());
        assertTrue(new File(FileSettings.standardRoot, "mods/cool-mod-1.2.0.jar").isFile());
        assertFalse(new File(FileSettings.standardRoot, "mods/shiny-shaders-0.3.0.jar").exists());
    }

    @Test
    void debugLaunchWritesDiagnosticsWithTheTokenMasked() throws Exception {
        // The property is set only around launch and cleared in finally even if launch throws. If
        // launch does throw, the exception leaves the test before launched is read.
        System.setProperty(LaunchDebugSupport.DEBUG_PROPERTY, "true");
        Launched launched;
        try {
            launched = launch(LaunchOptions.copyOf(LaunchOptions.defaultOptions));
        } finally {
            System.clearProperty(LaunchDebugSupport.DEBUG_PROPERTY);
        }
        try {
            // orElseThrow fails the test when the launch wrote no diagnostics file.
            File report = launched.listener().arguments.diagnosticsFile().orElseThrow();
            assertTrue(report.toPath().startsWith(FileSettings.standardRoot.toPath()), report.toString());
            String text = Files.readString(report.toPath());
            String token = launched.session().token();
            assertTrue(text.contains("=--accessToken"), text);
            // The masked form is the first four characters, then ***, then the full length in
            // parentheses. For example, a 36-character token starting abcd shows as =abcd***(36).
            // The next line checks that the whole token appears nowhere in the text.
            assertTrue(text.contains("=" + token.substring(0, 4) + "***(" + token.length() + ")"), text);
            assertFalse(text.contains(token), text);
        } finally {
            launched.listener().stop();
        }
    }

    @Test
    void cancelDuringRuntimeSyncEndsTheSync() {
        // The launch flow ends any failure after a cancel request as cancelled.
        LaunchException failure = assertThrows(LaunchException.class, () -> RuntimeSynchronizer.syncRuntime(
                LoaderRuntimeInstaller.currentTarget(),
                message -> {
                    // Throws on the first progress message, so the sync is cut short as soon as it
                    // reports anything.
                    throw new LaunchCancelledException();
                }));
        // The cause must be the LaunchCancelledException itself, not a wrapper around it.
        assertInstanceOf(LaunchCancelledException.class, failure.getCause());
    }

    @Test
    void anotherGameVersionAloneGetsNoBuiltInLoaderVersion() {
        // Under 1.20.1, currentTarget must throw IllegalArgumentException. The property is cleared
        // in finally so that later tests see the default version.
        System.setProperty("wlauncher.minecraft.version", "1.20.1");
        try {
            assertThrows(IllegalArgumentException.class, LoaderRuntimeInstaller::currentTarget);
        } finally {
            System.clearProperty("wlauncher.minecraft.version");
        }
    }

    @Test
    void aBrokenNeoForgeProfileCountsAsIncomplete() throws Exception {
        LoaderRuntimeTarget target = new LoaderRuntimeTarget("1.21.1", GameLoader.NEOFORGE, "0.0.1", null);
        // The profile is placed where the check looks for it:
        // versionsRoot/neoforge-0.0.1/neoforge-0.0.1.json.
        Path json = FileSettings.versionsRoot.toPath().resolve("neoforge-0.0.1/neoforge-0.0.1.json");
        Files.createDirectories(json.getParent());
        // Two bodies: JSON cut off inside the game array, and valid JSON whose arguments is an
        // array instead of an object. Each must make the check return false; an exception would
        // fail the test instead.
        for (String broken : List.of("{\"arguments\": {\"game\": [\"--fml.neoFormVersion\"", "{\"arguments\": []}")) {
            Files.writeString(json, broken);
            assertFalse(LoaderRuntimeArtifactSupport.hasRequiredArtifacts(target), broken);
        }
    }

    /**
     * Carries the session account, the loader installation and the game's listener back to the
     * tests.
     */
    private record Launched(Account session, LoaderInstallationResult installation, ProcessListener listener) {
    }

    /**
     * The launch's steps as LaunchFlow takes them, from the sign-in to the game's start.
     */
    private static Launched launch(LaunchOptions options) throws Exception {
        LaunchPipelineCoordinator pipeline = new LaunchPipelineCoordinator();
        // Signs in through TestBackend and refreshes the account's access before anything is
        // synced.
        Account account = pipeline.refreshAccountAccess(TestBackend.signIn());
        Account.Collection.add(account);
        pipeline.syncBuild(message -> {
        });
        pipeline.prepareRuntime(message -> {
        });
        // The refreshed session replaces the signed-in account in Account.Collection, which is
        // emptied again by remove before the add.
        Account session = pipeline.refreshLauncherSession(account);
        Account.Collection.remove(account);
        Account.Collection.add(session);
        LoaderInstallationResult installation = pipeline.ensureRuntimeInstalled(null, message -> {
        });
        pipeline.applyRuntimeOptions(options, installation);
        pipeline.ensureAuthlibInjector(session, message -> {
        });
        pipeline.applyGlobalLaunchContext(options, session);
        // Builds the runtime profile from the installation and starts the game; the listener
        // returned by launch is what the tests stop.
        return new Launched(session, installation, pipeline.launch(pipeline.buildRuntimeProfile(installation)));
    }

    /**
     * Polls every 200 ms for up to 30 s. The log can exist before the game has written its
     * arguments, so the wait ends only once "Game arguments:" appears.
     */
    private static String awaitGameLog(Path log) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            if (Files.isRegularFile(log)) {
                String text = Files.readString(log, StandardCharsets.UTF_8);
                if (text.contains("Game arguments:")) {
                    return text;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("The stand-in game wrote no log at " + log);
    }
}
