/* Stand-in for TeeChart (com.talverex.teechart, not served): the chart's axes, a left (value) and a bottom one. */
package com.talverex.teechart.axis;

public class Axes {
    private final Axis left = new Axis(false);
    private final Axis bottom = new Axis(true);

    public Axis getLeft() {
        return left;
    }

    public Axis getBottom() {
        return bottom;
    }
}
