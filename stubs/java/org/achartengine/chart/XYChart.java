/* Stand-in for AChartEngine (org.achartengine, not served): draws one series of a CombinedXYChart by its type
 * ("Line", "Scatter" or "TargetRange"; other types draw nothing). */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYSeriesRenderer;

public class XYChart {

    protected final CombinedXYChart mOwner;
    private final String mType;

    XYChart(CombinedXYChart owner, String type) {
        mOwner = owner;
        mType = type;
    }

    /**
     * Draws only the marks of one series. In AChartEngine, XYChart is an abstract base that also
     * draws axes, grid and labels, with one subclass per chart type.
     */
    void draw(Canvas canvas, Paint paint, XYSeries series, XYSeriesRenderer renderer) {
        int scale = series.getScaleNumber();
        int n = series.getItemCount();
        if ("TargetRange".equals(mType)) {
            drawRange(canvas, paint, series, renderer);
            return;
        }
        if ("Line".equals(mType) && n > 1) {
            Path path = new Path();
            path.moveTo(mOwner.toX(series.getX(0), scale), mOwner.toY(series.getY(0), scale));
            for (int i = 1; i < n; i++) {
                path.lineTo(mOwner.toX(series.getX(i), scale), mOwner.toY(series.getY(i), scale));
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(renderer.getLineWidth());
            paint.setColor(renderer.getColor());
            canvas.drawPath(path, paint);
        }
        if (("Line".equals(mType) || "Scatter".equals(mType)) && renderer.getPointStyle() != null) {
            for (int i = 0; i < n; i++) {
                drawPoint(canvas, paint, mOwner.toX(series.getX(i), scale), mOwner.toY(series.getY(i), scale), renderer);
            }
        }
    }

    private void drawPoint(Canvas canvas, Paint paint, float x, float y, XYSeriesRenderer renderer) {
        if (renderer.isFillPoints() || renderer.getPointStyle() == PointStyle.CIRCLE_FILLED) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.isFillPoints() ? renderer.getColor() : mOwner.getRenderer().getBackgroundColor());
            canvas.drawCircle(x, y, renderer.getPointSize(), paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(renderer.getPointStrokeWidth());
        paint.setColor(renderer.getColor());
        canvas.drawCircle(x, y, renderer.getPointSize(), paint);
    }

    /**
     * The points come in groups of three (lower bound, target, upper bound at nearly the same X). Fills the band between
     * the lowest and highest value of each group, from group to group and out to both edges of the plot.
     */
    private void drawRange(Canvas canvas, Paint paint, XYSeries series, XYSeriesRenderer renderer) {
        int groups = (series.getItemCount() + 2) / 3;
        if (groups == 0) {
            return;
        }
        int scale = series.getScaleNumber();
        float[] x = new float[groups];
        float[] low = new float[groups];
        float[] high = new float[groups];
        for (int g = 0; g < groups; g++) {
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            for (int i = g * 3; i < Math.min(g * 3 + 3, series.getItemCount()); i++) {
                min = Math.min(min, series.getY(i));
                max = Math.max(max, series.getY(i));
            }
            x[g] = mOwner.toX(series.getX(g * 3), scale);
            low[g] = mOwner.toY(min, scale);
            high[g] = mOwner.toY(max, scale);
        }
        RectF plot = mOwner.getPlot();
        Path path = new Path();
        path.moveTo(Math.min(plot.left, x[0]), high[0]);
        for (int g = 0; g < groups; g++) {
            path.lineTo(x[g], high[g]);
        }
        path.lineTo(Math.max(plot.right, x[groups - 1]), high[groups - 1]);
        path.lineTo(Math.max(plot.right, x[groups - 1]), low[groups - 1]);
        for (int g = groups - 1; g >= 0; g--) {
            path.lineTo(x[g], low[g]);
        }
        path.lineTo(Math.min(plot.left, x[0]), low[0]);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getColor());
        canvas.drawPath(path, paint);
    }
}
