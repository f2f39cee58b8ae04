/*
 * Builds an AChartEngine pie chart that splits the readings of every non-empty blood sugar series
 * into five bands around the user's target range, and fills a legend view with the matching band
 * limits. buildPieChart first fills the dataset and renderer, then creates the view from them,
 * then writes the legend texts, so the getters return usable content only after it has run. The
 * bands are very low, low, in range, high and very high. The outer limits sit at half the lower
 * target value and one and a half times the upper one.
 */
package com.tordera.diabetesconnect.android.util.ui.charts;

import android.content.Context;
import android.view.View;

import com.tordera.diabetesconnect.android.Constants;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.fragments.GrafikFragment;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerEinheit;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerZielbereichBis;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerZielbereichVon;
import com.tordera.diabetesconnect.android.widgets.LegendItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class PieChartWrapper {

  private ChartConfiguration mConfig;
  private Context mContext;
  private CategorySeries mPieChartDataset;
  private DefaultRenderer mPieChartRenderer;
  private GraphicalView mPieChartView;
  private View mPieChartLegend;

  public PieChartWrapper(Context c, ChartConfiguration currentConfig, View legend) {
    this.mContext = c;
    this.mConfig = currentConfig;
    this.mPieChartLegend = legend;
  }

  /**
   * Sets up the pie chart.
   */
  public void buildPieChart() {
    // This must come first: the dataset and renderer are null until setupPieChart assigns them,
    // and getPieChartView reads both.
    setupPieChart();
    mPieChartView = ChartFactory.getPieChartView(mContext, mPieChartDataset, mPieChartRenderer);
    setPieChartLegend();
  }

  /**
   * Sets up all objects necessary to display the pie chart.
   */
  private void setupPieChart() {
    boolean isUserPrefMgDl = BlutzuckerEinheit.getInstance().isMgDl(mContext);
    int roundingScale = Constants.Nachkommastellen.Blutzucker.getByBlutzuckerEinheit(isUserPrefMgDl ? BlutzuckerEinheit.Values.MG_DL : BlutzuckerEinheit.Values.MMOL_L);
    BigDecimal blutzuckerZielbereichVon = BlutzuckerZielbereichVon.getInstance().get(mContext);
    BigDecimal blutzuckerZielbereichBis = BlutzuckerZielbereichBis.getInstance().get(mContext);
    // Extended limits: for a target range of 80 to 140, values below 40 count as very low and
    // values above 210 as very high; both limits are rounded to the decimal places of the user's
    // unit.
    BigDecimal blutzuckerErweiterterZielbereichVon = blutzuckerZielbereichVon.multiply(new BigDecimal("0.5")).setScale(roundingScale, RoundingMode.HALF_EVEN);
    BigDecimal blutzuckerErweiterterZielbereichBis = blutzuckerZielbereichBis.multiply(new BigDecimal("1.5")).setScale(roundingScale, RoundingMode.HALF_EVEN);

    mPieChartRenderer = new DefaultRenderer();
    mPieChartRenderer.setShowLabels(false);
    mPieChartRenderer.setZoomEnabled(false);
    mPieChartRenderer.setPanEnabled(false);
    mPieChartRenderer.setLegendTextSize(30);
    // Labels and the built-in legend are off; the separate legend view carries the band texts
    // instead.
    mPieChartRenderer.setShowLegend(false);

    mPieChartDataset = new CategorySeries("");
    for (ChartSeries currentSeries : mConfig.getSeries()) {
      // Each non-empty blood sugar series adds its own five slices; series of other types are
      // ignored.
      if(currentSeries.getDataCount()>0 && currentSeries.getType() == GrafikFragment.ChartSeriesTypes.BLOODSUGAR) {
        Iterator<Map.Entry<Long, Float>> currentMapIterator = currentSeries.getDataIterator();
        BigDecimal veryHigh = new BigDecimal(0);
        BigDecimal high = new BigDecimal(0);
        BigDecimal neutral = new BigDecimal(0);
        BigDecimal low = new BigDecimal(0);
        BigDecimal veryLow = new BigDecimal(0);

        while (currentMapIterator.hasNext()) {
          Map.Entry<Long, Float> currentEntry = currentMapIterator.next();
          // The float is rounded to the unit's decimal places before comparing, so a reading that
          // rounds onto a limit is classed by its rounded value; compareTo ignores scale, so
          // limits with other scales still compare by value.
          BigDecimal currentEntryValue = new BigDecimal(currentEntry.getValue()).setScale(roundingScale, RoundingMode.HALF_EVEN);
          // The cases run in order; with a target of 80 to 140, 39 is very low, 40 low, 80 and 140
          // in range, 141 to 210 high and 211 very high, so both target limits are inclusive.
          if (currentEntryValue.compareTo(blutzuckerErweiterterZielbereichVon) == -1) {
            // currentEntryValue < erweiterterZielbereichVon
            veryLow = veryLow.add(new BigDecimal(1));
          } else {
            if (currentEntryValue.compareTo(blutzuckerZielbereichVon) == -1) {
              // currentEntryValue < zielbereichVon
              low = low.add(new BigDecimal(1));
            } else {
              if (currentEntryValue.compareTo(blutzuckerZielbereichBis) == 1) {
                // currentEntryValue > zielbereichBis
                if(currentEntryValue.compareTo(blutzuckerErweiterterZielbereichBis) == 1) {
                  // currentEntryValue > erweiterterZielbereichBis
                  veryHigh = veryHigh.add(new BigDecimal(1));
                } else {
                  high = high.add(new BigDecimal(1));
                }
              } else {
                neutral = neutral.add(new BigDecimal(1));
              }
            }
          }
        }

        // Slices and renderers are added in the same order, red to purple, so the i-th value gets
        // the i-th colour; empty bands are still added as 0, so the pairing never shifts.
        mPieChartDataset.add(veryLow.intValue());
        SimpleSeriesRenderer veryLowSSR = new SimpleSeriesRenderer();
        veryLowSSR.setColor(mContext.getResources().getColor(R.color.colored_indicator_red));
        mPieChartRenderer.addSeriesRenderer(veryLowSSR);

        mPieChartDataset.add(low.intValue());
        SimpleSeriesRenderer lowSSR = new SimpleSeriesRenderer();
        lowSSR.setColor(mContext.getResources().getColor(R.color.colored_indicator_orange));
        mPieChartRenderer.addSeriesRenderer(lowSSR);

        mPieChartDataset.add(neutral.intValue());
        SimpleSeriesRenderer neutralSSR = new SimpleSeriesRenderer();
        neutralSSR.setColor(mContext.getResources().getColor(R.color.colored_indicator_green));
        mPieChartRenderer.addSeriesRenderer(neutralSSR);

        mPieChartDataset.add(high.intValue());
        SimpleSeriesRenderer highSSR = new SimpleSeriesRenderer();
        highSSR.setColor(mContext.getResources().getColor(R.color.colored_indicator_blue));
        mPieChartRenderer.addSeriesRenderer(highSSR);

        mPieChartDataset.add(veryHigh.intValue());
        SimpleSeriesRenderer veryHighSSR = new SimpleSeriesRenderer();
        veryHighSSR.setColor(mContext.getResources().getColor(R.color.colored_indicator_purple));
        mPieChartRenderer.addSeriesRenderer(veryHighSSR);
      }
    }
  }

  /**
   * @return Returns the graphical view of the pie chart (call buildPieChart() first!)
   */
  public GraphicalView getPieChartView() {
    // Null until buildPieChart has run.
    return mPieChartView;
  }

  /**
   * @return Returns the view of its legend (call buildPieChart() first!)
   */
  public View getPieChartLegend() {
    return mPieChartLegend;
  }

  /**
   * Fills the legend with the ranges of the current target values.
   */
  private void setPieChartLegend() {
    boolean isUserPrefMgDl = BlutzuckerEinheit.getInstance().isMgDl(mContext.getApplicationContext());
    int roundingScale = Constants.Nachkommastellen.Blutzucker.getByBlutzuckerEinheit(isUserPrefMgDl ? BlutzuckerEinheit.Values.MG_DL : BlutzuckerEinheit.Values.MMOL_L);
    // Unlike in setupPieChart, the target limits are rounded here too, so the labels show the
    // unit's decimal places.
    BigDecimal blutzuckerZielbereichVon = BlutzuckerZielbereichVon.getInstance().get(mContext).setScale(roundingScale, RoundingMode.HALF_EVEN);
    BigDecimal blutzuckerZielbereichBis = BlutzuckerZielbereichBis.getInstance().get(mContext).setScale(roundingScale, RoundingMode.HALF_EVEN);
    BigDecimal blutzuckerErweiterterZielbereichVon = blutzuckerZielbereichVon.multiply(new BigDecimal("0.5")).setScale(roundingScale, RoundingMode.HALF_EVEN);
    BigDecimal blutzuckerErweiterterZielbereichBis = blutzuckerZielbereichBis.multiply(new BigDecimal("1.5")).setScale(roundingScale, RoundingMode.HALF_EVEN);
    String einheitAsString = BlutzuckerEinheit.getInstance().getEinheitString(mContext);
    
    BigDecimal bDForLegend;
    // This is one display step of the unit, used so that adjacent labels do not share a value:
    // with a target of 80 to 140 in mg/dL, the orange label ends at 79 and the blue one starts at
    // 141.
    if (isUserPrefMgDl) {
      bDForLegend = new BigDecimal(1);
    } else {
      // new BigDecimal(0.1) holds the double's binary value; the results are rounded with setScale
      // before being shown.
      bDForLegend = new BigDecimal(0.1);
    }

    ViewHolder viewH;
    // The five legend items are looked up once and kept in the view's tag, so later builds on the
    // same legend view reuse them.
    if(mPieChartLegend.getTag() == null) {
      viewH = new ViewHolder();

      viewH.mRedLI = (LegendItem) mPieChartLegend.findViewById(R.id.redL);
      viewH.mOrangeLI = (LegendItem) mPieChartLegend.findViewById(R.id.orangeL);
      viewH.mGreenLI = (LegendItem) mPieChartLegend.findViewById(R.id.greenL);
      viewH.mBlueLI = (LegendItem) mPieChartLegend.findViewById(R.id.blueL);
      viewH.mPurpleLI = (LegendItem) mPieChartLegend.findViewById(R.id.purpleL);

      mPieChartLegend.setTag(viewH);
    } else {
      viewH = (ViewHolder) mPieChartLegend.getTag();
    }

    // Red and purple show only the open outer limits; green shows the target range with both ends
    // inclusive, matching the classification above.
    viewH.mRedLI.setText("<" + blutzuckerErweiterterZielbereichVon + einheitAsString);
    viewH.mOrangeLI.setText(blutzuckerErweiterterZielbereichVon + einheitAsString + " - " + blutzuckerZielbereichVon.subtract(bDForLegend).setScale(roundingScale, RoundingMode.HALF_EVEN) + einheitAsString);
    viewH.mGreenLI.setText(blutzuckerZielbereichVon + einheitAsString + " - " + blutzuckerZielbereichBis + einheitAsString);
    viewH.mBlueLI.setText(blutzuckerZielbereichBis.add(bDForLegend).setScale(roundingScale, RoundingMode.HALF_EVEN) + einheitAsString +" - " + blutzuckerErweiterterZielbereichBis + einheitAsString);
    viewH.mPurpleLI.setText(">" + blutzuckerErweiterterZielbereichBis + einheitAsString);
  }

  private static class ViewHolder {
    LegendItem mRedLI, mOrangeLI, mGreenLI, mBlueLI, mPurpleLI;
  }
  
}
