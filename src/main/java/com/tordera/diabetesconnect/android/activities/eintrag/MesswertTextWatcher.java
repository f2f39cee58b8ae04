package com.tordera.diabetesconnect.android.activities.eintrag;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps a value's row (delete icon, hint, unit) in step with the text of its field.
 */
public class MesswertTextWatcher implements TextWatcher {

	private final AbstractMesswert messwert;

	public MesswertTextWatcher(AbstractMesswert messwert) {
		this.messwert = messwert;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		messwert.configureMesswertUI();
	}
}
