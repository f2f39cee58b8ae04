/* Stand-in for TeeChart (com.talverex.teechart, not served): text colour; the size is 12 dp (see Aspect.fontZoom). */
package com.talverex.teechart.drawing;

import android.graphics.Paint;

public class ChartFont {
    private static final float SIZE = 12;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartFont() {
        paint.setColor(android.graphics.Color.BLACK);
    }

    public void setColor(Color color) {
        paint.setColor(color.getRGB());
    }

    /** The text Paint, its size multiplied by the given zoom factor. */
    public Paint getPaint(float zoom) {
        paint.setTextSize(SIZE * zoom);
        return paint;
    }
}
