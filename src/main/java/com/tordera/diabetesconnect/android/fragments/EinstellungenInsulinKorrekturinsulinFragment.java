/*
 * Supplies the base fragment's three values for correction insulin: insulin type 1, the
 * is_selected_korrektur_insulin column and the correction insulin header.
 */
package com.tordera.diabetesconnect.android.fragments;

import com.tordera.diabetesconnect.android.R;

public class EinstellungenInsulinKorrekturinsulinFragment extends AbstractEinstellungenInsulinFragment {
	@Override
	protected int getInsulinTyp() {
		return 1;
	}

	@Override
	protected String getIsSelectedField() {
		return "is_selected_korrektur_insulin";
	}

	@Override
	protected int getHeaderTextResourceId() {
		return R.string.korrektur_insulin;
	}
}
