/* Stand-in for TeeChart (com.talverex.teechart, not served): the chart view. onDraw paints its Chart on the view's
 * Canvas through Graphics3DAndroid. */
package com.talverex.teechart;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.talverex.teechart.android.Graphics3DAndroid;
import com.talverex.teechart.axis.Axes;
import com.talverex.teechart.drawing.Graphics3D;

public class TChart extends View {
    private final Chart chart = new Chart();
    private final Graphics3D graphics = new Graphics3DAndroid(chart);

    public TChart(Context context) {
        super(context);
        // Font sizes are given in dp, the zoom turns them into pixels.
        chart.getAspect().fontZoom = 100 * getResources().getDisplayMetrics().density;
    }

    public Chart getChart() {
        return chart;
    }

    public Aspect getAspect() {
        return chart.getAspect();
    }

    public Header getHeader() {
        return chart.getHeader();
    }

    public void setText(String text) {
        chart.getHeader().text = text;
    }

    public Legend getLegend() {
        return chart.getLegend();
    }

    public Zoom getZoom() {
        return chart.getZoom();
    }

    public Panel getPanel() {
        return chart.getPanel();
    }

    public Axes getAxes() {
        return chart.getAxes();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        graphics.setGraphics(canvas);
        chart.draw(graphics, getWidth(), getHeight());
    }
}
