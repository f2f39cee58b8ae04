/*
 * Configures the shared insulin settings screen for basal insulin: type code 0, selection column
 * is_selected_basal_insulin, and the basal insulin header.
 */
package com.tordera.diabetesconnect.android.fragments;

import com.tordera.diabetesconnect.android.R;

public class EinstellungenInsulinBasalinsulinFragment extends AbstractEinstellungenInsulinFragment {
	@Override
	protected int getInsulinTyp() {
		return 0;
	}

	@Override
	protected String getIsSelectedField() {
		return "is_selected_basal_insulin";
	}

	@Override
	protected int getHeaderTextResourceId() {
		return R.string.basal_insulin;
	}
}
