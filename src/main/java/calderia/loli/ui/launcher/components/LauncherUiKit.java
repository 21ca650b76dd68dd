package calderia.loli.ui.launcher.components;

import java.net.URL;
import java.util.List;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.Duration;

import calderia.loli.launcher.settings.UISettings;
import calderia.loli.ui.theme.FontStyle;
import calderia.loli.ui.theme.LauncherTheme;

/** Shared reusable UI helpers for launcher sections and dialogs. */
public final class LauncherUiKit {
    private static final String DEFAULT_FALLBACK_ASSET = "assets/textures/warlords_icon.png";

    private final Color titleColor;
    private final Color bodyColor;

    /**
     * These colours feed every title and body label below; neither is checked for null.
     */
    public LauncherUiKit(Color titleColor, Color bodyColor) {
        this.titleColor = titleColor;
        this.bodyColor = bodyColor;
    }

    /** Scales a base font to the requested size. */
    public Font scaleFont(Font base, double size) {
        return FontStyle.scale(base, size);
    }

    /** Resolves a bold serif font from the first installed preferred family, else the launcher bold font. */
    public Font ornamentalFont(double size) {
        // Order is preference: the first family found in the installed list wins.
        List<String> preferredFamilies = List.of(
                "Palatino Linotype",
                "Book Antiqua",
                "Garamond",
                "Times New Roman",
                "Serif"
        );
        // The installed family list is queried on every call.
        List<String> installedFamilies = Font.getFamilies();
        for (String family : preferredFamilies) {
            if (installedFamilies.contains(family)) {
                return Font.font(family, FontWeight.BOLD, size);
            }
        }
        // Reached when none of the names appears in the installed list.
        return scaleFont(UISettings.fontStyle.bold, size);
    }

    /** Creates a section container with launcher-standard padding and surface styling. */
    public VBox sectionLayout() {
        VBox section = new VBox(8);
        section.setAlignment(Pos.TOP_LEFT);
        section.setPadding(new Insets(10, 12, 10, 12));
        section.setStyle(LauncherTheme.SECTION_SURFACE);
        return section;
    }

    /** Creates the primary section heading label. */
    public Label headerLabel(String text) {
        Label label = new Label(text);
        label.setFont(scaleFont(UISettings.fontStyle.bold, 24));
        label.setTextFill(titleColor);
        return label;
    }

    /** Creates the secondary heading label used inside section cards. */
    public Label sectionLabel(String text) {
        Label label = new Label(text);
        label.setFont(scaleFont(UISettings.fontStyle.bold, 18));
        label.setTextFill(titleColor);
        return label;
    }

    /** Creates a smaller supporting label for launcher section helper copy. */
    public Label secondaryLabel(String text) {
        Label label = new Label(text);
        label.setFont(scaleFont(UISettings.fontStyle.simple, 16));
        label.setTextFill(bodyColor);
        label.setWrapText(true);
        return label;
    }

    /** Creates one body paragraph label with wrapping enabled. */
    public Label paragraph(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setFont(scaleFont(UISettings.fontStyle.simple, 15));
        label.setTextFill(bodyColor);
        return label;
    }

    public Color titleColor() {
        return titleColor;
    }

    public Color bodyColor() {
        return bodyColor;
    }

    /** Creates a body paragraph that can stay unmanaged until one status message appears. */
    public Label messageLabel() {
        // Unmanaged and hidden so the empty label takes no layout space until setMessage gives it
        // text.
        Label label = paragraph("");
        label.setManaged(false);
        label.setVisible(false);
        return label;
    }

    /** Creates a launcher-styled single-line text field. */
    public TextField textField(String prompt) {
        TextField field = new TextField();
        field.setPromptText(prompt);
        field.setPrefHeight(34);
        field.setFont(scaleFont(UISettings.fontStyle.simple, 14));
        field.setStyle(LauncherTheme.TEXT_FIELD);
        return field;
    }

    /** Loads one classpath image or falls back to the launcher icon texture. */
    public Image assetImage(String path) {
        // Looked up through the system class loader, so the path is relative to the classpath root
        // with no leading slash. Image reads the URL itself and closes the stream it opens.
        URL resource = ClassLoader.getSystemResource(path);
        if (resource != null) {
            return new Image(resource.toExternalForm());
        }
        // A missing asset falls back to the launcher icon texture.
        resource = ClassLoader.getSystemResource(DEFAULT_FALLBACK_ASSET);
        if (resource != null) {
            return new Image(resource.toExternalForm());
        }
        // With neither resource present a blank 1x1 image is returned, so callers never receive
        // null.
        return new WritableImage(1, 1);
    }

    /** Applies one launcher status message and toggles label visibility as needed. */
    public void setMessage(Label messageLabel, String text, boolean error) {
        if (messageLabel == null) {
            return;
        }
        // Null or blank text hides the label, drops it from layout and clears its text.
        boolean visible = text != null && !text.isBlank();
        messageLabel.setManaged(visible);
        messageLabel.setVisible(visible);
        messageLabel.setText(visible ? text : "");
        // The fill is updated even when the label is hidden, so the next visible message starts
        // from this colour.
        messageLabel.setTextFill(error ? UISettings.colorStyle.getSwitch().close.major() : bodyColor);
    }

    /** Installs a hover scale and lift animation while preserving the previous hover handlers. */
    public void installLiftAnimation(Node node, double scaleOnHover, double liftPixels) {
        // Handlers are captured at install time. Setting a handler later replaces the wrapper, and
        // installing twice chains both animations.
        EventHandler<? super MouseEvent> previousEntered = node.getOnMouseEntered();
        EventHandler<? super MouseEvent> previousExited = node.getOnMouseExited();
        node.setOnMouseEntered(event -> {
            if (previousEntered != null) {
                previousEntered.handle(event);
            }
            // Entering eases to scaleOnHover and translateY liftPixels over 140 ms; exiting returns
            // to scale 1.0 and translateY 0 over 180 ms.
            animateNodeLift(node, scaleOnHover, liftPixels, 140);
        });
        node.setOnMouseExited(event -> {
            if (previousExited != null) {
                previousExited.handle(event);
            }
            animateNodeLift(node, 1.0, 0.0, 180);
        });
    }

    private void animateNodeLift(Node node, double targetScale, double targetTranslateY, int durationMillis) {
        // The first frame reads the node's current scale and offset, so each animation starts from
        // where the node is when the event fires.
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(node.scaleXProperty(), node.getScaleX(), Interpolator.LINEAR),
                        new KeyValue(node.scaleYProperty(), node.getScaleY(), Interpolator.LINEAR),
                        new KeyValue(node.translateYProperty(), node.getTranslateY(), Interpolator.LINEAR)),
                new KeyFrame(Duration.millis(durationMillis),
                        new KeyValue(node.scaleXProperty(), targetScale, Interpolator.EASE_BOTH),
                        new KeyValue(node.scaleYProperty(), targetScale, Interpolator.EASE_BOTH),
                        new KeyValue(node.translateYProperty(), targetTranslateY, Interpolator.EASE_BOTH))
        );
        timeline.play();
    }
}
