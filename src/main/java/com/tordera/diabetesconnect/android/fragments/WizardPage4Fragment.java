/*
 * Fourth setup wizard page, with checkboxes for managing blood pressure, pulse and weight and a
 * kg/lbs choice for weight. Each control starts from its stored preference and writes back when
 * tapped. Next starts PostUserAccountTask, which shows a blocking progress dialog and sends the
 * stored gender and diabetes type to the server as master data on a background thread. Back on the
 * UI thread the task saves the returned names, plus diabetes type and gender when they are not -1,
 * to shared preferences and then opens page five. Previous pops the back stack.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.communication.AbstractResponse;
import com.tordera.diabetesconnect.android.communication.PostUserAccountLogic;
import com.tordera.diabetesconnect.android.communication.PostUserAccountResponse;
import com.tordera.diabetesconnect.android.preferences.AbstractPreference;
import com.tordera.diabetesconnect.android.preferences.BlutdruckVerwalten;
import com.tordera.diabetesconnect.android.preferences.DiabetesTyp;
import com.tordera.diabetesconnect.android.preferences.Geschlecht;
import com.tordera.diabetesconnect.android.preferences.GewichtEinheit;
import com.tordera.diabetesconnect.android.preferences.GewichtVerwalten;
import com.tordera.diabetesconnect.android.preferences.PulsVerwalten;
import com.tordera.diabetesconnect.android.widgets.segmentedradio.SegmentedRadioGroup;

public class WizardPage4Fragment extends Fragment implements View.OnClickListener {

    /**
     * Computed per instance at runtime, so it holds the simple class name.
     */
    private final String LOG_TAG = getClass().getSimpleName();

    private CheckBox chkBlutdruckVerwalten;
    private CheckBox chkPulsVerwalten;
    private CheckBox chkGewichtVerwalten;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_page4, null);

        view.findViewById(R.id.btn_previous).setOnClickListener(this);
        view.findViewById(R.id.btn_next).setOnClickListener(this);

        chkBlutdruckVerwalten = (CheckBox) view.findViewById(R.id.chk_blutdruck_verwalten);
        // The checkbox uses a click listener, which fires only on user taps, so the initial
        // setChecked does not write the preference back.
        chkBlutdruckVerwalten.setChecked(BlutdruckVerwalten.getInstance().get(getContext()));
        chkBlutdruckVerwalten.setOnClickListener(this);

        chkPulsVerwalten = (CheckBox) view.findViewById(R.id.chk_puls_verwalten);
        chkPulsVerwalten.setChecked(PulsVerwalten.getInstance().get(getContext()));
        chkPulsVerwalten.setOnClickListener(this);

        chkGewichtVerwalten = (CheckBox) view.findViewById(R.id.chk_gewicht_verwalten);
        chkGewichtVerwalten.setChecked(GewichtVerwalten.getInstance().get(getContext()));
        chkGewichtVerwalten.setOnClickListener(this);

        SegmentedRadioGroup rgGewichtEinheit = (SegmentedRadioGroup) view.findViewById(R.id.segment_gewicht_einheit);
        // The segment matching the stored unit is selected; the two buttons are then wired to
        // onClick, which stores 0 for kg and 1 for lbs.
        rgGewichtEinheit.check(GewichtEinheit.getInstance().isKg(getContext()) ? R.id.btn_kg : R.id.btn_lbs);
        view.findViewById(R.id.btn_kg).setOnClickListener(this);
        view.findViewById(R.id.btn_lbs).setOnClickListener(this);

        return view;
    }

    /**
     * Gibt den Fragment-Context zurück
     *
     * @return der Context
     */
    public Context getContext() {
        // Returns the hosting activity, or null while the fragment is not attached.
        return getActivity();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_previous:
                getFragmentManager().popBackStack();
                break;
            case R.id.btn_next:
                // A new task is created on every tap, because an AsyncTask instance can be
                // executed only once.
                new PostUserAccountTask().execute();
                break;
            case R.id.btn_kg:
                GewichtEinheit.getInstance().set(getContext(), 0);
                break;
            case R.id.btn_lbs:
                GewichtEinheit.getInstance().set(getContext(), 1);
                break;
            case R.id.chk_blutdruck_verwalten:
                BlutdruckVerwalten.getInstance().set(getContext(), chkBlutdruckVerwalten.isChecked());
            case R.id.chk_puls_verwalten:
                PulsVerwalten.getInstance().set(getContext(), chkPulsVerwalten.isChecked());
            case R.id.chk_gewicht_verwalten:
                GewichtVerwalten.getInstance().set(getContext(), chkGewichtVerwalten.isChecked());

        }
    }

    /**
     * AsyncTask überträgt die neuen Einstellungen zum Server
     */
    class PostUserAccountTask extends AsyncTask<Void, Void, PostUserAccountResponse> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // The dialog has an empty title, is indeterminate and cannot be cancelled, so the user
            // cannot use the page until the task finishes.
            progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.wizard_einstellungen_werden_uebertragen), true, false);
        }

        @Override
        protected PostUserAccountResponse doInBackground(Void... params) {
            // Stays null when any exception is thrown; the exception is logged with an empty
            // message, and onPostExecute then receives null.
            PostUserAccountResponse res = null;
            try {
                // Only gender and diabetes type are set, both read from stored preferences, for
                // the master-data change mode.
                PostUserAccountLogic logic = new PostUserAccountLogic(getContext(), PostUserAccountLogic.ChangeMode.STAMMDATEN);
                logic.setNewGeschlecht(Geschlecht.getInstance().get(getContext()));
                logic.setNewDiabetesTyp(DiabetesTyp.getInstance().get(getContext()));
                res = logic.run();
            } catch (Exception e) {
                Log.e(LOG_TAG, "", e);
            }
            return res;
        }

        @Override
        protected void onPostExecute(PostUserAccountResponse response) {
            progressDialog.dismiss();
            // The response is saved and the wizard moves on only when checkErrors returns true;
            // otherwise the page stays open.
            if (AbstractResponse.checkErrors(response, getContext(), true, null)) {
                // Daten, die verändert werden konnten eintragen
                SharedPreferences.Editor editor = AbstractPreference.getSharedPreferences(getContext()).edit();
                editor.putString("vorname", response.getVoUserAccount().getVorname());
                editor.putString("nachname", response.getVoUserAccount().getNachname());
                // A value of -1 is not stored, so the existing diabetes type or gender preference
                // is kept unchanged.
                if (response.getVoUserAccount().getDiabetesTyp().intValue() != -1) {
                    editor.putInt("diabetesTyp", response.getVoUserAccount().getDiabetesTyp());
                }
                if (response.getVoUserAccount().getGeschlecht().intValue() != -1) {
                    editor.putInt("geschlecht", response.getVoUserAccount().getGeschlecht());
                }
                // commit writes synchronously, so the values are stored before page five is shown.
                editor.commit();

                Util.showFragment(getFragmentManager(), new WizardPage5Fragment());
            }
        }
    }

}
