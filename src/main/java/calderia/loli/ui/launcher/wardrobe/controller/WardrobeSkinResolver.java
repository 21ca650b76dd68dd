/*
 * Turns skin presets into preview images, picks the skin the wardrobe should show for an account,
 * and decides between slim and classic arm models. Images are cached in the shared state's
 * imageCache keyed by skin id, so loadSkinImage, the model checks and formatWardrobeSkinName reuse
 * one decode per skin. When a skin cannot be loaded, a fallback is drawn from the built-in skins
 * that have a resource path and remembered in state.fallbackSkinId, so later failures show the
 * same one. The remote coordinator is only consulted to map an active remote skin back to a
 * built-in match.
 */
package calderia.loli.ui.launcher.wardrobe.controller;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import javafx.scene.image.Image;

import moe.briroto.minecraft.skin.fx.SkinCanvas;
import moe.briroto.minecraft.skin.fx.SkinHelper;

import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.preview.WardrobeSkinModelDetector;
import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;

public final class WardrobeSkinResolver {
    private final Host host;
    private final WardrobeState state;
    private final WardrobeRemoteSkinCoordinator remoteSkinCoordinator;

    public WardrobeSkinResolver(Host host, WardrobeState state, WardrobeRemoteSkinCoordinator remoteSkinCoordinator) {
        this.host = host;
        this.state = state;
        this.remoteSkinCoordinator = remoteSkinCoordinator;
    }

    /**
     * Sources are tried in order: classpath resource, then an http or https URL, then a local
     * file, and the first that yields an Image wins. Images are built with background loading off,
     * so they are fully loaded on return. An exception or no usable source makes the mapping
     * function return null, so computeIfAbsent stores nothing.
     */
    public Image loadSkinImage(SkinPreset skin) {
        if (skin == null) return defaultFallbackImage();
        Image image = state.imageCache.computeIfAbsent(skin.id(), id -> {
            try {
                if (skin.resourcePath() != null) {
                    URL resource = ClassLoader.getSystemResource(skin.resourcePath());
                    if (resource != null) return new Image(resource.toExternalForm(), false);
                }
                if (skin.filePath() != null) {
                    if (skin.filePath().startsWith("http://") || skin.filePath().startsWith("https://")) {
                        return new Image(skin.filePath(), false);
                    }
                    File file = new File(skin.filePath());
                    if (file.exists()) return new Image(file.toURI().toString(), false);
                }
            } catch (Exception e) {
            }
            return null;
        });
        // The fallback is looked up outside computeIfAbsent, since it may cache an image itself.
        if (image == null) {
            image = defaultFallbackImage();
            // Caching the fallback under the failing skin's id means the failed sources are not
            // tried again on later calls for that id.
            state.imageCache.put(skin.id(), image);
        }
        return image;
    }

    /**
     * With an account and an active remote skin id that matches an entry in remoteSkins, a
     * built-in equivalent is preferred over the remote preset itself. Otherwise the first
     * non-custom skin is used, then the first skin of any kind, and null when the skin list is
     * empty.
     */
    public SkinPreset resolveWardrobeSkin(Account account) {
        if (account != null && state.activeRemoteSkinId != null) {
            SkinPreset activeRemoteSkin = state.remoteSkins.stream()
                    .filter(skin -> skin.id().equals(state.activeRemoteSkinId))
                    .findFirst()
                    .orElse(null);
            if (activeRemoteSkin != null) {
                SkinPreset builtInMatch = remoteSkinCoordinator.resolveBuiltInSkinFromRemote(activeRemoteSkin);
                if (builtInMatch != null) return builtInMatch;
                return activeRemoteSkin;
            }
        }
        return state.skins.stream()
                .filter(skin -> !skin.custom())
                .findFirst()
                .orElseGet(() -> state.skins.isEmpty() ? null : state.skins.getFirst());
    }

    /**
     * For a null skin the stored slimModelType flag is returned; otherwise the image is loaded
     * (and cached) before the preset goes to resolveDetectedSlimModel.
     */
    public boolean resolveAutoSlimModel(SkinPreset skin) {
        if (skin == null) return state.slimModelType;
        return resolveDetectedSlimModel(skin, loadSkinImage(skin));
    }

    /**
     * The manual slimModelType choice is used unless modelTypeAuto is set.
     */
    public boolean resolveModelTypeForRendering(SkinPreset skin) {
        if (skin == null) return state.slimModelType;
        return state.modelTypeAuto ? resolveAutoSlimModel(skin) : state.slimModelType;
    }

    /**
     * A non-null preset answers from its own slim flag, so the image is only examined when skin is
     * null; then it must be loaded without error and pass the skin check before detection runs,
     * and anything else counts as classic.
     */
    public boolean resolveDetectedSlimModel(SkinPreset skin, Image image) {
        if (skin != null) return skin.slim();
        return image != null && !image.isError() && SkinHelper.isSkin(image) && WardrobeSkinModelDetector.detectSlimModel(image);
    }

    /**
     * A preset named Hunter whose slim flag is false gives "Hunter (" followed by the
     * ui.wardrobe.model.classic translation and ")".
     */
    public String formatWardrobeSkinName(SkinPreset skin) {
        if (skin == null) return "";
        return skin.name() + " (" + (resolveDetectedSlimModel(skin, loadSkinImage(skin))
                ? host.tr("ui.wardrobe.model.slim")
                : host.tr("ui.wardrobe.model.classic")) + ")";
    }

    /**
     * Candidates are non-custom skins with a non-blank resource path, and with none the library's
     * Steve image is returned. Example: with three candidates and no remembered id, nextInt(3)
     * picks one and stores its id, so later calls match it in the first filter and make no new
     * random pick unless that skin leaves the list.
     */
    private Image defaultFallbackImage() {
        List<SkinPreset> builtInSkins = state.skins.stream()
                .filter(skin -> !skin.custom())
                .filter(skin -> skin.resourcePath() != null && !skin.resourcePath().isBlank())
                .toList();
        if (builtInSkins.isEmpty()) return SkinCanvas.STEVE;

        // Reuse the previously chosen fallback, otherwise pick a random built-in skin and remember it
        SkinPreset fallbackSkin = builtInSkins.stream()
                .filter(skin -> Objects.equals(skin.id(), state.fallbackSkinId))
                .findFirst()
                .orElseGet(() -> {
                    SkinPreset selected = builtInSkins.get(
                            ThreadLocalRandom.current().nextInt(builtInSkins.size()));
                    state.fallbackSkinId = selected.id();
                    return selected;
                });
        // The fallback image comes from the UI kit's asset loader, not the system class loader
        // used in loadSkinImage.
        return state.imageCache.computeIfAbsent(
                fallbackSkin.id(),
                ignored -> host.uiKit().assetImage(fallbackSkin.resourcePath()));
    }

    /**
     * Supplies the UI kit used for asset images and the tr lookup used for model labels.
     */
    public interface Host extends UiKitProvider, TranslationProvider {
    }
}
