/*
 * Builds the first setup-wizard page, where gender, diabetes type and therapy form are picked with
 * segmented radio groups. onCreateView stores 0 for gender and diabetes type when no value is set,
 * then checks the button that matches each stored value. onClick writes the chosen code into the
 * matching preference on each tap, so nothing is saved in a separate step before leaving the page.
 * The next button opens WizardPage2Fragment through Util.showFragment.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.preferences.DiabetesTyp;
import com.tordera.diabetesconnect.android.preferences.Geschlecht;
import com.tordera.diabetesconnect.android.preferences.Therapieform;
import com.tordera.diabetesconnect.android.widgets.segmentedradio.SegmentedRadioGroup;

public class WizardPage1Fragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wizard_page1, null);

		view.findViewById(R.id.btn_next).setOnClickListener(this);

		//Geschlecht
		((TextView) view.findViewById(R.id.txt_geschlecht)).setText(String.format("%s:", getString(R.string.geschlecht)));
		// Storing 0 before the isMann check means a first run shows the male button checked and
		// already keeps that choice, because 0 is also the code btn_maennlich writes in onClick.
		if (Geschlecht.getInstance().get(getContext()) == null) {
			Geschlecht.getInstance().set(getContext(), 0);
		}

		final SegmentedRadioGroup rgGeschlecht = (SegmentedRadioGroup) view.findViewById(R.id.segment_geschlecht);
		if (Geschlecht.getInstance().isMann(getContext())) {
			rgGeschlecht.check(R.id.btn_maennlich);
		} else {
			rgGeschlecht.check(R.id.btn_weiblich);
		}

		view.findViewById(R.id.btn_maennlich).setOnClickListener(this);
		view.findViewById(R.id.btn_weiblich).setOnClickListener(this);

		//Diabetestyp
		((TextView) view.findViewById(R.id.txt_diabetesTyp)).setText(String.format("%s:", getString(R.string.diabetesTyp)));
		// Same seeding as for gender: 0 is the code btn_typ1 writes, so type 1 is both shown and
		// stored when nothing was set.
		if (DiabetesTyp.getInstance().get(getContext()) == null) {
			DiabetesTyp.getInstance().set(getContext(), 0);
		}

		final SegmentedRadioGroup rgDiabetesTyp = (SegmentedRadioGroup) view.findViewById(R.id.segment_diabetes_typ);
		if (DiabetesTyp.getInstance().isTyp1(getContext())) {
			rgDiabetesTyp.check(R.id.btn_typ1);
		} else {
			rgDiabetesTyp.check(R.id.btn_typ2);
		}

		view.findViewById(R.id.btn_typ1).setOnClickListener(this);
		view.findViewById(R.id.btn_typ2).setOnClickListener(this);

		//Therapieform
		final SegmentedRadioGroup rgTherapieform = (SegmentedRadioGroup) view.findViewById(R.id.segment_therapieform);
		// Unlike the two groups above, no default is written here; a value that is neither ICT nor
		// pump falls through to the medication button, and the preference changes only on a tap.
		if (Therapieform.getInstance().isIct(getContext())) {
			rgTherapieform.check(R.id.btn_ict);
		} else if (Therapieform.getInstance().isPumpe(getContext())) {
			rgTherapieform.check(R.id.btn_pumpe);
		} else {
			rgTherapieform.check(R.id.btn_medikamente);
		}

		view.findViewById(R.id.btn_ict).setOnClickListener(this);
		view.findViewById(R.id.btn_pumpe).setOnClickListener(this);
		view.findViewById(R.id.btn_medikamente).setOnClickListener(this);

		return view;
	}

	/**
	 * Every preference call in this class passes this value, which is the hosting activity and so
	 * is null while the fragment is detached.
	 */
	public Context getContext() {return getActivity();}

	@Override
	public void onClick(View v) {
		// These codes mirror the checks in onCreateView: 0 means male, type 1 or ICT; 1 means
		// female, type 2 or pump; 2 means medication.
		switch (v.getId()){
			case R.id.btn_maennlich:
				Geschlecht.getInstance().set(getContext(), 0);
				break;
			case R.id.btn_weiblich:
				Geschlecht.getInstance().set(getContext(), 1);
				break;
			case R.id.btn_typ1:
				DiabetesTyp.getInstance().set(getContext(), 0);
				break;
			case R.id.btn_typ2:
				DiabetesTyp.getInstance().set(getContext(), 1);
				break;
			case R.id.btn_next:
				Util.showFragment(getFragmentManager(), new WizardPage2Fragment());
				break;
			case R.id.btn_ict:
				Therapieform.getInstance().set(getContext(), 0);
				break;
			case R.id.btn_pumpe:
				Therapieform.getInstance().set(getContext(), 1);
				break;
			case R.id.btn_medikamente:
				Therapieform.getInstance().set(getContext(), 2);
				break;
			default:
				break;
		}
	}
}
