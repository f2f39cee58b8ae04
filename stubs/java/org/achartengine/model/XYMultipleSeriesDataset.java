/* Stand-in for AChartEngine (org.achartengine, not served): the series of an XY chart, in drawing order. */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {

    private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

    public void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public XYSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }

    public int getSeriesCount() {
        return mSeries.size();
    }
}
