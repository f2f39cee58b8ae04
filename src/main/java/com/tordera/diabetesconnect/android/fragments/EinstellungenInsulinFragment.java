/*
 * Builds the insulin settings screen from two on/off preferences and five navigation rows.
 * onCreateView binds each row to its layout view and hides the rows that don't match the therapy
 * form: pump rows show only for a pump, the others only without one. It then applies the enabled
 * state and shows the selected insulin names. A toggle recomputes the enabled state, and a tap
 * opens the matching sub fragment. An observer on the insulin URI refreshes the names on the UI
 * thread whenever that data changes.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordera.diabetesconnect.android.GoogleAnalyticsHelper;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.preferences.InsulinVerwalten;
import com.tordera.diabetesconnect.android.preferences.KorrekturinsulinExtraVerwalten;
import com.tordera.diabetesconnect.android.preferences.Therapieform;
import com.tordera.diabetesconnect.android.preferences.gui.BooleanPreference;
import com.tordera.diabetesconnect.android.preferences.gui.IBooleanPreferenceClickedReceiver;
import com.tordera.diabetesconnect.android.preferences.gui.INextPreferenceClickedReceiver;
import com.tordera.diabetesconnect.android.preferences.gui.NextPreference;
import com.tordera.diabetesconnect.android.provider.Insulin;

public class EinstellungenInsulinFragment extends EinstellungenSubFragment
		implements IBooleanPreferenceClickedReceiver, INextPreferenceClickedReceiver {
	private BooleanPreference prefKorrekturInsulinExtraVerwalten;
	private BooleanPreference prefInsulinVerwalten;
	private NextPreference prefBasalinsulin;
	private NextPreference prefBolusinsulin;
	private NextPreference prefKorrekturinsulin;
	private NextPreference prefPumpeninsulin;
	private NextPreference prefBasalprofile;
	/**
	 * The same instance is registered in onCreate and unregistered in onDestroy, so it must not be
	 * replaced in between.
	 */
	private InsulinObserver insulinObserver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Watches the insulin table and its descendants so the selected names shown below stay
		// current after a choice is made in a sub screen. onDestroy unregisters the observer.
		insulinObserver = new InsulinObserver();
		getContext().getContentResolver().registerContentObserver(Insulin.CONTENT_URI, true, insulinObserver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getContext().getContentResolver().unregisterContentObserver(insulinObserver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(
				R.layout.fragment_einstellungen_insulin, container, false);

		// Read once per view creation, so a change of therapy form only shows after the view is
		// rebuilt.
		final boolean isPumpe = Therapieform.getInstance().isPumpe(getContext());

		View viewInsulinVerwalten = view.findViewById(R.id.view_pref_insulin_verwalten);
		// Both boolean rows get this fragment as receiver, so every toggle ends in
		// onBooleanPreferenceClicked.
		this.prefInsulinVerwalten = new BooleanPreference(getContext(), viewInsulinVerwalten,
				R.string.preftitle_insulin_verwenden, Util.createList(new View[0]),
				InsulinVerwalten.getInstance(), this);

		View viewKorrekturinsulinExtraVerwalten = view.findViewById(R.id.view_pref_korrekturinsulin_extra_verwalten);
		this.prefKorrekturInsulinExtraVerwalten = new BooleanPreference(getContext(), viewKorrekturinsulinExtraVerwalten,
				R.string.preftitle_korrekturinsulin_extra_verwalten, Util.createList(new View[0]),
				KorrekturinsulinExtraVerwalten.getInstance(), this);

		View viewBasalinsulin = view.findViewById(R.id.view_pref_basalinsulin);
		this.prefBasalinsulin = new NextPreference(getContext(), viewBasalinsulin, R.string.basal_insulin, this);
		// Hidden rows are still created and assigned, so handlePreferencesChecked and
		// setSelectedInsuline can use every field without null checks in either therapy form.
		if (isPumpe) {
			viewBasalinsulin.setVisibility(View.GONE);
			view.findViewById(R.id.view_pref_basalinsulin_divider).setVisibility(View.GONE);
		}

		View viewBolusinsulin = view.findViewById(R.id.view_pref_bolusinsulin);
		this.prefBolusinsulin = new NextPreference(getContext(), viewBolusinsulin, R.string.bolus_insulin, this);
		if (isPumpe) {
			viewBolusinsulin.setVisibility(View.GONE);
			view.findViewById(R.id.view_pref_bolusinsulin_divider).setVisibility(View.GONE);
		}
		View viewKorrekturinsulin = view.findViewById(R.id.view_pref_korrekturinsulin);
		this.prefKorrekturinsulin = new NextPreference(getContext(), viewKorrekturinsulin, R.string.korrektur_insulin, this);
		if (isPumpe) {
			viewKorrekturinsulin.setVisibility(View.GONE);
			view.findViewById(R.id.view_pref_korrekturinsulin_divider).setVisibility(View.GONE);
		}

		View viewPumpeninsulin = view.findViewById(R.id.view_pref_pumpeninsulin);
		this.prefPumpeninsulin = new NextPreference(getContext(), viewPumpeninsulin, R.string.pumpen_insulin, this);
		if (!isPumpe) {
			viewPumpeninsulin.setVisibility(View.GONE);
			view.findViewById(R.id.view_pref_pumpeninsulin_divider).setVisibility(View.GONE);
		}

		View viewBasalprofile = view.findViewById(R.id.view_pref_basalprofile);
		this.prefBasalprofile = new NextPreference(getContext(), viewBasalprofile, R.string.einstellungen_basalprofile, this);
		if (!isPumpe) {
			viewBasalprofile.setVisibility(View.GONE);
			view.findViewById(R.id.view_pref_basalprofile_divider).setVisibility(View.GONE);
		}

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Util.getInstance().setApplicationBackground(getContext(), view, display.getHeight());

		// Both calls read the preference fields assigned above, so they must stay after them.
		this.handlePreferencesChecked();
		this.setSelectedInsuline();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		super.setTitle(R.string.einstellungen_insulin);

		GoogleAnalyticsHelper.trackScreen(getActivity().getApplicationContext(), this.getClass().getSimpleName());
	}

	/**
	 * Returns the hosting activity, so every content resolver access here needs the fragment
	 * attached.
	 */
	public Context getContext() {
		return getActivity();
	}

	/**
	 * The insulin switch is the master: off disables the extra correction switch and the basal,
	 * bolus, pump and correction rows. On enables the first four, and the correction row follows
	 * the extra switch. For example, insulin on and extra off leaves correction disabled. The
	 * basal profile row is never touched here.
	 */
	private void handlePreferencesChecked() {
		if (this.prefInsulinVerwalten.isChecked()) {
			this.prefKorrekturInsulinExtraVerwalten.doEnable();
			this.prefBasalinsulin.doEnable();
			this.prefBolusinsulin.doEnable();
			this.prefPumpeninsulin.doEnable();

			if (this.prefKorrekturInsulinExtraVerwalten.isChecked()) {
				this.prefKorrekturinsulin.doEnable();
			} else {
				this.prefKorrekturinsulin.doDisable();
			}
		} else {
			this.prefKorrekturInsulinExtraVerwalten.doDisable();
			this.prefBasalinsulin.doDisable();
			this.prefBolusinsulin.doDisable();
			this.prefPumpeninsulin.doDisable();
			this.prefKorrekturinsulin.doDisable();
		}
	}

	/**
	 * Each of the four selection columns is queried in turn. The name from the first returned row
	 * is shown, and an empty result clears the text. Each cursor is closed before the variable is
	 * reused for the next query.
	 */
	private void setSelectedInsuline() {
		Cursor c = Insulin.getSelectedInsulin(getContext().getContentResolver(), "is_selected_basal_insulin");
		if (c.moveToFirst()) {
			this.prefBasalinsulin.getTextViewSelectedSubitem().setText(c.getString(c.getColumnIndex("name")));
		} else {
			this.prefBasalinsulin.getTextViewSelectedSubitem().setText(null);
		}
		c.close();
		c = Insulin.getSelectedInsulin(getContext().getContentResolver(), "is_selected_bolus_insulin");
		if (c.moveToFirst()) {
			this.prefBolusinsulin.getTextViewSelectedSubitem().setText(c.getString(c.getColumnIndex("name")));
		} else {
			this.prefBolusinsulin.getTextViewSelectedSubitem().setText(null);
		}
		c.close();
		c = Insulin.getSelectedInsulin(getContext().getContentResolver(), "is_selected_korrektur_insulin");
		if (c.moveToFirst()) {
			this.prefKorrekturinsulin.getTextViewSelectedSubitem().setText(c.getString(c.getColumnIndex("name")));
		} else {
			this.prefKorrekturinsulin.getTextViewSelectedSubitem().setText(null);
		}
		c.close();
		c = Insulin.getSelectedInsulin(getContext().getContentResolver(), "is_selected_pumpen_insulin");
		if (c.moveToFirst()) {
			this.prefPumpeninsulin.getTextViewSelectedSubitem().setText(c.getString(c.getColumnIndex("name")));
		} else {
			this.prefPumpeninsulin.getTextViewSelectedSubitem().setText(null);
		}
		c.close();
	}

	/**
	 * The clicked preference and its new state are ignored; the whole state is recomputed from
	 * both switches.
	 */
	@Override
	public void onBooleanPreferenceClicked(BooleanPreference preference, boolean isChecked) {
		this.handlePreferencesChecked();
	}

	@Override
	public void onNextPreferenceClicked(NextPreference preference) {
		// Rows are matched by identity against the fields, and an unknown preference returns
		// without navigating.
		Fragment f;
		if (preference == this.prefBasalinsulin) {
			f = new EinstellungenInsulinBasalinsulinFragment();
		} else if (preference == this.prefBolusinsulin) {
			f = new EinstellungenInsulinBolusinsulinFragment();
		} else if (preference == this.prefKorrekturinsulin) {
			f = new EinstellungenInsulinKorrekturinsulinFragment();
		} else if (preference == this.prefPumpeninsulin) {
			f = new EinstellungenInsulinPumpeninsulinFragment();
		} else if (preference == this.prefBasalprofile) {
			f = new EinstellungenInsulinListBasalprofileFragment();
		} else {
			return;
		}

		Util.showFragment(getActivity().getSupportFragmentManager(), f);
	}

	private class InsulinObserver extends ContentObserver {
		public InsulinObserver() {
			// No handler is given, so onChange may arrive off the UI thread, which is why it posts
			// to runOnUiThread.
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			// The observer is unregistered in onDestroy, before the fragment is detached, so
			// getActivity() is set here.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setSelectedInsuline();
				}
			});
		}
	}
}
