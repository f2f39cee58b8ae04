/*
 * Lets a group of radio buttons act as one dependant preference. It tags the container with itself
 * so that a BooleanPreference can find it, and it switches every button's enabled and focusable
 * state together.
 */
package com.tordera.diabetesconnect.android.preferences.gui;

import android.view.ViewGroup;
import android.widget.RadioButton;

import java.util.List;

public class SegmentedRadioGroupPreference implements IPreference {
	private final List<RadioButton> listRadioButtons;
	
	public SegmentedRadioGroupPreference(ViewGroup view, List<RadioButton> listRadioButtons) {
		view.setTag(this);
		this.listRadioButtons = listRadioButtons;
	}

	@Override
	public void doEnable() {
		for (RadioButton rb : listRadioButtons) {
			rb.setEnabled(true);
			rb.setFocusable(true);
		}
	}

	@Override
	public void doDisable() {
		for (RadioButton rb : listRadioButtons) {
			rb.setEnabled(false);
			rb.setFocusable(false);
		}
	}

}
