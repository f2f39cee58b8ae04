/*
 * Collects a reminder's schedule (interval, weekday or part of month, and time of day) and saves
 * the whole reminder when the user confirms. Spinner and time-picker listeners write into one
 * shared NotificationData. The save button requires a time, then createNotification combines that
 * data with the text and type read from the parent NotificationWizardFragment, inserts or updates
 * the row through the content resolver, and schedules the alarm through NotificationService.
 * Saving and cancelling both close the wizard dialog found under the tag "NOTIFICATION_WIZARD".
 * When arguments are present, the fields are prefilled and saving updates that row instead of
 * inserting.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tordera.diabetesconnect.android.AlertDialogFactory;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.Notification;
import com.tordera.diabetesconnect.android.services.NotificationService;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class NotificationStep3Fragment extends Fragment {

	Spinner spinnerInterval, spinnerDayWeek, spinnerDayMonth;

	TextView textTime;

	/**
	 * Schedule being built; the listeners write it, and createNotification reads it and fills in
	 * id, text and type before passing it to NotificationService.
	 */
	Notification.NotificationData notificationData;
	
	/**
	 * Arguments of the reminder being edited, including its "_id"; null outside edit mode.
	 */
	private Bundle data;
	
	/**
	 * Chooses between inserting a new row (false) and updating the row named by "_id" (true) in
	 * createNotification.
	 */
	private boolean editMode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instance) {
		View view = inflater.inflate(R.layout.fragment_notification_step3, container, false);
		spinnerInterval = (Spinner) view.findViewById(R.id.spinner_interval);
		ArrayAdapter<CharSequence> adapterInterval = ArrayAdapter.createFromResource(getActivity(),
				R.array.interval_array, android.R.layout.simple_spinner_item);
		adapterInterval.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerInterval.setAdapter(adapterInterval);
		
		spinnerDayWeek = (Spinner) view.findViewById(R.id.spinner_dayweek);
		ArrayAdapter<CharSequence> adapterWeekday = ArrayAdapter.createFromResource(getActivity(),
				R.array.weekday_array, android.R.layout.simple_spinner_item);
		// Sets the dropdown layout on the weekday adapter.
		adapterWeekday.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDayWeek.setAdapter(adapterWeekday);
		
		spinnerDayMonth = (Spinner) view.findViewById(R.id.spinner_daymonth);
		ArrayAdapter<CharSequence> adapterDayOfMonth = ArrayAdapter.createFromResource(getActivity(),
				R.array.dayofmonth_array, android.R.layout.simple_spinner_item);
		adapterDayOfMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDayMonth.setAdapter(adapterDayOfMonth);
		
		notificationData = new Notification().new NotificationData();
		
		// Positions 0 to 2 are daily, weekly and monthly. Each choice clears the day field that
		// does not apply and shows only the spinner it needs, so at most one of weekdayValue and
		// dayMonthValue is set. Weekly and monthly start from the other spinner's current
		// position.
		spinnerInterval.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> av, View view, int pos, long id) {
				switch (pos) {
					case 0://Daily
						notificationData.intervalValue = Notification.Interval.TAEGLICH;
						notificationData.weekdayValue = null;
						notificationData.dayMonthValue = null;
						spinnerDayWeek.setVisibility(View.GONE);
						spinnerDayMonth.setVisibility(View.GONE);
						break;
					case 1://Weekly
						notificationData.intervalValue = Notification.Interval.WOECHENTLICH;
						notificationData.weekdayValue = spinnerDayWeek.getSelectedItemPosition();
						notificationData.dayMonthValue = null;
						spinnerDayWeek.setVisibility(View.VISIBLE);
						spinnerDayMonth.setVisibility(View.GONE);
						break;
					case 2://Monthly
						notificationData.intervalValue = Notification.Interval.MONATLICH;
						notificationData.weekdayValue = null;
						notificationData.dayMonthValue = spinnerDayMonth.getSelectedItemPosition();
						spinnerDayWeek.setVisibility(View.GONE);
						spinnerDayMonth.setVisibility(View.VISIBLE);
						break;
					default:
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
		spinnerDayWeek.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> av, View view, int pos, long id) {
				// Maps positions 0 to 6 onto the Weekday constants in order, starting with MONTAG;
				// picking a weekday clears the day-of-month value.
				switch (pos) {
					case 0:
						notificationData.weekdayValue = Notification.Weekday.MONTAG;
						break;
					case 1:
						notificationData.weekdayValue = Notification.Weekday.DIENSTAG;
						break;
					case 2:
						notificationData.weekdayValue = Notification.Weekday.MITTWOCH;
						break;
					case 3:
						notificationData.weekdayValue = Notification.Weekday.DONNERSTAG;
						break;
					case 4:
						notificationData.weekdayValue = Notification.Weekday.FREITAG;
						break;
					case 5:
						notificationData.weekdayValue = Notification.Weekday.SAMSTAG;
						break;
					case 6:
						notificationData.weekdayValue = Notification.Weekday.SONNTAG;
						break;
					default:
						break;
				}
				notificationData.dayMonthValue = null;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
		spinnerDayMonth.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> av, View view, int pos, long id) {
				// Positions 0 to 2 map to the Month constants ANFANG, MITTE and ENDE; picking one
				// clears the weekday value.
				switch (pos) {
					case 0:
						notificationData.dayMonthValue = Notification.Month.ANFANG;
						break;
					case 1:
						notificationData.dayMonthValue = Notification.Month.MITTE;
						break;
					case 2:
						notificationData.dayMonthValue = Notification.Month.ENDE;
						break;
					default:
						break;
				}
				notificationData.weekdayValue = null;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		textTime = (TextView) view.findViewById(R.id.text_time);

		textTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int minute;
				int hour;
				// The picker opens at the stored time, or at the current time when none has been
				// chosen yet.
				if (notificationData.timeValue == null) {
					Calendar c = Calendar.getInstance();
				    minute = c.get(Calendar.MINUTE);
				    hour = c.get(Calendar.HOUR_OF_DAY);
				} else {
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(notificationData.timeValue);
					minute = c.get(Calendar.MINUTE);
				    hour = c.get(Calendar.HOUR_OF_DAY);
				}
				
				TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
				    @Override
				    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        Calendar cal = Calendar.getInstance();
                        // clear() resets the date to the epoch day, so only hour and minute carry
                        // meaning: in a UTC default zone 08:30 is stored as 8*3600000 + 30*60000 =
                        // 30600000 ms. The default zone's ID is stored alongside, since the millis
                        // depend on it.
                        cal.clear();
		    			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		    			cal.set(Calendar.MINUTE, minute);
		    			notificationData.timeValue = cal.getTimeInMillis();//Save time in millisec
		    			notificationData.timezone = TimeZone.getDefault().getID();
		    			textTime.setText(Util.getInstance().getFormatterHourMinute(getActivity()).format(new Date(cal.getTimeInMillis())));
				    }
				}, hour, minute, android.text.format.DateFormat.is24HourFormat(getActivity()));
				
				timePickerDialog.show();
			}
		});

		view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving without a picked time only shows a toast and keeps the wizard open;
				// otherwise the row is written before the wizard is dismissed.
				if (notificationData.timeValue == null) {
					Toast.makeText(getActivity(), R.string.notification_toast_time_error, Toast.LENGTH_SHORT).show();
				} else {
					createNotification();
					//Kills the WIZARD.
					DialogFragment fragment = (DialogFragment) getParentFragment().getFragmentManager().findFragmentByTag("NOTIFICATION_WIZARD");
					fragment.dismiss();
				}
			}
		});

		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				//Kills the WIZARD.
				DialogFragment fragment = (DialogFragment) getParentFragment().getFragmentManager().findFragmentByTag("NOTIFICATION_WIZARD");
				fragment.dismiss();
			}
		});
		
		editMode = false;
		if (getArguments() != null) {
			editMode = true;
			data = getArguments();
			// The stored interval is used directly as the spinner position, and the weekday or
			// day-of-month value is restored only for the matching interval.
			spinnerInterval.setSelection(data.getInt("interval"));
			notificationData.intervalValue = data.getInt("interval");
			if (data.getInt("interval") == Notification.Interval.WOECHENTLICH) {
				spinnerDayWeek.setSelection(data.getInt("weekday"));
				notificationData.weekdayValue = data.getInt("weekday");
			}
			if (data.getInt("interval") == Notification.Interval.MONATLICH) {
				spinnerDayMonth.setSelection(data.getInt("day_of_month"));
				notificationData.dayMonthValue = data.getInt("day_of_month");
			}
			// With timeValue set here, the save button's time check passes without opening the
			// picker.
			notificationData.timeValue = data.getLong("time");
			notificationData.timezone = data.getString("timezone");
			Calendar cal = Calendar.getInstance();
            cal.clear();
			cal.setTimeInMillis(notificationData.timeValue);
			textTime.setText(Util.getInstance().getFormatterHourMinute(getActivity()).format(new Date(cal.getTimeInMillis())));
		}

		return view;
	}
	
	private void createNotification() {
		
		// Expects the parent to be the wizard; text and type come from its getNotificationText and
		// getNotificationType.
		NotificationWizardFragment fragment = (NotificationWizardFragment) getParentFragment();
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("notification_text", fragment.getNotificationText().trim());
		contentValues.put("type", fragment.getNotificationType());
		contentValues.put("time", notificationData.timeValue);
		contentValues.put("timezone", notificationData.timezone);
		contentValues.put("interval", notificationData.intervalValue);
		// weekdayValue and dayMonthValue may be null, which puts null into those columns.
		contentValues.put("weekday", notificationData.weekdayValue);
		contentValues.put("day_of_month", notificationData.dayMonthValue);
		// A new random identifier is written on insert only, so editing keeps the stored
		// identifier.
		if (!editMode) {
			contentValues.put("notificationUniqueIdentifier", UUID.randomUUID().toString());
		}
		Uri resUri = null;
		boolean success = true;
		if(!editMode) {
			AbstractSyncableEntity.setDirtyPropertiesOnCreateLocal(contentValues);
			resUri = getActivity().getContentResolver().insert(
					Notification.CONTENT_URI, 
					contentValues);
			// A null URI means the insert failed. The error is shown below, because
			// success is false.
			if(resUri == null){
				success = false;
			}
		} else {
			Integer notificationID = data.getInt("_id");
			AbstractSyncableEntity.setDirtyPropertiesOnUpdateLocal(contentValues);
			// Updates by "_id"; any count other than exactly one row, zero included, is treated as
			// failure.
			int updateCount = getActivity().getContentResolver().update(
					Notification.CONTENT_URI, 
					contentValues, 
					String.format("%s=?", "_id"),
					new String[]{Long.toString(notificationID)});
			if(updateCount != 1) {
				success = false;
			}
		}
		// On failure only an error dialog is shown and no alarm is set. On success the alarm id is
		// derived from the row id through generateNotificationId with the repeating type. For an
		// insert the row id is the last path segment of the returned URI, so a URI ending in /42
		// gives 42, narrowed to int.
		if(!success){
			AlertDialogFactory.getInstance().showError(getString(R.string.notification_create_error), getActivity());
		}else{
			Integer notificationID;
			if (editMode) {
				notificationID = NotificationService.generateNotificationId(NotificationService.NOTIFICATION_TYPE_REPEATING, data.getInt("_id"));
			} else {
				Long insertedItemId = Long.valueOf(resUri.getLastPathSegment());
				notificationID = NotificationService.generateNotificationId(NotificationService.NOTIFICATION_TYPE_REPEATING, insertedItemId.intValue());
			}
			notificationData.id = notificationID;
			notificationData.text = fragment.getNotificationText();
			notificationData.type = fragment.getNotificationType();
			NotificationService.setNotificationAlarm(notificationData, getActivity());
		}
	}
}
