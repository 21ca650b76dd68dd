package calderia.loli.ui.theme;

import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import calderia.loli.launcher.settings.UISettings;

/**
 * The three launcher fonts: title (frame and buttons), bold (headings) and simple (body text).
 */
public final class FontStyle {
    public Font title, bold, simple;

    private FontStyle(Font title, Font bold, Font simple) {
        this.title = title;
        this.bold = bold;
        this.simple = simple;
    }

    /**
     * The system family: bold 16 for titles and headings, regular 14 for body text.
     */
    public static FontStyle defaults() {
        String family = Font.getDefault().getFamily();
        return new FontStyle(
                Font.font(family, FontWeight.BOLD, 16),
                Font.font(family, FontWeight.BOLD, 16),
                Font.font(family, FontWeight.NORMAL, 14)
        );
    }

    /**
     * Shrinks the font so it fits the button's face (the height without edges and bottom strip,
     * or the width if smaller), taking at most 60% of it. A font that already fits is returned
     * as it is. For a 30x30 title button with edge 2 and bottom 4 the limit is 13.2.
     */
    public static Font forButton(Font font, int width, int height) {
        if (font == null) {
            return null;
        }
        double face = Math.min(width, height - UISettings.bottomThickness - UISettings.edgeThickness * 2.0D);
        double limit = Math.max(1.0D, face * 0.6D);
        return font.getSize() <= limit ? font : resize(font, limit);
    }

    /**
     * The same face (family, weight and posture) at the given size. Null stays null.
     */
    public static Font resize(Font font, double size) {
        return font == null ? null : new Font(font.getName(), size);
    }

    /**
     * Scales a base font to the requested size, keeping its face. Null stays null.
     */
    public static Font scale(Font base, double size) {
        return resize(base, size);
    }
}
