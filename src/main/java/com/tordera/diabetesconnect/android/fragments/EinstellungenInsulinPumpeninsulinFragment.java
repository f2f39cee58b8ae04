/*
 * Supplies the base fragment's three values for pump insulin: insulin type 1, the
 * is_selected_pumpen_insulin column and the pump insulin header.
 */
package com.tordera.diabetesconnect.android.fragments;

import com.tordera.diabetesconnect.android.R;

public class EinstellungenInsulinPumpeninsulinFragment extends AbstractEinstellungenInsulinFragment {
	@Override
	protected int getInsulinTyp() {
		return 1;
	}

	@Override
	protected String getIsSelectedField() {
		return "is_selected_pumpen_insulin";
	}

	@Override
	protected int getHeaderTextResourceId() {
		return R.string.pumpen_insulin;
	}
}
