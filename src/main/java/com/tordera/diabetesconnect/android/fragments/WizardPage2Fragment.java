/*
 * Builds the second setup-wizard page, where the blood sugar unit and the meal unit are chosen.
 * onCreateView checks the buttons that match the stored preferences without writing any default,
 * and onClick stores each tapped choice at once. The next button opens WizardPage3Fragment and the
 * previous button pops the fragment back stack.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerEinheit;
import com.tordera.diabetesconnect.android.preferences.MahlzeitEinheit;
import com.tordera.diabetesconnect.android.widgets.segmentedradio.SegmentedRadioGroup;

public class WizardPage2Fragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wizard_page2, null);

		view.findViewById(R.id.btn_previous).setOnClickListener(this);
		view.findViewById(R.id.btn_next).setOnClickListener(this);

		//Blutzuckereinheit
		final SegmentedRadioGroup rgBlutzuckerEinheit = (SegmentedRadioGroup) view.findViewById(R.id.segment_blutzucker_einheit);
		// Any stored value for which isMgDl is false selects the mmol/L button.
		rgBlutzuckerEinheit.check(BlutzuckerEinheit.getInstance().isMgDl(getContext()) ? R.id.btn_mg_dl : R.id.btn_mmol_l);

		view.findViewById(R.id.btn_mg_dl).setOnClickListener(this);
		view.findViewById(R.id.btn_mmol_l).setOnClickListener(this);

		//Mahlzeiteneinheit
		final SegmentedRadioGroup rgMahlzeitEinheit = (SegmentedRadioGroup) view.findViewById(R.id.segment_mahlzeit_einheit);
		// BE is tested first, then KE; any other value falls back to the kh button.
		if (MahlzeitEinheit.getInstance().isBe(getContext())) {
			rgMahlzeitEinheit.check(R.id.btn_mahlzeit_einheit_be);
		} else if (MahlzeitEinheit.getInstance().isKe(getContext())) {
			rgMahlzeitEinheit.check(R.id.btn_mahlzeit_einheit_ke);
		} else {
			rgMahlzeitEinheit.check(R.id.btn_mahlzeit_einheit_kh);
		}

		view.findViewById(R.id.btn_mahlzeit_einheit_be).setOnClickListener(this);
		view.findViewById(R.id.btn_mahlzeit_einheit_ke).setOnClickListener(this);
		view.findViewById(R.id.btn_mahlzeit_einheit_kh).setOnClickListener(this);

		return view;
	}

	public Context getContext() {return getActivity();}

	@Override
	public void onClick(View v) {
		// The blood sugar codes 0 and 1 are the values TagesStatistikFragment switches on to
		// choose a chart step of 25 or 1; meal unit codes are 0, 1 and 2 for be, ke and kh.
		switch (v.getId()) {
			case R.id.btn_mg_dl:
				BlutzuckerEinheit.getInstance().set(getContext(), 0);
				break;
			case R.id.btn_mmol_l:
				BlutzuckerEinheit.getInstance().set(getContext(), 1);
				break;
			case R.id.btn_mahlzeit_einheit_be:
				MahlzeitEinheit.getInstance().set(getContext(), 0);
				break;
			case R.id.btn_mahlzeit_einheit_ke:
				MahlzeitEinheit.getInstance().set(getContext(), 1);
				break;
			case R.id.btn_mahlzeit_einheit_kh:
				MahlzeitEinheit.getInstance().set(getContext(), 2);
				break;
			case R.id.btn_next:
				Util.showFragment(getFragmentManager(), new WizardPage3Fragment());
				break;
			case R.id.btn_previous:
				// Only pops a back-stack entry; if Util.showFragment did not add one when this
				// page was shown, the call leaves this page in place.
				getFragmentManager().popBackStack();
				break;
			default:
				break;
		}
	}
}
