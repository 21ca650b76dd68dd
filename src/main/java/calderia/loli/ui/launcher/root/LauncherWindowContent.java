/*
 * Assembles the launcher's main window and serves as the one host object that every sub-view and
 * controller receives and calls back through. The constructor builds shared theme helpers and the
 * views and controllers over their state objects, then the root view, registers all pages and
 * opens the launch page. Most host methods forward to the component that owns the behaviour, so
 * cross-component requests such as wardrobe refreshes or launch summary updates pass through here.
 * The last known window size is kept between render calls, and launch options live in the shared
 * Launcher static fields, which this class fills lazily and edits.
 */
package calderia.loli.ui.launcher.root;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.launcher.update.modpack.ModpackSynchronizer;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.java.model.JavaRuntime;
import calderia.loli.minecraft.launch.Launcher;
import calderia.loli.minecraft.launch.options.LaunchOptions;
import calderia.loli.minecraft.launch.options.MemoryRange;
import calderia.loli.minecraft.launch.options.QuickPlay;
import calderia.loli.minecraft.server.ServerPing;
import calderia.loli.minecraft.server.ServerStatus;
import calderia.loli.ui.launcher.accounts.managed.ManagedAccountAccess;
import calderia.loli.ui.launcher.accounts.managed.ManagedAccountSignOut;
import calderia.loli.ui.launcher.accounts.onboarding.AccountOnboarding;
import calderia.loli.ui.launcher.accounts.state.AccountsState;
import calderia.loli.ui.launcher.accounts.view.AccountsView;
import calderia.loli.ui.launcher.callbacks.ExceptionSummaryProvider;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.launch.flow.LaunchFlow;
import calderia.loli.ui.launcher.launch.state.LaunchState;
import calderia.loli.ui.launcher.launch.view.LaunchSummary;
import calderia.loli.ui.launcher.launch.view.LaunchView;
import calderia.loli.ui.launcher.logs.LogShareButton;
import calderia.loli.ui.launcher.mods.state.OptionalModsState;
import calderia.loli.ui.launcher.mods.view.OptionalModsView;
import calderia.loli.ui.launcher.navigation.LauncherNavigationFactory;
import calderia.loli.ui.launcher.navigation.LauncherPageFactory;
import calderia.loli.ui.launcher.navigation.PageNavigator;
import calderia.loli.ui.launcher.page.Page;
import calderia.loli.ui.launcher.page.PageChrome;
import calderia.loli.ui.launcher.settings.state.SettingsState;
import calderia.loli.ui.launcher.settings.view.SettingsView;
import calderia.loli.ui.launcher.shell.ShellContent;
import calderia.loli.ui.launcher.wardrobe.controller.WardrobeController;
import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;
import calderia.loli.ui.launcher.wardrobe.view.WardrobeView;
import calderia.loli.ui.theme.ColorStyle;
import calderia.loli.ui.theme.LauncherTheme;
import calderia.loli.utils.BackgroundTaskSupport;
import calderia.loli.utils.Translation;
import calderia.loli.utils.containers.Switchable;

public class LauncherWindowContent
        implements ShellContent,
        LaunchSummary.Host,
        UiKitProvider,
        TranslationProvider,
        ExceptionSummaryProvider,
        PageNavigator.Host,
        OptionalModsView.Host,
        SettingsView.Host,
        ManagedAccountAccess.Host,
        ManagedAccountSignOut.Host,
        AccountsView.Host,
        AccountOnboarding.Host,
        LaunchView.Host,
        LaunchFlow.Host,
        WardrobeView.Host,
        WardrobeController.Host {
    private static final int SIDEBAR_WIDTH = LauncherTheme.SIDEBAR_WIDTH;
    private static final Color TITLE_COLOR = LauncherTheme.TITLE_TEXT;
    private static final Color BODY_COLOR = LauncherTheme.BODY_TEXT;
    private static final double LAUNCH_BACKGROUND_IMAGE_OPACITY = LauncherTheme.LAUNCH_BACKGROUND_IMAGE_OPACITY;
    /**
     * Preview dimensions go only to the view; the card dimensions below go to both the view and
     * the controller, so the two agree on card size.
     */
    private static final double WARDROBE_PREVIEW_WIDTH = 260;
    private static final double WARDROBE_PREVIEW_HEIGHT = 320;
    private static final int WARDROBE_CARD_WIDTH = 166;
    private static final int WARDROBE_CARD_HEIGHT = 176;
    private final LauncherRootView rootView;
    private final LauncherUiKit uiKit;
    private final LauncherNavigationFactory navigationFactory;
    private final LauncherPageFactory pageFactory;
    private final PageChrome pageChrome;
    /**
     * Field initializers run before the constructor body, so each state object exists before the
     * view or controller that is given it.
     */
    private final LaunchState launchState = new LaunchState();
    private final LaunchView launchUi;
    private final LaunchSummary launchOverview;
    private final LogShareButton logShareButton;
    private final PageNavigator pageNavigator;
    private final AccountsState accountsState = new AccountsState();
    private final AccountsView accountsUi;
    private final AccountOnboarding accountsOnboarding;
    private final OptionalModsState optionalModsState = new OptionalModsState();
    private final OptionalModsView optionalModsView;
    private final SettingsState settingsState = new SettingsState();
    private final SettingsView settingsUi;
    private final ManagedAccountAccess managedAccounts;
    private final ManagedAccountSignOut accountActions;
    private final LaunchFlow launchFlow;
    private final WardrobeState wardrobeState = new WardrobeState();
    private final WardrobeView wardrobeUi;
    private final WardrobeController wardrobeController;
    /**
     * Last positive width and height seen by render; zero until a sized render call, in which case
     * the layout uses its minimum box.
     */
    private int renderedWidth;
    private int renderedHeight;
    /**
     * One debouncer serves every config save request from all components, so rapid setting changes
     * lead to a single save.
     */
    private final LauncherConfigSaveDebouncer configSaveDebouncer = new LauncherConfigSaveDebouncer();

    public LauncherWindowContent() {
        // Sets the global color style before any component below is constructed.
        applyLaurelTheme();
        this.uiKit = new LauncherUiKit(TITLE_COLOR, BODY_COLOR);
        this.navigationFactory = new LauncherNavigationFactory(this.uiKit, TITLE_COLOR, SIDEBAR_WIDTH);
        this.pageChrome = new PageChrome(this.uiKit, LAUNCH_BACKGROUND_IMAGE_OPACITY);
        // this::tr is passed as a callback, so each translation is looked up when the factory
        // calls it, not here.
        this.pageFactory = new LauncherPageFactory(this.pageChrome, this.uiKit, this::tr);
        // The share button gets a narrow host built for it rather than this whole object.
        this.logShareButton = new LogShareButton(createLogShareHost());
        this.launchUi = new LaunchView(this, this.launchState, BODY_COLOR, SIDEBAR_WIDTH);
        // Page.LAUNCH is given here, and is also activated explicitly once all pages are
        // registered.
        this.pageNavigator = new PageNavigator(this, Page.LAUNCH);
        this.accountsUi = new AccountsView(this, this.accountsState);
        this.accountsOnboarding = new AccountOnboarding(this);
        this.optionalModsView = new OptionalModsView(this, this.optionalModsState, BODY_COLOR);
        this.settingsUi = new SettingsView(this, this.settingsState);
        this.launchOverview = new LaunchSummary(this, this.launchState);
        this.managedAccounts = new ManagedAccountAccess(this);
        this.accountActions = new ManagedAccountSignOut(this);
        this.launchFlow = new LaunchFlow(this, this.launchState);
        this.wardrobeUi = new WardrobeView(
                this,
                this.wardrobeState,
                WARDROBE_PREVIEW_WIDTH,
                WARDROBE_PREVIEW_HEIGHT,
                WARDROBE_CARD_WIDTH,
                WARDROBE_CARD_HEIGHT
        );
        this.wardrobeController = new WardrobeController(this, this.wardrobeState, WARDROBE_CARD_WIDTH, WARDROBE_CARD_HEIGHT);
        this.wardrobeController.initializeBuiltInSkins();
        // The root view is created after every view exists, because registerAll below calls
        // buildPage, which asks each view for its page.
        this.rootView = new LauncherRootView(this.navigationFactory, this.pageChrome);
        LauncherPageRegistrar.registerAll(this.rootView, this.navigationFactory, this.pageNavigator, this::buildPage);

        // The first backdrop is applied without animation.
        this.pageChrome.updateBackdrop(false);
        // Activated only after registerAll has given the navigator each page's button and view.
        this.pageNavigator.activate(Page.LAUNCH);
        this.wardrobeController.prewarmCardsWhenIdle();
    }

    /**
     * Share status messages are shown in the launch view's side message area, not in a separate
     * label.
     */
    private LogShareButton.Host createLogShareHost() {
        return new LogShareButton.Host() {
            @Override
            public LauncherUiKit uiKit() {
                return LauncherWindowContent.this.uiKit;
            }

            @Override
            public Color launcherTextColor() {
                // Read on every call, so the text color follows whatever color style is current at
                // that moment.
                return UISettings.colorStyle.getSwitch().text;
            }

            @Override
            public String tr(String key, Object... args) {
                return LauncherWindowContent.this.tr(key, args);
            }

            @Override
            public void setShareStatus(String text, boolean error) {
                LauncherWindowContent.this.launchUi.setLaunchSideMessage(text, error);
            }
        };
    }

    /**
     * Called once per page by LauncherPageRegistrar. The switch expression must be exhaustive over
     * Page, so a new Page constant needs a case here or the code won't compile.
     */
    private Parent buildPage(Page page) {
        return switch (page) {
            case LAUNCH -> this.launchUi.buildPage();
            case ACCOUNTS -> this.pageFactory.buildAccountsPage(this.accountsUi.buildOverview());
            case MODS -> this.pageFactory.buildModsPage(this.optionalModsView.buildOverview());
            case WARDROBE -> {
                Parent wardrobePage = this.pageFactory.buildWardrobePage(this.wardrobeUi.buildOverview());
                // The preview animation is bound to the wrapped page node, not to the bare
                // overview.
                this.wardrobeUi.bindPreviewAnimationTo(wardrobePage);
                yield wardrobePage;
            }
            case SETTINGS -> this.settingsUi.buildPage();
        };
    }

    /**
     * May return null before the root is shown in a scene.
     */
    @Override
    public Window ownerWindow() {
        return this.rootView.ownerWindow();
    }

    @Override
    public void clearWardrobeRemoteSkins() {
        this.wardrobeController.clearRemoteSkins();
    }

    @Override
    public void populateAccounts() {
        this.accountsUi.populateAccounts();
    }

    @Override
    public void refreshLaunchSummary() {
        this.launchOverview.refreshSummary();
    }

    @Override
    public void refreshWardrobeSelection() {
        this.wardrobeController.refreshSelection();
    }

    @Override
    public void populateWardrobeCards() {
        this.wardrobeController.populateCards();
    }

    @Override
    public void setWardrobePageVisible(boolean visible) {
        this.wardrobeController.setPageVisible(visible);
    }

    @Override
    public void setAccountsFeedback(String text, boolean error) {
        // Writes to the feedback label held in the shared accounts state.
        uiKit.setMessage(this.accountsState.feedbackLabel, text, error);
    }

    /**
     * The three checks are independent. Leaving the wardrobe for another page resets its preview,
     * and WARDROBE to WARDROBE does not. Entering mods reloads the optional mods, and entering
     * launch starts an async build status refresh. For example, WARDROBE to MODS both resets the
     * preview and refreshes mods.
     */
    @Override
    public void onPageSwitch(Page previousPage, Page nextPage) {
        if (previousPage == Page.WARDROBE && nextPage != Page.WARDROBE) {
            this.wardrobeUi.resetPreviewToDefault();
        }
        if (nextPage == Page.MODS) {
            this.optionalModsView.refresh();
        }
        if (nextPage == Page.LAUNCH) {
            this.launchOverview.refreshBuildStatusAsync();
        }
    }

    @Override
    public void showDiscordAccountSignIn() {
        // Clears stale accounts feedback before showing the sign-in step, then activates the
        // accounts page so it opens on that step.
        setAccountsFeedback("", false);
        this.accountsOnboarding.showDiscordSignIn();
        this.accountsUi.showOnboarding();
        this.pageNavigator.activate(Page.ACCOUNTS);
    }

    @Override
    public void showInitialMinecraftUsername(Account account, String suggestedUsername) {
        // Unlike the sign-in path, existing accounts feedback is left as it is.
        this.accountsOnboarding.requestInitialMinecraftUsername(account, suggestedUsername);
        this.accountsUi.showOnboarding();
        this.pageNavigator.activate(Page.ACCOUNTS);
    }

    @Override
    public Parent accountOnboardingContent() {
        return this.accountsOnboarding.content();
    }

    /**
     * Signs out first, then returns the accounts page to the sign-in step; unlike
     * showDiscordAccountSignIn it neither clears feedback nor switches page.
     */
    @Override
    public void signOutManagedAccount() {
        this.accountActions.signOutManagedAccount();
        this.accountsOnboarding.showDiscordSignIn();
        this.accountsUi.showOnboarding();
    }

    @Override
    public void refreshRemoteWardrobeSkins() {
        this.wardrobeController.refreshRemoteSkins();
    }

    /**
     * Forwards to the same controller call as clearWardrobeRemoteSkins.
     */
    @Override
    public void clearRemoteWardrobeSkins() {
        this.wardrobeController.clearRemoteSkins();
    }

    @Override
    public LauncherUiKit uiKit() {
        return this.uiKit;
    }

    /**
     * Falls back to the simple class name when the message is null or blank, so for example an
     * IllegalStateException built without a message yields "IllegalStateException".
     */
    @Override
    public String summarizeException(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank()
                ? exception.getClass().getSimpleName()
                : message;
    }

    /**
     * Changes the shared UISettings style for every reader, and marks the policy CUSTOM.
     */
    private void applyLaurelTheme() {
        UISettings.colorStyle.set(ColorStyle.laurel);
        UISettings.colorStyle.policy = ColorStyle.Policy.CUSTOM;
    }

    /**
     * Not called by the constructor, so the owner calls it once the content exists; the account
     * access flow is started before the launcher update check.
     */
    public void beginStartupAccessFlow() {
        managedAccounts.beginStartupAccessFlow();
        launchFlow.beginLauncherUpdateCheck();
    }

    @Override
    public void setActionButtonInteractive(AnchorPane button, boolean interactive, double opacity) {
        // Null buttons are ignored.
        if (button == null) {
            return;
        }
        button.setDisable(!interactive);
        // Mouse transparency and the default cursor are set together with disable, so an inactive
        // button neither takes clicks nor looks clickable; opacity is applied in both states.
        button.setMouseTransparent(!interactive);
        button.setCursor(interactive ? Cursor.HAND : Cursor.DEFAULT);
        button.setOpacity(opacity);
    }

    @Override
    public void persistLauncherConfigAsync() {
        // Goes through the debouncer, so calls within 420 ms of each other lead to one background
        // save.
        configSaveDebouncer.requestSave();
    }

    @Override
    public void refreshAccountsSummary() {
        this.accountsUi.refreshSummary();
    }

    @Override
    public String describeMemory(Switchable<MemoryRange> memoryRange) {
        return this.settingsUi.describeMemory(memoryRange);
    }

    @Override
    public String describeRuntime(Switchable<JavaRuntime> runtime) {
        return this.settingsUi.describeRuntime(runtime);
    }

    @Override
    public void setActiveLauncherAccount(Account account) {
        // Stores only the account's identifier in the shared Launcher field; a null account clears
        // it.
        Launcher.account = account == null ? null : account.identifier();
    }

    @Override
    public Account resolveAccount() {
        return managedAccounts.resolveAccount();
    }

    @Override
    public void refreshLaunchActionAvailability() {
        this.launchFlow.updateLaunchActionAvailability();
    }

    @Override
    public void setBuildStatusMessage(String text, boolean warning) {
        this.launchUi.setLaunchBuildStatusMessage(text, warning);
    }

    @Override
    public LaunchOptions currentLaunchOptions() {
        // Lazily fills the shared Launcher.options from LaunchOptions.copyOf(defaultOptions) on
        // first use; later calls return that same object, so callers edit it in place.
        if (Launcher.options == null) {
            Launcher.options = LaunchOptions.copyOf(LaunchOptions.defaultOptions);
        }
        return Launcher.options;
    }

    @Override
    public String tr(String key, Object... args) {
        // Uses the single-argument Translation.get when args is null or empty, and the varargs
        // form otherwise.
        return args == null || args.length == 0
                ? Translation.get(key)
                : Translation.get(key, args);
    }

    @Override
    public Parent render(int width, int height, boolean redrawAll) {
        // Non-positive sizes keep the last known dimension: render(0, 600, ...) after render(1000,
        // 700, ...) lays out 1000 by 600.
        if (width > 0) {
            this.renderedWidth = width;
        }
        if (height > 0) {
            this.renderedHeight = height;
        }

        LauncherRootLayout.AppliedLayout appliedLayout = this.rootView.applyLayout(
                SIDEBAR_WIDTH,
                this.renderedWidth,
                this.renderedHeight
        );
        // The launch button is scaled from the size the layout actually used, including its
        // fallback box.
        this.launchUi.updateLaunchButtonScale(appliedLayout.effectiveWidth(), appliedLayout.effectiveHeight());
        return this.rootView.root();
    }

    @Override
    public PageChrome pageChrome() {
        return this.pageChrome;
    }

    @Override
    public void updateBackdrop(boolean animate) {
        this.pageChrome.updateBackdrop(animate);
    }

    @Override
    public void ensureBackdropTimelineRunning() {
        this.pageChrome.ensureBackdropTimelineRunning();
    }

    @Override
    public AnchorPane createShareActionButton() {
        return this.logShareButton.createShareActionButton();
    }

    @Override
    public boolean joinsServerOnLaunch() {
        QuickPlay quickPlay = this.currentLaunchOptions().quickPlay;
        // True only when quick play is set and its type is multiplayer.
        return quickPlay != null && quickPlay.type() == QuickPlay.Type.MULTIPLAYER;
    }

    @Override
    public void setJoinServerOnLaunch(boolean joinServer) {
        // Replaces quick play with a multiplayer target for the fixed server host, or with none,
        // then schedules a debounced config save.
        this.currentLaunchOptions().quickPlay = joinServer
                ? QuickPlay.multiplayer(QuickPlay.Multiplayer.of("play.launcher.example"))
                : QuickPlay.none();
        this.persistLauncherConfigAsync();
    }

    @Override
    public void refreshServerStatusAsync() {
        // The ping runs on a daemon task and hands its result to the FX thread through
        // Platform.runLater, because the view is updated there.
        BackgroundTaskSupport.startDaemon("server-status-ping", () -> {
            ServerStatus status = ServerPing.query("play.launcher.example");
            // The same host string appears in setJoinServerOnLaunch; both must change together.
            Platform.runLater(() -> this.launchUi.setServerStatus(status));
        });
    }

    @Override
    public void onLaunchRequested() {
        this.launchFlow.launchSelectedProfile();
    }

    @Override
    public void onLaunchCancelRequested() {
        this.launchFlow.requestLaunchCancel();
    }

    @Override
    public void onStopGameRequested() {
        this.launchFlow.stopRunningGame();
    }

    @Override
    public void setLaunchFeedback(String text, boolean error) {
        this.launchUi.setLaunchFeedback(text, error);
    }

    @Override
    public String resolveIdleLaunchFeedback(String blockedReason) {
        return this.launchUi.resolveIdleLaunchFeedback(blockedReason);
    }

    @Override
    public void refreshLaunchActionButtonStyle() {
        this.launchUi.refreshLaunchActionButtonStyle();
    }

    @Override
    public void refreshBuildStatusAsync() {
        // Same refresh that onPageSwitch starts on entering the launch page.
        this.launchOverview.refreshBuildStatusAsync();
    }

    @Override
    public void updateBuildStatusSummary(ModpackSynchronizer.BuildStatus status) {
        this.launchOverview.updateBuildStatusSummary(status);
    }

    @Override
    public void refreshOptionalMods() {
        this.optionalModsView.refresh();
    }

    @Override
    public void setActivePage(Page page) {
        // The sidebar buttons call this same navigator, so programmatic and clicked navigation
        // follow one path.
        this.pageNavigator.activate(page);
    }

    @Override
    public void replaceManagedAccount(Account previousAccount, Account nextAccount) {
        // Managed account storage, replacement and session handling are delegated to
        // ManagedAccountAccess.
        managedAccounts.replaceManagedAccount(previousAccount, nextAccount);
    }

    @Override
    public void storeManagedAccount(Account account) {
        managedAccounts.storeManagedAccount(account);
    }

    @Override
    public boolean shouldInvalidateManagedSession(Exception exception) {
        return managedAccounts.shouldInvalidateManagedSession(exception);
    }

    @Override
    public Account clearManagedAccountSession(Account account) {
        return managedAccounts.clearManagedAccountSession(account);
    }

    @Override
    public void setWardrobeModelType(boolean slim) {
        // Model type changes go to the controller, while refreshModelTypeButtons and
        // refreshGridLayout below go to the view.
        this.wardrobeController.setModelType(slim);
    }

    @Override
    public void refreshModelTypeButtons() {
        this.wardrobeUi.refreshModelTypeButtons();
    }

    @Override
    public void refreshGridLayout() {
        this.wardrobeUi.refreshGridLayout();
    }

    @Override
    public void setStatus(String text, boolean error) {
        // This status goes to the wardrobe view, not to the launch view's feedback.
        this.wardrobeUi.setStatus(text, error);
    }
}
