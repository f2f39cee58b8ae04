/* Stand-in for TeeChart (com.talverex.teechart, not served): the x or y values of a series. */
package com.talverex.teechart.styles;

import java.util.ArrayList;
import java.util.List;

public class ValueList {
    private final List<Double> values = new ArrayList<>();

    void add(double value) {
        values.add(value);
    }

    public void setValue(int index, double value) {
        values.set(index, value);
    }

    public double getValue(int index) {
        return values.get(index);
    }

    public int count() {
        return values.size();
    }
}
