/* Stand-in for AChartEngine (org.achartengine, not served): the "DragControl" series of a CombinedXYChart. Its first two
 * points mark the left and right edge of a window; everything outside the window is shaded in the series colour, and
 * dragging on the view moves the window. */
package org.achartengine.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class DragControlChart extends XYChart {

    private float mDensity = 1;

    DragControlChart(CombinedXYChart owner) {
        super(owner, "DragControl");
    }

    /** The context gives the screen density, which sizes the window's edge lines. */
    public void setContext(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    @Override
    void draw(Canvas canvas, Paint paint, XYSeries series, XYSeriesRenderer renderer) {
        if (series.getItemCount() < 2) {
            return;
        }
        RectF plot = mOwner.getPlot();
        float left = mOwner.toX(series.getX(0), series.getScaleNumber());
        float right = mOwner.toX(series.getX(1), series.getScaleNumber());
        paint.setColor(renderer.getColor());
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(plot.left, plot.top, left, plot.bottom, paint);
        canvas.drawRect(right, plot.top, plot.right, plot.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * mDensity);
        canvas.drawLine(left, plot.top, left, plot.bottom, paint);
        canvas.drawLine(right, plot.top, right, plot.bottom, paint);
    }

    /**
     * Moves the window by dx pixels, keeping it inside the chart's X range.
     *
     * @return false if there is no window to move
     */
    boolean move(XYSeries series, float dx) {
        if (series.getItemCount() < 2) {
            return false;
        }
        XYMultipleSeriesRenderer r = mOwner.getRenderer();
        double left = series.getX(0);
        double right = series.getX(1);
        double shift = dx / mOwner.getPlot().width() * (r.getXAxisMax() - r.getXAxisMin());
        shift = Math.max(shift, r.getXAxisMin() - left);
        shift = Math.min(shift, r.getXAxisMax() - right);
        double y0 = series.getY(0);
        double y1 = series.getY(1);
        series.remove(1);
        series.remove(0);
        series.add(left + shift, y0);
        series.add(right + shift, y1);
        return true;
    }
}
