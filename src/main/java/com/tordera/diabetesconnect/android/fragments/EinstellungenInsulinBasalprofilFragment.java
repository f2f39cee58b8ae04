/*
 * Edits a 24-hour basal profile. The hourly amounts are loaded from the basalprofil table by id,
 * or start at zero, and are drawn as a red line chart. The user steps through the hours 0–23 and
 * raises or lowers the selected hour's amount with four buttons. Each accepted change updates the
 * value list, the chart point and the header together and marks the screen dirty, as does editing
 * the name. Saving, from the menu or from the back-press dialog, needs a non-empty name; it writes
 * every hour column and their sum through the content resolver, starts a basal profile sync and
 * pops the back stack. setBasalprofilId must be called before onCreateView, because setupChart
 * reads the id.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.diabetesconnect.android.AlertDialogFactory;
import com.tordera.diabetesconnect.android.DiabetesChartTheme;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.provider.AbstractEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.Basalprofil;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.services.SyncService;
import com.talverex.teechart.TChart;
import com.talverex.teechart.axis.Axis;
import com.talverex.teechart.drawing.Color;
import com.talverex.teechart.styles.Line;
import com.talverex.teechart.themes.ThemesList;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EinstellungenInsulinBasalprofilFragment extends EinstellungenSubFragment
		implements IBackPressed, View.OnClickListener, TextWatcher {
	private enum Mode {
		NEW, EDIT
	};

	private static final BigDecimal ZERO = BigDecimal.ZERO;
	private static final BigDecimal MAJOR_TICK = BigDecimal.ONE;
	/**
	 * Smallest step of an hourly amount. BigDecimal keeps repeated 0.01 steps exact, where double
	 * arithmetic would drift.
	 */
	private static final BigDecimal MINOR_TICK = new BigDecimal("0.01");
	private static final BigDecimal MIN_MENGE = ZERO;
	/**
	 * Inclusive upper bound for one hour's amount; MIN_MENGE is the inclusive lower bound.
	 */
	private static final BigDecimal MAX_MENGE = new BigDecimal("10");
	private static final int MIN_HOUR = 0;
	/**
	 * Hours run from 0 to 23, so every per-hour list holds MAX_HOUR + 1 = 24 entries.
	 */
	private static final int MAX_HOUR = 23;

	private final String LOG_TAG = getClass().getSimpleName();

	private Mode mode = Mode.NEW;
	private TChart chart;
	private Line lineSeries;
	private Long basalprofilId;
	private EditText editTextName;
	/**
	 * Index equals the hour of day. setupChart fills it with 24 entries, and refreshHeader and the
	 * click handlers rely on that.
	 */
	private List<BigDecimal> listInternalValues;
	private List<BigDecimal> listPreviousInternalValues;
	private NumberFormat nfEinheiten;
	/**
	 * Set by any accepted value change or name edit and cleared at the end of setupChart. Both
	 * save paths check it: onBackPressed asks before leaving, and saveProfile writes only when it
	 * is set.
	 */
	private boolean dirty;
	private int currentHour;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called and the save action appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_einstellungen_insulin_basalprofil, null);
		nfEinheiten = Util.getBasalprofilInsulinmengeFormatter(Locale.getDefault());

		this.editTextName = (EditText) view.findViewById(R.id.txt_name);
		editTextName.addTextChangedListener(this);

		view.findViewById(R.id.btn_increment_hour).setOnClickListener(this);
		view.findViewById(R.id.btn_decrement_hour).setOnClickListener(this);
		view.findViewById(R.id.btn_decrement_einheit_major).setOnClickListener(this);
		Button btnDecrementMinor = (Button) view.findViewById(R.id.btn_decrement_einheit_minor);
		btnDecrementMinor.setOnClickListener(this);
		// The minor-step button labels are built from MINOR_TICK with the locale formatter, so
		// they follow the step size and the decimal separator.
		btnDecrementMinor.setText(String.format("-%s", nfEinheiten.format(MINOR_TICK.doubleValue())));
		Button btnIncrementMinor = (Button) view.findViewById(R.id.btn_increment_einheit_minor);
		btnIncrementMinor.setOnClickListener(this);
		btnIncrementMinor.setText(String.format("+%s", nfEinheiten.format(MINOR_TICK.doubleValue())));
		view.findViewById(R.id.btn_increment_einheit_major).setOnClickListener(this);

		// setupChart must run first, because it creates listInternalValues and refreshHeader reads
		// from it.
		setupChart(view);
		refreshHeader(view);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Util.getInstance().setApplicationBackground(getContext(), view, display.getHeight());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is chosen by whether an id was set, "add" when null and "edit" otherwise.
		setTitle(basalprofilId == null ? R.string.hinzufuegen : R.string.bearbeiten);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.speichern, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		int itemId = menuItem.getItemId();
		switch (itemId) {
			case android.R.id.home:
				Util.getInstance().hideKeyboard(getContext(), editTextName.getWindowToken());
				this.onBackPressed();
				handled = true;
				break;
			case R.id.action_save:
				saveProfile();
			default:
				handled = super.onOptionsItemSelected(menuItem);
				break;
		}
		return handled;
	}

	@Override
	public boolean onBackPressed() {
		boolean handled;
		// Unsaved changes open a dialog and consume the back press. With no changes, false lets
		// the caller carry out the normal back behaviour.
		if (dirty) {
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// With an empty name the toast appears and the fragment stays open, so the
					// user can enter a name.
					if (Util.isEmpty(EinstellungenInsulinBasalprofilFragment.this.editTextName)) {
						Toast.makeText(getContext(), R.string.basalprofil_name_fehlt, Toast.LENGTH_LONG).show();
					} else {
						toDatabase();
						closeFragment();
					}
				}
			};
			DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Declining leaves without writing, discarding the edits.
					closeFragment();
				}
			};
			AlertDialogFactory.getInstance().showYesNoQuestion(
					getString(R.string.aenderungen_warning), getContext(), positiveListener, negativeListener);
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_decrement_hour:
				// The hour stays within 0–23; a press at either end does nothing.
				if (currentHour > MIN_HOUR) {
					currentHour--;
					refreshHeader(getView());
				}
				break;
			case R.id.btn_increment_hour:
				if (currentHour < MAX_HOUR) {
					currentHour++;
					refreshHeader(getView());
				}
				break;
			case R.id.btn_decrement_einheit_major:
				// A step below MIN_MENGE is rejected. Example: 0.50 minus 1 gives -0.50, which is
				// refused, while 0.50 minus 0.01 gives 0.49, which is accepted.
				BigDecimal newValue = listInternalValues.get(currentHour).subtract(MAJOR_TICK);
				if (newValue.compareTo(MIN_MENGE) >= 0) {
					listInternalValues.set(currentHour, newValue);
					// The chart point index equals the hour, so the point for currentHour is
					// changed in place and the chart is redrawn.
					lineSeries.getYValues().setValue(currentHour, newValue.doubleValue());
					chart.invalidate();
					refreshHeader(getView());
					dirty = true;
				}
				break;
			case R.id.btn_decrement_einheit_minor:
				newValue = listInternalValues.get(currentHour).subtract(MINOR_TICK);
				if (newValue.compareTo(MIN_MENGE) >= 0) {
					listInternalValues.set(currentHour, newValue);
					lineSeries.getYValues().setValue(currentHour, newValue.doubleValue());
					chart.invalidate();
					refreshHeader(getView());
					dirty = true;
				}
				break;
			case R.id.btn_increment_einheit_minor:
				newValue = listInternalValues.get(currentHour).add(MINOR_TICK);
				// Example: 9.50 plus 0.01 gives 9.51, which is accepted, while 9.50 plus 1 gives
				// 10.50, which exceeds MAX_MENGE and is refused.
				if (newValue.compareTo(MAX_MENGE) <= 0) {
					listInternalValues.set(currentHour, newValue);
					lineSeries.getYValues().setValue(currentHour, newValue.doubleValue());
					chart.invalidate();
					refreshHeader(getView());
					dirty = true;
				}
				break;
			case R.id.btn_increment_einheit_major:
				newValue = listInternalValues.get(currentHour).add(MAJOR_TICK);
				if (newValue.compareTo(MAX_MENGE) <= 0) {
					listInternalValues.set(currentHour, newValue);
					lineSeries.getYValues().setValue(currentHour, newValue.doubleValue());
					chart.invalidate();
					refreshHeader(getView());
					dirty = true;
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every change to the name marks the profile dirty, including the setText done while
		// loading.
		dirty = true;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	public Context getContext() {
		return getActivity();
	}

	private void closeFragment() {
		// Returns to the previous screen by popping this fragment's back-stack entry.
		getFragmentManager().popBackStack();
	}

	/**
	 * Sets the id of the basalprofile if we are editing an existing one. Give null if you are creating a new one.
	 * @param basalprofilId
	 */
	public void setBasalprofilId(Long basalprofilId) {
		this.basalprofilId = basalprofilId;
		if (basalprofilId != null) {
			this.mode = Mode.EDIT;
		}
	}

	private void refreshHeader(View rootView) {
		Calendar cal = Calendar.getInstance();
		// Clearing first leaves minutes and seconds at zero, so hour 7 shows as the formatter's
		// form of 7:00.
		cal.clear();
		cal.set(Calendar.HOUR_OF_DAY, currentHour);
		((TextView) rootView.findViewById(R.id.txt_uhrzeit)).setText(Util.getInstance().getFormatterHourMinute(
				getContext()).format(cal.getTime()));
		((TextView) rootView.findViewById(R.id.txt_einheiten)).setText(
				String.format("%s: %s", getString(R.string.einheiten), nfEinheiten.format(
						listInternalValues.get(currentHour).doubleValue())));
	}

	private void setupChart(View rootView) {
		final SQLiteDatabase db;
		DatabaseHelper dbHelper = new DatabaseHelper(getContext());
		db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			if (this.basalprofilId != null) {
				// Loads the saved row. Any exception while reading its name or hours falls back to
				// 24 zeros in the catch below.
				cursor = AbstractEntity.get(db, "basalprofil", basalprofilId);
				cursor.moveToFirst();
				this.editTextName.setText(Basalprofil.CursorUtil.getName(cursor));
				listInternalValues = new ArrayList<BigDecimal>();
				for (int i = 0; i <= MAX_HOUR; i++) {
					listInternalValues.add(Basalprofil.CursorUtil.getWert(cursor, i));
				}
			} else {
				listInternalValues = new ArrayList<BigDecimal>();
				for (int i = 0; i <= MAX_HOUR; i++) {
					listInternalValues.add(ZERO);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
			listInternalValues = new ArrayList<BigDecimal>();
			for (int i = 0; i <= MAX_HOUR; i++) {
				listInternalValues.add(ZERO);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// The cursor, database and helper are closed on every path; the values have already
			// been copied into the list.
			db.close();
			dbHelper.close();
		}
		listPreviousInternalValues = new ArrayList<BigDecimal>();
		for (int i = 0; i <= MAX_HOUR; i++) {
			listPreviousInternalValues.add(listInternalValues.get(i));
		}
		// Each view creation starts editing at midnight.
		currentHour = 0;
		LinearLayout subarea = (LinearLayout) rootView.findViewById(R.id.subarea_chart);
		chart = new TChart(getContext());
		// Clears the chart area before adding the new chart, so a recreated view holds only one
		// chart.
		subarea.removeAllViews();
		subarea.addView(chart);
		chart.getAspect().setView3D(false);
		chart.getHeader().setVisible(true);
		chart.setText("");
		chart.getLegend().setVisible(false);
		chart.getZoom().setAllow(false);
		lineSeries = new Line(chart.getChart());
		lineSeries.getLinePen().setWidth(3);
		lineSeries.setColor(new Color(255, 0, 0));
		lineSeries.getPointer().setVisible(false);
		for (int i = 0; i < listInternalValues.size(); i++) {
			// The x value is the hour and the y value is that hour's amount in units.
			lineSeries.add(i, listInternalValues.get(i).doubleValue());
		}
		chart.getPanel().setBevel(null);
		ThemesList.applyTheme(chart.getChart(), new DiabetesChartTheme(chart.getChart().getChart()));
		Axis yAxis = chart.getAxes().getLeft();
		yAxis.setAutomatic(false);
		yAxis.setMinimum(MIN_MENGE.doubleValue());
		// The y axis runs from 0 to 10.1 with a step of 1, leaving 0.1 above the largest allowed
		// amount.
		yAxis.setMaximum(MAX_MENGE.doubleValue() + .1d);
		yAxis.setIncrement(1d);
		Axis xAxis = chart.getAxes().getBottom();
		xAxis.setAutomatic(false);
		xAxis.setMinimum(0d);
		xAxis.setMaximum(23d);
		xAxis.setIncrement(1d);
		xAxis.setMinorTickCount(0);
		// Reset at the end because setting the loaded name above fired onTextChanged. Without
		// this, an untouched profile would count as changed.
		dirty = false;
	}

	/**
	 * Stores the trimmed name, each hour as a plain decimal string and the sum as a double.
	 * Example: 24 hours at 0.50 store "0.50" each and an insulinmenge of 12.0. Without an id the
	 * row is inserted with creation sync flags; with an id the row matching _id is updated with
	 * update flags. It always returns true.
	 */
	private boolean toDatabase() {
		ContentValues values = new ContentValues();
		values.put("name", editTextName.getText().toString().trim());
		BigDecimal insulinmenge = BigDecimal.ZERO;
		for (int i = 0; i <= MAX_HOUR; i++) {
			insulinmenge = insulinmenge.add(listInternalValues.get(i));
			values.put(Basalprofil.getHourColumn(i), listInternalValues.get(i).toPlainString());
		}
		values.put("insulinmenge", insulinmenge.doubleValue());
		if (this.basalprofilId == null) {
			AbstractSyncableEntity.setDirtyPropertiesOnCreateLocal(values);
			getContext().getContentResolver().insert(Basalprofil.CONTENT_URI, values);
		} else {
			AbstractSyncableEntity.setDirtyPropertiesOnUpdateLocal(values);
			getContext().getContentResolver().update(Basalprofil.CONTENT_URI, values,
					String.format("%s=?", "_id"), new String[]{
							Long.toString(basalprofilId)
					});
		}
		// Starts an explicit basal profile sync so the saved change is sent on.
		SyncService.startExplicit(getContext(), SyncService.SyncType.BASALPROFILE);
		Util.getInstance().hideKeyboard(getContext(), editTextName.getWindowToken());
		return true;
	}

	private void saveProfile() {
		// When nothing changed, nothing is written and closeFragment is not called from here.
		if (!dirty) return;
		if (Util.isEmpty(this.editTextName)) {
			Toast.makeText(getContext(), R.string.basalprofil_name_fehlt, Toast.LENGTH_LONG).show();
			return;
		}
		toDatabase();
		closeFragment();
	}
}
