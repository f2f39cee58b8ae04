/* Stand-in for TeeChart (com.talverex.teechart, not served): a solid fill, kept in one fill Paint. The shape passed to
 * getPaint would place a gradient; a solid brush paints every shape alike. */
package com.talverex.teechart.drawing;

import android.graphics.Paint;

import com.talverex.teechart.PointDouble;
import com.talverex.teechart.Rectangle;

public class ChartBrush {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartBrush(Color color) {
        paint.setStyle(Paint.Style.FILL);
        setColor(color);
    }

    public void setColor(Color color) {
        paint.setColor(color.getRGB());
    }

    /** The stand-in's brushes always fill. */
    public boolean getVisible() {
        return true;
    }

    /** The picture that would fill in place of the colour; the stand-in's brushes are always plain colours. */
    public Image getImage() {
        return null;
    }

    public Paint getPaint() {
        return paint;
    }

    public Paint getPaint(Rectangle bounds) {
        return paint;
    }

    public Paint getPaint(Point[] shape) {
        return paint;
    }

    public Paint getPaint(PointDouble[] shape) {
        return paint;
    }
}
