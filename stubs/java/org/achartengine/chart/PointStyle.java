/* Stand-in for AChartEngine (org.achartengine, not served): how XYChart marks the points of a series. */
package org.achartengine.chart;

public enum PointStyle {
    /** A ring in the series colour, filled with it when the renderer's fillPoints is set. */
    CIRCLE,
    /** A ring in the series colour whose inside is painted with the chart background (or the series colour when fillPoints is set). */
    CIRCLE_FILLED
}
