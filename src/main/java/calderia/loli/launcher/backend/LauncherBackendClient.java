/*
 * Static facade over the backend API classes: most methods forward their arguments directly to
 * AuthApi, ReleaseApi, ModpackApi, RuntimeApi, SkinApi, LaunchAccessPolicy or
 * BackendAccountProperties, and the three URL getters read BackendConfig. The download overloads
 * first normalize to a URL list and a progress callback, which may be null. The class holds no
 * fields, so every result and failure, including IOException from backend calls, comes straight
 * from the delegate. The Discord login is two-step: the attempt returned by
 * startDiscordLauncherLogin is the input pollDiscordLauncherLogin needs.
 */
package calderia.loli.launcher.backend;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.BiConsumer;

import calderia.loli.launcher.backend.auth.AuthApi;
import calderia.loli.launcher.backend.auth.BackendAccountProperties;
import calderia.loli.launcher.backend.auth.DiscordLauncherLoginAttempt;
import calderia.loli.launcher.backend.auth.DiscordLauncherLoginPoll;
import calderia.loli.launcher.backend.auth.LaunchAccessDecision;
import calderia.loli.launcher.backend.auth.LaunchAccessPolicy;
import calderia.loli.launcher.backend.auth.LauncherExchange;
import calderia.loli.launcher.backend.auth.LauncherIdentityExchange;
import calderia.loli.launcher.backend.auth.LauncherUser;
import calderia.loli.launcher.backend.http.BackendHttpClient;
import calderia.loli.launcher.backend.http.VerifiedFileDownloader;
import calderia.loli.launcher.backend.modpack.ModpackApi;
import calderia.loli.launcher.backend.modpack.ModpackManifest;
import calderia.loli.launcher.backend.release.LauncherRelease;
import calderia.loli.launcher.backend.release.ReleaseApi;
import calderia.loli.launcher.backend.runtime.RuntimeApi;
import calderia.loli.launcher.backend.runtime.RuntimeManifest;
import calderia.loli.launcher.backend.skin.RemoteSkin;
import calderia.loli.launcher.backend.skin.SkinApi;
import calderia.loli.minecraft.auth.Account;

public final class LauncherBackendClient {
    private LauncherBackendClient() {
    }

    public static String backendBaseUrl() {
        return BackendConfig.backendBaseUrl();
    }

    public static String yggdrasilRootUrl() {
        return BackendConfig.yggdrasilRootUrl();
    }

    public static String authlibInjectorUrl() {
        return BackendConfig.authlibInjectorUrl();
    }

    /**
     * Begins a Discord sign-in; keep the returned attempt, since polling requires it.
     */
    public static DiscordLauncherLoginAttempt startDiscordLauncherLogin() throws IOException {
        return AuthApi.startDiscordLauncherLogin();
    }

    /**
     * Takes the attempt from startDiscordLauncherLogin and returns AuthApi's poll result for it.
     */
    public static DiscordLauncherLoginPoll pollDiscordLauncherLogin(DiscordLauncherLoginAttempt attempt) throws IOException {
        return AuthApi.pollDiscordLauncherLogin(attempt);
    }

    public static LauncherIdentityExchange updateLauncherIdentityUsername(Account account, String username) throws IOException {
        return AuthApi.updateLauncherIdentityUsername(account, username);
    }

    public static LauncherUser getCurrentUser(Account account) throws IOException {
        return AuthApi.getCurrentUser(account);
    }

    /**
     * Returns the LauncherExchange itself, whereas refreshAccount yields an Account.
     */
    public static LauncherExchange refreshLauncherSession(Account account) throws IOException {
        return AuthApi.refreshLauncherSession(account);
    }

    public static Account refreshAccount(Account account) throws IOException {
        return AuthApi.refreshAccount(account);
    }

    public static LauncherRelease getCurrentLauncherRelease() throws IOException {
        return ReleaseApi.getCurrentLauncherRelease();
    }

    public static ModpackManifest getModpackManifest() throws IOException {
        return ModpackApi.getModpackManifest();
    }

    public static RuntimeManifest getRuntimeManifest() throws IOException {
        return RuntimeApi.getRuntimeManifest();
    }

    /**
     * Wraps the single URL with List.of, which throws NullPointerException for a null url, and
     * passes no progress callback.
     */
    public static void downloadFile(String url, File destination) throws IOException {
        downloadFile(List.of(url), destination, null);
    }

    /**
     * Same wrapping as above, but keeps the caller's progress callback.
     */
    public static void downloadFile(String url, File destination, BiConsumer<Long, Long> progressConsumer) throws IOException {
        downloadFile(List.of(url), destination, progressConsumer);
    }

    public static void downloadFile(List<String> urls, File destination) throws IOException {
        downloadFile(urls, destination, null);
    }

    /**
     * Every downloadFile overload ends here; the URL list and a possibly null progressConsumer go
     * to BackendHttpClient.downloadFile.
     */
    public static void downloadFile(List<String> urls, File destination, BiConsumer<Long, Long> progressConsumer) throws IOException {
        BackendHttpClient.downloadFile(urls, destination, progressConsumer);
    }

    /**
     * Like downloadFile but also hands the expected byte size and SHA-256 string to
     * VerifiedFileDownloader along with the URL list.
     */
    public static void downloadVerifiedFile(List<String> urls,
                                            File destination,
                                            long expectedSize,
                                            String expectedSha256,
                                            BiConsumer<Long, Long> progressConsumer) throws IOException {
        VerifiedFileDownloader.download(urls, destination, expectedSize, expectedSha256, progressConsumer);
    }

    /**
     * Declares no IOException, unlike the backend calls around it; the decision comes from
     * LaunchAccessPolicy.evaluate.
     */
    public static LaunchAccessDecision launchAccessDecision(Account account) {
        return LaunchAccessPolicy.evaluate(account);
    }

    public static List<RemoteSkin> getSkins(Account account) throws IOException {
        return SkinApi.getSkins(account);
    }

    /**
     * Uploads from a file on disk; the overload below takes in-memory bytes plus a file name
     * instead.
     */
    public static RemoteSkin uploadSkin(Account account,
                                        String displayName,
                                        boolean slim,
                                        File skinFile) throws IOException {
        return SkinApi.uploadSkin(account, displayName, slim, skinFile);
    }

    public static RemoteSkin uploadSkin(Account account,
                                        String displayName,
                                        boolean slim,
                                        byte[] fileData,
                                        String fileName) throws IOException {
        return SkinApi.uploadSkin(account, displayName, slim, fileData, fileName);
    }

    public static RemoteSkin activateSkin(Account account, String skinId) throws IOException {
        return SkinApi.activateSkin(account, skinId);
    }

    public static void deleteSkin(Account account, String skinId) throws IOException {
        SkinApi.deleteSkin(account, skinId);
    }

    /**
     * This and the following account helpers declare no IOException and read through
     * BackendAccountProperties.
     */
    public static boolean isLauncherManaged(Account account) {
        return BackendAccountProperties.isLauncherManaged(account);
    }

    public static String managedUserId(Account account) {
        return BackendAccountProperties.managedUserId(account);
    }

    public static String discordDisplayName(Account account) {
        return BackendAccountProperties.discordDisplayName(account);
    }

    public static boolean canChangeUsernameOnce(Account account) {
        return BackendAccountProperties.canChangeUsernameOnce(account);
    }

    /**
     * Looks up an account property by its suffix via BackendAccountProperties.
     */
    public static String accountProperty(Account account, String suffix) {
        return BackendAccountProperties.accountProperty(account, suffix);
    }
}
