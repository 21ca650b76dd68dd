/*
 * Groups the steps of preparing and starting a game behind instance methods that each delegate to
 * a static service, holding no state of its own. Callers refresh the account, inspect or sync the
 * modpack build, and install the loader runtime. The LoaderInstallationResult from
 * ensureRuntimeInstalled is the input that applyRuntimeOptions and buildRuntimeProfile need, so
 * installation must come first. applyGlobalLaunchContext writes static fields on Launcher that are
 * shared process-wide, and launch returns the ProcessListener of the started game.
 */
package calderia.loli.launcher.launch;

import java.util.function.Consumer;

import calderia.loli.launcher.app.LauncherBranding;
import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.settings.FileSettings;
import calderia.loli.launcher.update.modpack.ModpackProgress;
import calderia.loli.launcher.update.modpack.ModpackSynchronizer;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.client.MinecraftDirectory;
import calderia.loli.minecraft.client.Profile;
import calderia.loli.minecraft.client.version.Version;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.AuthlibInjectorManager;
import calderia.loli.minecraft.launch.Launcher;
import calderia.loli.minecraft.launch.ProcessListener;
import calderia.loli.minecraft.launch.loader.LoaderInstallationResult;
import calderia.loli.minecraft.launch.loader.LoaderRuntimeInstaller;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.QuickPlay;
import calderia.loli.utils.containers.Switchable;

public final class LaunchPipelineCoordinator {
    public Account refreshAccountAccess(Account account) throws Exception {
        return LauncherBackendClient.refreshAccount(account);
    }

    public ModpackSynchronizer.BuildStatus inspectBuildStatus() throws Exception {
        return ModpackSynchronizer.inspectBuildStatus();
    }

    public ModpackSynchronizer.SyncSummary syncBuild(Consumer<String> progressConsumer) throws Exception {
        return ModpackSynchronizer.sync(progressConsumer);
    }

    public ModpackSynchronizer.SyncSummary syncBuildWithProgress(Consumer<ModpackProgress> progressConsumer) throws Exception {
        return ModpackSynchronizer.syncWithProgress(progressConsumer);
    }

    public void prepareRuntime(Consumer<String> progressConsumer) throws Exception {
        ModpackSynchronizer.prepareRuntime(progressConsumer);
    }

    /**
     * The backend returns a session, and the returned Account keeps the original account's
     * identifier.
     */
    public Account refreshLauncherSession(Account account) throws Exception {
        return LauncherBackendClient.refreshLauncherSession(account).toAccount(account.identifier());
    }

    public LoaderInstallationResult ensureRuntimeInstalled(JavaRuntime preferredRuntime, Consumer<String> progressConsumer) throws Exception {
        return LoaderRuntimeInstaller.ensureInstalled(preferredRuntime, progressConsumer);
    }

    /**
     * Mutates the given options in place: the game directory is forced to the standard root and
     * the Java runtime to the one just installed, both switched on. An existing quickPlay value is
     * kept, and only null is replaced with QuickPlay.none().
     */
    public void applyRuntimeOptions(LaunchOptions options, LoaderInstallationResult installation) {
        options.gameDir.set(new MinecraftDirectory(FileSettings.standardRoot));
        options.gameDir.enabled = true;
        if (options.quickPlay == null) {
            options.quickPlay = QuickPlay.none();
        }
        options.javaRuntime.set(installation.runtime());
        options.javaRuntime.enabled = true;
    }

    /**
     * The profile's version comes from the installed version id and its name from the runtime
     * target; its own launch options are wrapped as disabled.
     */
    public Profile buildRuntimeProfile(LoaderInstallationResult installation) {
        Version version = Version.of(installation.installedVersionId());
        return Profile.of(
                LauncherBranding.buildLaunchTargetName(installation.runtimeTarget()),
                "assets/textures/warlords_icon.png",
                version,
                Switchable.ofDisabled(LaunchOptions.copyOf(LaunchOptions.defaultOptions))
        );
    }

    /**
     * Only YGGDRASIL accounts need the injector; for any other user type nothing is checked or
     * downloaded.
     */
    public void ensureAuthlibInjector(Account account, Consumer<String> progressConsumer) throws Exception {
        if (account.userType() == Account.UserType.YGGDRASIL) {
            AuthlibInjectorManager.ensurePresent(progressConsumer);
        }
    }

    public void applyGlobalLaunchContext(LaunchOptions options, Account account) {
        Launcher.options = options;
        Launcher.account = account.identifier();
    }

    public ProcessListener launch(Profile runtimeProfile) throws Exception {
        return Launcher.launch(runtimeProfile);
    }
}
