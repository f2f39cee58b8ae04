/*
 * Builds three achartengine time charts from the series in a ChartConfiguration: a pannable,
 * zoomable base chart, an overview chart holding copies of the overview-enabled series plus a
 * two-point "DragControl" overlay series, and a separate one-day chart with hourly grid lines.
 * build() must run before the base and overview getters return views, and
 * buildBloodsugarForDayChart() before the one-day getter does. Panning or zooming the base chart
 * rewrites the overlay's two X values, and moving the overlay copies them back into the base
 * renderer's X range. Style setters take effect only if called before the build methods, because
 * setupSeriesStyle reads the fields at build time.
 */
package com.tordera.diabetesconnect.android.util.ui.charts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.tordera.diabetesconnect.android.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.CombinedXYChart;
import org.achartengine.chart.DragControlChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.MoveListener;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Wrapper for a connected overview chart and detail chart. It sets up the data sets and renderers of both charts and
 * keeps them in sync.
 */
public class ConnectedChartWrapper {

    private static final long HALF_DAY_IN_MILIS = 1000l * 60 * 60 * 12;

    /**
     * Half-transparent black, used for the overlay whenever mOverlayColor still holds
     * MARGIN_COLOR.
     */
    private static final int OVERLAY_COLOR = Color.argb(128, 0, 0, 0);

    private static final int LABEL_COLOR = Color.argb(255, 76, 85, 97);

    private static final int LABEL_TEXTSIZE = 8;

    private static final int MARGIN_TOP = 16;

    private static final int MARGIN_RIGHT = 24;

    private static final int MARGIN_LEFT = 24;

    private static final int MARGIN_BOTTOM = 4;

    private static final int BACKGROUND_COLOR = Color.WHITE;

    private static final int MARGIN_COLOR = Color.WHITE;

    /**
     * Hourly vertical grid lines inside one day: the boundaries at 1h through 23h, with the day's
     * start and end excluded, make 23 lines.
     */
    private static final int NUM_X_AXIS_GRIDLINES = 24 - 1;

    private static final long DAY_IN_MILIS = 1000l * 60 * 60 * 24;

    private static final long HOUR_IN_MILIS = 1000l * 60 * 60;

    private static final double MAX_Y_VALUE = 250;

    private final Context mContext;

    private final ChartConfiguration mConfiguration;

    /**
     * MARGIN_COLOR (Color.WHITE, which is -1 as an int) acts as the "not set" marker, so
     * explicitly setting white also yields OVERLAY_COLOR.
     */
    private int mOverlayColor = MARGIN_COLOR;

    private XYMultipleSeriesRenderer mBaseChartRenderer;

    private GraphicalView mBaseChartView;

    private XYMultipleSeriesDataset mBaseDataset;

    /**
     * Chart type per base series, parallel to mBaseDataset and mBaseChartRenderer indices.
     */
    private String[] mBaseTypes;

    /** The meta data of the base dataset's series, by dataset index (empty series have no dataset entry). */
    private final List<ChartSeriesMeta> mBaseMetas = new ArrayList<ChartSeriesMeta>();

    /**
     * The overlay series: point 0 holds the left edge and point 1 the right edge of the base
     * chart's visible X range, both at y 0.
     */
    private XYSeries mOverviewSeries;

    private XYMultipleSeriesDataset mOverviewDataset;

    private XYMultipleSeriesRenderer mOverviewChartRenderer;

    private GraphicalView mOverviewChartView;

    /**
     * Types for the overview: visible base types in order, followed by "DragControl" as the last
     * entry.
     */
    private String[] mOverviewTypes;

    /**
     * Index of the overlay series in mOverviewDataset and of the "DragControl" entry in
     * mOverviewTypes; it equals the number of visible series.
     */
    private int mOverlayIndex;

    private boolean mLineChartFillPoints;

    private float mLineChartPointSize;

    private float mLineChartLineWidth;

    private PointStyle mLineChartPointStyle;

    private float mLineChartPointStrokeWidth;

    private boolean mPointChartFillPoints;

    private float mPointChartPointSize;

    private float mPointChartPointStrokeWidth;

    private PointStyle mPointChartPointStyle;


    /**
     * The one-day chart's renderer, dataset and view, built only by buildBloodsugarForDayChart()
     * and independent of the base and overview charts.
     */
    private XYMultipleSeriesRenderer bloodsugarForDayChartRenderer;

    private XYMultipleSeriesDataset bloodsugarForDayDataset;

    private GraphicalView bloodsugarForDayChartView;

    /**
     * Holds the data series types first, then one "Line" per grid series; setupBloodsugarDayChart
     * sizes it and setupCustomGrid fills the tail.
     */
    private String[] mBloodsugarTypes;

    /**
     * Taken from the configuration by both setup methods; indexed by XYSeries scale number when
     * computing Y bounds.
     */
    private Scale[] mScales;

    /**
     * Construct a wrapper for the actual chart handling.
     *
     * @param context the current context
     * @param config  the current configuration
     */
    public ConnectedChartWrapper(final Context context, final ChartConfiguration config) {
        mContext = context;
        mConfiguration = config;
    }

    /**
     * Build both charts.
     */
    public void build() {

        // Order matters: setupBaseChart fills mBaseMetas and mScales, which setupOverviewChart
        // reads, and recalculateBounds needs both renderers and mOverviewSeries to exist.
        setupBaseChart();
        setupOverviewChart();
        recalculateBounds(true);

        // Views are created only after bounds are set. After the overview view is created, the
        // chart at mOverlayIndex is cast to DragControlChart and given the context.
        mBaseChartView = ChartFactory.getCombinedTimeChartView(
                mContext,
                mBaseDataset,
                mBaseChartRenderer,
                mBaseTypes);

        mOverviewChartView = ChartFactory.getCombinedTimeChartView(
                mContext,
                mOverviewDataset,
                mOverviewChartRenderer,
                mOverviewTypes);

        ((DragControlChart) ((CombinedXYChart) mOverviewChartView.getChart()).getCharts()[mOverlayIndex])
                .setContext(mContext);

        // configRenderers and initListeners run last because they style the finished renderers and
        // attach listeners to the views created above.
        configRenderers();
        initListeners();

    }

    /**
     * Builds the one-day chart in a fixed order: series and types first, then bounds, which read
     * mScales; the grid reads those bounds, so it must come after. The view is created last, once
     * mBloodsugarTypes has a type for every grid series.
     */
    public void buildBloodsugarForDayChart() {
        setupBloodsugarDayChart();
        recalculateBloodsugarForDayBounds();
        setupCustomGrid();

        configBloodsugarForDayRenderer();

        bloodsugarForDayChartView = ChartFactory.getCombinedXYChartView(
                mContext,
                bloodsugarForDayDataset,
                bloodsugarForDayChartRenderer,
                mBloodsugarTypes);
    }

    /**
     * Sets up the bloodsugar chart, based on the entries returned
     */
    private void setupBloodsugarDayChart() {


        // One renderer scale per configured Scale, so the bounds of every scale can be set. Only
        // scale 0 is styled in configBloodsugarForDayRenderer.
        bloodsugarForDayChartRenderer = new XYMultipleSeriesRenderer(mConfiguration.getScales().length);
        // Scales are counted by mConfiguration.getScales().length, so every Scale can get bounds
        // in recalculateBloodsugarForDayBounds.
        bloodsugarForDayDataset = new XYMultipleSeriesDataset();

        final List<String> types = new LinkedList<String>();

        // Series without data are skipped entirely, so dataset indices can be lower than
        // configuration indices.
        for (ChartSeries chartSeries : mConfiguration.getSeries()) {
            if (chartSeries.getDataCount() == 0) {
                continue;
            }

            // Meta is found by the series' position in the configuration list; with List.indexOf,
            // two equal series would both resolve to the first one's meta.
            final ChartSeriesMeta meta = mConfiguration.getSeriesMeta().get(mConfiguration.getSeries().indexOf(chartSeries));
            final XYSeries series = new XYSeries(chartSeries.getTitle(), meta.getScale());
            XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();

            final Iterator<Map.Entry<Long, Float>> dataIterator = chartSeries.getDataIterator();
            while (dataIterator.hasNext()) {
                final Map.Entry<Long, Float> entry = dataIterator.next();
                series.add(entry.getKey(), entry.getValue());
            }

            seriesRenderer.setColor(meta.getColor());
            bloodsugarForDayDataset.addSeries(series);
            bloodsugarForDayChartRenderer.addSeriesRenderer(seriesRenderer);
            types.add(meta.getChartType());
        }

        //need the 23 additional fields for the user specific grid (1 from min up to 1 to max)
        mBloodsugarTypes = types.toArray(new String[types.size() + NUM_X_AXIS_GRIDLINES]);
        // toArray into the larger array copies the data types and leaves the following
        // NUM_X_AXIS_GRIDLINES slots null until setupCustomGrid writes them.
        mScales = mConfiguration.getScales();
        // At this point only data renderers exist, so setupSeriesStyle never reaches the null grid
        // slots of mBloodsugarTypes.
        setupSeriesStyle(bloodsugarForDayChartRenderer, mBloodsugarTypes);
    }

    /**
     * Set up the datasets and renderers for the base chart.
     */
    private void setupBaseChart() {

        // The base renderer is created with two scales regardless of
        // mConfiguration.getScales().length; configRenderers styles scale 1's labels for it.
        mBaseChartRenderer = new XYMultipleSeriesRenderer(2);
        mBaseDataset = new XYMultipleSeriesDataset();

        final List<String> types = new LinkedList<String>();

        for (ChartSeries chartSeries : mConfiguration.getSeries()) {
            if (chartSeries.getDataCount() == 0) {
                continue;
            }

            // Same lookup as in setupBloodsugarDayChart. Metas are collected only for non-empty
            // series, so mBaseMetas.get(i) matches mBaseDataset.getSeriesAt(i).
            final ChartSeriesMeta meta = mConfiguration.getSeriesMeta().get(mConfiguration.getSeries().indexOf(chartSeries));
            final XYSeries series = new XYSeries(chartSeries.getTitle(), meta.getScale());
            XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();

            final Iterator<Map.Entry<Long, Float>> dataIterator = chartSeries.getDataIterator();
            while (dataIterator.hasNext()) {
                final Map.Entry<Long, Float> entry = dataIterator.next();
                series.add(entry.getKey(), entry.getValue());
            }

            seriesRenderer.setColor(meta.getColor());
            mBaseDataset.addSeries(series);
            mBaseChartRenderer.addSeriesRenderer(seriesRenderer);
            types.add(meta.getChartType());
            mBaseMetas.add(meta);
        }

        mBaseTypes = types.toArray(new String[types.size()]);
        mScales = mConfiguration.getScales();

        // Pan and zoom act on the X axis only; Y stays at the bounds from recalculateBounds.
        mBaseChartRenderer.setPanEnabled(true, false);
        mBaseChartRenderer.setZoomEnabled(true, false);
        mBaseChartRenderer.setZoomButtonsVisible(false);

        // The type array has one entry per renderer, which setupSeriesStyle relies on when
        // indexing types[i].
        setupSeriesStyle(mBaseChartRenderer, mBaseTypes);
    }

    /**
     * Set up the datasets and renderers for the overview chart.
     */
    private void setupOverviewChart() {
        mOverviewDataset = new XYMultipleSeriesDataset();
        // One renderer scale per configured Scale, so recalculateBounds can set each one's axis
        // range.
        mOverviewChartRenderer = new XYMultipleSeriesRenderer(mScales.length);

        // Dataset indices of base series left out of the overview; used below to compact the type
        // array.
        List<Integer> hidden = new java.util.ArrayList<Integer>();

        for (int i = 0; i < mBaseDataset.getSeriesCount(); i++) {

            if (!mBaseMetas.get(i).isShowInOverview()) {
                hidden.add(i);
            } else {

                final XYSeries baseSeries = mBaseDataset.getSeriesAt(i);
                final XYSeriesRenderer baseSeriesRenderer = (XYSeriesRenderer) mBaseChartRenderer.getSeriesRendererAt(i);

                // A copy of the base series with the same title and scale number, so overview Y
                // bounds follow the same scales.
                final XYSeries series = new XYSeries(baseSeries.getTitle(), baseSeries.getScaleNumber());
                mOverviewDataset.addSeries(series);

                final XYSeriesRenderer overviewSeriesRenderer = new XYSeriesRenderer();
                mOverviewChartRenderer.addSeriesRenderer(overviewSeriesRenderer);

                // Styling is copied from the base renderer, though setupSeriesStyle at the end
                // reapplies the wrapper's Line/Scatter settings by type.
                overviewSeriesRenderer.setColor(baseSeriesRenderer.getColor());
                overviewSeriesRenderer.setLineWidth(baseSeriesRenderer.getLineWidth());
                overviewSeriesRenderer.setPointStyle(baseSeriesRenderer.getPointStyle());
                overviewSeriesRenderer.setPointStrokeWidth(baseSeriesRenderer.getPointStrokeWidth());
                overviewSeriesRenderer.setFillPoints(baseSeriesRenderer.isFillPoints());
                overviewSeriesRenderer.setPointSize(baseSeriesRenderer.getPointSize());

                for (int j = 0; j < baseSeries.getItemCount(); j++) {
                    series.add(baseSeries.getX(j), baseSeries.getY(j));
                }

            }
        }

        // The overlay is added after all visible series, so its index equals the count of visible
        // series.
        mOverviewSeries = new XYSeries("Overlay");
        mOverviewDataset.addSeries(mOverviewSeries);
        XYSeriesRenderer overlayRenderer = new XYSeriesRenderer();
        mOverviewChartRenderer.addSeriesRenderer(overlayRenderer);
        // Example: with no setOverlayColor call, mOverlayColor is still white and the overlay is
        // drawn with OVERLAY_COLOR.
        overlayRenderer.setColor(mOverlayColor != MARGIN_COLOR ? mOverlayColor : OVERLAY_COLOR);

        // Example: base types [Line, Scatter, Line] with index 1 hidden give length 3 + 1 - 1 = 3.
        // The loop writes [Line, Line], then "DragControl" goes to index 2, which is also
        // mOverlayIndex.
        mOverviewTypes = new String[mBaseTypes.length + 1 - hidden.size()];
        int foundHidden = 0;

        // foundHidden counts hidden indices already passed, shifting each visible type left by
        // that many to keep it aligned with mOverviewDataset.
        for (int i = 0; i < mBaseTypes.length; i++) {

            if (hidden.contains(i)) {
                foundHidden++;
            } else {
                mOverviewTypes[i - foundHidden] = mBaseTypes[i];
            }
        }

        mOverviewTypes[mBaseTypes.length - hidden.size()] = "DragControl";
        mOverlayIndex = mBaseTypes.length - hidden.size();

        // The overview is static; it changes only through the draggable overlay and
        // updateOverview.
        mOverviewChartRenderer.setPanEnabled(false);
        mOverviewChartRenderer.setZoomEnabled(false);
        mOverviewChartRenderer.setZoomButtonsVisible(false);

        setupSeriesStyle(mOverviewChartRenderer, mOverviewTypes);
    }

    /**
     * Sets up the right renderer for a given renderer/chart type combo.
     *
     * @param renderers the renderers to set up
     * @param types     the chart types of the renderers
     */
    private void setupSeriesStyle(final XYMultipleSeriesRenderer renderers, final String[] types) {
        // Loops over renderers, not types, so extra slots in types are never read. Types other
        // than "Line" and "Scatter" (e.g. "DragControl") keep their renderer's current settings.
        for (int i = 0; i < renderers.getSeriesRendererCount(); i++) {
            final XYSeriesRenderer renderer = (XYSeriesRenderer) renderers.getSeriesRendererAt(i);
            final String type = types[i];

            // Unset style fields are still 0, false or null here and are applied as they are.
            if ("Line".equals(type)) {
                renderer.setLineWidth(mLineChartLineWidth);
                renderer.setPointStyle(mLineChartPointStyle);
                renderer.setFillPoints(mLineChartFillPoints);
                renderer.setPointSize(mLineChartPointSize);
                renderer.setPointStrokeWidth(mLineChartPointStrokeWidth);
            } else if ("Scatter".equals(type)) {
                renderer.setPointStyle(mPointChartPointStyle);
                renderer.setFillPoints(mPointChartFillPoints);
                renderer.setPointSize(mPointChartPointSize);
                renderer.setPointStrokeWidth(mPointChartPointStrokeWidth);
            }
        }
    }

    /**
     * Fixes the one-day chart's X range to the local calendar day of the first point of dataset
     * series 0, which must exist with data. Y bounds per scale follow the same rules as
     * recalculateBounds, except the automatic maximum is not aligned to a stepping multiple.
     */
    private void recalculateBloodsugarForDayBounds() {

        //We only need to set up the bounds for one special day
        final XYSeries series = bloodsugarForDayDataset.getSeriesAt(0);

        //get first date from series
        final long date0 = (long) series.getMinX();

        //truncate it to the start of the day
        final Date date = DateUtils.truncate(new Date(date0), Calendar.DATE);

        //calculate x axis min/max
        final double minX = date.getTime();
        // One day of milliseconds after midnight from DateUtils.truncate, which works in the
        // default time zone.
        final double maxX = minX + DAY_IN_MILIS;

        final double[] minY = new double[mScales.length];
        final double[] maxY = new double[mScales.length];

        // Start values that any real value replaces via Math.min and Math.max below; a scale used
        // by no series keeps them unless its Scale fixes min and max.
        for (int i = 0; i < minY.length; i++) {
            minY[i] = Double.MAX_VALUE;
            maxY[i] = Double.MIN_VALUE;
        }

        // Each series widens only the bounds of its own scale number.
        for (int i = 0; i < bloodsugarForDayDataset.getSeriesCount(); i++) {
            final XYSeries currentSeries = bloodsugarForDayDataset.getSeriesAt(i);
            minY[currentSeries.getScaleNumber()] = Math.min(minY[currentSeries.getScaleNumber()], currentSeries.getMinY());
            maxY[currentSeries.getScaleNumber()] = Math.max(maxY[currentSeries.getScaleNumber()], currentSeries.getMaxY());
        }

        for (int i = 0; i < minY.length; i++) {
            // -1 means "not set": a fixed min or max wins, otherwise stepping rounds the data
            // bound, and with neither the raw data bound is kept.
            if (mScales[i].getMin() != -1d) {
                minY[i] = mScales[i].getMin();
            } else if (mScales[i].getStepping() != -1d) {
                double newMin = Math.floor(minY[i]);
                // Drops one step below the lower stepping multiple. Example: data min 73.4 with
                // stepping 20 gives floor 73, 73 % 20 = 13, 73 - (13 + 20) = 40.
                newMin -= newMin % mScales[i].getStepping() + mScales[i].getStepping();
                minY[i] = newMin;
            }

            if (mScales[i].getMax() != -1d) {
                maxY[i] = mScales[i].getMax();
            } else if (mScales[i].getStepping() != -1d) {
                double newMax = Math.ceil(maxY[i]);

                // minMax is a lowest allowed automatic maximum. Example: stepping 20, minMax 100,
                // data max 87.2 gives ceil 88 < 100, so 100. With data max 187.2 it gives 188 + 20
                // = 208.
                if (newMax < mScales[i].getMinMax()) {
                    newMax = mScales[i].getMinMax();
                } else {
                    newMax += mScales[i].getStepping();
                }

                maxY[i] = newMax;
            }
        }

        // The center is minX + half a day, so the axis range below spans exactly minX to maxX.
        double center = (maxX - minX) / 2 + minX;

        //set up axis bounds
        for (int i = 0; i < minY.length; i++) {
            bloodsugarForDayChartRenderer.setXAxisMin(center - DAY_IN_MILIS / 2, i);
            bloodsugarForDayChartRenderer.setXAxisMax(center + DAY_IN_MILIS / 2, i);

            bloodsugarForDayChartRenderer.setYAxisMin(minY[i], i);
            bloodsugarForDayChartRenderer.setYAxisMax(maxY[i], i);
        }

    }

    /**
     * Recalculates the axis bounds and the zoom and pan limits of both charts. Call this if the dataset, the series or
     * the min, max or stepping of a scale have changed.
     *
     * @param initial set to true if this is the initial build, so the overlay range is added to the overview
     */
    private void recalculateBounds(boolean initial) {

        // X extremes across every base series; they set the overview range, the pan and zoom
        // limits, and the initial visible day.
        double minX = Double.MAX_VALUE;
        double maxX = Double.MIN_VALUE;

        final double[] minY = new double[mScales.length];
        final double[] maxY = new double[mScales.length];

        for (int i = 0; i < minY.length; i++) {
            minY[i] = Double.MAX_VALUE;
            maxY[i] = Double.MIN_VALUE;
        }

        // Assumes every base series holds data, which setupBaseChart guarantees by skipping empty
        // series.
        for (int i = 0; i < mBaseDataset.getSeriesCount(); i++) {
            final XYSeries series = mBaseDataset.getSeriesAt(i);
            minX = Math.min(minX, series.getMinX());
            maxX = Math.max(maxX, series.getMaxX());
            minY[series.getScaleNumber()] = Math.min(minY[series.getScaleNumber()], series.getMinY());
            maxY[series.getScaleNumber()] = Math.max(maxY[series.getScaleNumber()], series.getMaxY());
        }

        for (int i = 0; i < minY.length; i++) {
            if (mScales[i].getMin() != -1d) {
                minY[i] = mScales[i].getMin();
            } else if (mScales[i].getStepping() != -1d) {
                double newMin = Math.floor(minY[i]);
                // Example: data min 73.4 with stepping 20 gives 73 - (13 + 20) = 40, one step
                // below the multiple at or below the data.
                newMin -= newMin % mScales[i].getStepping() + mScales[i].getStepping();
                minY[i] = newMin;
            }

            if (mScales[i].getMax() != -1d) {
                maxY[i] = mScales[i].getMax();
            } else if (mScales[i].getStepping() != -1d) {
                double newMax = Math.ceil(maxY[i]);

                if (newMax < mScales[i].getMinMax()) {
                    newMax = mScales[i].getMinMax();
                } else {
                    // Rounds up to the next stepping multiple above. Example: ceil 188 with
                    // stepping 20 gives 188 + 20 - 8 = 200; an exact multiple such as 200 still
                    // moves up to 220.
                    newMax += mScales[i].getStepping() - newMax % mScales[i].getStepping();
                }

                maxY[i] = newMax;
            }
        }

        // Midpoint of all data. The base chart initially shows the one day centered on it.
        double center = (maxX - minX) / 2 + minX;

        //set up zooming & panning limits
        for (int i = 0; i < minY.length; i++) {
            // The overview shows all data with half a day of padding on each side. Example: data
            // from day 1 00:00 to day 5 00:00 gives day 0 12:00 to day 5 12:00.
            mOverviewChartRenderer.setXAxisMin(minX - DAY_IN_MILIS / 2, i);
            mOverviewChartRenderer.setXAxisMax(maxX + DAY_IN_MILIS / 2, i);

            mOverviewChartRenderer.setYAxisMin(minY[i], i);
            mOverviewChartRenderer.setYAxisMax(maxY[i], i);
        }

        // Pan and zoom limits use the same padded X range, with only scale 0's Y bounds.
        mOverviewChartRenderer.setPanLimits(new double[]{minX - DAY_IN_MILIS / 2, maxX + DAY_IN_MILIS / 2, minY[0], maxY[0]});
        mOverviewChartRenderer.setZoomInLimitX(DAY_IN_MILIS);

        // Example: data from day 1 00:00 to day 5 00:00 has its center at day 3 00:00, so the base
        // chart opens on day 2 12:00 to day 3 12:00.
        for (int i = 0; i < minY.length; i++) {
            mBaseChartRenderer.setXAxisMin(center - DAY_IN_MILIS / 2, i);
            mBaseChartRenderer.setXAxisMax(center + DAY_IN_MILIS / 2, i);

            mBaseChartRenderer.setYAxisMin(minY[i], i);
            mBaseChartRenderer.setYAxisMax(maxY[i], i);
        }

        mBaseChartRenderer.setZoomLimits(new double[]{minX - DAY_IN_MILIS / 2, maxX + DAY_IN_MILIS / 2, minY[0], maxY[0]});
        mBaseChartRenderer.setPanLimits(new double[]{minX - DAY_IN_MILIS / 2, maxX + DAY_IN_MILIS / 2, minY[0], maxY[0]});
        mBaseChartRenderer.setZoomInLimitX(DAY_IN_MILIS);

        // Only the first call seeds the overlay; later calls would append to the two points
        // already there, which the move listener reads by index 0 and 1.
        if (initial) {
            mOverviewSeries.add(center - DAY_IN_MILIS / 2, 0);
            mOverviewSeries.add(center + DAY_IN_MILIS / 2, 0);
        }
    }

    /**
     * Perform basic configuration on both charts.
     */
    private void configRenderers() {
        // Both connected charts get identical margins, colors and label layout, so their plot
        // areas stay comparable.
        final List<XYMultipleSeriesRenderer> renderers = new ArrayList<XYMultipleSeriesRenderer>();
        renderers.add(mBaseChartRenderer);
        renderers.add(mOverviewChartRenderer);

        for (XYMultipleSeriesRenderer connectedRenderer : renderers) {
            connectedRenderer.setApplyBackgroundColor(true);
            connectedRenderer.setBackgroundColor(BACKGROUND_COLOR);
            connectedRenderer.setMarginsColor(MARGIN_COLOR);
            // Margin values are given in dp and converted to pixels, in the order top, right,
            // bottom, left.
            connectedRenderer.setMargins(new int[]{
                            Util.dpToPx(mContext, MARGIN_TOP),
                            Util.dpToPx(mContext, MARGIN_RIGHT),
                            Util.dpToPx(mContext, MARGIN_BOTTOM),
                            Util.dpToPx(mContext, MARGIN_LEFT)}
            );

            connectedRenderer.setShowLegend(false);
            connectedRenderer.setShowGridY(true);
            connectedRenderer.setShowGridX(false);
            connectedRenderer.setXLabelsColor(LABEL_COLOR);
            connectedRenderer.setLabelsTextSize(Util.dpToPx(mContext, LABEL_TEXTSIZE));

            // Scale 0's labels sit on the left axis.
            connectedRenderer.setYLabelsColor(0, LABEL_COLOR);
            connectedRenderer.setYAxisAlign(Paint.Align.LEFT, 0);
            connectedRenderer.setYLabelsAlign(Paint.Align.RIGHT, 0);

            // The base renderer always has two scales; the overview has as many as the
            // configuration, so a second right-hand axis appears only when it has more than one.
            if (connectedRenderer.getScalesCount() > 1) {
                connectedRenderer.setYLabelsColor(1, LABEL_COLOR);
                connectedRenderer.setYAxisAlign(Paint.Align.RIGHT, 1);
                connectedRenderer.setYLabelsAlign(Paint.Align.LEFT, 1);
            }

            connectedRenderer.setYLabelsPadding(Util.dpToPx(mContext, 4));

            connectedRenderer.setClickEnabled(true);
        }

    }

    /**
     * Configures the bloodsugar for one day chart
     */
    private void configBloodsugarForDayRenderer() {
        // Only scale 0 gets axis styling; the renderer may hold more scales from
        // setupBloodsugarDayChart.
        bloodsugarForDayChartRenderer.setApplyBackgroundColor(true);
        bloodsugarForDayChartRenderer.setBackgroundColor(BACKGROUND_COLOR);
        bloodsugarForDayChartRenderer.setMarginsColor(MARGIN_COLOR);

        bloodsugarForDayChartRenderer.setMargins(new int[]{
                        Util.dpToPx(mContext, 0),
                        Util.dpToPx(mContext, 0),
                        Util.dpToPx(mContext, 0),
                        Util.dpToPx(mContext, 0)}
        );

        bloodsugarForDayChartRenderer.setShowLegend(false);
        bloodsugarForDayChartRenderer.setXLabelsColor(LABEL_COLOR);
        // Zero automatic X labels; the hourly grid series carry the time structure instead.
        bloodsugarForDayChartRenderer.setXLabels(0);
        bloodsugarForDayChartRenderer.setXLabelsAlign(Paint.Align.CENTER);
        bloodsugarForDayChartRenderer.setLabelsTextSize(Util.dpToPx(mContext, LABEL_TEXTSIZE));

        bloodsugarForDayChartRenderer.setYLabelsColor(0, LABEL_COLOR);
        bloodsugarForDayChartRenderer.setYAxisAlign(Paint.Align.LEFT, 0);
        bloodsugarForDayChartRenderer.setYLabelsAlign(Paint.Align.LEFT, 0);

        bloodsugarForDayChartRenderer.setShowGrid(true);
        bloodsugarForDayChartRenderer.setClickEnabled(true);

    }

    /**
     * Adds one near-vertical two-point "Line" series per hour inside the day's X range as grid
     * lines. Must run after the bounds are set, because it reads scale 0's axis range and Y max.
     * It runs before configBloodsugarForDayRenderer, so it reads the grid color before that
     * configuration.
     */
    private void setupCustomGrid() {

        long minX = (long) bloodsugarForDayChartRenderer.getXAxisMin();
        long maxX = (long) bloodsugarForDayChartRenderer.getXAxisMax();

        double maxY = bloodsugarForDayChartRenderer.getYAxisMax();

        //prepare series array
        ArrayList<XYSeries> gridSeries = new ArrayList<XYSeries>();

        // Starts one hour in, so no line is drawn on the day's left edge.
        minX += HOUR_IN_MILIS;

        // Example: with minX at midnight and maxX 24h later, lines are placed at 1h through 23h;
        // at 24h the condition 23h >= 24h fails, giving 23 lines, which matches the slots reserved
        // in mBloodsugarTypes.
        while (maxX - HOUR_IN_MILIS >= minX) {
            final XYSeries series = new XYSeries("Grid");

            series.add(minX, 0);
            // The top point is 10 ms to the right of the bottom one, from y 0 up to the axis max.
            series.add(minX + 10, maxY);
            gridSeries.add(series);

            minX += HOUR_IN_MILIS;
        }

        // One renderer instance is shared by every grid series.
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setFillPoints(false);
        renderer.setColor(bloodsugarForDayChartRenderer.getGridColor());
        renderer.setLineWidth(2);

        // Counting the non-null types finds the first free slot in mBloodsugarTypes, which equals
        // the number of data series.
        int i = 0;
        for (String type : mBloodsugarTypes) {
            if (type != null) {
                i++;
            }
        }

        // Series, renderer and type are added together so dataset, renderer and type indices stay
        // aligned.
        for (XYSeries series : gridSeries) {
            bloodsugarForDayDataset.addSeries(series);
            bloodsugarForDayChartRenderer.addSeriesRenderer(renderer);
            mBloodsugarTypes[i] = "Line";
            i++;
        }
    }

    /**
     * Initialize all required listeners. Panning or zooming the base chart updates the overlay on the overview chart,
     * moving the overlay on the overview chart moves the view on the base chart.
     */
    private void initListeners() {
        mBaseChartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            }
        });

        // Pan and zoom on the base chart move the overlay in the overview to the new visible
        // range.
        mBaseChartView.addPanListener(new PanListener() {
            @Override
            public void panApplied() {
                updateOverview();
            }
        });

        mBaseChartView.addZoomListener(new ZoomListener() {
            @Override
            public void zoomReset() {
                updateOverview();
            }

            @Override
            public void zoomApplied(final ZoomEvent event) {
                updateOverview();
            }
        }, true, true);

        // After the overlay is dragged, its two points are read back and copied as the X range of
        // every scale of the base renderer, then the base chart is repainted.
        mOverviewChartView.addMoveListener(new MoveListener() {
            @Override
            public void moveApplied() {
                mOverviewChartView.repaint();

                // Uses mScales.length, matching the scale loops in recalculateBounds.
                for (int i = 0; i < mScales.length; i++) {
                    mBaseChartRenderer.setXAxisMin(mOverviewDataset.getSeriesAt(mOverlayIndex).getX(0), i);
                    mBaseChartRenderer.setXAxisMax(mOverviewDataset.getSeriesAt(mOverlayIndex).getX(1), i);
                }

                mBaseChartView.repaint();
            }
        });
    }

    /**
     * Update the overview chart when the base chart changes.
     */
    private void updateOverview() {
        // Called after base pan or zoom; it rebuilds the overlay from scale 0's current X range.
        final XYSeries overlaySeries = mOverviewDataset.getSeriesAt(mOverlayIndex);

        // Removes from the end so each remaining index is still valid while removing.
        for (int i = overlaySeries.getItemCount() - 1; i >= 0; i--) {
            overlaySeries.remove(i);
        }

        // The minimum is added first so that X(0) stays the left edge and X(1) the right edge,
        // which moveApplied relies on.
        overlaySeries.add(mBaseChartRenderer.getXAxisMin(), 0);
        overlaySeries.add(mBaseChartRenderer.getXAxisMax(), 0);

        mOverviewChartView.repaint();
    }

    /**
     * Repaint both charts.
     */
    public void repaint() {
        mBaseChartView.repaint();
        mOverviewChartView.repaint();
    }

    /**
     * Get the color that is used to display the overlay. If not set (-1), the default is {@link #OVERLAY_COLOR}.
     *
     * @return the color as ARGB
     */
    public int getOverlayColor() {
        // Returns white (-1) until setOverlayColor is called.
        return mOverlayColor;
    }

    /**
     * Set the color that is used to display the overlay.
     *
     * @param overlayColor the color as ARGB
     */
    public void setOverlayColor(final int overlayColor) {
        // Read only by setupOverviewChart, so call it before build() for it to take effect.
        mOverlayColor = overlayColor;
    }

    /**
     * Get the {@link GraphicalView} of the base chart. Note that this will be null as long as {@link #build()} is not
     * called.
     *
     * @return the {@link GraphicalView} of the base chart
     */
    public GraphicalView getBaseChartView() {
        return mBaseChartView;
    }

    /**
     * Null until build() has run.
     */
    public GraphicalView getOverviewChartView() {
        return mOverviewChartView;
    }

    /**
     * Null until buildBloodsugarForDayChart() has run.
     */
    public GraphicalView getBloodsugarDayChartView() {
        return bloodsugarForDayChartView;
    }

    /**
     * Set the line width a line chart's lines will have.
     *
     * @param width the line width
     */
    public void setLineChartLineWidth(final int width) {
        // Like every style setter below, this only stores the value; renderers pick it up in
        // setupSeriesStyle during a build.
        mLineChartLineWidth = width;
    }

    /**
     * Set the point style a line chart's points will have.
     *
     * @param style the point style
     */
    public void setLineChartPointStyle(final PointStyle style) {
        mLineChartPointStyle = style;
    }

    /**
     * Set whether a line chart's points should be filled or not.
     *
     * @param filled true or false
     */
    public void setLineChartFillPoints(final boolean filled) {
        mLineChartFillPoints = filled;
    }

    /**
     * Set the point size a line chart's points will have.
     *
     * @param size the size
     */
    public void setLineChartPointSize(final float size) {
        mLineChartPointSize = size;
    }

    /**
     * Set the stroke width a line chart's points will have.
     *
     * @param width the stroke width
     */
    public void setLineChartPointStrokeWidth(final float width) {
        mLineChartPointStrokeWidth = width;
    }

    /**
     * Set the point style a point chart will have.
     *
     * @param style the point style
     */
    public void setPointChartPointStyle(final PointStyle style) {
        mPointChartPointStyle = style;
    }

    /**
     * Set whether a point chart's points should be filled or not.
     *
     * @param filled true or false
     */
    public void setPointChartFillPoints(final boolean filled) {
        mPointChartFillPoints = filled;
    }

    /**
     * Set the point size a point chart's points will have.
     *
     * @param size the size
     */
    public void setPointChartPointSize(final float size) {
        mPointChartPointSize = size;
    }

    /**
     * Set the stroke width a point chart's points will have.
     *
     * @param width the stroke width
     */
    public void setPointChartPointStrokeWidth(final float width) {
        mPointChartPointStrokeWidth = width;
    }

    /**
     * Specifies a Scale for a Multi-Scale Chart
     */
    public static class Scale {
        /**
         * Each bound uses -1 as "not set", so a literal -1 cannot be set as a bound.
         */
        private double min = -1;
        /**
         * Lowest automatic maximum, used only when max is unset and stepping is set.
         */
        private double minMax = -1;
        private double max = -1;
        private double stepping = -1;

        public double getMin() {
            return min;
        }

        public void setMin(double min) {
            this.min = min;
        }

        public double getMinMax() {
            return minMax;
        }

        public void setMinMax(double minMax) {
            this.minMax = minMax;
        }

        public double getMax() {
            return max;
        }

        public void setMax(double max) {
            this.max = max;
        }

        public double getStepping() {
            return stepping;
        }

        public void setStepping(double stepping) {
            this.stepping = stepping;
        }
    }
}
