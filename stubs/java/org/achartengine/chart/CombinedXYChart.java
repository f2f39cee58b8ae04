/* Stand-in for AChartEngine (org.achartengine, not served): an XY chart whose series i is drawn as types[i]
 * ("Line", "Scatter", "TargetRange" or "DragControl"), with Y labels per scale and X labels (times on a time chart). */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;

import java.text.DateFormat;
import java.util.Date;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class CombinedXYChart extends AbstractChart {

    /**
     * This stub always draws five Y labels per scale, spread evenly from min to max. AChartEngine
     * takes the label count from the renderer's Y-labels setting and picks rounded step values.
     */
    private static final int Y_LABELS = 5;
    private static final double TWO_DAYS = 2 * 24 * 60 * 60 * 1000d;

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final boolean mTimeAxis;
    private final XYChart[] mCharts;
    private final RectF mPlot = new RectF();

    public CombinedXYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types,
            boolean timeAxis) {
        mDataset = dataset;
        mRenderer = renderer;
        mTimeAxis = timeAxis;
        mCharts = new XYChart[types.length];
        for (int i = 0; i < types.length; i++) {
            mCharts[i] = "DragControl".equals(types[i]) ? new DragControlChart(this) : new XYChart(this, types[i]);
        }
    }

    public XYChart[] getCharts() {
        return mCharts;
    }

    @Override
    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    RectF getPlot() {
        return mPlot;
    }

    float toX(double x, int scale) {
        double min = mRenderer.getXAxisMin(scale);
        return (float) (mPlot.left + (x - min) / (mRenderer.getXAxisMax(scale) - min) * mPlot.width());
    }

    float toY(double y, int scale) {
        double min = mRenderer.getYAxisMin(scale);
        return (float) (mPlot.bottom - (y - min) / (mRenderer.getYAxisMax(scale) - min) * mPlot.height());
    }

    @Override
    public void draw(Canvas canvas, int width, int height, Paint paint) {
        XYMultipleSeriesRenderer r = mRenderer;
        int[] m = r.getMargins();
        float text = r.getLabelsTextSize();
        mPlot.set(m[3], m[0], width - m[1], height - m[2] - (r.getXLabels() > 0 ? text * 1.5f : 0));
        if (r.isApplyBackgroundColor()) {
            canvas.drawColor(r.getMarginsColor());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(r.getBackgroundColor());
            canvas.drawRect(mPlot, paint);
        }
        paint.setTextSize(text);
        paint.setStrokeWidth(1);

        for (int s = 0; s < r.getScalesCount(); s++) {
            double min = r.getYAxisMin(s);
            double max = r.getYAxisMax(s);
            if (!(max > min)) {
                continue;
            }
            Align align = r.getYLabelsAlign(s);
            float pad = align == Align.LEFT ? r.getYLabelsPadding() : align == Align.RIGHT ? -r.getYLabelsPadding() : 0;
            float x = (r.getYAxisAlign(s) == Align.RIGHT ? mPlot.right : mPlot.left) + pad;
            for (int i = 0; i < Y_LABELS; i++) {
                double value = min + (max - min) * i / (Y_LABELS - 1);
                float y = toY(value, s);
                if (s == 0 && r.isShowGridY()) {
                    paint.setColor(r.getGridColor());
                    canvas.drawLine(mPlot.left, y, mPlot.right, y, paint);
                }
                paint.setTextAlign(align);
                paint.setColor(r.getYLabelsColor(s));
                canvas.drawText(format(value, max - min), x, y + text / 3, paint);
            }
        }

        double minX = r.getXAxisMin(0);
        double maxX = r.getXAxisMax(0);
        if (maxX > minX) {
            paint.setTextAlign(r.getXLabelsAlign());
            for (int i = 0; i < r.getXLabels(); i++) {
                double value = minX + (maxX - minX) * (i + 0.5) / r.getXLabels();
                float x = toX(value, 0);
                if (r.isShowGridX()) {
                    paint.setColor(r.getGridColor());
                    canvas.drawLine(x, mPlot.top, x, mPlot.bottom, paint);
                }
                paint.setColor(r.getXLabelsColor());
                String label = !mTimeAxis ? format(value, maxX - minX) : (maxX - minX > TWO_DAYS
                        ? DateFormat.getDateInstance(DateFormat.SHORT) : DateFormat.getTimeInstance(DateFormat.SHORT))
                        .format(new Date((long) value));
                canvas.drawText(label, x, mPlot.bottom + text * 1.2f, paint);
            }
        }

        canvas.save();
        canvas.clipRect(mPlot);
        for (int i = 0; i < mCharts.length; i++) {
            mCharts[i].draw(canvas, paint, mDataset.getSeriesAt(i), (XYSeriesRenderer) r.getSeriesRendererAt(i));
        }
        canvas.restore();
    }

    private static String format(double value, double range) {
        return range >= 10 ? String.valueOf(Math.round(value)) : String.format("%.1f", value);
    }

    /**
     * Moves a DragControl window by dx pixels.
     *
     * @return false if the chart has no DragControl series
     */
    public boolean moveDragControl(float dx) {
        for (int i = 0; i < mCharts.length; i++) {
            if (mCharts[i] instanceof DragControlChart) {
                return ((DragControlChart) mCharts[i]).move(mDataset.getSeriesAt(i), dx);
            }
        }
        return false;
    }

    /**
     * Shifts the visible X range of all scales by dx pixels, within the pan limits.
     *
     * @return false if panning is disabled
     */
    public boolean pan(float dx) {
        if (!mRenderer.isPanEnabled() || mPlot.width() <= 0) {
            return false;
        }
        double min = mRenderer.getXAxisMin();
        double max = mRenderer.getXAxisMax();
        double shift = -dx / mPlot.width() * (max - min);
        // Only the first two pan limits, the X bounds, are read here, and only X moves.
        // AChartEngine's pan limits also carry Y bounds, and it can pan the Y range as well.
        double[] limits = mRenderer.getPanLimits();
        if (limits != null) {
            shift = Math.max(shift, limits[0] - min);
            shift = Math.min(shift, limits[1] - max);
        }
        setXRange(min + shift, max + shift);
        return true;
    }

    /**
     * Multiplies the visible X range by factor around its centre (below 1 zooms in), within the zoom limits.
     *
     * @return false if zooming is disabled
     */
    public boolean zoom(float factor) {
        if (!mRenderer.isZoomEnabled()) {
            return false;
        }
        double min = mRenderer.getXAxisMin();
        double max = mRenderer.getXAxisMax();
        double range = Math.max((max - min) * factor, mRenderer.getZoomInLimitX());
        double center = (max + min) / 2;
        min = center - range / 2;
        max = center + range / 2;
        // As with panning, only the X bounds of the zoom limits are used and the Y range never
        // changes here. AChartEngine's zoom limits also hold Y bounds for zooming along Y.
        double[] limits = mRenderer.getZoomLimits();
        if (limits != null) {
            if (max - min > limits[1] - limits[0]) {
                min = limits[0];
                max = limits[1];
            } else if (min < limits[0]) {
                max += limits[0] - min;
                min = limits[0];
            } else if (max > limits[1]) {
                min -= max - limits[1];
                max = limits[1];
            }
        }
        setXRange(min, max);
        return true;
    }

    private void setXRange(double min, double max) {
        for (int s = 0; s < mRenderer.getScalesCount(); s++) {
            mRenderer.setXAxisMin(min, s);
            mRenderer.setXAxisMax(max, s);
        }
    }
}
