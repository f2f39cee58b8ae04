package com.tordera.diabetesconnect.android.util.ui.charts;

import com.tordera.diabetesconnect.android.fragments.GrafikFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is the representation of all necessary values to display a graphic series properly.
 *
 */
public class ChartSeries {

  private final String title;
  private final Map<Long, Float> data;
  private final GrafikFragment.ChartSeriesTypes type;
  private String[] projection;

  public ChartSeries(String title, GrafikFragment.ChartSeriesTypes type) {
    this.type = type;
    this.title = title;
    this.data = new HashMap<Long, Float>();
    // Starts with an empty projection so that getProjection never returns null unless null is
    // passed to setProjection.
    projection = new String[]{};
  }

  public GrafikFragment.ChartSeriesTypes getType() {
    return type;
  }

  public String getTitle() {
    return title;
  }

  public String[] getProjection() {
    return projection;
  }

  public void setProjection(String[] projection) {
    this.projection = projection;
  }

  public void clearData() {
    data.clear();
  }

  /**
   * Points that share a timestamp are moved forward 1 ms at a time until a free key is found. For
   * example, three points at 1000 end up stored at 1000, 1001 and 1002. Iteration order over the
   * HashMap is unspecified.
   */
  public void addData(long timestamp, float value) {
    // shift the key until it is free, so no value gets overwritten
    while (data.get(timestamp) != null)
      timestamp++;
    data.put(timestamp, value);
  }

  public Iterator<Map.Entry<Long,Float>> getDataIterator() {
    return data.entrySet().iterator();
  }

  public int getDataCount() {
    return data.size();
  }

}
