/*
 * Builds the accounts section as three stacked parts: the onboarding content supplied by the host,
 * a card for the signed-in account, and a feedback label. These are stored in the shared
 * AccountsState. An account counts as signed in only when it has a non-blank webToken property,
 * and that test alone decides whether onboarding or the card is shown. The view also tells the
 * host whether to load or clear remote wardrobe skins, depending on the account's role property.
 */
package calderia.loli.ui.launcher.accounts.view;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;

import calderia.loli.launcher.backend.LauncherBackendClient;
import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.auth.Account;
import calderia.loli.ui.launcher.accounts.state.AccountsState;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.theme.LauncherTheme;

public final class AccountsView {
    private final Host host;
    private final LauncherUiKit uiKit;
    private final AccountsState state;

    public AccountsView(Host host, AccountsState state) {
        this.host = host;
        this.uiKit = host.uiKit();
        this.state = state;
    }

    /**
     * The state fields are assigned before populateAccounts runs, because it fills
     * accountContainer and toggles both containers' visibility.
     */
    public Parent buildOverview() {
        VBox layout = this.uiKit.sectionLayout();
        layout.setSpacing(14);
        layout.setPadding(new Insets(20, 22, 20, 22));

        this.state.onboardingContainer = new VBox(this.host.accountOnboardingContent());
        this.state.onboardingContainer.setAlignment(Pos.TOP_LEFT);

        this.state.accountContainer = new VBox();
        this.state.feedbackLabel = this.uiKit.messageLabel();
        layout.getChildren().addAll(
                this.state.onboardingContainer,
                this.state.accountContainer,
                this.state.feedbackLabel
        );

        populateAccounts();
        return layout;
    }

    public void refreshSummary() {
        updateVisibleContent();
    }

    /**
     * Forces onboarding into view and hides the card, whatever the session state; the next
     * populateAccounts or refreshSummary recomputes both from the account.
     */
    public void showOnboarding() {
        setVisible(this.state.onboardingContainer, true);
        setVisible(this.state.accountContainer, false);
    }

    /**
     * Rebuilds the card from the current account, and the null check lets it run before
     * buildOverview has created the container. Remote skins are refreshed only for a signed-in
     * account whose role flag is true and cleared in every other case, and the wardrobe selection
     * and cards are refreshed either way.
     */
    public void populateAccounts() {
        Account account = this.host.resolveAccount();
        boolean authenticated = hasBackendSession(account);

        if (this.state.accountContainer != null) {
            this.state.accountContainer.getChildren().clear();
            if (authenticated) {
                this.state.accountContainer.getChildren().add(accountCard(account));
            }
        }

        updateVisibleContent();

        if (authenticated && hasDiscordAccessRole(account)) {
            this.host.refreshRemoteWardrobeSkins();
        } else {
            this.host.clearRemoteWardrobeSkins();
        }
        this.host.refreshWardrobeSelection();
        this.host.populateWardrobeCards();
    }

    /**
     * Exactly one of the two containers is shown: onboarding when there is no session, and the
     * account card when there is one.
     */
    private void updateVisibleContent() {
        boolean authenticated = hasBackendSession(this.host.resolveAccount());
        setVisible(this.state.onboardingContainer, !authenticated);
        setVisible(this.state.accountContainer, authenticated);
    }

    /**
     * Lays out the avatar, a column with the Discord display name, Minecraft name and role status,
     * then a growing spacer that pushes the sign-out button to the right edge.
     */
    private HBox accountCard(Account account) {
        HBox row = new HBox(16);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(14, 16, 14, 16));
        row.setStyle(LauncherTheme.ACCOUNT_CARD);

        StackPane avatarFrame = avatarFrame(account);

        VBox identity = new VBox(4);
        Label discordName = this.uiKit.headerLabel(LauncherBackendClient.discordDisplayName(account));
        discordName.setFont(this.uiKit.scaleFont(UISettings.fontStyle.bold, 21));
        Label minecraftName = this.uiKit.secondaryLabel(this.host.tr("ui.accounts.minecraft_name", account.username()));
        minecraftName.setFont(this.uiKit.scaleFont(UISettings.fontStyle.simple, 14));

        boolean hasPass = hasDiscordAccessRole(account);
        Label pass = this.uiKit.secondaryLabel(hasPass
                ? this.host.tr("ui.accounts.role.active")
                : this.host.tr("ui.accounts.role.missing"));
        pass.setTextFill(hasPass ? LauncherTheme.SUCCESS_SOFT : LauncherTheme.DANGER);
        pass.setFont(this.uiKit.scaleFont(UISettings.fontStyle.bold, 14));

        identity.getChildren().addAll(discordName, minecraftName, pass);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        AnchorPane signOut = LauncherButtons.textButton(
                UISettings.colorStyle.getSwitch().close,
                150,
                38,
                this.host.tr("ui.accounts.sign_out"),
                UISettings.fontStyle.title,
                event -> this.host.signOutManagedAccount()
        );

        row.getChildren().addAll(avatarFrame, identity, spacer, signOut);
        return row;
    }

    /**
     * Stacks a translucent background, the clipped avatar image and a gold inside border. Each
     * layer gets its own rounded rectangle because a JavaFX node has only one parent and a clip
     * node cannot also sit in the scene graph.
     */
    private StackPane avatarFrame(Account account) {
        ImageView avatarView = new ImageView(resolveDiscordAvatar(account));
        avatarView.setFitWidth(72);
        avatarView.setFitHeight(72);
        avatarView.setPreserveRatio(true);
        avatarView.setSmooth(true);
        Rectangle avatarClip = roundedAvatarRectangle();
        avatarView.setClip(avatarClip);

        Rectangle avatarBackground = roundedAvatarRectangle();
        avatarBackground.setFill(LauncherTheme.SURFACE_ALT_DEEP.deriveColor(0, 1, 1, 0.38));

        Rectangle avatarBorder = roundedAvatarRectangle();
        avatarBorder.setFill(Color.TRANSPARENT);
        avatarBorder.setStroke(Color.web(LauncherTheme.rgb(LauncherTheme.GOLD), 0.64));
        avatarBorder.setStrokeWidth(1.4);
        avatarBorder.setStrokeType(StrokeType.INSIDE);

        StackPane frame = new StackPane(avatarBackground, avatarView, avatarBorder);
        frame.setPrefSize(72, 72);
        frame.setMinSize(72, 72);
        frame.setMaxSize(72, 72);
        return frame;
    }

    private Rectangle roundedAvatarRectangle() {
        Rectangle rectangle = new Rectangle(72, 72);
        rectangle.setArcWidth(24);
        rectangle.setArcHeight(24);
        return rectangle;
    }

    /**
     * Holds only for a non-null account whose webToken property is non-blank.
     */
    private boolean hasBackendSession(Account account) {
        return account != null && !LauncherBackendClient.accountProperty(account, "webToken").isBlank();
    }

    private boolean hasDiscordAccessRole(Account account) {
        // Compared case-insensitively with "true", so "TRUE" passes, and any other value counts as
        // no role.
        return account != null && "true".equalsIgnoreCase(LauncherBackendClient.accountProperty(account, "discordHasRequiredRole"));
    }

    /**
     * With both the Discord id and the avatar hash present, a 128-pixel avatar is requested from
     * the Discord CDN, scaled to 72 with its ratio kept, and loaded in the background. If either
     * value is blank, the bundled icon is used instead.
     */
    private Image resolveDiscordAvatar(Account account) {
        String discordId = LauncherBackendClient.accountProperty(account, "discordId");
        String avatarHash = LauncherBackendClient.accountProperty(account, "discordAvatar");
        if (!discordId.isBlank() && !avatarHash.isBlank()) {
            return new Image(
                    "https://cdn.discordapp.com/avatars/" + discordId + "/" + avatarHash + ".png?size=128",
                    72,
                    72,
                    true,
                    true,
                    true
            );
        }
        return this.uiKit.assetImage("assets/textures/warlords_icon.png");
    }

    /**
     * Sets managed and visible together so a hidden region also gives up its layout space; a null
     * region, meaning one not yet built, is ignored.
     */
    private void setVisible(Region region, boolean visible) {
        if (region == null) {
            return;
        }
        region.setManaged(visible);
        region.setVisible(visible);
    }

    /**
     * Callbacks into the owning screen for account lookup, the onboarding content, sign-out and
     * wardrobe refreshes.
     */
    public interface Host extends UiKitProvider, TranslationProvider {
        Account resolveAccount();

        Parent accountOnboardingContent();

        void signOutManagedAccount();

        void refreshWardrobeSelection();

        void populateWardrobeCards();

        void refreshRemoteWardrobeSkins();

        void clearRemoteWardrobeSkins();
    }
}
