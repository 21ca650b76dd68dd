/*
 * Switches between registered page views with a fade-and-slide animation and dims every navigation
 * button except the selected one. Views and buttons are stored per Page in two enum maps filled by
 * register, which must run before activate has anything to show. On each accepted activate, the
 * host is told first; then every page either snaps to its final state or a single parallel
 * transition plays, stopping any transition still running.
 */
package calderia.loli.ui.launcher.navigation;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;
import javafx.util.Duration;

import calderia.loli.ui.launcher.page.Page;
import calderia.loli.ui.theme.LauncherTheme;

public final class PageNavigator {
    /**
     * Called on every accepted activation, before any animation, with the previously active page
     * and the requested one; the two may be equal.
     */
    public interface Host {
        void onPageSwitch(Page from, Page to);
    }
    private final Host host;
    private final Map<Page, Parent> pages = new EnumMap<>(Page.class);
    private final Map<Page, AnchorPane> navButtons = new EnumMap<>(Page.class);
    private Page activePage;
    /**
     * Stays true until an activation finds content, so the first page shown appears without
     * animation.
     */
    private boolean firstPageActivation = true;
    private ParallelTransition pageTransition;
    public PageNavigator(Host host, Page initialPage) {
        this.host = host;
        this.activePage = initialPage;
    }
    public void register(Page page, AnchorPane navButton, Parent content) {
        navButtons.put(page, navButton);
        pages.put(page, content);
    }
    /**
     * This is a live view of the map's values in Page declaration order, not a copy.
     */
    public Collection<Parent> pageViews() {
        return pages.values();
    }
    public void activate(Page page) {
        if (page == null || pages.isEmpty()) {
            return;
        }
        Page previousPage = activePage;
        Parent previous = pages.get(previousPage);
        Parent next = pages.get(page);
        // The active page and the host callback are updated even when the target has no content.
        // The method then returns without changing any page's visibility.
        activePage = page;
        host.onPageSwitch(previousPage, page);
        animateNavigationSelection(page);
        if (next == null) {
            return;
        }
        // Stopping a transition does not fire its onFinished handler, so caching is cleared here,
        // and pages other than the two switched between are hidden. Half-faded nodes are reset by
        // the snap branch or animated from their current values below.
        if (pageTransition != null) {
            pageTransition.stop();
            pages.values().forEach(node -> {
                setTransitionCache(node, false);
                if (node != previous && node != next) {
                    node.setVisible(false);
                    node.setManaged(false);
                }
            });
            pageTransition = null;
        }
        // The pages snap instead of animating on the first activation, when the old page has no
        // content, or when the shown page is selected again.
        if (firstPageActivation || previous == null || previous == next) {
            pages.forEach((key, node) -> {
                boolean active = key == page;
                node.setVisible(active);
                node.setManaged(active);
                node.setOpacity(active ? 1.0 : 0.0);
                node.setTranslateX(0.0);
                setTransitionCache(node, false);
            });
            firstPageActivation = false;
            return;
        }
        previous.setManaged(true);
        previous.setVisible(true);
        next.setManaged(true);
        next.setVisible(true);
        next.setOpacity(0.0);
        next.setTranslateX(28.0);
        // SPEED caching lets JavaFX fade and move a cached bitmap instead of redrawing the page
        // each frame. The cache is turned off again when the switch ends.
        setTransitionCache(previous, true);
        setTransitionCache(next, true);
        FadeTransition fadeOut = new FadeTransition(Duration.millis(150.0), previous);
        // The fade-out starts at no less than 0.92 opacity: a page left at 0.4 by an interrupted
        // transition jumps to 0.92 and then fades out.
        fadeOut.setFromValue(Math.max(previous.getOpacity(), 0.92));
        fadeOut.setToValue(0.0);
        fadeOut.setInterpolator(Interpolator.EASE_BOTH);
        TranslateTransition slideOut = new TranslateTransition(Duration.millis(150.0), previous);
        slideOut.setFromX(previous.getTranslateX());
        slideOut.setToX(-20.0);
        slideOut.setInterpolator(Interpolator.EASE_BOTH);
        // The outgoing animations take 150 ms and the incoming ones 230 ms, so the whole
        // transition ends at 230 ms. The new page slides from 28 px right to 0, while the old one
        // moves left to -20.
        FadeTransition fadeIn = new FadeTransition(Duration.millis(230.0), next);
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);
        fadeIn.setInterpolator(Interpolator.EASE_BOTH);
        TranslateTransition slideIn = new TranslateTransition(Duration.millis(230.0), next);
        slideIn.setFromX(28.0);
        slideIn.setToX(0.0);
        slideIn.setInterpolator(Interpolator.EASE_BOTH);
        pageTransition = new ParallelTransition(fadeOut, slideOut, fadeIn, slideIn);
        // When the transition ends, only the target stays visible and managed, and every offset
        // and cache is reset.
        pageTransition.setOnFinished(event -> {
            pages.forEach((key, node) -> {
                boolean active = key == page;
                node.setVisible(active);
                node.setManaged(active);
                node.setOpacity(active ? 1.0 : 0.0);
                node.setTranslateX(0.0);
                setTransitionCache(node, false);
            });
            pageTransition = null;
        });
        pageTransition.play();
        firstPageActivation = false;
    }
    private void animateNavigationSelection(Page page) {
        // Each button gets its own 180 ms timeline that starts from its current opacity, so a
        // click during a fade continues from the button's present value.
        navButtons.forEach((key, node) -> {
            boolean selected = key == page;
            Timeline timeline = new Timeline(
                    new KeyFrame(
                            Duration.ZERO,
                            new KeyValue(node.opacityProperty(), node.getOpacity(), Interpolator.LINEAR)
                    ),
                    new KeyFrame(
                            Duration.millis(180.0),
                            new KeyValue(node.opacityProperty(), selected ? 1.0 : LauncherTheme.INACTIVE_NAV_BUTTON_OPACITY, Interpolator.EASE_BOTH)
                    )
            );
            timeline.play();
        });
    }
    private void setTransitionCache(Node node, boolean enabled) {
        if (node == null) {
            return;
        }
        node.setCache(enabled);
        node.setCacheHint(enabled ? CacheHint.SPEED : CacheHint.DEFAULT);
    }
}
