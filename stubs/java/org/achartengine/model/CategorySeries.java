/* Stand-in for AChartEngine (org.achartengine, not served): the values of a pie chart, one slice each. */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {

    private final List<Double> mValues = new ArrayList<Double>();

    /** @param title not shown: the stand-in's pie chart draws no title */
    public CategorySeries(String title) {
    }

    public void add(double value) {
        mValues.add(value);
    }

    public int getItemCount() {
        return mValues.size();
    }

    public double getValue(int index) {
        return mValues.get(index);
    }
}
