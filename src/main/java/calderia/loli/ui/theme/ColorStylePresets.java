/*
 * Defines the three built-in themes. Bright and dark give each button one base color and let
 * ButtonStyle.of derive the edge and bottom, while laurel sets all three colors for every button.
 * Bright and dark share their launch, account and close colors and differ in neutral surfaces,
 * text color, shadow alpha and update color. Each call builds new instances, and ColorStyle keeps
 * one of each in its static fields.
 */
package calderia.loli.ui.theme;

import javafx.scene.paint.Color;

final class ColorStylePresets {
    private ColorStylePresets() {
    }

    /**
     * Arguments run simple, launch, account, background, title, close, text, text shadow, text
     * entry, update. Black text has a translucent shadow at alpha 0.2.
     */
    static ColorStyle bright() {
        return new ColorStyle(
                ColorStyle.ButtonStyle.of(Color.rgb(208, 209, 212)),
                ColorStyle.ButtonStyle.of(Color.rgb(60, 133, 39)),
                ColorStyle.ButtonStyle.of(Color.rgb(115, 69, 229)),
                ColorStyle.ButtonStyle.of(Color.rgb(146, 146, 148)),
                ColorStyle.ButtonStyle.of(Color.rgb(208, 209, 212)),
                ColorStyle.ButtonStyle.of(Color.rgb(202, 54, 54)),
                Color.rgb(0, 0, 0),
                Color.rgb(0, 0, 0, 0.2D),
                ColorStyle.ButtonStyle.of(Color.rgb(185, 186, 189)),
                ColorStyle.ButtonStyle.of(Color.rgb(214, 148, 32))
        );
    }

    /**
     * White text on dark grey surfaces, with a stronger 0.4 alpha shadow.
     */
    static ColorStyle dark() {
        return new ColorStyle(
                ColorStyle.ButtonStyle.of(Color.rgb(49, 50, 51)),
                ColorStyle.ButtonStyle.of(Color.rgb(60, 133, 39)),
                ColorStyle.ButtonStyle.of(Color.rgb(115, 69, 229)),
                ColorStyle.ButtonStyle.of(Color.rgb(72, 73, 74)),
                ColorStyle.ButtonStyle.of(Color.rgb(49, 50, 51)),
                ColorStyle.ButtonStyle.of(Color.rgb(202, 54, 54)),
                Color.rgb(255, 255, 255),
                Color.rgb(0, 0, 0, 0.4D),
                ColorStyle.ButtonStyle.of(Color.rgb(49, 50, 51)),
                ColorStyle.ButtonStyle.of(Color.rgb(191, 129, 24))
        );
    }

    /**
     * Every button has explicit face, edge and bottom colors. This preset's update button also
     * fills in for data that lacks an update entry.
     */
    static ColorStyle laurel() {
        return new ColorStyle(
                ColorStyle.ButtonStyle.of(Color.rgb(93, 68, 41), Color.rgb(179, 145, 83), Color.rgb(56, 37, 21)),
                ColorStyle.ButtonStyle.of(Color.rgb(57, 104, 71), Color.rgb(138, 182, 121), Color.rgb(34, 69, 44)),
                ColorStyle.ButtonStyle.of(Color.rgb(49, 83, 124), Color.rgb(123, 154, 188), Color.rgb(31, 53, 78)),
                ColorStyle.ButtonStyle.of(Color.rgb(36, 26, 17), Color.rgb(124, 100, 63), Color.rgb(20, 13, 8)),
                ColorStyle.ButtonStyle.of(Color.rgb(59, 39, 22), Color.rgb(176, 143, 83), Color.rgb(37, 23, 12)),
                ColorStyle.ButtonStyle.of(Color.rgb(123, 52, 45), Color.rgb(190, 102, 96), Color.rgb(75, 29, 26)),
                Color.rgb(232, 218, 186),
                Color.rgb(0, 0, 0, 0.45D),
                ColorStyle.ButtonStyle.of(Color.rgb(47, 33, 19), Color.rgb(153, 121, 67), Color.rgb(26, 16, 9)),
                ColorStyle.ButtonStyle.of(Color.rgb(146, 104, 38), Color.rgb(214, 170, 88), Color.rgb(92, 63, 20))
        );
    }
}
