/* Stand-in for AChartEngine (org.achartengine, not served): slices of a CategorySeries, coloured by the renderer at the same index. */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class PieChart extends AbstractChart {

    private final CategorySeries mSeries;
    private final DefaultRenderer mRenderer;

    public PieChart(CategorySeries series, DefaultRenderer renderer) {
        mSeries = series;
        mRenderer = renderer;
    }

    @Override
    public DefaultRenderer getRenderer() {
        return mRenderer;
    }

    /**
     * This stub paints only the background and the slices. AChartEngine's PieChart also draws the
     * title, labels and legend from the renderer.
     */
    @Override
    public void draw(Canvas canvas, int width, int height, Paint paint) {
        if (mRenderer.isApplyBackgroundColor()) {
            canvas.drawColor(mRenderer.getBackgroundColor());
        }
        double total = 0;
        for (int i = 0; i < mSeries.getItemCount(); i++) {
            total += mSeries.getValue(i);
        }
        if (total <= 0) {
            return;
        }
        float radius = Math.min(width, height) * 0.45f;
        RectF oval = new RectF(width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius);
        paint.setStyle(Paint.Style.FILL);
        float start = -90;
        for (int i = 0; i < mSeries.getItemCount(); i++) {
            float sweep = (float) (mSeries.getValue(i) / total * 360);
            paint.setColor(mRenderer.getSeriesRendererAt(i).getColor());
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
    }
}
