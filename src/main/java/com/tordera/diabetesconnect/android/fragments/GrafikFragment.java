package com.tordera.diabetesconnect.android.fragments;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tordera.diabetesconnect.android.GoogleAnalyticsHelper;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.activities.ISlidingMenuOwner;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerEinheit;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerZielbereichBis;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerZielbereichVon;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerZielwert;
import com.tordera.diabetesconnect.android.preferences.MahlzeitEinheit;
import com.tordera.diabetesconnect.android.provider.ViewTagebuch;
import com.tordera.diabetesconnect.android.util.ui.charts.ChartConfiguration;
import com.tordera.diabetesconnect.android.util.ui.charts.ChartSeries;
import com.tordera.diabetesconnect.android.util.ui.charts.ChartSeriesMeta;
import com.tordera.diabetesconnect.android.util.ui.charts.ConnectedChartWrapper;
import com.tordera.diabetesconnect.android.util.ui.charts.PieChartWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.achartengine.chart.PointStyle;

/**
 * Displays the statistics screen
 * Manages all stuff to display the linechart and piechart correctly.
 */
public class GrafikFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final int LOADER_ID = 1;

	// Minimum Werte die auf der Y-Achse angezeigt werden sollen in: BE, KE, gr. kohlehydrate
	private static final int MINIMUM_BE = 50;
	private static final int MINIMUM_KE = 50;
	private static final int MINIMUM_KH = 500;

	// Stepping der Y-Achse in: mmol/l, mg/dl, BE, KE, gr. kohlehydrate
	// Steppig beschreibt den Abstand zwischen den Labeln auf der Y-Achse
	private static final int STEPPING_MG_DL = 25;
	private static final int STEPPING_MMOL_L = 1;
	private static final int STEPPING_BE = 5;
	private static final int STEPPING_KE = 5;
	private static final int STEPPING_KH = 25;

	/**
	 * available chart configuration types
	 */
	public enum ChartConfigurationTypes {
		BLOODSUGAR_AND_MEAL,
		BLOODSUGAR_TARGET
    }

	/**
	 * available chart series types
	 */
	public enum ChartSeriesTypes {
		BLOODSUGAR,
		MEAL,
		BLOODSUGAR_RANGE
	}

	private ConnectedChartWrapper mLineChartWrapper;				// dynamically created line chart wrapper
	private PieChartWrapper mPieChartWrapper;				// dynamically created pie chart wrapper
	
	private LinearLayout mBaseChart;						// linear layout for the line chart base series
	private LinearLayout mOverviewChart;					// linear layout for the line chart overview
	
	private LinearLayout mPieChart;						// linear layout for the pie chart itself 
	private LinearLayout mPieChartLegend;				// linear layout for the pie chart legend
	
	private View mLineChartContainer;					// line chart container
	private View mPieChartContainer;					// pie chart container
	private View mNoCharts;								// container view for the "no data" message

	/**
	 * Set by updateCharts when the layouts do not exist yet; onCreateView then draws the queued
	 * data once.
	 */
	private boolean mDataQueued = false;					// flag that is set to true if data must be displayed but view is not available
	private boolean mPausing = false;						// flag that is set to true if the activity is in pausing state
	private boolean mUpdateEnabled = true;				// flag that is set to true if charts should be updated, in case there are updates

	private ChartConfigurationTypes mCurrentConfig = ChartConfigurationTypes.BLOODSUGAR_AND_MEAL;
	
	private final Map<ChartConfigurationTypes, ChartConfiguration> mChartConfigurations = new HashMap<ChartConfigurationTypes, ChartConfiguration>();

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		// Rebuilt on every resume as well; units and target range values are read from preferences
		// here and at every load.
		initChartConfigurations();
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// get fragment view
        View view = inflater.inflate(R.layout.fragment_grafik, null);	           

        // get window display
        Display display = getActivity().getWindowManager().getDefaultDisplay();	
        mLineChartContainer = view.findViewById(R.id.chart_line_container);
        mPieChartContainer = view.findViewById(R.id.chart_pie_container);
        mNoCharts = view.findViewById(R.id.chart_nodata);
        mBaseChart = (LinearLayout) view.findViewById(R.id.chart_line);
        mOverviewChart = (LinearLayout) view.findViewById(R.id.chart_overview);
        mPieChart = (LinearLayout) view.findViewById(R.id.chart_pie);
        mPieChartLegend = (LinearLayout) view.findViewById(R.id.legend);
			
        // set correct application background
		Util.getInstance().setApplicationBackground(getActivity(), view, display.getHeight());
		
		// Loads finishing before the view exists leave the data in mChartConfigurations; it is
		// drawn here as soon as the layouts are found.
		if(mDataQueued){
			updateCharts();
			mDataQueued = false;
		}
		
        return view;
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		mPausing = true;
		// Re-enables drawing so the restarted loader in onResume refreshes the charts with any
		// changes made meanwhile.
		mUpdateEnabled = true;
	}
	

	@Override
	public void onResume() {
		super.onResume();
		mPausing = false;
		initChartConfigurations();
		
		// restart loader: the activity keeps it, with the cursor already read by an earlier
		// instance of this fragment
		getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
		
		GoogleAnalyticsHelper.trackScreen(getActivity().getApplicationContext(), this.getClass().getSimpleName());
	}
	
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.charts, menu);	
	}
    
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
    	switch (item.getItemId()) {
    	
		case R.id.chart_piechart:
			setConfiguration(ChartConfigurationTypes.BLOODSUGAR_TARGET);
			getActivity().supportInvalidateOptionsMenu();
			mUpdateEnabled = true;
			break;
		
		case R.id.chart_linechart:
			setConfiguration(ChartConfigurationTypes.BLOODSUGAR_AND_MEAL);
			getActivity().supportInvalidateOptionsMenu();
			mUpdateEnabled = true;
			break;
    		
		default:
    		return super.onOptionsItemSelected(item);
    	}
    	
    	return true;
    }
	
	
	/**
	 * Shows only the menu item that switches to the other chart; supportInvalidateOptionsMenu
	 * after a switch triggers this again.
	 */
	public void onPrepareOptionsMenu(Menu menu) {
		if(mCurrentConfig.equals(ChartConfigurationTypes.BLOODSUGAR_TARGET)){
			menu.findItem(R.id.chart_linechart).setVisible(true);
			menu.findItem(R.id.chart_piechart).setVisible(false);
		}else if(mCurrentConfig.equals(ChartConfigurationTypes.BLOODSUGAR_AND_MEAL)){
			menu.findItem(R.id.chart_piechart).setVisible(true);
			menu.findItem(R.id.chart_linechart).setVisible(false);
		}
	}
	
	
	/**
	 * Assumes the hosting activity implements ISlidingMenuOwner; otherwise the cast throws
	 * ClassCastException.
	 */
	private ISlidingMenuOwner getSlidingMenuOwner() {
		return (ISlidingMenuOwner) getActivity();
	}
	
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The projection depends on mCurrentConfig, so a configuration switch only takes effect
        // through restartLoader, as setConfiguration does.
        String[] currentProjection = mChartConfigurations.get(mCurrentConfig).getProjection();
        // The cursor always carries "datum" in column 0, ahead of the columns of the active
        // configuration; both prepare methods read it for every row.
        String[] projection = new String[currentProjection.length + 1];
        projection[0] = "datum";
        System.arraycopy(currentProjection, 0, projection, 1, currentProjection.length);
        return new CursorLoader(getActivity(), ViewTagebuch.CONTENT_URI, projection, null, null, null);
	}
	

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data){
		// Results are ignored while paused or after a successful draw; mUpdateEnabled is set again
		// on pause and on a menu switch, so each resume or switch redraws once.
		if(!mPausing && mUpdateEnabled){
			prepareData(data);
			
			if(dataAvailable()){
				mNoCharts.setVisibility(View.GONE);
				updateCharts();
				// Cleared only when data was drawn, so an empty result keeps later loads redrawing
				// until data arrives.
				mUpdateEnabled = false;
			}else{
				// no data available
				mLineChartContainer.setVisibility(View.GONE);
				mPieChartContainer.setVisibility(View.GONE);
				mNoCharts.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// wether the line or the pie chart is currently active
		if(mCurrentConfig.equals(ChartConfigurationTypes.BLOODSUGAR_AND_MEAL)){
			
			if(mBaseChart != null && mOverviewChart != null && mLineChartWrapper != null){		
				mBaseChart.removeView(mLineChartWrapper.getBaseChartView());
				mOverviewChart.removeView(mLineChartWrapper.getOverviewChartView());
			}
			
		}else if(mCurrentConfig.equals(ChartConfigurationTypes.BLOODSUGAR_TARGET)){
			if(mPieChart != null && mPieChartWrapper != null){
				mPieChart.removeView(mPieChartWrapper.getPieChartView());
			}
		}
	}

	
	/**
	 * Initialize chart configurations
	 */
	private void initChartConfigurations() {
		mChartConfigurations.put(ChartConfigurationTypes.BLOODSUGAR_AND_MEAL, getChartConfigurationBloodsugarAndMeal());
		mChartConfigurations.put(ChartConfigurationTypes.BLOODSUGAR_TARGET, getChartConfigurationBloodsugarTarget());
	}
	
	
	private ChartConfiguration getChartConfigurationBloodsugarTarget()
	{
		ChartSeries bloodsugarSeries = new ChartSeries(getResources().getString(R.string.blutzucker), ChartSeriesTypes.BLOODSUGAR);
		bloodsugarSeries.setProjection(new String[] { "blutzucker_wert", "blutzucker_einheit" });
		
		ChartConfiguration bloodsugarTarget = new ChartConfiguration();
		bloodsugarTarget.addSeries(bloodsugarSeries);
		return bloodsugarTarget;
	}

	
	/**
	 * Create chart configuration for bloodsugars and meals chart
	 */
	public ChartConfiguration getChartConfigurationBloodsugarAndMeal(){
		// create series
		ChartSeries blutzuckerSeries = new ChartSeries(getResources().getString(R.string.blutzucker), ChartSeriesTypes.BLOODSUGAR);
		blutzuckerSeries.setProjection(new String[] { "blutzucker_wert", "blutzucker_einheit" });
		ChartSeries mahlzeitSeries = new ChartSeries(getResources().getString(R.string.mahlzeit), ChartSeriesTypes.MEAL);
		mahlzeitSeries.setProjection(new String[] { "mahlzeit_wert", "mahlzeit_einheit" });
		ChartSeries blutzuckerRange = new ChartSeries(getResources().getString(R.string.blutzucker), ChartSeriesTypes.BLOODSUGAR_RANGE);
		
		// create chart configuration
		ChartConfiguration blutzuckerUndMahlzeit = new ChartConfiguration(2);
		
		// default configuration for blood sugar target range
		ChartSeriesMeta blutzuckerRangeMeta = new ChartSeriesMeta("TargetRange", 0, Color.argb(128, 188, 234, 188));
		blutzuckerRangeMeta.setShowInOverview(false);
		blutzuckerUndMahlzeit.addSeries(blutzuckerRange, blutzuckerRangeMeta);
		
		// default configuration for bloodsugars
		blutzuckerUndMahlzeit.addSeries(blutzuckerSeries, new ChartSeriesMeta("Line", 0, Color.argb(255, 59, 139, 188)));
		
		// default configuration for meals		
		blutzuckerUndMahlzeit.addSeries(mahlzeitSeries, new ChartSeriesMeta("Scatter", 1, Color.argb(255, 253, 153, 0)));
		
		// create default scale for bloodsugars
		ConnectedChartWrapper.Scale firstScale = new ConnectedChartWrapper.Scale();
		firstScale.setMin(0);
		// Only values 0 (mg/dl) and 1 (mmol/l) set a stepping; any other value keeps the Scale
		// default.
		switch (BlutzuckerEinheit.getInstance().get(getActivity())) {
    	case 0: // mg/dl
    		firstScale.setStepping(STEPPING_MG_DL);
    		break;
    	case 1: // mmol/l
    		firstScale.setStepping(STEPPING_MMOL_L);
    		break;
    	}
			
		// create default scale for meals
		ConnectedChartWrapper.Scale secondScale = new ConnectedChartWrapper.Scale();
		secondScale.setMin(0);
		// Each meal unit gets its own stepping and smallest upper limit, e.g. BE labels every 5 up
		// to at least 50, grams every 25 up to at least 500.
		switch (MahlzeitEinheit.getInstance().get(getActivity())) {
		case 0: // BE
			secondScale.setStepping(STEPPING_BE);
			secondScale.setMinMax(MINIMUM_BE);
			break;
		case 1: // KE
			secondScale.setStepping(STEPPING_KE);
			secondScale.setMinMax(MINIMUM_KE);
			break;
		case 2: // gr. kohlehydrate
			secondScale.setStepping(STEPPING_KH);
			secondScale.setMinMax(MINIMUM_KH);
			break;
		}

		// add scales
		blutzuckerUndMahlzeit.setScale(0, firstScale);
		blutzuckerUndMahlzeit.setScale(1, secondScale);
				
		return blutzuckerUndMahlzeit;
	}

	
	/**
	 * Determines specicific chart configuration type
	 */
	public void setConfiguration(ChartConfigurationTypes config) {
		mCurrentConfig = config;
		getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, null, this);		// restart loader
	}
	
	
	private void prepareData(Cursor cursor) {
		// whether the line chart or the pie chart is currently visible
		if(mCurrentConfig.equals(ChartConfigurationTypes.BLOODSUGAR_AND_MEAL)){
			prepareLineChartData(cursor);
		}else if(mCurrentConfig.equals(ChartConfigurationTypes.BLOODSUGAR_TARGET)){
			preparePieChartData(cursor);
		}
		
		// The cursor belongs to the loader, which closes it; its rows are copied into the chart
		// series above.
	}
	

	/**
	 * Returns if chart data was received
	 */
	private boolean dataAvailable() {
		boolean hasData = false;
		
		// Any series with at least one point counts as data, including the target range band.
		ArrayList<ChartSeries> series = mChartConfigurations.get(mCurrentConfig).getSeries();
		for(ChartSeries chartSeries : series){
			if(chartSeries.getDataCount() > 0){
				return true;
			}
		}
		
		return hasData;
	}
	

	private void updateCharts(){
		ChartConfiguration currentConfig = mChartConfigurations.get(mCurrentConfig);
		
		// wether the line or the pie chart is currently active 
		if(mCurrentConfig.equals(ChartConfigurationTypes.BLOODSUGAR_AND_MEAL)){
					
			if(mBaseChart == null || mOverviewChart == null){
				mDataQueued = true;
			}else{	
				// initialize line chart wrapper and provide it with layout for chart
				mLineChartWrapper = new ConnectedChartWrapper(getActivity().getApplicationContext(), currentConfig);
				mLineChartWrapper.setLineChartLineWidth(Util.dpToPx(getActivity(), 2));
				mLineChartWrapper.setLineChartPointStyle(PointStyle.CIRCLE_FILLED);
				mLineChartWrapper.setLineChartFillPoints(false);
				mLineChartWrapper.setLineChartPointSize(Util.dpToPx(getActivity(), 2));
				mLineChartWrapper.setLineChartPointStrokeWidth(Util.dpToPx(getActivity(), 1));
				mLineChartWrapper.setPointChartPointStyle(PointStyle.CIRCLE);
				mLineChartWrapper.setPointChartFillPoints(true);
				mLineChartWrapper.setPointChartPointSize(Util.dpToPx(getActivity(), 5));
				mLineChartWrapper.setPointChartPointStrokeWidth(Util.dpToPx(getActivity(), 5));
				mLineChartWrapper.build();
				
				// restartLoader calls no onLoaderReset, so a chart of an earlier load would stay in front of the new one
				mBaseChart.removeAllViews();
				mOverviewChart.removeAllViews();
				mBaseChart.addView(mLineChartWrapper.getBaseChartView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				mOverviewChart.addView(mLineChartWrapper.getOverviewChartView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				
				mPieChartContainer.setVisibility(View.GONE);
				mLineChartContainer.setVisibility(View.VISIBLE);
			}
			
		}else if(mCurrentConfig.equals(ChartConfigurationTypes.BLOODSUGAR_TARGET)){
			
			if(mPieChart == null){
				mDataQueued = true;
			}else{	
				
				// initialize pie chart wrapper and provide it with layout for chart and layout for legend
				mPieChartWrapper = new PieChartWrapper(getActivity().getApplicationContext(), currentConfig, mPieChartLegend);
				mPieChartWrapper.buildPieChart();
				
				mPieChart.removeAllViews();
				mPieChart.addView(mPieChartWrapper.getPieChartView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				
				// The field is replaced by the legend the wrapper returns, which the next pie
				// chart build then receives.
				mPieChartLegend = (LinearLayout) mPieChartWrapper.getPieChartLegend();
				
				mLineChartContainer.setVisibility(View.GONE);
				mPieChartContainer.setVisibility(View.VISIBLE);
			}		
		}
	}

	
	private void prepareLineChartData(Cursor cursor) {

		// clear data
		ChartConfiguration currentConfig = mChartConfigurations.get(mCurrentConfig);
		currentConfig.clearData();
		boolean hasData = false;
		
		// insert measurements
		if(cursor != null){
			while (cursor.moveToNext()) {
				hasData = true;
				// Boxed Long per row; a null "datum" would read as 0.
				Long date = cursor.getLong(cursor.getColumnIndex("datum"));
				
				// blood sugars
				if(currentConfig.contains(ChartSeriesTypes.BLOODSUGAR) && !cursor.isNull(cursor.getColumnIndex("blutzucker_wert"))){
					float bloodsugarValue = cursor.getFloat(cursor.getColumnIndex("blutzucker_wert"));
					int bloodsugarUnitFromDb = cursor.getInt(cursor.getColumnIndex("blutzucker_einheit"));
					// Stored values are converted from their row's unit into the unit chosen in
					// preferences, so one series mixes no units.
					float bloodsugarValueConverted = Util.getInstance().convertBlutzucker(getActivity(), bloodsugarValue, bloodsugarUnitFromDb, BlutzuckerEinheit.getInstance().get(getActivity())); 
					currentConfig.add(ChartSeriesTypes.BLOODSUGAR, date, bloodsugarValueConverted);
					
					// add blood sugar target range (lower bound, target, upper bound) as extra measurements
					if(currentConfig.contains(ChartSeriesTypes.BLOODSUGAR_RANGE)){
						currentConfig.add(ChartSeriesTypes.BLOODSUGAR_RANGE, date, BlutzuckerZielbereichVon.getInstance().get(getActivity()).floatValue());
						currentConfig.add(ChartSeriesTypes.BLOODSUGAR_RANGE, date, BlutzuckerZielwert.getInstance().get(getActivity()).floatValue());
						currentConfig.add(ChartSeriesTypes.BLOODSUGAR_RANGE, date, BlutzuckerZielbereichBis.getInstance().get(getActivity()).floatValue());
					}
				}
				
				// meal
				if(currentConfig.contains(ChartSeriesTypes.MEAL) && !cursor.isNull(cursor.getColumnIndex("mahlzeit_wert"))){
					float mealValue = cursor.getFloat(cursor.getColumnIndex("mahlzeit_wert"));
					int mealUnitFromDb = cursor.getInt(cursor.getColumnIndex("mahlzeit_einheit"));
					float mealValueConverted = Util.getInstance().convertMahlzeit(getActivity(), mealValue, mealUnitFromDb, MahlzeitEinheit.getInstance().get(getActivity())); 
					currentConfig.add(ChartSeriesTypes.MEAL, date, mealValueConverted);
					
				}
			}
		}
		
		// With no rows the band still gets one point at the current time, so the line chart has a
		// target range and dataAvailable returns true for it.
		if(currentConfig.contains(ChartSeriesTypes.BLOODSUGAR_RANGE) && !hasData){
			// no data availale, so we add as well, at this stage current time
			long currentTime = new Date().getTime();
			currentConfig.add(ChartSeriesTypes.BLOODSUGAR_RANGE, currentTime, BlutzuckerZielbereichVon.getInstance().get(getActivity()).floatValue());
			currentConfig.add(ChartSeriesTypes.BLOODSUGAR_RANGE, currentTime, BlutzuckerZielwert.getInstance().get(getActivity()).floatValue());
			currentConfig.add(ChartSeriesTypes.BLOODSUGAR_RANGE, currentTime, BlutzuckerZielbereichBis.getInstance().get(getActivity()).floatValue());
		}
	}
	
	
	private void preparePieChartData(Cursor cursor) {

		// clear data
		ChartConfiguration currentConfig = mChartConfigurations.get(mCurrentConfig);
		currentConfig.clearData();
		
		// insert measurements
		if(cursor != null){
			while (cursor.moveToNext()) {
				Long date = cursor.getLong(cursor.getColumnIndex("datum"));
				
				// blood sugars
				if(currentConfig.contains(ChartSeriesTypes.BLOODSUGAR) && !cursor.isNull(cursor.getColumnIndex("blutzucker_wert"))){
					float bloodsugarValue = cursor.getFloat(cursor.getColumnIndex("blutzucker_wert"));
					int bloodsugarUnitFromDb = cursor.getInt(cursor.getColumnIndex("blutzucker_einheit"));
					float bloodsugarValueConverted = Util.getInstance().convertBlutzucker(getActivity(), bloodsugarValue, bloodsugarUnitFromDb, BlutzuckerEinheit.getInstance().get(getActivity())); 
					currentConfig.add(ChartSeriesTypes.BLOODSUGAR, date, bloodsugarValueConverted);
					
				}
			}
		}
	}
}
