/* Stand-in for TeeChart (com.talverex.teechart, not served): an opaque RGB colour. */
package com.talverex.teechart.drawing;

public class Color {
    private final int rgb;

    public Color(int red, int green, int blue) {
        rgb = android.graphics.Color.rgb(red, green, blue);
    }

    /** The colour as an Android ARGB int. */
    public int getRGB() {
        return rgb;
    }
}
