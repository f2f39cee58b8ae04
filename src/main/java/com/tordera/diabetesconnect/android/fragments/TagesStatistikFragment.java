package com.tordera.diabetesconnect.android.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.GoogleAnalyticsHelper;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.activities.ISlidingMenuOwner;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerEinheit;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerZielbereichBis;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerZielbereichVon;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerZielwert;
import com.tordera.diabetesconnect.android.provider.ViewTagebuch;
import com.tordera.diabetesconnect.android.services.StatisticService;
import com.tordera.diabetesconnect.android.subscription.SubscriptionHandler;
import com.tordera.diabetesconnect.android.util.ui.charts.ChartConfiguration;
import com.tordera.diabetesconnect.android.util.ui.charts.ChartSeries;
import com.tordera.diabetesconnect.android.util.ui.charts.ChartSeriesMeta;
import com.tordera.diabetesconnect.android.util.ui.charts.ConnectedChartWrapper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.achartengine.chart.PointStyle;

/**
 * Fragment für die Statistikanzeige
 */
public class TagesStatistikFragment extends Fragment 
{	    
    /**
     * Created anew by setChartData on each resume that has readings. Each new chart view replaces
     * the previous one in chartContainer.
     */
    private ConnectedChartWrapper chartWrapper;
    
    private LinearLayout chartContainer;
    private LinearLayout statisticsContainer;
    private RelativeLayout statisticLabel;
    
    /**
     * Layout Inflater, um Layouts dynamisch hinzuzufügen
     */
    private LayoutInflater layoutInflater;
    
    private ScrollView mScrollView;
    
    /**
     * Prevents a second StatisticsGenerationTask from starting while one is running. It is set when
     * the task is started and cleared in onPostExecute.
     */
    private boolean mUpdating=false;
    
    private ChartConfiguration chartConfiguration;
    
    /**
     * Y-axis step when the blood sugar unit preference is 0 (mg/dl). The chart gets one gridline
     * every 25 units.
     */
    private static final int STEPPING_MG_DL = 25;

    /**
     * Y-axis step when the unit preference is 1 (mmol/l).
     */
    private static final int STEPPING_MMOL_L = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// Built once per fragment instance and reused on every resume. prepareBloodsugarData
    	// clears its data before refilling it, so values do not pile up.
    	chartConfiguration = getChartConfigurationBloodsugarOfDay();
    	layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
       
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {    	
        View view = inflater.inflate(R.layout.fragment_tagesstatistik, null);
        
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        
        statisticsContainer = (LinearLayout) view.findViewById(R.id.statistics_container);
        
        chartContainer = (LinearLayout) view.findViewById(R.id.chart_container_bloodsugar);
        chartContainer.setVisibility(View.VISIBLE);
        statisticLabel = (RelativeLayout) view.findViewById(R.id.layout_statistik_label);
        statisticLabel.setVisibility(View.VISIBLE);
        
        mScrollView = (ScrollView) view.findViewById(R.id.day_statistics_scrollview);
        
		// The background is sized to the full display height, not to the fragment's height.
		Util.getInstance().setApplicationBackground(getActivity(), view, display.getHeight());

		// The subscription dialog only overlays the screen. The view is still built and returned
		// either way.
		checkSubscription(view);
        
        return view;
    }

    private void checkSubscription(View view)
    {
        boolean isPremium = SubscriptionHandler.hasValidSubscription(getActivity().getApplicationContext());

        //Show dialog if no subscription
        if (!isPremium)
        {
            Util.showDialogFragment(getFragmentManager(), new SubscriptionDialogFragment(), "subscription_dialog_fragment");
        }
    }

	@Override
	public void onResume() 
	{
		super.onResume();
		
		//Slidingmenu deaktivieren
        ((ISlidingMenuOwner) getActivity()).disableSlidingMenu();
        
        // Day to show, in milliseconds since the epoch. The caller must put it in the arguments
        // under "STATISTIC_DATE".
        long date = getArguments().getLong("STATISTIC_DATE");
		getActivity().setTitle(Util.getInstance().getFormatterDate(getActivity()).format(new Date(date)));
		
		//Blutzuckerdaten laden, aufbereiten und anzeigen
		Cursor cursor = getBloodsugarByDay(date);
		// On a day without readings, the chart and its label are hidden. The scroll view gets a
		// 16dp margin on every side so the statistics list doesn't sit against the screen edges.
		if (cursor.getCount()>0)
		{
			prepareBloodsugarData(cursor);
			setChartData();
		}
		else
		{
			chartContainer.setVisibility(View.GONE);
            statisticLabel.setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mScrollView.getLayoutParams();
            lp.setMargins(Util.dpToPx(getActivity().getApplicationContext(), 16), 
            		Util.dpToPx(getActivity().getApplicationContext(), 16), 
            		Util.dpToPx(getActivity().getApplicationContext(), 16), 
            		Util.dpToPx(getActivity().getApplicationContext(), 16));
            mScrollView.setLayoutParams(lp);
		}
		

		// Statistics are loaded off the main thread whether or not the day has readings.
		if(!mUpdating)
		{
			mUpdating = true;
			new StatisticsGenerationTask().execute(date);
		}
		
		// Closed only after prepareBloodsugarData has copied every row into the chart
		// configuration.
		cursor.close();
        GoogleAnalyticsHelper.trackScreen(getActivity().getApplicationContext(), getClass().getSimpleName());
	}
	
	/**
	 * Erstellt mit einem asynchronen Task die Statistiken
	 */
	private class StatisticsGenerationTask extends AsyncTask<Long, Void, HashMap<String, HashMap<String, String>>>
	{
		private final Context appContext = getActivity().getApplicationContext();

		@Override
		protected HashMap<String, HashMap<String, String>> doInBackground(Long... params) {
			// params[0] is the day in milliseconds that onResume passes in.
			return StatisticService.generateDayStatistics(params[0], appContext);
		}
		
		@Override
		protected void onPostExecute(HashMap<String, HashMap<String, String>> result){
			// If the fragment was detached while the task ran, the result is dropped, because
			// updateUI needs the activity and its resources. The flag is still reset so a later
			// resume can start a new task.
			if(isAdded()) {

				updateUI(result);
			}
			mUpdating = false;
		}
	}
	
	/**
	 * Zeigt die Statistiken an
	 * @param StatisticsData HashMap mit den anzuzeigenden Daten
	 */
	private void updateUI(HashMap<String,HashMap<String,String>> StatisticsData)
	{    
		
		// Clears the previous output first, so repeated resumes don't stack duplicate entries.
		statisticsContainer.removeAllViews();
		
		//Header für Tagesstatistik hinzufügen
		View view = layoutInflater.inflate(R.layout.fragment_statistik_header, null, false);
		TextView header = (TextView) view.findViewById(R.id.header);
		header.setText(R.string.statistik_gruppe_tagesstatistik);
	    statisticsContainer.addView(view);
	    
	    // Groups appear in HashMap iteration order, not in the order the service built them.
	    for(Map.Entry<String, HashMap<String, String>> statistic : StatisticsData.entrySet())
	    {	    		    	
	    	//Header für Kennzeichnung					
			if(statistic.getKey().equals(getString(R.string.statistik_gruppe_kennzeichnung)))
			{
					View viewHeader = getActivity().getLayoutInflater().inflate(R.layout.fragment_statistik_header, null);		    	
			    	TextView headerView = (TextView) viewHeader.findViewById(R.id.header);					    	

			    	// Header beschriften
			    	headerView.setText(statistic.getKey());
			    	// Header hinzufügen
			    	statisticsContainer.addView(viewHeader);
			}
			//Header für Blutdruck
			if(statistic.getKey().equals(getString(R.string.statistics_group_bloodpressure)))
			{
					View viewHeader = getActivity().getLayoutInflater().inflate(R.layout.fragment_statistik_header, null);		    	
			    	TextView headerView = (TextView) viewHeader.findViewById(R.id.header);	
	    	
			    	// Header beschriften
			    	headerView.setText(statistic.getKey());
			    	// Header hinzufügen
			    	statisticsContainer.addView(viewHeader);
			}
	    		    	
	    	//Inhalt einfügen
	    	for(Map.Entry<String, String> stat : statistic.getValue().entrySet())
	    	{
		    	View entry = getActivity().getLayoutInflater().inflate(R.layout.fragment_statistik_listitem, null);		    	
		    	TextView key = (TextView) entry.findViewById(R.id.key);		    	
		    	TextView value = (TextView) entry.findViewById(R.id.value);
		    	key.setText(stat.getKey());		    	
		    	value.setText(stat.getValue());		    
		    	// Eintrag hinzufügen
		    	statisticsContainer.addView(entry);
	    	}	
	    }
	}
	
	/**
	 * Erzeugt eine individuelle Konfiguration für die Tagesstatistik
	 * @return Konfiguration für das Blutzucker-Tagesdiagramm
	 */
	private ChartConfiguration getChartConfigurationBloodsugarOfDay()
	{
		/*
		 * Daten für die Linie, die die Messwerte verbindet
		 */
		ChartSeries chartSeries = new ChartSeries(getResources().getString(
			R.string.blutzucker), GrafikFragment.ChartSeriesTypes.BLOODSUGAR);
		/* Wir benötigen den Messwert und die Einheit, hier erfolgt noch keine Umrechnung */
		chartSeries.setProjection(new String[]
		{
			"blutzucker_wert", "blutzucker_einheit" 
		});	
		
		/*
		 * Daten für die Bereiche 
		 */
		ChartSeries chartSeriesBereiche = new ChartSeries(getResources().getString(R.string.blutzucker),
			GrafikFragment.ChartSeriesTypes.BLOODSUGAR_RANGE);
		
		/*
		 * Hinzufügen der Bereiche zur Konfiguration 
		 */
		ChartConfiguration chartConfiguration = new ChartConfiguration(1);
		// Target range band, drawn half transparent (alpha 128 of 255) so the line behind stays
		// visible.
		ChartSeriesMeta seriesBereich = new ChartSeriesMeta("TargetRange",0, Color.argb(128,188,234,188));
		chartConfiguration.addSeries(chartSeriesBereiche,seriesBereich);
		
		/*
		 * Anpassen der Darstellung des grafischen Bereiches
		 */
		ChartSeriesMeta seriesMeta = new ChartSeriesMeta("Line", 0, Color.argb(255,59,139,188));
		chartConfiguration.addSeries(chartSeries,seriesMeta);
		// The Y axis always starts at 0, so low readings are not cut off.
		ConnectedChartWrapper.Scale s0 = new ConnectedChartWrapper.Scale();
		s0.setMin(0.0);

		/*
		 * Anpassen der Skalierung in Abhängigkeit von der ausgewählten Einheit 
		 */
		switch (BlutzuckerEinheit.getInstance().get(getActivity()))
		{
			case 0:
				s0.setStepping(STEPPING_MG_DL);
				break;
			case 1:
				s0.setStepping(STEPPING_MMOL_L);
				break;
			// For any other unit value the scale keeps the wrapper's default stepping.
			default:
				break;
		}
		
		chartConfiguration.setScale(0, s0);
		return chartConfiguration;
	}
		
	/**
	 * Erzeuge und füge Diagramm hinzu
	 */
	private void setChartData() 
	{
		ChartConfiguration currentConfig = chartConfiguration;
		chartWrapper = new ConnectedChartWrapper(getActivity(), currentConfig);
	    
	    /*
	     * Size and Style der Messwerte festlegen
	     */
	    chartWrapper.setLineChartLineWidth(Util.dpToPx(getActivity(),2));
	    chartWrapper.setLineChartPointStyle(PointStyle.CIRCLE_FILLED);
	    
	    /* Punkte nicht auffüllen */
	    chartWrapper.setLineChartFillPoints(false);
	    	    	    
	    /*
	     * Punkt-Größe anpassen
	     */
	    chartWrapper.setLineChartPointSize(Util.dpToPx(getActivity(),2));
	    chartWrapper.setLineChartPointStrokeWidth(Util.dpToPx(getActivity(),1));		    
	    
	    /*
	     * Punkt-Chart (Overlay) Einstellungen
	     */
	    
	    /*
	     * Style der Messpunkte festlegen
	     */
	    chartWrapper.setPointChartPointStyle(PointStyle.CIRCLE);
	    
	    /* Punkte auffüllen */
	    chartWrapper.setPointChartFillPoints(true);
	    
	    /*
	     * Punktgröße anpassen
	     */		    
	    chartWrapper.setPointChartPointSize(Util.dpToPx(getActivity(),5));
	    chartWrapper.setPointChartPointStrokeWidth(Util.dpToPx(getActivity(),5));
	    
	    // Chart erzeugen
	    chartWrapper.buildBloodsugarForDayChart();    

	    // Chart hinzufügen
	    chartContainer.removeAllViews();
	    chartContainer.addView(
	        chartWrapper.getBloodsugarDayChartView(), 
	            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Ruft die Blutzuckerdaten anhand eines Datums ab
	 * @param date Datum an dem nach Daten gesucht werden soll in ms
	 * @return Cursor mit Daten
	 */
	private Cursor getBloodsugarByDay(Long date)
	{	
		// Selects rows that have a blood sugar value and are not marked deleted, and whose "datum"
		// falls on the same local calendar day as date. Both sides are divided by 1000 because
		// SQLite's 'unixepoch' expects seconds. For example, 86400000 ms becomes 86400 s. Rows
		// come back oldest first, so the line runs left to right.
		String query = String.format("%s IS NOT NULL AND %s IS NULL AND date(%s/1000,'unixepoch', 'localtime') = date(%d/1000,'unixepoch', 'localtime')", 
				"blutzucker_wert", "client_deleted_utc_millis", 
				"datum", date);
		
		Cursor cursor = getActivity().getContentResolver().query(ViewTagebuch.CONTENT_URI, 
				null, query, null, "datum ASC");
		
		return cursor;
	}
	

	/**
	 * Fügt Daten nach Bedarf der Konfiguration für die Diagramme hinzu
	 * @param c Cursor mit den Blutzuckerdaten
	 */
	private void prepareBloodsugarData(Cursor c)
	{
		ChartConfiguration currentConfig = chartConfiguration;
		currentConfig.clearData();
		
		if (c!=null)
		{
			while (c.moveToNext())
			{
				// The entry time in milliseconds is the X value for the reading and for its range
				// points.
				Long entryDate = c.getLong(c.getColumnIndex("datum"));
			
				if (currentConfig.contains(GrafikFragment.ChartSeriesTypes.BLOODSUGAR))
				{
					/*
					 * Überprüfe ob Daten am aktuellen Datum für Blutzuckerwert vorliegen
					 */
					if (!c.isNull(c.getColumnIndex("blutzucker_wert")))
					{							
						/*
						 * Blutzucker wurde mit Einheit gespeichert, also muss der Wert umgerechnet werden,
						 * um in das Diagramm eingetragen zu werden.
						 * Es werden nun alle Werte in die Einstellung des Benutzers umgerechnet.
						 */
						float blutzucker = c.getFloat(c.getColumnIndex("blutzucker_wert"));
						int blutzuckerEinheitDatensatz = c.getInt(c.getColumnIndex("blutzucker_einheit"));
					
						// Each reading is converted from the unit it was stored with into the
						// user's current unit. Entries recorded in mg/dl and in mmol/l therefore
						// share one scale. The range limits added below are used as stored,
						// without conversion.
						float blutzuckerConverted = Util.getInstance().convertBlutzucker(getActivity(), 
							blutzucker, blutzuckerEinheitDatensatz, BlutzuckerEinheit.getInstance().get(getActivity()));
						
						/* Blutzuckerwert hinzufügen */
						currentConfig.add(GrafikFragment.ChartSeriesTypes.BLOODSUGAR, entryDate, blutzuckerConverted);
						
						/* Untergrenze für den Bereich */
						if (currentConfig.contains(GrafikFragment.ChartSeriesTypes.BLOODSUGAR_RANGE))
						{
							// Three values go in at the same X as each reading: lower limit,
							// target value and upper limit, in that order. The range series relies
							// on this order to draw the band and the centre line.
							currentConfig.add(GrafikFragment.ChartSeriesTypes.BLOODSUGAR_RANGE, entryDate, 
								BlutzuckerZielbereichVon.getInstance().get(getActivity()).floatValue());
							
							/* Mittellinie für zielwert */
							currentConfig.add(GrafikFragment.ChartSeriesTypes.BLOODSUGAR_RANGE, entryDate, 
								BlutzuckerZielwert.getInstance().get(getActivity()).floatValue());		    			    			
			    			
							/* Obere Grenze für den Bereich */
							currentConfig.add(GrafikFragment.ChartSeriesTypes.BLOODSUGAR_RANGE, entryDate, 
								BlutzuckerZielbereichBis.getInstance().get(getActivity()).floatValue());	
						}
					}
				}
			}
		}
	}
    
}
