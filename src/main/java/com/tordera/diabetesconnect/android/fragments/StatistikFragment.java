/*
 * Shows statistics grouped under headers for a time period the user picks from a spinner or from
 * two custom date fields in a panel that slides in from the action bar. recalculateStatistics
 * turns the current selection into start and end timestamps in milliseconds, or nulls for all
 * data. It then starts StatisticsGenerationTask, which calls StatisticService off the UI thread
 * and hands the nested result map to updateUI. The fields mTimePeriodSelection and mUpdating are
 * shared between the listeners, the recalculation and the task, and the enum values are treated as
 * spinner positions.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.diabetesconnect.android.GoogleAnalyticsHelper;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.services.StatisticService;
import com.tordera.diabetesconnect.android.subscription.SubscriptionHandler;
import com.tordera.diabetesconnect.android.widgets.TypefacedTextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own click listener for the buttons and date fields and as the spinner's selection
 * listener; onClick tells the sources apart by view id.
 */
public class StatistikFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Values are compared directly with spinner positions and used as indices into the
	 * statistics_time_period_items array, so their order must match that array.
	 */
	public enum TIMEINTERVAL {
		ALL(0), LAST_WEEK(1), TWO_WEEKS(2), FOUR_WEEKS(3), THREE_MONTHS(4), SIX_MONTHS(
				5), ONE_YEAR(6), CUSTOM(7);

		private final int value;

		private TIMEINTERVAL(int newValue) {
			this.value = newValue;
		}

		public int getValue() {
			return this.value;
		};
	}

	private LinearLayout mStatisticsContainer;
	private LinearLayout mTimeIntervalContainer;
	private LinearLayout mProgressBarContainer;
	private Spinner mTimePeriodSpinner;
	private LinearLayout mCustomTimePeriodContainer;
	private TypefacedTextView mDateFrom;
	private TypefacedTextView mDateTo;
	private ScrollView mScrollView;

	/**
	 * Set in onPreExecute and cleared in onPostExecute; while it is true, recalculateStatistics
	 * does nothing, so a request made during a run is dropped rather than queued.
	 */
	private boolean mUpdating = false;

	/**
	 * Starts at ALL, so the first onResume computes statistics with null bounds.
	 */
	private int mTimePeriodSelection = TIMEINTERVAL.ALL.getValue();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_statistik, container, false);
		Display display = getActivity().getWindowManager().getDefaultDisplay();

		// get views
		mScrollView = (ScrollView) view
				.findViewById(R.id.statistics_scrollview);
		mStatisticsContainer = (LinearLayout) view
				.findViewById(R.id.statistics_container);
		mTimeIntervalContainer = (LinearLayout) view
				.findViewById(R.id.area_time_interval_container_statistics);
		mTimePeriodSpinner = (Spinner) mTimeIntervalContainer
				.findViewById(R.id.statistics_spinner);
		mTimePeriodSpinner.setOnItemSelectedListener(this);
		mCustomTimePeriodContainer = (LinearLayout) mTimeIntervalContainer
				.findViewById(R.id.statistics_custom_time_period_container);
		mProgressBarContainer = (LinearLayout) view
				.findViewById(R.id.statistics_progressbar_container);

		// Set onClickListeners for save and cancel button
		view.findViewById(R.id.btn_save).setOnClickListener(this);
		view.findViewById(R.id.btn_cancel).setOnClickListener(this);

		// The text is read from the previous date fields before they are looked up again, so
		// custom dates survive when the view is recreated on the same fragment instance; on first
		// creation the fields are null and the no-date placeholder is used.
		String fromText = getString(R.string.export_kein_datum);
		if (mDateFrom != null) {
			fromText = mDateFrom.getText() + "";
		}
		String toText = getString(R.string.export_kein_datum);
		if (mDateTo != null) {
			toText = mDateTo.getText() + "";
		}

		// Set Text Views for selecting time interval
		mDateFrom = (TypefacedTextView) mCustomTimePeriodContainer
				.findViewById(R.id.datum_von);
		// The underline flag is OR-ed in so that existing paint flags are kept.
		mDateFrom.setPaintFlags(mDateFrom.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		mDateFrom.setOnClickListener(this);
		mDateFrom.setText(fromText);
		mDateTo = (TypefacedTextView) mCustomTimePeriodContainer
				.findViewById(R.id.datum_bis);
		mDateTo.setPaintFlags(mDateTo.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		mDateTo.setOnClickListener(this);
		mDateTo.setText(toText);

		Util.getInstance().setApplicationBackground(this.getActivity(), view,
				display.getHeight());

		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for this
		// fragment.
		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Statistics are recomputed on every resume, so returning to the screen shows fresh data
		// for the current selection.
		recalculateStatistics();
		GoogleAnalyticsHelper.trackScreen(getActivity().getApplicationContext(), getClass().getSimpleName());
	}

	/**
	 * Rebuilds the list from scratch: each outer key becomes a header row and each inner key/value
	 * pair becomes a row under it, in the maps' iteration order. An empty map leaves the container
	 * empty, but the subtitle is still updated.
	 */
	private void updateUI(HashMap<String, HashMap<String, String>> statistics) {
		mStatisticsContainer.removeAllViews();

		setSubtitle();

		for (Map.Entry<String, HashMap<String, String>> statistic : statistics
				.entrySet()) {

			// add header
			View headerContainer = getActivity().getLayoutInflater().inflate(
					R.layout.fragment_statistik_header, null);
			TextView header = (TextView) headerContainer
					.findViewById(R.id.header);
			header.setText(statistic.getKey());
			mStatisticsContainer.addView(headerContainer);

			// add statistics
			for (Map.Entry<String, String> stat : statistic.getValue().entrySet()) {
				View entryContainer = getActivity().getLayoutInflater()
						.inflate(R.layout.fragment_statistik_listitem, null);
				TextView key = (TextView) entryContainer
						.findViewById(R.id.key);
				TextView value = (TextView) entryContainer
						.findViewById(R.id.value);
				key.setText(stat.getKey());
				value.setText(stat.getValue());
				mStatisticsContainer.addView(entryContainer);
			}
		}
	}

	/*
	 * Returns the current statistics period for use in the subtitle
	 */
	private String getStatisticsPeriodString() {
		String returnValue;
		String[] timePeriodArray = getResources().getStringArray(
				R.array.statistics_time_period_items);
		// For any preset the selection indexes the string array directly. For CUSTOM the subtitle
		// is the two field texts joined as "from - to".
		if (mTimePeriodSelection != TIMEINTERVAL.CUSTOM.getValue()) {
			returnValue = timePeriodArray[mTimePeriodSelection];
		} else {
			returnValue = mDateFrom.getText() + " - " + mDateTo.getText();
		}

		return returnValue;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.statistics, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		// Time interval toggle in action bar
		case R.id.statistics:
			// Closing the panel is always allowed; opening it requires a valid subscription,
			// otherwise the subscription dialog is shown instead.
			if (mTimeIntervalContainer.getVisibility() == View.VISIBLE) {
				hideTimeIntervalPanel();
			} else {
				if (SubscriptionHandler
						.hasValidSubscription(getActivity()
								.getApplicationContext())) {
					showTimeIntervalPanel();
				} else {
					Util.showDialogFragment(getFragmentManager(),
							new SubscriptionDialogFragment(),
							"subscription_dialog_fragment");
				}
			}
			break;
		default:
			// Items other than the time interval toggle are left to the superclass, whose result
			// is returned.
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Runs again after supportInvalidateOptionsMenu in hideTimeIntervalPanel and
	 * showTimeIntervalPanel; the null check covers calls made before onCreateView has set
	 * mScrollView.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Time interval menu item is hidden if statistics ScrollView is disabled
		if (mScrollView != null) {
			menu.findItem(R.id.statistics).setVisible(mScrollView.isEnabled());
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			// Reset dates
			mDateFrom.setText(R.string.export_kein_datum);
			mDateTo.setText(R.string.export_kein_datum);
			hideTimeIntervalPanel();
			break;
		case R.id.btn_save:
			// Save closes the panel and recalculates with whatever selection is current.
			hideTimeIntervalPanel();
			recalculateStatistics();
			break;
		case R.id.datum_von:
			// Tapping either date field switches the selection to CUSTOM even if the spinner shows
			// a preset, so the next save uses the custom dates.
			mTimePeriodSelection = TIMEINTERVAL.CUSTOM.getValue();
			showDatePickerDialog((TextView) v);
			break;
		case R.id.datum_bis:
			mTimePeriodSelection = TIMEINTERVAL.CUSTOM.getValue();
			showDatePickerDialog((TextView) v);
			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// The spinner position is stored as the selection without translation, relying on the enum
		// order.
		mTimePeriodSelection = pos;

		if (mTimePeriodSelection == TIMEINTERVAL.CUSTOM.getValue()) {
			showCustomTimePeriod();
		} else {
			hideCustomTimePeriod();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private void showDatePickerDialog(TextView dateView) {
		DialogFragment datePickerFragment = DatePickerFragment.newInstance(
				dateView, this);
		datePickerFragment.show(getActivity().getSupportFragmentManager(),
				"datePicker");
	}

	/*
	 * Method to show custom time interval selection subpanel
	 */
	private void showCustomTimePeriod() {
		mCustomTimePeriodContainer.setVisibility(View.VISIBLE);
	}

	/*
	 * Method to hide custom time interval selection subpanel
	 */
	private void hideCustomTimePeriod() {
		mCustomTimePeriodContainer.setVisibility(View.GONE);
	}

	private void hideTimeIntervalPanel() {
		// Slides the panel up by its own height, from 0 to -1 relative to itself, while hiding it;
		// showTimeIntervalPanel plays the reverse movement from -1 to 0.
		TranslateAnimation anim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f);

		anim.setDuration(getResources().getInteger(
				R.integer.expandCollapseAnimation_duration));

		mTimeIntervalContainer.setAnimation(anim);
		mTimeIntervalContainer.setVisibility(View.GONE);
		getActivity().supportInvalidateOptionsMenu();
	}

	private void showTimeIntervalPanel() {
		TranslateAnimation anim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

		anim.setDuration(getResources().getInteger(
				R.integer.expandCollapseAnimation_duration));

		mTimeIntervalContainer.setAnimation(anim);
		mTimeIntervalContainer.setVisibility(View.VISIBLE);
		getActivity().supportInvalidateOptionsMenu();
	}

	private void recalculateStatistics() {
		// Only recalculate if statistics are not already being calculated/asynctask isn't already running
		if (!mUpdating) {
			// ALL passes two null bounds to the task.
			if (mTimePeriodSelection == TIMEINTERVAL.ALL.getValue()) {
				// Selected for all values
				new StatisticsGenerationTask().execute(new Long[] { null, null });
			} else {
				Long from = null;
				Long to = null;
				try {
					// The end is today at 23:59:59, and the start begins as today at 00:00:01
					// before each preset moves it back. For LAST_WEEK on a Wednesday, the range
					// runs from the previous Wednesday at 00:00:01 to today at 23:59:59.
					// Milliseconds are not reset, so both keep the current millisecond value.
					Calendar calTo = Calendar.getInstance();
					calTo.set(Calendar.HOUR_OF_DAY, 23);
					calTo.set(Calendar.MINUTE, 59);
					calTo.set(Calendar.SECOND, 59);

					Calendar calFrom = Calendar.getInstance();
					calFrom.set(Calendar.HOUR_OF_DAY, 0);
					calFrom.set(Calendar.MINUTE, 0);
					calFrom.set(Calendar.SECOND, 1);

					// A selection that matches none of the branches leaves from at 0 and to at
					// null.
					from = 0L;
					if (mTimePeriodSelection == TIMEINTERVAL.SIX_MONTHS
							.getValue()) {
						// Set start of time period to six months ago and end to end of today
						calFrom.add(Calendar.MONTH, -6);
						from = calFrom.getTimeInMillis();
						to = calTo.getTimeInMillis();
					} else if (mTimePeriodSelection == TIMEINTERVAL.THREE_MONTHS
							.getValue()) {
						// Set start of time period to three months ago and end to end of today
						calFrom.add(Calendar.MONTH, -3);
						from = calFrom.getTimeInMillis();
						to = calTo.getTimeInMillis();
					} else if (mTimePeriodSelection == TIMEINTERVAL.FOUR_WEEKS
							.getValue()) {
						// Set start of time period to four weeks ago and end to end of today
						calFrom.add(Calendar.WEEK_OF_YEAR, -4);
						from = calFrom.getTimeInMillis();
						to = calTo.getTimeInMillis();
					} else if (mTimePeriodSelection == TIMEINTERVAL.LAST_WEEK
							.getValue()) {
						// Set start of time period to one week ago and end to end of today
						calFrom.add(Calendar.WEEK_OF_YEAR, -1);
						from = calFrom.getTimeInMillis();
						to = calTo.getTimeInMillis();
					} else if (mTimePeriodSelection == TIMEINTERVAL.TWO_WEEKS
							.getValue()) {
						// Set start of time period to two weeks ago and end to end of today
						calFrom.add(Calendar.WEEK_OF_YEAR, -2);
						from = calFrom.getTimeInMillis();
						to = calTo.getTimeInMillis();
					} else if (mTimePeriodSelection == TIMEINTERVAL.ONE_YEAR
							.getValue()) {
						// Set start of time period to one year ago and end to end of today
						calFrom.add(Calendar.YEAR, -1);
						from = calFrom.getTimeInMillis();
						to = calTo.getTimeInMillis();
					} else if (mTimePeriodSelection == TIMEINTERVAL.CUSTOM
							.getValue()) {
						// Set start of time period to custom time interval
						Date dateFrom = DateFormat.getDateInstance().parse(
								mDateFrom.getText().toString());
						dateFrom.setHours(0);
						dateFrom.setMinutes(0);
						dateFrom.setSeconds(1);

						Date dateTo = DateFormat.getDateInstance().parse(
								mDateTo.getText().toString());
						dateTo.setHours(23);
						dateTo.setMinutes(59);
						dateTo.setSeconds(59);

						from = dateFrom.getTime();
						to = dateTo.getTime();

						// An equal or reversed range is rejected. The same day in both fields
						// still passes, because 00:00:01 is earlier than 23:59:59 on that day.
						if (from >= to) {
							// if from is >= to, throw exception
							throw new Exception();
						}
					}
				} catch (Exception e) {
					// Set time period selection to all values
					mTimePeriodSelection = TIMEINTERVAL.ALL.getValue();
					mTimePeriodSpinner.setSelection(TIMEINTERVAL.ALL.getValue());

					from = null;
					to = null;

					Toast.makeText(
							getActivity(),
							getActivity().getResources().getString(
									R.string.export_dates_invalid),
							Toast.LENGTH_LONG).show();
				}

				// Runs after both success and fallback, so a recalculation request always produces
				// statistics unless a run is already in progress.
				new StatisticsGenerationTask().execute(new Long[] { from, to });
			}
		}
	}

	public void setSubtitle() {
		// The host activity is cast to ActionBarActivity, so this fragment only works inside one;
		// the isAdded check skips the update when the fragment is not attached.
		if (isAdded()) {
			ActionBarActivity activity = (ActionBarActivity) getActivity();
			activity.getSupportActionBar().setSubtitle(
					getStatisticsPeriodString());
		}
	}

	private class StatisticsGenerationTask
			extends
			AsyncTask<Long, Void, HashMap<String, HashMap<String, String>>> {

		/**
		 * Captured when the task is constructed on the UI thread in recalculateStatistics, so
		 * doInBackground needs only the application context and not the activity.
		 */
		private final Context appContext = getActivity().getApplicationContext();

		@Override
		protected void onPreExecute() {
			// The results are hidden and the progress bar shown while the run is in progress;
			// setting mUpdating here blocks further runs.
			mScrollView.setVisibility(View.GONE);
			mProgressBarContainer.setVisibility(View.VISIBLE);
			mUpdating = true;
		}

		@Override
		protected HashMap<String, HashMap<String, String>> doInBackground(
				Long... params) {
			// params holds the from and to timestamps in that order, and either one may be null.
			return StatisticService.generateStatistics(params[0], params[1],
					appContext);
		}

		@Override
		protected void onPostExecute(
				HashMap<String, HashMap<String, String>> result) {
			mScrollView.setVisibility(View.VISIBLE);
			mProgressBarContainer.setVisibility(View.GONE);
			// If the fragment has been detached by the time the result arrives, the UI update is
			// skipped, but mUpdating is still cleared so later requests can run.
			if (isAdded()) {
				updateUI(result);
			}
			mUpdating = false;
		}
	}
}
