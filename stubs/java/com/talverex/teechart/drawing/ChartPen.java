/* Stand-in for TeeChart (com.talverex.teechart, not served): colour and width of lines, kept in one stroke Paint
 * that the graphics backend draws with. */
package com.talverex.teechart.drawing;

import android.graphics.Paint;

public class ChartPen {
    public boolean visible = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartPen(Color color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        setColor(color);
    }

    public void setColor(Color color) {
        paint.setColor(color.getRGB());
    }

    public void setWidth(int width) {
        paint.setStrokeWidth(width);
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Paint getPaint() {
        return paint;
    }
}
