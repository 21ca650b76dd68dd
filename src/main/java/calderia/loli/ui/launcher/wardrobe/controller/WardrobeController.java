/*
 * Creates the wardrobe sub-controllers around one shared WardrobeState and connects them; it also
 * serves as their host, passing calls on to its own host or to the right sub-controller.
 * Remote-skin coordination is built first because sync, the resolver, actions and cards all take
 * it. Card rendering is deferred: a request while the page is hidden only sets a pending flag.
 * Pending cards are then rendered by an idle timer or when the page becomes visible, and each of
 * those renders is followed by a selection refresh.
 */
package calderia.loli.ui.launcher.wardrobe.controller;

import javafx.animation.PauseTransition;
import javafx.stage.Window;
import javafx.util.Duration;

import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.callbacks.ExceptionSummaryProvider;
import calderia.loli.ui.launcher.wardrobe.card.WardrobeCardFactory;
import calderia.loli.ui.launcher.wardrobe.card.WardrobeCardImageStore;
import calderia.loli.ui.launcher.wardrobe.card.WardrobeCardPreviewRenderer;
import calderia.loli.ui.launcher.wardrobe.data.WardrobeBuiltInSkinLoader;
import calderia.loli.ui.launcher.wardrobe.model.SkinPreset;
import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;

public final class WardrobeController implements WardrobeRemoteSkinSync.Host, WardrobeSkinActions.Host {

    public interface Host extends WardrobeCardFactory.Host, WardrobeCards.Host, WardrobeSelection.Host,
        WardrobeSkinResolver.Host, WardrobeBuiltInSkinLoader.Host, ExceptionSummaryProvider {
        Window ownerWindow();

        @Override
        void refreshModelTypeButtons();

        @Override
        void setStatus(String message, boolean error);
    }

    private final Host host;
    private final WardrobeState state;
    /**
     * Starts false, and cardsPending starts true, so the first visible switch or idle prewarm
     * always renders.
     */
    private boolean pageVisible;
    private boolean cardsPending = true;
    private final WardrobeBuiltInSkins builtInSkins;
    private final WardrobeRemoteSkinCoordinator remoteSkinCoordinator;
    private final WardrobeRemoteSkinSync remoteSkinSync;
    private final WardrobeSkinActions actionController;
    private final WardrobeSkinResolver skinResolver;
    private final WardrobeSelection selectionController;
    private final WardrobeCards cardsController;

    public WardrobeController(Host host, WardrobeState state, int cardWidth, int cardHeight) {
        this.host = host;
        this.state = state;
        // The coordinator gets this::refreshRemoteSkins as a callback; that method uses
        // remoteSkinSync, which is assigned on the next line, so the callback should not run
        // during construction.
        this.remoteSkinCoordinator = new WardrobeRemoteSkinCoordinator(
            state,
            host::tr,
            host::summarizeException,
            host::setStatus,
            this::refreshRemoteSkins
        );
        this.remoteSkinSync = new WardrobeRemoteSkinSync(this, state, this.remoteSkinCoordinator);
        this.skinResolver = new WardrobeSkinResolver(host, state, this.remoteSkinCoordinator);
        this.selectionController = new WardrobeSelection(host, state, this.skinResolver);
        this.actionController = new WardrobeSkinActions(this, this.remoteSkinCoordinator);
        // The renderer writes into state.cardPreviewCache, so every card built by this controller
        // shares one preview cache; the resolver's image and slim-detection methods serve as the
        // two interfaces it needs.
        WardrobeCardPreviewRenderer cardPreviewRenderer = new WardrobeCardPreviewRenderer(
            state.cardPreviewCache,
            this.skinResolver::loadSkinImage,
            this.skinResolver::resolveDetectedSlimModel
        );
        WardrobeCardFactory cardFactory = new WardrobeCardFactory(host, cardPreviewRenderer, cardWidth, cardHeight);
        this.cardsController = new WardrobeCards(
            host,
            state,
            cardFactory,
            this.remoteSkinCoordinator,
            this.skinResolver,
            this.actionController
        );
        WardrobeBuiltInSkinLoader builtInSkinLoader = new WardrobeBuiltInSkinLoader(host);
        this.builtInSkins = new WardrobeBuiltInSkins(state, builtInSkinLoader, host::tr);
    }

    public void initializeBuiltInSkins() {
        // 在后台预取卡片图片缓存，不阻塞当前线程。
        WardrobeCardImageStore.prefetchInBackground();
        // Built-in skins are added only if the skin list is empty, so a second call adds nothing.
        this.builtInSkins.initialize();
    }

    public void setModelType(boolean slim) {
        this.selectionController.setModelType(slim);
    }

    @Override
    public void clearRemoteSkins() {
        // Only empties the remote list and the active id; the cards are not rebuilt here.
        this.state.remoteSkins.clear();
        this.state.activeRemoteSkinId = null;
    }

    @Override
    public void populateCards() {
        // 衣柜页不可见时只标记待渲染，等空闲预热或切换到衣柜页时再渲染。
        if (!this.pageVisible) {
            this.cardsPending = true;
            return;
        }
        // When the page is visible, cards render at once without clearing cardsPending or
        // refreshing the selection, unlike the deferred paths.
        this.cardsController.populateCards();
    }

    /**
     * 在空闲时预热衣柜卡片：页面不可见且有待渲染卡片时，延迟 2 秒后渲染。
     */
    public void prewarmCardsWhenIdle() {
        // Each call that passes this check starts its own timer, but only the first timer to fire
        // renders, because it clears cardsPending.
        if (!this.cardsPending || this.pageVisible) {
            return;
        }
        PauseTransition idle = new PauseTransition(Duration.seconds(2));
        idle.setOnFinished(e -> {
            // Checked again because the page may have become visible during the 2 seconds, in
            // which case setPageVisible has already rendered and cleared the flag.
            if (this.cardsPending && !this.pageVisible) {
                this.cardsPending = false;
                this.cardsController.populateCards();
                this.selectionController.refreshSelection();
            }
        });
        idle.play();
    }

    /**
     * 更新衣柜页的可见状态。变为可见且有待渲染卡片时立即执行 populateCards
     * （如果先前已被空闲预热渲染过就直接跳过）。
     */
    public void setPageVisible(boolean visible) {
        // Hiding the page only records the flag; the flag is cleared before rendering, so a
        // prewarm timer firing later finds nothing pending.
        this.pageVisible = visible;
        if (visible && this.cardsPending) {
            this.cardsPending = false;
            this.cardsController.populateCards();
            this.selectionController.refreshSelection();
        }
    }

    @Override
    public void refreshSelection() {
        this.selectionController.refreshSelection();
    }

    public void refreshRemoteSkins() {
        // A plain refresh passes no fallback status and no error flag to the sync.
        refreshRemoteSkins(null, false);
    }

    @Override
    public void refreshRemoteSkins(String fallbackStatus, boolean error) {
        this.remoteSkinSync.refresh(fallbackStatus, error);
    }

    @Override
    public Account resolveAccount() {
        return this.host.resolveAccount();
    }

    @Override
    public Window ownerWindow() {
        return this.host.ownerWindow();
    }

    @Override
    public String tr(String key, Object... args) {
        return this.host.tr(key, args);
    }

    @Override
    public String summarizeException(Exception e) {
        return this.host.summarizeException(e);
    }

    @Override
    public void setStatus(String message, boolean error) {
        this.host.setStatus(message, error);
    }

    @Override
    public void syncModelTypeFromSkin(SkinPreset skin, boolean forceAuto) {
        this.selectionController.syncModelTypeFromSkin(skin, forceAuto);
    }

    @Override
    public void applySkinToPreview(SkinPreset skin) {
        this.selectionController.applySkinToPreview(skin);
    }

    @Override
    public String formatWardrobeSkinName(SkinPreset skin) {
        return this.skinResolver.formatWardrobeSkinName(skin);
    }

    @Override
    public void removeSkinFromCaches(String id) {
        this.selectionController.removeSkinFromCaches(id);
    }

    @Override
    public String resolvedSkinId() {
        return this.selectionController.resolvedSkinId();
    }

    @Override
    public void setResolvedSkinId(String id) {
        this.selectionController.setResolvedSkinId(id);
    }
}
