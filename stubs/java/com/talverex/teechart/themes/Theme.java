/* Stand-in for TeeChart (com.talverex.teechart, not served): a set of chart colours and pens; apply() sets them on
 * the chart the theme was made for. */
package com.talverex.teechart.themes;

import com.talverex.teechart.Chart;

public abstract class Theme {
    protected final Chart chart;

    protected Theme(Chart chart) {
        this.chart = chart;
    }

    public abstract void apply();
}
