/* Stand-in for TeeChart (com.talverex.teechart, not served): the chart's background and the frame (bevel) around
 * it; a null bevel draws no frame. */
package com.talverex.teechart;

import com.talverex.teechart.drawing.ChartBrush;
import com.talverex.teechart.drawing.ChartPen;
import com.talverex.teechart.drawing.Color;

public class Panel {
    final ChartBrush brush = new ChartBrush(new Color(255, 255, 255));
    ChartPen bevel = new ChartPen(new Color(128, 128, 128));

    public void setBevel(ChartPen bevel) {
        this.bevel = bevel;
    }

    public void setColor(Color color) {
        brush.setColor(color);
    }
}
