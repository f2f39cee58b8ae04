package com.tordera.diabetesconnect.android.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;

/**
 * Picks a date and writes it into the target text view in DateFormat.getDateInstance() form, in
 * which the callers parse it back. The picker starts at the date the view shows, else today.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private static final String ARG_TARGET_ID = "target_id";

	private TextView target;

	/**
	 * @param target the view that shows the date
	 * @param caller the fragment that opens the picker
	 */
	public static DatePickerFragment newInstance(TextView target, Fragment caller) {
		DatePickerFragment fragment = new DatePickerFragment();
		fragment.target = target;
		Bundle args = new Bundle();
		args.putInt(ARG_TARGET_ID, target.getId());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar calendar = Calendar.getInstance();
		try {
			// The view is gone when MainActivity, recreated, shows the diary in place of its caller.
			calendar.setTime(DateFormat.getDateInstance().parse(target() == null ? "" : target().getText().toString()));
		} catch (ParseException e) {
			// no date shown yet: today
		}
		return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day);
		if (target() != null) {
			target().setText(DateFormat.getDateInstance().format(calendar.getTime()));
		}
	}

	private TextView target() {
		if (target == null) {
			target = (TextView) getActivity().findViewById(getArguments().getInt(ARG_TARGET_ID));
		}
		return target;
	}
}
