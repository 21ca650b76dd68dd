/*
 * Builds the wardrobe page. The left column holds the skin preview canvas, a drag hint and a
 * classic/slim switch. The right column holds a status label above a scrolling area with saved and
 * default skin grids. Every node other code needs is stored in the shared WardrobeState, where
 * WardrobeGridLayout and WardrobeStatusTransition work on it. Host supplies the UI kit,
 * translations and page chrome, and receives model-type clicks and page visibility changes. Until
 * buildOverview has run, refreshModelTypeButtons, resetPreviewToDefault and applyPageVisibility
 * skip their node work.
 */
package calderia.loli.ui.launcher.wardrobe.view;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.launcher.callbacks.TranslationProvider;
import calderia.loli.ui.launcher.callbacks.UiKitProvider;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.page.PageChrome;
import calderia.loli.ui.launcher.wardrobe.controller.WardrobeGridLayout;
import calderia.loli.ui.launcher.wardrobe.controller.WardrobeStatusTransition;
import calderia.loli.ui.launcher.wardrobe.preview.WardrobePreviewCanvas;
import calderia.loli.ui.launcher.wardrobe.state.WardrobeState;
import calderia.loli.ui.theme.ColorStyle;
import calderia.loli.ui.theme.LauncherTheme;

public final class WardrobeView {
    private final Host host;
    private final LauncherUiKit uiKit;
    private final PageChrome pageChrome;
    private final WardrobeState state;
    /**
     * Preview and card sizes are fixed at construction; every width below is derived from them.
     */
    private final double previewWidth;
    private final double previewHeight;
    private final int cardWidth;
    private final int cardHeight;

    /**
     * uiKit and pageChrome are read from host once and kept in final fields.
     */
    public WardrobeView(Host host,
                        WardrobeState state,
                        double previewWidth,
                        double previewHeight,
                        int cardWidth,
                        int cardHeight) {
        this.host = host;
        this.uiKit = host.uiKit();
        this.pageChrome = host.pageChrome();
        this.state = state;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.cardWidth = cardWidth;
        this.cardHeight = cardHeight;
    }

    /**
     * Each call creates new nodes and overwrites the references in state, so state always points
     * at the most recently built page.
     */
    public Parent buildOverview() {
        VBox layout = new VBox(10);
        layout.setAlignment(Pos.TOP_LEFT);
        layout.setFillWidth(true);
        layout.setMinHeight(0);
        layout.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        HBox content = new HBox(30);
        content.setAlignment(Pos.TOP_LEFT);
        content.setFillHeight(true);
        content.setMinHeight(0);
        content.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        // Vertical growth plus the zero minimum heights let the content fill the page and shrink
        // below its preferred size.
        VBox.setVgrow(content, javafx.scene.layout.Priority.ALWAYS);

        VBox previewColumn = new VBox(10);
        previewColumn.setAlignment(Pos.TOP_LEFT);
        // The column is 20 px wider than the canvas, matching the frame and switch widths;
        // previewWidth 300 gives 320.
        previewColumn.setPrefWidth(previewWidth + 20);
        previewColumn.setMinWidth(previewWidth + 20);

        // The preview is created here and stored in state before anything else can reach it.
        state.preview = new WardrobePreviewCanvas(previewWidth, previewHeight, true, true);
        StackPane previewFrame = new StackPane(state.preview);
        previewFrame.setMinWidth(previewWidth + 20);
        previewFrame.setPrefWidth(previewWidth + 20);
        previewFrame.setMaxWidth(previewWidth + 20);
        previewFrame.setMinHeight(previewHeight + 6);
        previewFrame.setPrefHeight(previewHeight + 6);
        previewFrame.setMaxHeight(previewHeight + 6);
        previewFrame.setStyle("-fx-background-color: radial-gradient(center 50% 40%, radius 82%, "
                + LauncherTheme.rgba(LauncherTheme.SURFACE_ALT, 0.46) + ", "
                + LauncherTheme.rgba(LauncherTheme.SURFACE_ALT_DEEP, 0.88) + ");"
                + "-fx-border-color: " + LauncherTheme.rgba(LauncherTheme.GOLD, 0.42) + "; -fx-border-width: 1; -fx-border-radius: 10; -fx-background-radius: 10;");
        Label dragHint = uiKit.secondaryLabel(host.tr("ui.wardrobe.drag"));

        HBox modelTypeSwitch = new HBox(8);
        modelTypeSwitch.setAlignment(Pos.CENTER);
        // The boolean is the value passed to host.setWardrobeModelType on click: false for
        // classic, true for slim.
        state.classicModelButton = createModelTypeButton(host.tr("ui.wardrobe.model.classic"), false, UISettings.colorStyle.getSwitch().account);
        state.slimModelButton = createModelTypeButton(host.tr("ui.wardrobe.model.slim"), true, UISettings.colorStyle.getSwitch().launch);
        modelTypeSwitch.getChildren().addAll(state.classicModelButton, state.slimModelButton);
        StackPane modelTypeSwitchContainer = new StackPane(modelTypeSwitch);
        modelTypeSwitchContainer.setPrefWidth(previewWidth + 20);
        modelTypeSwitchContainer.setMaxWidth(previewWidth + 20);
        modelTypeSwitchContainer.setAlignment(Pos.CENTER);
        // Called only after both buttons are assigned, because it returns early while either is
        // null.
        refreshModelTypeButtons();

        previewColumn.getChildren().addAll(previewFrame, dragHint, modelTypeSwitchContainer);

        state.cardsColumn = new BorderPane();
        state.cardsColumn.setMinWidth(0);
        state.cardsColumn.setMaxWidth(Double.MAX_VALUE);
        state.cardsColumn.setMinHeight(0);
        state.cardsColumn.setMaxHeight(Double.MAX_VALUE);
        state.cardsColumn.setPadding(new Insets(0, 10, 0, 14));
        state.cardsColumn.setStyle("-fx-background-color: linear-gradient(to bottom, "
                + LauncherTheme.rgba(LauncherTheme.SURFACE, 0.34) + ", "
                + LauncherTheme.rgba(LauncherTheme.SURFACE_ALT, 0.28) + ");"
                + "-fx-border-color: " + LauncherTheme.rgba(LauncherTheme.GOLD, 0.24) + "; -fx-border-radius: 12; -fx-border-width: 1; -fx-background-radius: 12;");
        HBox.setHgrow(state.cardsColumn, javafx.scene.layout.Priority.ALWAYS);

        state.statusLabel = uiKit.messageLabel();
        // Both grids use the same card size, so one layout pass can size them alike.
        state.savedGrid = WardrobeGridLayout.createGrid(cardWidth, cardHeight);
        state.defaultGrid = WardrobeGridLayout.createGrid(cardWidth, cardHeight);

        Label savedTitle = uiKit.sectionLabel(host.tr("ui.wardrobe.saved"));
        Label defaultTitle = uiKit.sectionLabel(host.tr("ui.wardrobe.default"));
        VBox skinsSections = new VBox(10, savedTitle, state.savedGrid, defaultTitle, state.defaultGrid);
        skinsSections.setFillWidth(true);
        skinsSections.setMaxWidth(Double.MAX_VALUE);
        skinsSections.setPadding(new Insets(4, 8, 8, 8));

        // fitToWidth makes the sections take the viewport width so the grids can wrap, and
        // fitToHeight false lets the content grow taller and scroll.
        ScrollPane skinsScroll = pageChrome.scroll(skinsSections);
        skinsScroll.setFitToWidth(true);
        skinsScroll.setFitToHeight(false);
        skinsScroll.setMinHeight(0);
        skinsScroll.setMaxHeight(Double.MAX_VALUE);
        skinsScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        skinsScroll.getStyleClass().add("laurel-wardrobe-scroll");
        skinsScroll.setStyle("-fx-background: transparent; -fx-background-color: transparent; -fx-background-insets: 0;");
        state.cardsScroll = skinsScroll;

        // The grid is laid out again whenever the viewport, the scroll width or the column width
        // changes.
        skinsScroll.viewportBoundsProperty().addListener((obs, oldValue, newValue) -> refreshGridLayout());
        skinsScroll.widthProperty().addListener((obs, oldValue, newValue) -> refreshGridLayout());
        state.cardsColumn.widthProperty().addListener((obs, oldValue, newValue) -> refreshGridLayout());
        // Queued once on the FX thread so the grids get a layout pass even if no size listener
        // fires.
        Platform.runLater(this::refreshGridLayout);

        BorderPane.setMargin(state.statusLabel, new Insets(0, 0, 10, 0));
        state.cardsColumn.setTop(state.statusLabel);
        state.cardsColumn.setCenter(skinsScroll);

        content.getChildren().addAll(previewColumn, state.cardsColumn);
        HBox.setHgrow(state.cardsColumn, javafx.scene.layout.Priority.ALWAYS);
        layout.getChildren().add(content);
        return layout;
    }

    /**
     * A null page is ignored. The current visibility is applied right away and again on every
     * change. A page without a scene counts as hidden, but only visibleProperty is observed, so
     * adding the page to a scene later does not re-run this.
     */
    public void bindPreviewAnimationTo(Parent page) {
        if (page == null) {
            return;
        }

        applyPageVisibility(page.isVisible() && page.getScene() != null);
        page.visibleProperty().addListener((observable, wasVisible, isVisible) ->
                applyPageVisibility(isVisible && page.getScene() != null)
        );
    }

    /**
     * Host is told even when no preview exists yet.
     */
    private void applyPageVisibility(boolean visible) {
        if (state.preview != null) {
            state.preview.setIdleAnimationEnabled(visible);
        }
        host.setWardrobePageVisible(visible);
    }

    /**
     * Has no effect before buildOverview has created the preview.
     */
    public void resetPreviewToDefault() {
        if (state.preview != null) {
            state.preview.resetToDefaultPose();
        }
    }

    /**
     * The selected button gets full opacity and 1.02 scale, the other 0.78 and 1.0; the choice is
     * read only from state.slimModelType.
     */
    public void refreshModelTypeButtons() {
        if (state.classicModelButton == null || state.slimModelButton == null) {
            return;
        }
        boolean classicSelected = !state.slimModelType;
        state.classicModelButton.setOpacity(classicSelected ? 1.0 : 0.78);
        state.classicModelButton.setScaleX(classicSelected ? 1.02 : 1.0);
        state.classicModelButton.setScaleY(classicSelected ? 1.02 : 1.0);
        boolean slimSelected = state.slimModelType;
        state.slimModelButton.setOpacity(slimSelected ? 1.0 : 0.78);
        state.slimModelButton.setScaleX(slimSelected ? 1.02 : 1.0);
        state.slimModelButton.setScaleY(slimSelected ? 1.02 : 1.0);
    }

    public void refreshGridLayout() {
        WardrobeGridLayout.refreshGridLayout(state, cardWidth);
    }

    /**
     * WardrobeStatusTransition gets the state and a callback that writes the text and error flag
     * into statusLabel through uiKit.
     */
    public void setStatus(String text, boolean error) {
        WardrobeStatusTransition.setStatus(state, (value, valueError) -> uiKit.setMessage(state.statusLabel, value, valueError), text, error);
    }

    /**
     * Two buttons and the 8 px gap fill the switch width: previewWidth 300 gives round((320 - 8) /
     * 2) = 156 per button, 28 px high. A click only calls the host; refreshing the highlight is
     * left to refreshModelTypeButtons.
     */
    private AnchorPane createModelTypeButton(String label, boolean slim, ColorStyle.ButtonStyle style) {
        int width = (int) Math.round((previewWidth + 20 - 8) / 2.0);
        return style.render(width, 28)
                .text(label, UISettings.fontStyle.title)
                .cursor(Cursor.HAND)
                .clickHandler(event -> host.setWardrobeModelType(slim))
                .build();
    }

    /**
     * Callbacks and services the view needs from its owner, on top of the UI kit and translations.
     */
    public interface Host extends UiKitProvider, TranslationProvider {
        PageChrome pageChrome();

        void setWardrobeModelType(boolean slim);

        void setWardrobePageVisible(boolean visible);

        void refreshWardrobeSelection();
    }
}
