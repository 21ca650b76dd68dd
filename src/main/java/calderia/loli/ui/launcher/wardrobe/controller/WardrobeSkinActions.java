/*
 * Carries out user actions on wardrobe skins: equip, delete and import. Each action first checks
 * for a launcher-managed account, updates the preview or status line at once, then calls the
 * backend on a daemon thread. Results come back through Platform.runLater: success triggers a
 * remote refresh carrying a status message, and failure sets an error status. Host supplies the
 * account, window, translations and selection state, and the coordinator handles built-in skins.
 */
package calderia.loli.ui.launcher.wardrobe.controller;

import java.io.File;
import java.util.Objects;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import moe.briroto.minecraft.skin.fx.SkinHelper;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.files.LauncherDirectories;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.preview.WardrobeSkinModelDetector;
import calderia.loli.utils.BackgroundTaskSupport;

public final class WardrobeSkinActions {
    private final Host host;
    private final WardrobeRemoteSkinCoordinator remoteSkinCoordinator;

    public WardrobeSkinActions(Host host, WardrobeRemoteSkinCoordinator remoteSkinCoordinator) {
        this.host = host;
        this.remoteSkinCoordinator = remoteSkinCoordinator;
    }

    /**
     * Equipping the skin that is already resolved does nothing.
     */
    public void equipSkin(SkinPreset skin) {
        if (skin != null && Objects.equals(host.resolvedSkinId(), skin.id())) {
            return;
        }

        Account account = requireManagedAccount();
        if (account == null) {
            return;
        }

        // The preview and resolved id change before the backend call. A failure only sets an error
        // status afterwards.
        host.syncModelTypeFromSkin(skin, true);
        host.setResolvedSkinId(skin.id());
        host.applySkinToPreview(skin);
        host.setStatus(host.tr("ui.wardrobe.status.applying", host.formatWardrobeSkinName(skin)), false);

        BackgroundTaskSupport.startDaemon("wardrobe-equip", () -> {
            try {
                // Custom skins already exist on the backend and only need activating. Built-in
                // skins go through the coordinator, which may upload them first.
                if (skin.custom()) {
                    LauncherBackendClient.activateSkin(account, skin.id());
                } else {
                    remoteSkinCoordinator.applyBuiltInSkin(account, skin);
                }
                Platform.runLater(() -> host.refreshRemoteSkins(host.tr(
                        "ui.wardrobe.status.equipped",
                        host.formatWardrobeSkinName(skin),
                        account.username()
                ), false));
            } catch (Exception e) {
                Platform.runLater(() ->
                        host.setStatus(host.tr("ui.wardrobe.status.equip_failed", host.summarizeException(e)), true));
            }
        });
    }

    public void deleteSkin(SkinPreset skin) {
        Account account = requireManagedAccount();
        if (account == null) {
            return;
        }

        host.setStatus(host.tr("ui.wardrobe.status.deleting", host.formatWardrobeSkinName(skin)), false);
        BackgroundTaskSupport.startDaemon("wardrobe-delete", () -> {
            try {
                LauncherBackendClient.deleteSkin(account, skin.id());
                Platform.runLater(() -> {
                    // Cache entries are removed only after the backend delete succeeds, and the
                    // list is then reloaded.
                    host.removeSkinFromCaches(skin.id());
                    host.refreshRemoteSkins(host.tr("ui.wardrobe.status.deleted", host.formatWardrobeSkinName(skin)), false);
                });
            } catch (Exception e) {
                Platform.runLater(() ->
                        host.setStatus(host.tr("ui.wardrobe.status.delete_failed", host.summarizeException(e)), true));
            }
        });
    }

    public void importSkin() {
        Account account = requireManagedAccount();
        if (account == null) {
            return;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle(host.tr("ui.wardrobe.import.title"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(host.tr("ui.wardrobe.import.filter"), "*.png"));
        // The chooser starts in the working root only when it exists and is a directory; otherwise
        // it uses its default folder.
        if (LauncherDirectories.workingRoot.exists() && LauncherDirectories.workingRoot.isDirectory()) {
            chooser.setInitialDirectory(LauncherDirectories.workingRoot);
        }
        File selected = chooser.showOpenDialog(host.ownerWindow());
        if (selected == null) {
            return;
        }

        try {
            // The image loads synchronously, so isError and the skin check are valid right away.
            Image image = new Image(selected.toURI().toString(), false);
            if (image.isError() || !SkinHelper.isSkin(image)) {
                host.setStatus(host.tr("ui.wardrobe.import.invalid_texture"), true);
                return;
            }

            // Only a lowercase ".png" suffix is stripped, so "Steve.PNG" keeps its extension in
            // the display name.
            String displayName = selected.getName().replaceFirst("\\.png$", "");
            boolean slim = WardrobeSkinModelDetector.detectSlimModel(image);
            // The "preview-upload" id exists only for the local preview. The backend's id arrives
            // with the refresh after the upload.
            SkinPreset previewSkin = new SkinPreset("preview-upload", displayName, null, selected.getAbsolutePath(), slim, true);
            host.syncModelTypeFromSkin(previewSkin, true);
            host.applySkinToPreview(previewSkin);
            host.setStatus(host.tr("ui.wardrobe.status.uploading", displayName), false);

            BackgroundTaskSupport.startDaemon("wardrobe-upload", () -> {
                try {
                    LauncherBackendClient.uploadSkin(account, displayName, slim, selected);
                    Platform.runLater(() -> host.refreshRemoteSkins(host.tr("ui.wardrobe.status.imported", displayName), false));
                } catch (Exception e) {
                    Platform.runLater(() ->
                            host.setStatus(host.tr("ui.wardrobe.status.import_failed", host.summarizeException(e)), true));
                }
            });
        } catch (Exception e) {
            // Covers failures while loading, detecting or previewing the image. It uses the raw
            // exception message rather than the summarizer.
            host.setStatus(host.tr("ui.wardrobe.status.import_failed", e.getMessage()), true);
        }
    }

    /**
     * Sets an error status and returns null for a missing account or one the launcher does not
     * manage, and callers simply stop.
     */
    private Account requireManagedAccount() {
        Account account = host.resolveAccount();
        if (account == null) {
            host.setStatus(host.tr("ui.wardrobe.status.select_account"), true);
            return null;
        }
        if (!LauncherBackendClient.isLauncherManaged(account)) {
            host.setStatus(host.tr("ui.wardrobe.status.sign_in_again"), true);
            return null;
        }
        return account;
    }

    public interface Host {
        Account resolveAccount();

        Window ownerWindow();

        String tr(String key, Object... args);

        String summarizeException(Exception exception);

        void setStatus(String statusText, boolean error);

        void syncModelTypeFromSkin(SkinPreset skin, boolean forceAuto);

        void applySkinToPreview(SkinPreset skin);

        String formatWardrobeSkinName(SkinPreset skin);

        void refreshRemoteSkins(String statusText, boolean error);

        void removeSkinFromCaches(String skinId);

        String resolvedSkinId();

        void setResolvedSkinId(String skinId);
    }
}
