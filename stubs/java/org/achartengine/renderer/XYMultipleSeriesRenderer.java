/* Stand-in for AChartEngine (org.achartengine, not served): settings of an XY chart with one or more Y scales. */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.Arrays;

public class XYMultipleSeriesRenderer extends DefaultRenderer {

    private final int mScales;
    private final double[] mXMin;
    private final double[] mXMax;
    private final double[] mYMin;
    private final double[] mYMax;
    private final int[] mYLabelsColor;
    private final Align[] mYAxisAlign;
    private final Align[] mYLabelsAlign;
    private int mMarginsColor;
    /** top, right, bottom, left in pixels */
    private int[] mMargins = {20, 20, 10, 20};
    private boolean mShowGridX;
    private boolean mShowGridY;
    private int mGridColor = Color.argb(75, 200, 200, 200);
    private int mXLabels = 5;
    private int mXLabelsColor = Color.LTGRAY;
    private Align mXLabelsAlign = Align.CENTER;
    private float mYLabelsPadding;
    /** minX, maxX, minY, maxY; only the X part is used, since the stand-in pans and zooms horizontally only. */
    private double[] mPanLimits;
    private double[] mZoomLimits;
    private double mZoomInLimitX;

    public XYMultipleSeriesRenderer(int scales) {
        mScales = scales;
        mXMin = new double[scales];
        mXMax = new double[scales];
        mYMin = new double[scales];
        mYMax = new double[scales];
        mYLabelsColor = new int[scales];
        mYAxisAlign = new Align[scales];
        mYLabelsAlign = new Align[scales];
        Arrays.fill(mYLabelsColor, Color.LTGRAY);
        Arrays.fill(mYAxisAlign, Align.LEFT);
        Arrays.fill(mYLabelsAlign, Align.CENTER);
    }

    public int getScalesCount() {
        return mScales;
    }

    /** Enables horizontal panning; vertical panning is not supported by this stand-in (callers pass false). */
    public void setPanEnabled(boolean x, boolean y) {
        setPanEnabled(x);
    }

    /** Enables horizontal zooming; vertical zooming is not supported by this stand-in (callers pass false). */
    public void setZoomEnabled(boolean x, boolean y) {
        setZoomEnabled(x);
    }

    public double getXAxisMin() {
        return mXMin[0];
    }

    public double getXAxisMax() {
        return mXMax[0];
    }

    public double getYAxisMax() {
        return mYMax[0];
    }

    public double getXAxisMin(int scale) {
        return mXMin[scale];
    }

    public void setXAxisMin(double min, int scale) {
        mXMin[scale] = min;
    }

    public double getXAxisMax(int scale) {
        return mXMax[scale];
    }

    public void setXAxisMax(double max, int scale) {
        mXMax[scale] = max;
    }

    public double getYAxisMin(int scale) {
        return mYMin[scale];
    }

    public void setYAxisMin(double min, int scale) {
        mYMin[scale] = min;
    }

    public double getYAxisMax(int scale) {
        return mYMax[scale];
    }

    public void setYAxisMax(double max, int scale) {
        mYMax[scale] = max;
    }

    public int getYLabelsColor(int scale) {
        return mYLabelsColor[scale];
    }

    public void setYLabelsColor(int scale, int color) {
        mYLabelsColor[scale] = color;
    }

    public Align getYAxisAlign(int scale) {
        return mYAxisAlign[scale];
    }

    public void setYAxisAlign(Align align, int scale) {
        mYAxisAlign[scale] = align;
    }

    public Align getYLabelsAlign(int scale) {
        return mYLabelsAlign[scale];
    }

    public void setYLabelsAlign(Align align, int scale) {
        mYLabelsAlign[scale] = align;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public int[] getMargins() {
        return mMargins;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public boolean isShowGridX() {
        return mShowGridX;
    }

    public void setShowGridX(boolean show) {
        mShowGridX = show;
    }

    public boolean isShowGridY() {
        return mShowGridY;
    }

    public void setShowGridY(boolean show) {
        mShowGridY = show;
    }

    public void setShowGrid(boolean show) {
        mShowGridX = show;
        mShowGridY = show;
    }

    public int getGridColor() {
        return mGridColor;
    }

    /** @return how many X labels are drawn; 0 draws none */
    public int getXLabels() {
        return mXLabels;
    }

    public void setXLabels(int count) {
        mXLabels = count;
    }

    public int getXLabelsColor() {
        return mXLabelsColor;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    public Align getXLabelsAlign() {
        return mXLabelsAlign;
    }

    public void setXLabelsAlign(Align align) {
        mXLabelsAlign = align;
    }

    public float getYLabelsPadding() {
        return mYLabelsPadding;
    }

    public void setYLabelsPadding(float padding) {
        mYLabelsPadding = padding;
    }

    public double[] getPanLimits() {
        return mPanLimits;
    }

    public void setPanLimits(double[] limits) {
        mPanLimits = limits;
    }

    public double[] getZoomLimits() {
        return mZoomLimits;
    }

    public void setZoomLimits(double[] limits) {
        mZoomLimits = limits;
    }

    /** @return the narrowest visible X range zooming in may reach (0 for no limit) */
    public double getZoomInLimitX() {
        return mZoomInLimitX;
    }

    public void setZoomInLimitX(double limit) {
        mZoomInLimitX = limit;
    }
}
