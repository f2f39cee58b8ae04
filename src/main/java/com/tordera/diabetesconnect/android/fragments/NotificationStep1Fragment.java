/*
 * Shows a radio group for choosing a notification type, where the type is the checked button's
 * position in the group. The position arrives as the "type" argument and is checked when the view
 * is created, and getSelectedType reads it back by the same position.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.tordera.diabetesconnect.android.R;

public class NotificationStep1Fragment extends Fragment {

	RadioGroup radioNotificationType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_notification_step1,
				container, false);
		radioNotificationType = (RadioGroup) view
				.findViewById(R.id.radio_notification_type);

		if (getArguments() != null) {
			// type must be a valid child index, since getChildAt returns null otherwise.
			setType(getArguments().getInt("type"));
		}

		return view;
	}

	public Integer getSelectedType() {
		// get selected radio button from radioGroup
		int radioButtonID = radioNotificationType.getCheckedRadioButtonId();
		View radioButton = radioNotificationType.findViewById(radioButtonID);
		// With nothing checked the id is -1, no view is found, and indexOfChild returns -1; the
		// position counts every child of the group.
		int idx = radioNotificationType.indexOfChild(radioButton);
		return idx;
	}

	private void setType(int type) {
		radioNotificationType.check(radioNotificationType.getChildAt(type)
				.getId());
	}
}
