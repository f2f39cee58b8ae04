/*
 * Configures the shared insulin settings screen for bolus insulin: type code 1, selection column
 * is_selected_bolus_insulin, and the bolus insulin header.
 */
package com.tordera.diabetesconnect.android.fragments;

import com.tordera.diabetesconnect.android.R;

public class EinstellungenInsulinBolusinsulinFragment extends AbstractEinstellungenInsulinFragment {
	@Override
	protected int getInsulinTyp() {
		return 1;
	}

	@Override
	protected String getIsSelectedField() {
		return "is_selected_bolus_insulin";
	}

	@Override
	protected int getHeaderTextResourceId() {
		return R.string.bolus_insulin;
	}
}
