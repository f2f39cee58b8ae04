package com.tordera.diabetesconnect.android.util.ui.charts;

import com.tordera.diabetesconnect.android.fragments.GrafikFragment;

import java.util.ArrayList;

/**
 * This class defines all necessary settings for the generation of a graph/view combination.
 *
 */
public class ChartConfiguration {

  private final ArrayList<ChartSeries> series;
  private final ArrayList<ChartSeriesMeta> seriesMeta;
  private final ConnectedChartWrapper.Scale[] scales;

  /**
   * At most two scales are allowed; a negative count fails when the array is created. Every slot
   * starts null until setScale fills it.
   */
  public ChartConfiguration(int numOfScales) {
    series = new ArrayList<ChartSeries>();
    seriesMeta = new ArrayList<ChartSeriesMeta>();
    // Only the upper limit is checked here, so passing zero gives a configuration with no scales.
    if (numOfScales > 2)
      throw new IllegalArgumentException();
    scales = new ConnectedChartWrapper.Scale[numOfScales];
  }

  public ChartConfiguration() {
    this(1);
  }

  /**
   * Adds a new ChartSeries to the configuration, along with its given meta data.
   *
   * @param s The ChartSeries to add.
   * @param m Meta data for that series.
   */
  public void addSeries(ChartSeries s, ChartSeriesMeta m) {
    // Series and meta data are kept in parallel lists; the single-argument overload adds no meta
    // entry, so after mixed calls the indices of the two lists no longer line up.
    series.add(s);
    seriesMeta.add(m);
  }

  /**
   * Adds a new ChartSeries to the configuration without meta data.
   *
   * @param s The ChartSeries to add.
   */
  public void addSeries(ChartSeries s) {
    series.add(s);
  }

  /**
   * Removes all data from all series, but leaves the others values intact (eg. Projection)
   */
  public void clearData() {
    for (ChartSeries s : series) {
      s.clearData();
    }
  }

  /**
   * Adds a data point to the specified ChartSeries.
   *
   * @param type  The type specifying the target series.
   * @param key   The key for the data point.
   * @param value The value for the data point.
   */
  public void add(GrafikFragment.ChartSeriesTypes type, Long key, Float value) {
    // Only the first series with a matching type receives the point. A type that no series has is
    // treated as a programming error and throws.
    for (ChartSeries s : series) {
      if (s.getType().equals(type)) {
        s.addData(key, value);
        return;
      }
    }
    // Should never occur
    throw new RuntimeException();
  }

  /**
   * Is true if this configuration contains a series with the specified type.
   *
   * @param value The type of the searched for series.
   * @return Is true if this configuration contains a series with the specified type.
   */
  public boolean contains(GrafikFragment.ChartSeriesTypes value) {
    for (ChartSeries s : series) {
      if (s.getType().equals(value)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns all projections of the series.
   *
   * @return String of all projections, in the order of the series.
   */
  public String[] getProjection() {
    // Two passes are made: the first sizes the array, and the second copies each series' columns
    // in series order. For example, projections of lengths 2 and 3 give 5 columns, the second
    // series starting at index 2.
    int count = 0;
    for (ChartSeries s : series) {
      count += s.getProjection().length;
    }

    String[] projection = new String[count];

    int increment = 0;
    for (ChartSeries s : series) {
      for (int i = 0; i < s.getProjection().length; i++) {
        projection[increment] = s.getProjection()[i];
        increment++;
      }
    }

    return projection;
  }

  /**
   * @return The series set in this configuration.
   */
  public ArrayList<ChartSeries> getSeries() {
    // The live internal lists and array are returned, so callers' changes affect this
    // configuration directly.
    return series;
  }

  /**
   * @return The meta data of the series set in this configuration.
   */
  public ArrayList<ChartSeriesMeta> getSeriesMeta() {
    return seriesMeta;
  }

  /**
   * @return All (max. 2) scales set in this configuration.
   */
  public ConnectedChartWrapper.Scale[] getScales() {
    return scales;
  }

  /**
   * Sets the given scale to the given index within the configuration.
   *
   * @param i     The index where the scale should be stored in this configuration.
   * @param scale The scale to set.
   */
  public void setScale(int i, ConnectedChartWrapper.Scale scale) {
    // Throws ArrayIndexOutOfBoundsException for an index outside the count given to the
    // constructor.
    scales[i] = scale;
  }


}
