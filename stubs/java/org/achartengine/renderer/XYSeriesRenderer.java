/* Stand-in for AChartEngine (org.achartengine, not served): line and point style of one XY series. */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

    private float mLineWidth = 1;
    /** null draws no points. */
    private PointStyle mPointStyle;
    private float mPointSize = 3;
    private float mPointStrokeWidth = 1;
    private boolean mFillPoints;

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public PointStyle getPointStyle() {
        return mPointStyle;
    }

    public void setPointStyle(PointStyle pointStyle) {
        mPointStyle = pointStyle;
    }

    /** @return the radius of a point in pixels */
    public float getPointSize() {
        return mPointSize;
    }

    public void setPointSize(float pointSize) {
        mPointSize = pointSize;
    }

    public float getPointStrokeWidth() {
        return mPointStrokeWidth;
    }

    public void setPointStrokeWidth(float pointStrokeWidth) {
        mPointStrokeWidth = pointStrokeWidth;
    }

    public boolean isFillPoints() {
        return mFillPoints;
    }

    public void setFillPoints(boolean fillPoints) {
        mFillPoints = fillPoints;
    }
}
