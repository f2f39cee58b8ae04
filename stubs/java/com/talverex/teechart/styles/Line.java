/* Stand-in for TeeChart (com.talverex.teechart, not served): a line series. It adds itself to its chart; the chart
 * draws it as a polyline through its (x, y) points, scaled by the bottom and left axes. */
package com.talverex.teechart.styles;

import com.talverex.teechart.Chart;
import com.talverex.teechart.axis.Axis;
import com.talverex.teechart.drawing.ChartPen;
import com.talverex.teechart.drawing.Color;
import com.talverex.teechart.drawing.Graphics3D;
import com.talverex.teechart.drawing.Point;

public class Line {
    private final ValueList xValues = new ValueList();
    private final ValueList yValues = new ValueList();
    private final ChartPen linePen = new ChartPen(new Color(0, 0, 255));
    private final Pointer pointer = new Pointer(new Color(0, 0, 255));

    public Line(Chart chart) {
        chart.getSeries().add(this);
    }

    public ChartPen getLinePen() {
        return linePen;
    }

    public Pointer getPointer() {
        return pointer;
    }

    /** Sets the colour of the line and of its pointers. */
    public void setColor(Color color) {
        linePen.setColor(color);
        pointer.brush.setColor(color);
    }

    public void add(double x, double y) {
        xValues.add(x);
        yValues.add(y);
    }

    public ValueList getXValues() {
        return xValues;
    }

    public ValueList getYValues() {
        return yValues;
    }

    public void draw(Graphics3D g, Axis horizontal, Axis vertical) {
        int count = xValues.count();
        if (count == 0) {
            return;
        }
        Point[] points = new Point[count];
        for (int i = 0; i < count; i++) {
            points[i] = new Point(horizontal.calcPos(xValues.getValue(i)), vertical.calcPos(yValues.getValue(i)));
        }
        g.setPen(linePen);
        g.polyLine(points);
        if (pointer.visible) {
            for (Point p : points) {
                pointer.draw(g, p.x, p.y);
            }
        }
    }
}
