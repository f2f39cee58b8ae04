/* Stand-in for TeeChart (com.talverex.teechart, not served): one axis. It maps values of its range onto a side of the
 * plot rectangle and draws its line, grid, ticks and labels. An automatic axis takes its range from the series'
 * values (x values for the bottom axis, y values for the left one). */
package com.talverex.teechart.axis;

import com.talverex.teechart.Dimension;
import com.talverex.teechart.Rectangle;
import com.talverex.teechart.drawing.ChartFont;
import com.talverex.teechart.drawing.ChartPen;
import com.talverex.teechart.drawing.Color;
import com.talverex.teechart.drawing.Graphics3D;
import com.talverex.teechart.drawing.StringAlignment;
import com.talverex.teechart.styles.Line;
import com.talverex.teechart.styles.ValueList;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Axis {
    private static final int TICK_LENGTH = 4;

    private final boolean horizontal;
    private final ChartPen axisPen = new ChartPen(new Color(0, 0, 0));
    private final ChartPen grid = new ChartPen(new Color(192, 192, 192));
    private final ChartFont labelsFont = new ChartFont();
    private boolean automatic = true;
    private double minimum, maximum;
    /** Distance between labels; 0 lets the axis use a fifth of its range. */
    private double increment;
    private int minorTickCount = 3;
    /** Pixel positions of minimum and maximum, set by draw. */
    private int startPos, endPos;

    Axis(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    public void setMinimum(double minimum) {
        this.minimum = minimum;
    }

    public void setMaximum(double maximum) {
        this.maximum = maximum;
    }

    public void setIncrement(double increment) {
        this.increment = increment;
    }

    public void setMinorTickCount(int minorTickCount) {
        this.minorTickCount = minorTickCount;
    }

    public ChartPen getAxisPen() {
        return axisPen;
    }

    public ChartPen getGrid() {
        return grid;
    }

    public ChartFont getLabelsFont() {
        return labelsFont;
    }

    /** Takes the range from the series' values if the axis is automatic and there are values. */
    public void adjust(List<Line> series) {
        if (!automatic) {
            return;
        }
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (Line line : series) {
            ValueList values = horizontal ? line.getXValues() : line.getYValues();
            for (int i = 0; i < values.count(); i++) {
                min = Math.min(min, values.getValue(i));
                max = Math.max(max, values.getValue(i));
            }
        }
        if (min <= max) {
            minimum = min;
            maximum = max;
        }
    }

    /** Pixels the axis needs outside the plot rectangle for its ticks and labels. */
    public int size(Graphics3D g) {
        g.setFont(labelsFont);
        int labels = 0;
        if (horizontal) {
            labels = g.getFontHeight();
        } else {
            Dimension dim = new Dimension(0, 0);
            for (double value : labelValues()) {
                g.measureString(dim, labelsFont, format(value));
                labels = Math.max(labels, dim.width);
            }
        }
        return TICK_LENGTH + labels;
    }

    /** Pixel position of a value, after draw has placed the axis. */
    public int calcPos(double value) {
        double range = maximum - minimum;
        return range == 0 ? startPos : (int) Math.round(startPos + (value - minimum) * (endPos - startPos) / range);
    }

    /** Draws the axis along the left or bottom side of the plot rectangle, its grid across it. */
    public void draw(Graphics3D g, Rectangle plot) {
        startPos = horizontal ? plot.x : plot.getBottom();
        endPos = horizontal ? plot.getRight() : plot.y;
        g.setFont(labelsFont);
        g.setTextAlign(horizontal ? StringAlignment.CENTER : StringAlignment.FAR);
        int fontHeight = g.getFontHeight();
        double step = step();
        for (double value : labelValues()) {
            int pos = calcPos(value);
            if (grid.getVisible()) {
                g.setPen(grid);
                if (horizontal) {
                    g.verticalLine(pos, plot.y, plot.getBottom());
                } else {
                    g.horizontalLine(plot.x, plot.getRight(), pos);
                }
            }
            g.setPen(axisPen);
            tick(g, plot, pos, TICK_LENGTH);
            if (horizontal) {
                g.textOut(pos, plot.getBottom() + TICK_LENGTH, format(value));
            } else {
                g.textOut(plot.x - TICK_LENGTH, pos - fontHeight / 2, format(value));
            }
            for (int i = 1; i <= minorTickCount; i++) {
                double minor = value + step * i / (minorTickCount + 1);
                if (minor > maximum) {
                    break;
                }
                tick(g, plot, calcPos(minor), TICK_LENGTH / 2);
            }
        }
        if (horizontal) {
            g.horizontalLine(plot.x, plot.getRight(), plot.getBottom());
        } else {
            g.verticalLine(plot.x, plot.y, plot.getBottom());
        }
    }

    private void tick(Graphics3D g, Rectangle plot, int pos, int length) {
        if (horizontal) {
            g.verticalLine(pos, plot.getBottom(), plot.getBottom() + length);
        } else {
            g.horizontalLine(plot.x - length, plot.x, pos);
        }
    }

    private double step() {
        double step = increment > 0 ? increment : (maximum - minimum) / 5;
        return step > 0 ? step : 1;
    }

    /** The labelled values: the multiples of the step from minimum to maximum. */
    private List<Double> labelValues() {
        double step = step();
        double first = Math.ceil(minimum / step) * step;
        List<Double> values = new ArrayList<>();
        for (int i = 0; first + i * step <= maximum + step * 1e-9; i++) {
            values.add(first + i * step);
        }
        return values;
    }

    private static String format(double value) {
        return new DecimalFormat("0.##").format(value);
    }
}
