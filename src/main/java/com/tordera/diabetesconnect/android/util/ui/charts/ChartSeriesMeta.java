package com.tordera.diabetesconnect.android.util.ui.charts;

/**
 * This class holds how a ChartSeries is drawn: its chart type ("Line", "Scatter" or "TargetRange"), the index of its
 * scale and its color.
 *
 */
public class ChartSeriesMeta {

  private final String chartType;
  private final int scale;
  private final int color;
  private boolean showInOverview;

  public ChartSeriesMeta(String chartType, int scale, int color) {
    this.chartType = chartType;
    this.scale = scale;
    this.color = color;
    this.showInOverview = true;
  }

  public String getChartType() {
    return chartType;
  }

  public int getScale() {
    return scale;
  }

  public int getColor() {
    return color;
  }

  public boolean isShowInOverview() {
    return showInOverview;
  }

  public void setShowInOverview(boolean showInOverview) {
    this.showInOverview = showInOverview;
  }

}
