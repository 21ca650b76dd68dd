/*
 * Abstract fluent builder that collects button options and passes them to ColorStyleButtonBuilder
 * when build() is called. The self-type parameter T lets each setter return the concrete subclass
 * for chaining. Defaults are empty text, the default font, the default cursor (so no interactive
 * effects), no pressed cursor and do-nothing handlers. build() can be called repeatedly, and each
 * call makes a new pane from the current settings.
 */
package calderia.loli.ui.theme;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;

import calderia.loli.utils.interfaces.Builder;

public abstract class ColorStyleButtonRenderer<T extends ColorStyleButtonRenderer<T>> implements Builder<AnchorPane> {
    protected final ColorStyle.ButtonStyle style;
    protected int width;
    protected int height;
    protected Image icon;
    protected String text = "";
    protected Font font = Font.getDefault();
    protected Cursor cursor = Cursor.DEFAULT;
    /**
     * Null means the cursor does not change while pressed.
     */
    protected Cursor cursorPressed;
    /**
     * Handlers default to no-ops because the builder calls the press handler without a null check.
     * Click and drag handlers are handed to JavaFX as they are.
     */
    protected EventHandler<MouseEvent> clickHandler = event -> {};
    protected EventHandler<MouseEvent> pressHandler = event -> {};
    protected EventHandler<MouseEvent> dragHandler = event -> {};

    protected ColorStyleButtonRenderer(ColorStyle.ButtonStyle style, int width, int height) {
        this.style = style;
        this.width = width;
        this.height = height;
    }

    protected abstract T self();

    public final T size(int width, int height) {
        this.width = width;
        this.height = height;
        return self();
    }

    public final T icon(Image icon) {
        this.icon = icon;
        return self();
    }

    public final T text(String text, Font font) {
        this.text = text;
        this.font = font;
        return self();
    }

    /**
     * Only Cursor.HAND turns on the shadow, hover glow and press animation.
     */
    public final T cursor(Cursor cursor) {
        this.cursor = cursor;
        return self();
    }

    public final T cursorPressed(Cursor cursorPressed) {
        this.cursorPressed = cursorPressed;
        return self();
    }

    public final T clickHandler(EventHandler<MouseEvent> clickHandler) {
        this.clickHandler = clickHandler;
        return self();
    }

    public final T pressHandler(EventHandler<MouseEvent> pressHandler) {
        this.pressHandler = pressHandler;
        return self();
    }

    public final T dragHandler(EventHandler<MouseEvent> dragHandler) {
        this.dragHandler = dragHandler;
        return self();
    }

    @Override
    public final AnchorPane build() {
        return ColorStyleButtonBuilder.build(style, width, height, icon, text, font, cursor, cursorPressed,
                clickHandler, pressHandler, dragHandler);
    }
}
