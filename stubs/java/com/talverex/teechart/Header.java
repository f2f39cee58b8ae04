/* Stand-in for TeeChart (com.talverex.teechart, not served): the title line drawn centred above the chart. */
package com.talverex.teechart;

import com.talverex.teechart.drawing.ChartFont;

public class Header {
    boolean visible = true;
    String text = "";
    final ChartFont font = new ChartFont();

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
