/* Stand-in for TeeChart (com.talverex.teechart, not served): the chart model behind a TChart view. draw() paints the
 * panel, the header, the left and bottom axes and then every Line series through a Graphics3D. */
package com.talverex.teechart;

import com.talverex.teechart.axis.Axes;
import com.talverex.teechart.axis.Axis;
import com.talverex.teechart.drawing.Graphics3D;
import com.talverex.teechart.drawing.StringAlignment;
import com.talverex.teechart.styles.Line;

import java.util.ArrayList;
import java.util.List;

public class Chart implements IBaseChart {
    private final Aspect aspect = new Aspect();
    private final Header header = new Header();
    private final Legend legend = new Legend();
    private final Zoom zoom = new Zoom();
    private final Panel panel = new Panel();
    private final Axes axes = new Axes();
    private final List<Line> series = new ArrayList<>();

    /** The chart itself, as the series and themes take it. */
    public Chart getChart() {
        return this;
    }

    @Override
    public Aspect getAspect() {
        return aspect;
    }

    public Header getHeader() {
        return header;
    }

    public Legend getLegend() {
        return legend;
    }

    public Zoom getZoom() {
        return zoom;
    }

    public Panel getPanel() {
        return panel;
    }

    public Axes getAxes() {
        return axes;
    }

    /** The series, in the order they were created; a new Line adds itself here. */
    public List<Line> getSeries() {
        return series;
    }

    public void draw(Graphics3D g, int width, int height) {
        g.fillRectangle(panel.brush, 0, 0, width, height);
        if (panel.bevel != null) {
            g.setPen(panel.bevel);
            g.moveTo(0, 0);
            g.lineTo(width - 1, 0);
            g.lineTo(width - 1, height - 1);
            g.lineTo(0, height - 1);
            g.lineTo(0, 0);
        }
        Axis left = axes.getLeft();
        Axis bottom = axes.getBottom();
        g.setFont(left.getLabelsFont());
        int margin = g.getFontHeight();
        int top = margin;
        if (header.visible && header.text.length() > 0) {
            g.setFont(header.font);
            g.setTextAlign(StringAlignment.CENTER);
            g.textOut(width / 2, top, header.text);
            top += g.getFontHeight() + margin / 2;
        }
        left.adjust(series);
        bottom.adjust(series);
        int x = margin + left.size(g);
        Rectangle plot = new Rectangle(x, top, width - margin - x, height - margin - bottom.size(g) - top);
        left.draw(g, plot);
        bottom.draw(g, plot);
        for (Line line : series) {
            line.draw(g, bottom, left);
        }
    }
}
