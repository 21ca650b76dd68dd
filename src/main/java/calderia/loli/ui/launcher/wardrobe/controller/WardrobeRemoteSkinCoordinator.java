/*
 * Turns backend skins into SkinPreset entries and keeps built-in skins in step with the copies
 * uploaded to the launcher backend. A built-in skin lives remotely as a custom skin whose name
 * WardrobeCatalog marks as built-in. resolveBuiltInSkinFromRemote maps such a copy back to the
 * local skin, and applyBuiltInSkin either activates a matching copy or uploads the bundled
 * texture. After a sync, ensureBuiltInSkinModelConsistency compares the active copy's slim flag
 * with its local source and re-applies the skin on a daemon thread when they differ. Results reach
 * the UI through the status and refresh callbacks on the FX thread.
 */
package calderia.loli.ui.launcher.wardrobe.controller;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.function.BiConsumer;

import javafx.application.Platform;

import calderia.loli.launcher.backend.BackendException;
import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.backend.skin.RemoteSkin;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.callbacks.ExceptionSummaryProvider;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.wardrobe.data.WardrobeCatalog;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;
import calderia.loli.utils.BackgroundTaskSupport;

public final class WardrobeRemoteSkinCoordinator {
    private final WardrobeState state;
    private final TranslationProvider translationProvider;
    private final ExceptionSummaryProvider exceptionSummaryProvider;
    private final BiConsumer<String, Boolean> statusSetter;
    private final BiConsumer<String, Boolean> remoteRefreshAction;

    public WardrobeRemoteSkinCoordinator(
            WardrobeState state,
            TranslationProvider translationProvider,
            ExceptionSummaryProvider exceptionSummaryProvider,
            BiConsumer<String, Boolean> statusSetter,
            BiConsumer<String, Boolean> remoteRefreshAction
    ) {
        this.state = state;
        this.translationProvider = translationProvider;
        this.exceptionSummaryProvider = exceptionSummaryProvider;
        this.statusSetter = statusSetter;
        this.remoteRefreshAction = remoteRefreshAction;
    }

    /**
     * Each remote skin keeps its backend id and display name, with its file URL made absolute.
     */
    public SkinPreset toRemoteSkinPreset(RemoteSkin skin) {
        return new SkinPreset(
                skin.id(),
                skin.displayName(),
                null,
                absolutizeBackendUrl(skin.fileUrl()),
                skin.slim(),
                true
        );
    }

    public boolean isBuiltInRemoteSkin(SkinPreset skin) {
        return skin != null
                && skin.custom()
                && skin.name() != null
                && WardrobeCatalog.isBuiltInRemoteSkinName(skin.name());
    }

    /**
     * Returns null when the preset is not a built-in copy, or when no non-custom local skin
     * matches the name left after the prefix is trimmed. The name match ignores case.
     */
    public SkinPreset resolveBuiltInSkinFromRemote(SkinPreset remoteSkin) {
        if (!isBuiltInRemoteSkin(remoteSkin)) {
            return null;
        }
        String builtInName = WardrobeCatalog.trimBuiltInRemoteSkinPrefix(remoteSkin.name());
        return state.skins.stream()
                .filter(candidate -> !candidate.custom())
                .filter(candidate -> candidate.name().equalsIgnoreCase(builtInName))
                .findFirst()
                .orElse(null);
    }

    /**
     * Reuses a remote copy only when its name matches exactly and its slim flag matches too.
     * Otherwise the skin is uploaded again, so a changed model type leads to a new upload. Backend
     * and read errors are thrown, and callers run this off the FX thread.
     */
    public void applyBuiltInSkin(Account account, SkinPreset skin) throws Exception {
        String remoteDisplayName = builtInRemoteSkinName(skin);
        SkinPreset existingRemoteSkin = state.remoteSkins.stream()
                .filter(candidate -> candidate.name().equals(remoteDisplayName))
                .findFirst()
                .orElse(null);
        if (existingRemoteSkin != null && existingRemoteSkin.slim() == skin.slim()) {
            LauncherBackendClient.activateSkin(account, existingRemoteSkin.id());
            return;
        }

        byte[] payload = readSkinBytes(skin);
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore. For example, "Alex (Classic)" becomes "Alex__Classic_" and then
        // "Alex__Classic_.png".
        String fileName = skin.name().replaceAll("[^A-Za-z0-9._-]", "_");
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".png")) {
            fileName = fileName + ".png";
        }
        RemoteSkin uploadedSkin = LauncherBackendClient.uploadSkin(account, remoteDisplayName, skin.slim(), payload, fileName);
        // Activates the upload only when the backend did not already return it as active. A null
        // result skips activation.
        if (uploadedSkin != null && !uploadedSkin.active()) {
            LauncherBackendClient.activateSkin(account, uploadedSkin.id());
        }
    }

    public void ensureBuiltInSkinModelConsistency(Account account) {
        if (account == null || state.activeRemoteSkinId == null) {
            return;
        }
        SkinPreset activeRemoteSkin = state.remoteSkins.stream()
                .filter(candidate -> candidate.id().equals(state.activeRemoteSkinId))
                .findFirst()
                .orElse(null);
        if (activeRemoteSkin == null || !isBuiltInRemoteSkin(activeRemoteSkin)) {
            return;
        }
        SkinPreset builtInSkin = resolveBuiltInSkinFromRemote(activeRemoteSkin);
        if (builtInSkin == null || builtInSkin.slim() == activeRemoteSkin.slim()) {
            return;
        }
        // The key pairs the account with the built-in skin. add returns false when the key is
        // already present, which stops a second fix from starting for the same pair while one is
        // running.
        String migrationKey = account.identifier() + ":" + builtInSkin.id();
        if (!state.builtInModelFixInFlight.add(migrationKey)) {
            return;
        }

        BackgroundTaskSupport.startDaemon("wardrobe-built-in-model-fix", () -> {
            try {
                applyBuiltInSkin(account, builtInSkin);
                // On success the remote refresh runs and syncs again, which calls this method once
                // more. If the slim flags now match, it returns early.
                Platform.runLater(() -> remoteRefreshAction.accept(
                        tr("ui.wardrobe.status.model_fixed", builtInSkin.name()),
                        false
                ));
            } catch (Exception e) {
                Platform.runLater(() -> statusSetter.accept(
                        tr("ui.wardrobe.status.model_fix_failed", builtInSkin.name(), exceptionSummaryProvider.summarizeException(e)),
                        true
                ));
            } finally {
                // The key is released even after a failure, so a later sync can try the fix again.
                state.builtInModelFixInFlight.remove(migrationKey);
            }
        });
    }

    /**
     * Relative paths are joined to the backend base with exactly one slash: "skins/a.png" and
     * "/skins/a.png" both become base + "/skins/a.png".
     */
    private String absolutizeBackendUrl(String fileUrl) {
        if (fileUrl.startsWith("http://") || fileUrl.startsWith("https://")) {
            return fileUrl;
        }
        return LauncherBackendClient.backendBaseUrl() + (fileUrl.startsWith("/") ? fileUrl : "/" + fileUrl);
    }

    private String builtInRemoteSkinName(SkinPreset skin) {
        return WardrobeCatalog.toBuiltInRemoteSkinName(skin.name());
    }

    /**
     * Tries the classpath resource first, then a local file path. URLs are never downloaded, so a
     * preset that has only an http(s) path ends in the load_failed exception.
     */
    private byte[] readSkinBytes(SkinPreset skin) throws Exception {
        if (skin.resourcePath() != null) {
            try (InputStream stream = ClassLoader.getSystemResourceAsStream(skin.resourcePath())) {
                if (stream != null) {
                    return stream.readAllBytes();
                }
            }
        }
        if (skin.filePath() != null && !skin.filePath().startsWith("http://") && !skin.filePath().startsWith("https://")) {
            return Files.readAllBytes(new File(skin.filePath()).toPath());
        }
        throw new BackendException(tr("ui.wardrobe.status.load_failed"));
    }

    private String tr(String key, Object... args) {
        return translationProvider.tr(key, args);
    }
}
