/* Stand-in for AChartEngine (org.achartengine, not served): an X/Y data series, kept sorted by X. */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

    private final String mTitle;
    private final int mScaleNumber;
    /** {x, y} pairs in ascending X order; equal X values keep the order they were added in. */
    private final List<double[]> mPoints = new ArrayList<double[]>();

    public XYSeries(String title) {
        this(title, 0);
    }

    public XYSeries(String title, int scaleNumber) {
        mTitle = title;
        mScaleNumber = scaleNumber;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getScaleNumber() {
        return mScaleNumber;
    }

    public void add(double x, double y) {
        int i = mPoints.size();
        while (i > 0 && mPoints.get(i - 1)[0] > x) {
            i--;
        }
        mPoints.add(i, new double[]{x, y});
    }

    public void remove(int index) {
        mPoints.remove(index);
    }

    public int getItemCount() {
        return mPoints.size();
    }

    public double getX(int index) {
        return mPoints.get(index)[0];
    }

    public double getY(int index) {
        return mPoints.get(index)[1];
    }

    public double getMinX() {
        return mPoints.isEmpty() ? Double.MAX_VALUE : mPoints.get(0)[0];
    }

    public double getMaxX() {
        return mPoints.isEmpty() ? -Double.MAX_VALUE : mPoints.get(mPoints.size() - 1)[0];
    }

    public double getMinY() {
        double min = Double.MAX_VALUE;
        for (double[] p : mPoints) {
            min = Math.min(min, p[1]);
        }
        return min;
    }

    public double getMaxY() {
        double max = -Double.MAX_VALUE;
        for (double[] p : mPoints) {
            max = Math.max(max, p[1]);
        }
        return max;
    }
}
