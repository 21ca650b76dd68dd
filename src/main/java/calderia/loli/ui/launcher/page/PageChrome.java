/*
 * Supplies the shared look of launcher pages: hero headers, a padded base column, scroll and wrap
 * helpers, and a content backdrop whose image follows the local time of day. Every backdrop built
 * here registers its image layer in one list, so updateBackdrop changes the picture on all of them
 * at once. ensureBackdropTimelineRunning repeats that update every minute, and the cached period
 * makes each update do nothing until the hour moves into another period.
 */
package calderia.loli.ui.launcher.page;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.launcher.components.LauncherUiKit;
import calderia.loli.ui.launcher.launch.state.LaunchBackgroundPeriod;
import calderia.loli.ui.theme.LauncherTheme;

public final class PageChrome {
    private final LauncherUiKit uiKit;
    private final double backdropOpacity;
    /**
     * Holds the image layers of every backdrop built so far. Layers are never removed, so each
     * keeps receiving updates for the life of this object.
     */
    private final List<Region> backdropLayers = new ArrayList<>();
    private Timeline backdropTimeline;
    /**
     * Holds the period last applied by updateBackdrop. It is null until that method first runs, so
     * the first call always reapplies the image, even though createBackdropLayer has already set
     * one.
     */
    private LaunchBackgroundPeriod backdropPeriod;

    public PageChrome(LauncherUiKit uiKit, double backdropOpacity) {
        this.uiKit = uiKit;
        this.backdropOpacity = backdropOpacity;
    }

    /**
     * In this overload the caller's subtitle node is added as it is, without the paragraph styling
     * and body color that the String overload applies.
     */
    public VBox buildPageHero(String titleText, Node subtitle) {
        VBox hero = buildHeroShell(titleText);
        hero.getChildren().add(subtitle);
        return hero;
    }

    public VBox buildPageHero(String titleText, String subtitleText) {
        VBox hero = buildHeroShell(titleText);
        Label note = uiKit.paragraph(subtitleText);
        note.setTextFill(uiKit.bodyColor());
        hero.getChildren().add(note);
        return hero;
    }

    private VBox buildHeroShell(String titleText) {
        VBox hero = new VBox(6);
        hero.setAlignment(Pos.CENTER_LEFT);
        hero.setPadding(new Insets(12));
        hero.setStyle(LauncherTheme.PAGE_HERO);

        Label title = new Label(titleText);
        title.setFont(uiKit.scaleFont(UISettings.fontStyle.bold, 24));
        title.setTextFill(uiKit.titleColor());
        title.setEffect(new DropShadow(8, Color.rgb(0, 0, 0, 0.6)));
        hero.getChildren().add(title);
        return hero;
    }

    public VBox basePageLayout() {
        VBox layout = new VBox(12);
        layout.setPadding(new Insets(24));
        layout.setAlignment(Pos.TOP_LEFT);
        layout.setFillWidth(true);
        layout.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        layout.setStyle("-fx-background-color: transparent;");
        return layout;
    }

    public ScrollPane scroll(Parent content) {
        ScrollPane pane = new ScrollPane(content);
        pane.setFitToWidth(true);
        pane.setPannable(true);
        pane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        pane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        pane.setPadding(Insets.EMPTY);
        pane.setSnapToPixel(false);
        pane.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        return pane;
    }

    public Parent buildContentBackdrop() {
        Region backgroundLayer = createBackdropLayer();
        // Layers stack bottom to top: the time-of-day image, then the blend overlay, then the
        // vignette. The whole stack is mouse-transparent, so it never takes mouse events.
        StackPane backdrop = new StackPane(
                backgroundLayer,
                createOverlay(LauncherTheme.BACKDROP_BLEND),
                createOverlay(LauncherTheme.BACKDROP_VIGNETTE)
        );
        backdrop.setMouseTransparent(true);
        backdrop.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        backdrop.setStyle(LauncherTheme.CONTENT_AREA);
        return backdrop;
    }

    /**
     * Returns a scroll pane that stretches the content to the viewport's width and height. No
     * backdrop node is added here.
     */
    public Parent wrapScrollableWithBackdrop(Parent content) {
        ScrollPane pane = scroll(content);
        pane.setFitToHeight(true);
        pane.setStyle("-fx-background: transparent; -fx-background-color: transparent; -fx-background-insets: 0;");
        if (content instanceof Region region) {
            region.setSnapToPixel(false);
        }
        return pane;
    }

    /**
     * Returns the same content, unsnapped and free to grow without limit. Parents that are not
     * Regions pass through unchanged.
     */
    public Parent wrapWithBackdrop(Parent content) {
        if (content instanceof Region region) {
            region.setSnapToPixel(false);
            region.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        }
        return content;
    }

    /**
     * A second call finds the timeline and returns. The first update fires one minute after the
     * call, not immediately.
     */
    public void ensureBackdropTimelineRunning() {
        if (backdropTimeline != null) {
            return;
        }
        backdropTimeline = new Timeline(
                new KeyFrame(Duration.minutes(1), event -> updateBackdrop(true))
        );
        backdropTimeline.setCycleCount(Timeline.INDEFINITE);
        backdropTimeline.play();
    }

    public void updateBackdrop(boolean animate) {
        if (backdropLayers.isEmpty()) {
            return;
        }
        LaunchBackgroundPeriod nextPeriod = resolveBackgroundPeriod();
        // A layer with no background, for example one left empty because applyBackdrop received a
        // null image, forces an update even when the period is unchanged.
        boolean allReady = backdropLayers.stream().allMatch(backdropLayer -> backdropLayer.getBackground() != null);
        if (backdropPeriod == nextPeriod && allReady) {
            return;
        }
        Image target = uiKit.assetImage(nextPeriod.path());
        // The period is recorded before the fades finish. An update that arrives mid-fade, when
        // each layer already has a background, sees no change and returns.
        backdropPeriod = nextPeriod;
        for (Region layer : backdropLayers) {
            // A layer that already shows an image dips to 0.16 opacity over 220 ms, takes the new
            // image, and then rises to the configured opacity over 280 ms. A layer without an
            // image gets it at once.
            if (animate && layer.getBackground() != null) {
                FadeTransition fadeOut = new FadeTransition(Duration.millis(220), layer);
                fadeOut.setFromValue(layer.getOpacity());
                fadeOut.setToValue(0.16);
                fadeOut.setInterpolator(Interpolator.EASE_BOTH);
                fadeOut.setOnFinished(event -> {
                    applyBackdrop(layer, target);
                    FadeTransition fadeIn = new FadeTransition(Duration.millis(280), layer);
                    fadeIn.setFromValue(0.16);
                    fadeIn.setToValue(backdropOpacity);
                    fadeIn.setInterpolator(Interpolator.EASE_BOTH);
                    fadeIn.play();
                });
                fadeOut.play();
            } else {
                applyBackdrop(layer, target);
                layer.setOpacity(backdropOpacity);
            }
        }
    }

    public LaunchBackgroundPeriod resolveBackgroundPeriod() {
        int hour = LocalTime.now().getHour();
        // Hours 5 to 10 give MORNING, 11 to 16 DAY, 17 to 21 EVENING, and 22 to 4 NIGHT; for
        // example, 23:30 gives hour 23 and falls through to NIGHT.
        if (hour >= 5 && hour < 11) {
            return LaunchBackgroundPeriod.MORNING;
        }
        if (hour >= 11 && hour < 17) {
            return LaunchBackgroundPeriod.DAY;
        }
        if (hour >= 17 && hour < 22) {
            return LaunchBackgroundPeriod.EVENING;
        }
        return LaunchBackgroundPeriod.NIGHT;
    }

    private Region createOverlay(String style) {
        Region overlay = new Region();
        overlay.setMouseTransparent(true);
        overlay.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        overlay.setStyle(style);
        return overlay;
    }
    private Region createBackdropLayer() {
        Region backgroundLayer = new Region();
        backgroundLayer.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        backgroundLayer.setOpacity(backdropOpacity);
        // The layer joins the shared list and gets the current period's image right away, without
        // waiting for updateBackdrop.
        backdropLayers.add(backgroundLayer);
        applyBackdrop(backgroundLayer, uiKit.assetImage(resolveBackgroundPeriod().path()));
        return backgroundLayer;
    }
    private void applyBackdrop(Region layer, Image image) {
        if (layer == null || image == null) {
            return;
        }
        BackgroundImage backgroundImage = new BackgroundImage(
                image,
                BackgroundRepeat.NO_REPEAT,
                BackgroundRepeat.NO_REPEAT,
                BackgroundPosition.CENTER,
                new BackgroundSize(
                        100,
                        100,
                        true,
                        true,
                        false,
                        true
                )
        );
        layer.setBackground(new Background(backgroundImage));
    }
}
