/*
 * Builds the launcher's launch page and keeps its launch button, status labels, destination toggle
 * and server status line in step with a shared LaunchState. buildPage creates the nodes and stores
 * them in that state object, then asks the Host to refresh the summary, backdrop and build status.
 * Later calls from the host (feedback, build status, server status, scaling) work through those
 * stored references and return early while they are still null. The button's inner text and
 * rectangle nodes are located after the button is made, so styling and progress only take effect
 * once bindLaunchButtonTextNodes has found them.
 */
package calderia.loli.ui.launcher.launch.view;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.minecraft.server.ServerStatus;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.components.LauncherButtons;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.launch.state.LaunchState;
import calderia.loli.ui.launcher.page.PageChrome;
import calderia.loli.ui.theme.ColorStyle;
import calderia.loli.ui.theme.LauncherTheme;

public final class LaunchView {
    /**
     * Unscaled button size; larger windows enlarge it by scaling its container in
     * updateLaunchButtonScale, not by resizing the button.
     */
    private static final int LAUNCH_BUTTON_BASE_WIDTH = 320;
    private static final int LAUNCH_BUTTON_BASE_HEIGHT = 78;
    private static final int SERVER_STATUS_POLL_SECONDS = 60;

    /**
     * Callbacks the view uses for translations, the UI kit and page chrome, and to hand user
     * actions back; the view itself never starts or stops the game.
     */
    public interface Host extends UiKitProvider, TranslationProvider {
        boolean joinsServerOnLaunch();
        void setJoinServerOnLaunch(boolean joinsServer);
        PageChrome pageChrome();
        AnchorPane createShareActionButton();
        void refreshLaunchSummary();
        void refreshBuildStatusAsync();
        void updateBackdrop(boolean pageSwitch);
        void ensureBackdropTimelineRunning();
        void onLaunchRequested();
        void onLaunchCancelRequested();
        void onStopGameRequested();
        void refreshServerStatusAsync();
    }

    private final Host host;
    private final LauncherUiKit uiKit;
    private final PageChrome pageChrome;
    private final LaunchState state;
    private final Color bodyColor;
    private final int sidebarWidth;

    /**
     * uiKit and pageChrome are read from the host once here, so the host must be able to supply
     * them at construction time.
     */
    public LaunchView(Host host, LaunchState state, Color bodyColor, int sidebarWidth) {
        this.host = host;
        this.uiKit = host.uiKit();
        this.pageChrome = host.pageChrome();
        this.state = state;
        this.bodyColor = bodyColor;
        this.sidebarWidth = sidebarWidth;
    }

    public Parent buildPage() {
        VBox content = new VBox(14);
        content.setPadding(new Insets(24));
        content.setAlignment(Pos.TOP_LEFT);
        content.setFillWidth(true);
        content.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        content.setStyle("-fx-background-color: transparent;");

        VBox hero = pageChrome.buildPageHero(
                host.tr("ui.page.launch"),
                buildHeroSubtitle()
        );

        // The click handler checks busy first, so cancelling wins over stopping; any process id
        // other than Long.MIN_VALUE counts as a running game to stop; otherwise a launch is
        // requested.
        state.actionButton = LauncherButtons.textButton(
                UISettings.colorStyle.getSwitch().launch,
                LAUNCH_BUTTON_BASE_WIDTH,
                LAUNCH_BUTTON_BASE_HEIGHT,
                host.tr("ui.launch.action.launch"),
                uiKit.scaleFont(UISettings.fontStyle.bold, 28),
                event -> {
                    if (state.busy) {
                        host.onLaunchCancelRequested();
                    } else if (state.activeMinecraftProcessId != Long.MIN_VALUE) {
                        host.onStopGameRequested();
                    } else {
                        host.onLaunchRequested();
                    }
                }
        );
        // Must run after the button exists; until it binds, setLaunchFeedback finds actionText
        // null and leaves the label untouched.
        bindLaunchButtonTextNodes();
        state.shareActionButton = host.createShareActionButton();
        HBox launchButtons = new HBox(10, state.shareActionButton, state.actionButton);
        launchButtons.setAlignment(Pos.CENTER_RIGHT);

        state.actionContainer = new StackPane(launchButtons);
        state.actionContainer.setAlignment(Pos.CENTER_RIGHT);

        state.actionRow = new HBox(state.actionContainer);
        state.actionRow.setAlignment(Pos.CENTER_RIGHT);
        state.actionRow.setPadding(new Insets(0, 8, 10, 0));
        state.buildStatusLabel = uiKit.secondaryLabel("");
        state.buildStatusLabel.setWrapText(true);
        state.buildStatusLabel.setTextFill(bodyColor);
        state.buildStatusLabel.setTextAlignment(TextAlignment.RIGHT);
        state.buildStatusLabel.setAlignment(Pos.CENTER_RIGHT);
        state.buildStatusLabel.setMaxWidth(540);
        // Unmanaged and invisible, so it takes no layout space until setLaunchBuildStatusMessage
        // gives it text.
        state.buildStatusLabel.setManaged(false);
        state.buildStatusLabel.setVisible(false);

        state.feedbackLabel = uiKit.paragraph("");
        state.feedbackLabel.setManaged(false);
        state.feedbackLabel.setVisible(false);
        state.feedbackLabel.setMaxWidth(480);

        VBox launchStatusBox = new VBox(8, state.buildStatusLabel, state.actionRow, state.feedbackLabel);
        launchStatusBox.setAlignment(Pos.CENTER_RIGHT);

        // Grows vertically to push bottomRow to the bottom of the page.
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);

        // Grows horizontally so the server status stays left and launchStatusBox is pushed to the
        // right edge.
        Region bottomGap = new Region();
        HBox.setHgrow(bottomGap, Priority.ALWAYS);

        HBox bottomRow = new HBox(buildServerStatusLine(), bottomGap, launchStatusBox);
        bottomRow.setAlignment(Pos.BOTTOM_LEFT);

        content.getChildren().addAll(hero, spacer, bottomRow);

        Parent page = pageChrome.wrapScrollableWithBackdrop(content);
        // These refreshes run only after every node exists, since they write into the labels
        // stored in state.
        host.refreshLaunchSummary();
        host.updateBackdrop(false);
        host.ensureBackdropTimelineRunning();
        // Clears progress text and error flag that a LaunchState reused from an earlier build may
        // still hold.
        setLaunchFeedback("", false);
        host.refreshBuildStatusAsync();
        return page;
    }

    /**
     * Stores the text (null becomes "") and error flag, then sets a compacted form of it on the
     * button. Labels longer than 12 characters use a 22 point font instead of 28, so a
     * 13-character label drops to 22. The feedback label gets the full text only when
     * shouldShowLaunchFeedback allows it.
     */
    public void setLaunchFeedback(String text, boolean error) {
        state.progressText = text == null ? "" : text;
        state.errorState = error;
        if (state.actionText != null) {
            String buttonText = LaunchFeedbackText.compactLaunchButtonText(
                    state,
                    host,
                    text,
                    error
            );
            state.actionText.setText(buttonText);
            state.actionText.setFill(error
                    ? UISettings.colorStyle.getSwitch().close.edge()
                    : UISettings.colorStyle.getSwitch().text);
            Font font = uiKit.scaleFont(
                    UISettings.fontStyle.bold,
                    buttonText.length() > 12 ? 22 : 28
            );
            state.actionText.setFont(font);
            if (state.actionShadowText != null) {
                state.actionShadowText.setText(buttonText);
                state.actionShadowText.setFont(font);
                state.actionShadowText.setFill(UISettings.colorStyle.getSwitch().textShadow);
            }
        }
        // Runs even when no text node is bound; the style method makes its own null checks.
        refreshLaunchActionButtonStyle();
        uiKit.setMessage(
                state.feedbackLabel,
                LaunchFeedbackText.shouldShowLaunchFeedback(text, error) ? text : "",
                error
        );
    }

    /**
     * Writes only the feedback label; the button text, progressText and errorState are left as
     * they are.
     */
    public void setLaunchSideMessage(String text, boolean error) {
        if (state.feedbackLabel == null) {
            return;
        }
        uiKit.setMessage(state.feedbackLabel, text == null ? "" : text, error);
    }

    public void setLaunchBuildStatusMessage(String text, boolean warning) {
        if (state.buildStatusLabel == null) {
            return;
        }
        // Null or whitespace-only text hides the label and frees its space; for example "   "
        // hides it.
        boolean hasText = text != null && !text.isBlank();
        state.buildStatusLabel.setManaged(hasText);
        state.buildStatusLabel.setVisible(hasText);
        state.buildStatusLabel.setText(hasText ? text : "");
        state.buildStatusLabel.setTextFill(warning
                ? UISettings.colorStyle.getSwitch().close.edge()
                : bodyColor);
    }

    public String resolveIdleLaunchFeedback(String blockedReason) {
        return LaunchFeedbackText.resolveIdleLaunchFeedback(blockedReason);
    }

    /**
     * All three rectangles must be bound, otherwise nothing is restyled and progress is not
     * refreshed.
     */
    public void refreshLaunchActionButtonStyle() {
        if (state.actionMajorRect == null
                || state.actionEdgeRect == null
                || state.actionBottomRect == null) {
            return;
        }
        ColorStyle.ButtonStyle style = resolveLaunchActionButtonStyle();
        state.actionMajorRect.setFill(style.major());
        state.actionEdgeRect.setFill(style.edge());
        state.actionBottomRect.setFill(style.bottom());
        refreshLaunchActionProgress();
    }

    public void refreshLaunchActionProgress() {
        if (state.actionProgressRect == null || state.actionMajorRect == null) {
            return;
        }
        // The bar fills the main rectangle's width times the fraction, capped at 1: with a 320
        // wide rectangle, 0.5 gives 160 and 1.4 gives 320. A negative fraction, or a view that is
        // not busy, gives width 0.
        double fraction = state.progressFraction;
        if (fraction < 0.0 || !state.busy) {
            state.actionProgressRect.setWidth(0.0);
            return;
        }
        state.actionProgressRect.setWidth(state.actionMajorRect.getWidth() * Math.min(1.0, fraction));
    }


    private Label buildServerStatusLine() {
        state.serverStatusLabel = uiKit.secondaryLabel("");
        state.serverStatusLabel.setTextFill(bodyColor);
        state.serverStatusLabel.setPadding(new Insets(0, 0, 12, 8));
        // The first KeyFrame fires only after 60 seconds, so an immediate refresh is requested
        // below as well. A poll from an earlier build of the page is stopped first.
        Timeline poll = new Timeline(new KeyFrame(Duration.seconds(SERVER_STATUS_POLL_SECONDS), event -> host.refreshServerStatusAsync()));
        poll.setCycleCount(Timeline.INDEFINITE);
        if (state.serverStatusPoll != null) {
            state.serverStatusPoll.stop();
        }
        state.serverStatusPoll = poll;
        poll.play();
        host.refreshServerStatusAsync();
        return state.serverStatusLabel;
    }

    /**
     * A null status is shown as offline in the danger colour; otherwise the online value is passed
     * into the translated text.
     */
    public void setServerStatus(ServerStatus status) {
        if (state.serverStatusLabel == null) {
            return;
        }
        if (status == null) {
            state.serverStatusLabel.setText(host.tr("ui.launch.server.offline"));
            state.serverStatusLabel.setTextFill(LauncherTheme.DANGER_SOFT);
        } else {
            state.serverStatusLabel.setText(host.tr("ui.launch.server.online", status.online()));
            state.serverStatusLabel.setTextFill(bodyColor);
        }
    }
    /**
     * Builds the subtitle from a plain lead text followed by a clickable destination word.
     */
    private TextFlow buildHeroSubtitle() {
        Text lead = new Text(host.tr("ui.hero.launch.subtitle") + " ");
        lead.setFont(UISettings.fontStyle.simple);
        lead.setFill(bodyColor);

        state.destinationText = new Text();
        state.destinationText.setFont(UISettings.fontStyle.simple);
        state.destinationText.setCursor(Cursor.HAND);
        state.destinationText.setOnMouseEntered(e -> state.destinationText.setFill(LauncherTheme.TEXT_BRIGHT));
        state.destinationText.setOnMouseExited(e -> state.destinationText.setFill(LauncherTheme.GOLD_LIGHT));
        // A click flips the host's join-server flag and then re-reads it for the label.
        state.destinationText.setOnMouseClicked(e -> {
            host.setJoinServerOnLaunch(!host.joinsServerOnLaunch());
            refreshDestinationText();
        });
        refreshDestinationText();

        TextFlow subtitle = new TextFlow(lead, state.destinationText);
        subtitle.setMaxWidth(620);
        return subtitle;
    }

    public void refreshDestinationText() {
        if (state.destinationText == null) {
            return;
        }
        state.destinationText.setText(host.tr(host.joinsServerOnLaunch()
                ? "ui.hero.launch.destination.server"
                : "ui.hero.launch.destination.menu"));
        // Resets the fill, so right after a click the text shows GOLD_LIGHT even while the pointer
        // is still over it.
        state.destinationText.setFill(LauncherTheme.GOLD_LIGHT);
    }

    /**
     * All references are cleared first, so a failed lookup leaves nulls rather than nodes from an
     * older button, and the other methods then skip their work.
     */
    public void bindLaunchButtonTextNodes() {
        state.actionShadowText = null;
        state.actionText = null;
        state.actionEdgeRect = null;
        state.actionMajorRect = null;
        state.actionBottomRect = null;
        state.actionProgressRect = null;

        if (state.actionButton == null) {
            return;
        }
        LaunchButtonNodeBinding binding = LaunchButtonNodeBinding.from(state.actionButton);
        // A binding without primary text counts as a failure, so none of its nodes are stored.
        if (binding == null || binding.primaryText() == null) {
            return;
        }

        state.actionEdgeRect = binding.edgeRect();
        state.actionMajorRect = binding.majorRect();
        state.actionBottomRect = binding.bottomRect();
        state.actionProgressRect = binding.progressRect();
        state.actionShadowText = binding.shadowText();
        state.actionText = binding.primaryText();

        refreshLaunchActionButtonStyle();
    }

    /**
     * Scales the button to the space left after the sidebar, never below 1.0 or above 1.65. With
     * 1600x1000 and a sidebar of 200: width 1304 gives factor 1.449, height 830 gives 1.092, so
     * the scale is 1.092.
     */
    public void updateLaunchButtonScale(int effectiveWidth, int effectiveHeight) {
        if (state.actionContainer == null || state.actionRow == null) {
            return;
        }
        // The floors of 480 and 420 keep small windows at scale 1.0 and insets at their minimum.
        double contentWidth = Math.max(effectiveWidth - sidebarWidth - 96, 480);
        double contentHeight = Math.max(effectiveHeight - 170, 420);
        double widthFactor = contentWidth / 900.0;
        double heightFactor = contentHeight / 760.0;
        double scale = Math.max(1.0, Math.min(1.65, Math.min(widthFactor, heightFactor)));
        state.actionContainer.setScaleX(scale);
        state.actionContainer.setScaleY(scale);

        // With the same example, the right inset is 1304 * 0.022 = 28.7 (limits 8 to 34) and the
        // bottom inset is 830 * 0.02 = 16.6 (limits 8 to 30).
        double rightInset = Math.max(8.0, Math.min(34.0, contentWidth * 0.022));
        double bottomInset = Math.max(8.0, Math.min(30.0, contentHeight * 0.02));
        state.actionRow.setPadding(new Insets(0, rightInset, bottomInset, 0));
    }

    /**
     * Colours are chosen from the current state and the active colour switch by
     * LaunchActionButtonStyle.
     */
    private ColorStyle.ButtonStyle resolveLaunchActionButtonStyle() {
        return LaunchActionButtonStyle.resolve(state, UISettings.colorStyle.getSwitch());
    }
}
