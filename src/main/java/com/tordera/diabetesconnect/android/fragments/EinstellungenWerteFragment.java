/*
 * Shows the value settings screen: switches for managing blood pressure, pulse and weight, plus
 * the weight unit choice. onCreateView binds each switch to its preference object through
 * BooleanPreference and checks the weight unit button from the stored unit, while onClick stores a
 * new unit as soon as a button is tapped.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.tordera.diabetesconnect.android.GoogleAnalyticsHelper;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.preferences.BlutdruckVerwalten;
import com.tordera.diabetesconnect.android.preferences.GewichtEinheit;
import com.tordera.diabetesconnect.android.preferences.GewichtVerwalten;
import com.tordera.diabetesconnect.android.preferences.PulsVerwalten;
import com.tordera.diabetesconnect.android.preferences.gui.BooleanPreference;
import com.tordera.diabetesconnect.android.preferences.gui.SegmentedRadioGroupPreference;
import com.tordera.diabetesconnect.android.widgets.segmentedradio.SegmentedRadioGroup;

public class EinstellungenWerteFragment extends EinstellungenSubFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_einstellungen_werte, null);

        View viewBlutdruckVerwalten = view.findViewById(R.id.view_pref_blutdruck_verwalten);
        // Blood pressure and pulse switches get empty lists of tied views.
        new BooleanPreference(getContext(), viewBlutdruckVerwalten, R.string.preftitle_blutdruck_verwalten, Util.createList(new View[0]), BlutdruckVerwalten.getInstance());

        View viewPulsVerwalten = view.findViewById(R.id.view_pref_puls_verwalten);
        new BooleanPreference(getContext(), viewPulsVerwalten, R.string.preftitle_puls_verwalten, Util.createList(new View[0]), PulsVerwalten.getInstance());

        ViewGroup viewGewichtEinheit = (ViewGroup) view.findViewById(R.id.view_pref_gewicht_einheit);
        RadioButton rb1 = (RadioButton) viewGewichtEinheit.findViewById(R.id.btn_kg);
        rb1.setOnClickListener(this);
        RadioButton rb2 = (RadioButton) viewGewichtEinheit.findViewById(R.id.btn_lbs);
        rb2.setOnClickListener(this);
        SegmentedRadioGroup rgGewichtEinheit = (SegmentedRadioGroup) viewGewichtEinheit.findViewById(R.id.segment_gewicht_einheit);
        // Checks kg when the stored unit is kg, otherwise lbs.
        rgGewichtEinheit.check(GewichtEinheit.getInstance().isKg(getContext()) ? R.id.btn_kg : R.id.btn_lbs);
        new SegmentedRadioGroupPreference(viewGewichtEinheit, Util.createList(new RadioButton[]{rb1, rb2}));

        View viewGewichtVerwalten = view.findViewById(R.id.view_pref_gewicht_verwalten);
        // The weight-unit row is passed as the only view tied to the weight switch.
        new BooleanPreference(getContext(), viewGewichtVerwalten, R.string.preftitle_gewicht_verwalten, Util.createList(new View[]{viewGewichtEinheit}), GewichtVerwalten.getInstance());

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // The background is fitted to the display height.
        Util.getInstance().setApplicationBackground(getContext(), view, display.getHeight());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.einstellungen_werte);
        GoogleAnalyticsHelper.trackScreen(getActivity().getApplicationContext(), this.getClass().getSimpleName());
    }

    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_kg:
                // Code 0 stores kg and code 1 stores lbs; other views are ignored.
                GewichtEinheit.getInstance().set(getContext(), 0);
                break;
            case R.id.btn_lbs:
                GewichtEinheit.getInstance().set(getContext(), 1);
                break;
            default:
                break;
        }
    }

}
