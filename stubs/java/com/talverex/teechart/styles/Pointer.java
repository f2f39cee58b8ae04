/* Stand-in for TeeChart (com.talverex.teechart, not served): the dot drawn at each point of a series, in the series'
 * colour. */
package com.talverex.teechart.styles;

import com.talverex.teechart.drawing.ChartBrush;
import com.talverex.teechart.drawing.Color;
import com.talverex.teechart.drawing.Graphics3D;

public class Pointer {
    private static final int RADIUS = 4;

    final ChartBrush brush;
    boolean visible = true;

    Pointer(Color color) {
        brush = new ChartBrush(color);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    void draw(Graphics3D g, int x, int y) {
        g.setBrush(brush);
        g.ellipse(x - RADIUS, y - RADIUS, x + RADIUS, y + RADIUS);
    }
}
