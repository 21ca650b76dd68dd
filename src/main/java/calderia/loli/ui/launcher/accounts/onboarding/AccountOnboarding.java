/*
 * Runs the in-launcher account linking flow inside one VBox, whose children are replaced wholesale
 * for each step: sign-in prompt, waiting for the browser, failure with retry, and an optional
 * nickname choice. Network work runs on daemon threads, and results come back through
 * Platform.runLater. Each background task captures the current flowGeneration and drops its result
 * once that counter has moved on. The counter moves on when the user cancels, retries, saves or
 * finishes. The finished account is handed to the Host, which stores it and refreshes the accounts
 * and launch views.
 */
package calderia.loli.ui.launcher.accounts.onboarding;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.minecraft.auth.discord.DiscordLauncherAuthenticator;
import calderia.loli.ui.launcher.callbacks.ActionButtonInteractivitySetter;
import calderia.loli.ui.launcher.callbacks.ExceptionSummaryProvider;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.theme.LauncherTheme;
import calderia.loli.utils.BackgroundTaskSupport;

public final class AccountOnboarding {
    private static final double CONTENT_WIDTH = 560;
    private static final double PROGRESS_WIDTH = 420;

    private final Host host;
    private final LauncherUiKit uiKit;
    private final VBox root = new VBox(14);
    private final DiscordLauncherAuthenticator authenticator = new DiscordLauncherAuthenticator();
    /**
     * Thread running the current Discord login, kept only so cancelActiveLogin can interrupt it;
     * cleared on the FX thread once that login reports back.
     */
    private Thread activeLoginThread;
    /**
     * Authorization URL of the current login attempt; null until the authenticator reports it, and
     * while it is null the reopen button stays disabled.
     */
    private String authorizationUrl;
    // Bumped whenever a flow is superseded so stale background callbacks are ignored.
    private int flowGeneration;

    public AccountOnboarding(Host host) {
        this.host = host;
        this.uiKit = host.uiKit();
        this.root.setAlignment(Pos.TOP_LEFT);
        this.root.setMaxWidth(CONTENT_WIDTH);
    }

    /**
     * Builds the first step lazily: the sign-in prompt is shown only on the first call, when root
     * is still empty, so later calls keep whichever step is current.
     */
    public Parent content() {
        if (this.root.getChildren().isEmpty()) {
            showDiscordSignIn();
        }
        return this.root;
    }

    /**
     * Cancels any running login and shows the first step; relink wording is chosen when the host
     * already resolves an account, and the initial wording when it returns null.
     */
    public void showDiscordSignIn() {
        cancelActiveLogin();
        boolean relinkMode = this.host.resolveAccount() != null;
        this.authorizationUrl = null;

        Label description = this.uiKit.paragraph(this.host.tr(relinkMode
                ? "ui.onboarding.discord.description.relink"
                : "ui.onboarding.discord.description.initial"));
        configureBodyText(description);

        Label privacy = this.uiKit.secondaryLabel(this.host.tr("ui.onboarding.discord.intro"));
        configureBodyText(privacy);
        privacy.setTextFill(LauncherTheme.TITLE_TEXT);

        AnchorPane continueButton = actionButton(this.host.tr(relinkMode
                ? "ui.onboarding.discord.confirm"
                : "ui.onboarding.discord.continue"), false, 280);
        LauncherButtons.bindStyledButtonClick(continueButton, event -> beginDiscordLogin());

        showStep(
                this.host.tr(relinkMode ? "ui.onboarding.discord.title.relink" : "ui.onboarding.discord.title"),
                description,
                privacy,
                new HBox(continueButton)
        );
    }

    /**
     * Entry point for jumping straight to the nickname step; the running login is cancelled first
     * so its late result cannot replace this step.
     */
    public void requestInitialMinecraftUsername(Account account, String suggestedUsername) {
        cancelActiveLogin();
        showNicknameStep(account, suggestedUsername);
    }

    /**
     * cancelActiveLogin already bumps the generation, and the extra increment here gives this
     * attempt its own number, so callbacks from any earlier attempt fail the equality checks
     * below.
     */
    private void beginDiscordLogin() {
        cancelActiveLogin();

        int generation = ++this.flowGeneration;
        // A retry starts with reopen disabled until this attempt's URL arrives.
        this.authorizationUrl = null;
        showWaitingStep();
        this.activeLoginThread = BackgroundTaskSupport.startDaemon("discord-onboarding", () -> {
            try {
                // auth runs on the background thread and returns the account only after the login
                // completes; the URL callback is marshalled to the FX thread and rebuilds the
                // waiting step so the reopen button becomes enabled.
                Account account = this.authenticator.auth(url -> Platform.runLater(() -> {
                    if (generation != this.flowGeneration) {
                        return;
                    }
                    this.authorizationUrl = url;
                    showWaitingStep();
                }));
                Platform.runLater(() -> {
                    if (generation != this.flowGeneration) {
                        return;
                    }
                    this.activeLoginThread = null;
                    registerManagedAccount(account);
                });
            } catch (Exception exception) {
                Platform.runLater(() -> {
                    if (generation != this.flowGeneration) {
                        return;
                    }
                    this.activeLoginThread = null;
                    showLoginFailure(exception);
                });
            }
        });
    }

    /**
     * Rebuilt from scratch each time it is shown, so the reopen button's enabled state always
     * matches authorizationUrl; cancel routes back to showDiscordSignIn, which cancels the login.
     */
    private void showWaitingStep() {
        Label description = this.uiKit.paragraph(this.host.tr("ui.onboarding.discord.waiting.description"));
        configureBodyText(description);

        ProgressBar progressBar = progressBar();
        progressBar.setManaged(true);
        progressBar.setVisible(true);

        AnchorPane reopenButton = actionButton(this.host.tr("ui.onboarding.discord.reopen"), false, 230);
        // Disabled at opacity 0.55 until a URL exists, and fully opaque and clickable once it
        // arrives.
        this.host.setActionButtonInteractive(reopenButton, this.authorizationUrl != null, this.authorizationUrl == null ? 0.55 : 1.0);
        LauncherButtons.bindStyledButtonClick(reopenButton, event -> reopenDiscord());

        AnchorPane cancelButton = actionButton(this.host.tr("ui.onboarding.discord.cancel"), true, 150);
        LauncherButtons.bindStyledButtonClick(cancelButton, event -> showDiscordSignIn());

        HBox actions = new HBox(10, reopenButton, cancelButton);
        actions.setAlignment(Pos.CENTER_LEFT);

        showStep(this.host.tr("ui.onboarding.discord.waiting.title"), description, progressBar, actions);
    }

    /**
     * A null or blank URL is ignored; a browser failure is reported in the accounts feedback line
     * rather than as a new step, so the waiting screen stays in place.
     */
    private void reopenDiscord() {
        if (this.authorizationUrl == null || this.authorizationUrl.isBlank()) {
            return;
        }
        try {
            this.authenticator.openAuthorization(this.authorizationUrl);
        } catch (Exception exception) {
            this.host.setAccountsFeedback(this.host.tr("ui.onboarding.discord.browser_failed", this.host.summarizeException(exception)), true);
        }
    }

    /**
     * Shows the summarized exception in the close style's major colour; retry starts a completely
     * new login with a new generation.
     */
    private void showLoginFailure(Exception exception) {
        Label description = this.uiKit.paragraph(this.host.tr("ui.onboarding.discord.failed", this.host.summarizeException(exception)));
        configureBodyText(description);
        description.setTextFill(UISettings.colorStyle.getSwitch().close.major());

        AnchorPane retryButton = actionButton(this.host.tr("ui.onboarding.discord.retry"), false, 220);
        LauncherButtons.bindStyledButtonClick(retryButton, event -> beginDiscordLogin());

        showStep(this.host.tr("ui.onboarding.discord.failed.title"), description, new HBox(retryButton));
    }

    /**
     * If the backend allows a one-time username change, the user is asked to pick a nickname,
     * prefilled with the account's current username; otherwise the account is registered as is.
     */
    private void registerManagedAccount(Account account) {
        if (LauncherBackendClient.canChangeUsernameOnce(account)) {
            showNicknameStep(account, account.username());
            return;
        }
        finishManagedAccountRegistration(account);
    }

    private void showNicknameStep(Account account, String suggestedUsername) {
        Label description = this.uiKit.paragraph(this.host.tr("ui.onboarding.nickname.description"));
        configureBodyText(description);

        TextField usernameField = this.uiKit.textField(this.host.tr("ui.onboarding.nickname.prompt"));
        usernameField.setText(suggestedUsername);
        usernameField.setMaxWidth(PROGRESS_WIDTH);
        usernameField.setPrefHeight(42);

        Label counter = this.uiKit.secondaryLabel("");
        counter.setTextFill(LauncherTheme.GOLD_LIGHT);
        // The counter follows every edit of the field and shows its raw length, untrimmed, so "
        // Steve" shows 6 while saveNickname trims it to 5.
        usernameField.textProperty().addListener((observable, previous, current) -> updateNicknameCounter(counter, current));
        updateNicknameCounter(counter, usernameField.getText());

        Label warning = this.uiKit.secondaryLabel(this.host.tr("ui.onboarding.nickname.warning"));
        configureBodyText(warning);
        warning.setTextFill(LauncherTheme.GOLD_LIGHT);

        Label status = this.uiKit.messageLabel();
        // Hidden and unmanaged until a save starts, so it takes no space in the step.
        ProgressBar progressBar = progressBar();

        AnchorPane saveButton = actionButton(this.host.tr("ui.onboarding.nickname.save"), false, 280);
        LauncherButtons.bindStyledButtonClick(saveButton, event -> saveNickname(account, usernameField, saveButton, progressBar, status));

        VBox input = new VBox(5, usernameField, counter);
        input.setMaxWidth(PROGRESS_WIDTH);

        showStep(
                this.host.tr("ui.onboarding.nickname.title"),
                description,
                input,
                warning,
                progressBar,
                status,
                new HBox(saveButton)
        );

        // Deferred to a later FX pulse so the field is already in the newly set root when it takes
        // focus and its text is selected for overwriting.
        Platform.runLater(() -> {
            usernameField.requestFocus();
            usernameField.selectAll();
        });
    }

    private void saveNickname(
            Account account,
            TextField usernameField,
            AnchorPane saveButton,
            ProgressBar progressBar,
            Label status
    ) {
        // A null field text becomes "", which validation then reports as required.
        String username = usernameField.getText() == null ? "" : usernameField.getText().trim();
        String validationError = validateMinecraftUsername(username);
        if (validationError != null) {
            this.uiKit.setMessage(status, validationError, true);
            return;
        }

        // The save button stays disabled for as long as a request is in flight, and the catch
        // branch below re-enables it at full opacity.
        this.host.setActionButtonInteractive(saveButton, false, 0.72);
        progressBar.setManaged(true);
        progressBar.setVisible(true);
        this.uiKit.setMessage(status, this.host.tr("ui.onboarding.nickname.saving"), false);

        // A new generation per save means a slower, earlier request's outcome is dropped if the
        // user saves again or leaves the step.
        int generation = ++this.flowGeneration;
        BackgroundTaskSupport.startDaemon("discord-account-username", () -> {
            try {
                Account updatedAccount = LauncherBackendClient.updateLauncherIdentityUsername(account, username)
                        .toAccount(account.identifier());
                Platform.runLater(() -> {
                    if (generation == this.flowGeneration) {
                        finishManagedAccountRegistration(updatedAccount);
                    }
                });
            } catch (Exception exception) {
                Platform.runLater(() -> {
                    if (generation != this.flowGeneration) {
                        return;
                    }
                    this.host.setActionButtonInteractive(saveButton, true, 1.0);
                    progressBar.setManaged(false);
                    progressBar.setVisible(false);
                    this.uiKit.setMessage(status, this.host.tr("ui.onboarding.nickname.failed", this.host.summarizeException(exception)), true);
                });
            }
        });
    }

    /**
     * Bumps the generation first so any still-pending callback is ignored. The account is then
     * stored before the account list and launch summary are refreshed and the linked message is
     * shown.
     */
    private void finishManagedAccountRegistration(Account account) {
        this.flowGeneration++;
        this.host.storeManagedAccount(account);
        this.host.populateAccounts();
        this.host.refreshLaunchSummary();
        this.host.setAccountsFeedback(this.host.tr("ui.accounts.feedback.linked", account.username()), false);
    }

    /**
     * Replaces every child of root, title first with a bold 22-point font, so a step never keeps
     * nodes from the previous one.
     */
    private void showStep(String title, Node... content) {
        Label titleLabel = this.uiKit.sectionLabel(title);
        titleLabel.setFont(this.uiKit.scaleFont(UISettings.fontStyle.bold, 22));
        this.root.getChildren().setAll(titleLabel);
        this.root.getChildren().addAll(content);
    }

    /**
     * Secondary buttons use the simple style and primary ones the account style; every button is
     * 42 high, and only the width varies by caller.
     */
    private AnchorPane actionButton(String text, boolean secondary, int width) {
        return (secondary ? UISettings.colorStyle.getSwitch().simple : UISettings.colorStyle.getSwitch().account)
                .render(width, 42)
                .text(text, UISettings.fontStyle.title)
                .cursor(Cursor.HAND)
                .build();
    }

    private ProgressBar progressBar() {
        // A progress of -1 makes the bar indeterminate; it starts unmanaged and invisible, and
        // callers turn both flags on to show it.
        ProgressBar progressBar = new ProgressBar(-1);
        progressBar.setManaged(false);
        progressBar.setVisible(false);
        progressBar.setPrefWidth(PROGRESS_WIDTH);
        progressBar.setStyle("-fx-accent: " + LauncherTheme.rgb(LauncherTheme.GOLD) + ";");
        return progressBar;
    }

    private void configureBodyText(Label label) {
        label.setWrapText(true);
        label.setMaxWidth(CONTENT_WIDTH);
    }

    private void updateNicknameCounter(Label counter, String value) {
        int length = value == null ? 0 : value.length();
        counter.setText(this.host.tr("ui.onboarding.nickname.counter", length));
    }

    /**
     * Returns null when valid, or a translated message otherwise. A blank name gets the required
     * message, and anything outside 3 to 16 ASCII letters, digits or underscores gets the invalid
     * one: "ab" and "a-b" fail, while "Steve_01" passes.
     */
    private String validateMinecraftUsername(String username) {
        if (username == null || username.isBlank()) {
            return this.host.tr("ui.onboarding.nickname.required");
        }
        if (!username.matches("^[A-Za-z0-9_]{3,16}$")) {
            return this.host.tr("ui.onboarding.nickname.invalid");
        }
        return null;
    }

    /**
     * Always bumps the generation, even with no thread running, so pending save callbacks are
     * invalidated too; only the login thread is interrupted, because save threads are not tracked.
     */
    private void cancelActiveLogin() {
        this.flowGeneration++;
        if (this.activeLoginThread != null) {
            this.activeLoginThread.interrupt();
            this.activeLoginThread = null;
        }
    }

    /**
     * Callbacks into the owning accounts screen for account lookup, persistence, refresh and
     * feedback, plus the shared UI kit, translation and exception-summary services.
     */
    public interface Host extends UiKitProvider, ActionButtonInteractivitySetter, TranslationProvider, ExceptionSummaryProvider {
        Account resolveAccount();

        void refreshLaunchSummary();

        void populateAccounts();

        void setAccountsFeedback(String message, boolean error);

        void storeManagedAccount(Account account);
    }
}
