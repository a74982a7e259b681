/*
 * Colour helpers for choosing readable text on a coloured background.
 */
package app.util;

import android.graphics.Color;

public class ColorUtils {

    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /**
     * Black on light colours, white (-1) on dark ones, by perceived brightness.
     */
    public static int getContrastColor(int color) {
        // A weighted sum on a 0 to 255 scale: yellow (255,255,0) gives 225.9 and so black text,
        // while pure red gives 76.2 and so white.
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color);
        return brightness > 150 ? Color.BLACK : Color.WHITE;
    }

    public static int getContrastColorForHex(String color) {
        return getContrastColor(parseColor(color));
    }
}
