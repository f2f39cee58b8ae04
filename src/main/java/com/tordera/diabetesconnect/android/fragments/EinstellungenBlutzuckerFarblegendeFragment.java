/*
 * Shows the settings screen with the blood-sugar colour legend. It inflates a fixed layout, fills
 * its five value labels and applies the shared settings background. On each resume it sets the
 * title and reports the screen to Google Analytics under the class's simple name.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.GoogleAnalyticsHelper;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;

import java.util.Locale;

public class EinstellungenBlutzuckerFarblegendeFragment extends EinstellungenSubFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_einstellungen_blutzucker_farblegende, null);

        // Built once and reused, so all five labels get the same text: the number 120 on one line
        // and the mg_dl string on the next, formatted with the default locale.
        String mgdlString = String.format(Locale.getDefault(), "%d\n%s", 120, getString(R.string.mg_dl));
        ((TextView) view.findViewById(R.id.txt_lowlow)).setText(mgdlString);
        ((TextView) view.findViewById(R.id.txt_low)).setText(mgdlString);
        ((TextView) view.findViewById(R.id.txt_good)).setText(mgdlString);
        ((TextView) view.findViewById(R.id.txt_high)).setText(mgdlString);
        ((TextView) view.findViewById(R.id.txt_highhigh)).setText(mgdlString);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Util.getInstance().setApplicationBackground(getContext(),view, display.getHeight());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.einstellungen_blutzucker_farblegende);
        // Runs on every resume, so returning to this screen reports it again.
        GoogleAnalyticsHelper.trackScreen(getActivity().getApplicationContext(), getClass().getSimpleName());
    }

    public Context getContext() {
        return getActivity();
    }
}
