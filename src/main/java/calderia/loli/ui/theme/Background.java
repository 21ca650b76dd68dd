package calderia.loli.ui.theme;

import javafx.scene.effect.GaussianBlur;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * An optional picture drawn behind the window content, with its opacity and blur radius.
 */
public final class Background {
    private final Image image;
    private final double opacity;
    private final int blur;

    private Background(Image image, double opacity, int blur) {
        this.image = image;
        this.opacity = opacity;
        this.blur = blur;
    }

    /**
     * A null image gives a background that draws nothing.
     */
    public static Background of(Image image, double opacity, int blur) {
        return new Background(image, opacity, blur);
    }

    /**
     * A new view stretched to width x height, or null when there is no image. A blur of 0 or
     * less adds no effect.
     */
    public ImageView render(int width, int height) {
        if (image == null) {
            return null;
        }
        ImageView view = new ImageView(image);
        view.setFitWidth(width);
        view.setFitHeight(height);
        view.setOpacity(opacity);
        if (blur > 0) {
            view.setEffect(new GaussianBlur(blur));
        }
        return view;
    }
}
