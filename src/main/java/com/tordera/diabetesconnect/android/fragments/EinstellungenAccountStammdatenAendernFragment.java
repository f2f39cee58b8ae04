/*
 * Lets the user edit their master data: first name, last name, a two-way Geschlecht choice and a
 * two-way DiabetesTyp choice. onCreateView pre-fills every control from the matching preference
 * singleton. Save requires both names to be non-empty, encodes each radio choice as 0 or 1, and
 * hands all four values to PostUserAccountTask. The task sends them through PostUserAccountLogic
 * in STAMMDATEN mode on a background thread, under a non-cancelable progress dialog. Only if
 * AbstractResponse.checkErrors returns true does it write all four back to the preferences, then
 * show a success dialog whose tap closes the screen.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.tordera.diabetesconnect.android.AlertDialogFactory;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.communication.AbstractResponse;
import com.tordera.diabetesconnect.android.communication.PostUserAccountLogic;
import com.tordera.diabetesconnect.android.communication.PostUserAccountResponse;
import com.tordera.diabetesconnect.android.preferences.DiabetesTyp;
import com.tordera.diabetesconnect.android.preferences.Geschlecht;
import com.tordera.diabetesconnect.android.preferences.Nachname;
import com.tordera.diabetesconnect.android.preferences.Vorname;
import com.tordera.diabetesconnect.android.widgets.segmentedradio.SegmentedRadioGroup;

public class EinstellungenAccountStammdatenAendernFragment extends EinstellungenSubFragment {
    private final String LOG_TAG = getClass().getSimpleName();

    private EditText etVorname;
    private EditText etNachname;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and the save item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_einstellungen_account_stammdaten_aendern, null);

        etVorname = (EditText) view.findViewById(R.id.edit_text_vorname);
        View viewVorname = view.findViewById(R.id.view_vorname);
        // Tapping anywhere on the surrounding row focuses the first-name field, asks Util to show
        // the keyboard and puts the cursor after the last character, for example at index 4 for a
        // four-letter name.
        viewVorname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etVorname.requestFocus();
                Util.getInstance().showKeyboard(getContext(), etVorname);
                etVorname.setSelection(etVorname.getText().length());
            }
        });
        // Pre-filled from the stored first name, so the user edits the current value; save sends
        // whatever the field then holds.
        etVorname.setText(Vorname.getInstance().get(getContext()));

        etNachname = (EditText) view.findViewById(R.id.edit_text_nachname);
        View viewNachname = view.findViewById(R.id.view_nachname);
        // Same row-tap behaviour as the first-name row, applied to the last-name field.
        viewNachname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etNachname.requestFocus();
                Util.getInstance().showKeyboard(getContext(), etNachname);
                etNachname.setSelection(etNachname.getText().length());
            }
        });
        etNachname.setText(Nachname.getInstance().get(getContext()));

        SegmentedRadioGroup rgGeschlecht = (SegmentedRadioGroup) view.findViewById(R.id.segment_geschlecht);
        // Only two states are shown: any stored value for which isMann is false selects
        // btn_weiblich.
        if (Geschlecht.getInstance().isMann(getContext())) {
            rgGeschlecht.check(R.id.btn_maennlich);
        }
        else {
            rgGeschlecht.check(R.id.btn_weiblich);
        }

        SegmentedRadioGroup rgDiabetesTyp = (SegmentedRadioGroup) view.findViewById(R.id.segment_diabetes_typ);
        // Likewise, anything not reported as type 1 selects btn_typ2.
        if (DiabetesTyp.getInstance().isTyp1(getContext())) {
            rgDiabetesTyp.check(R.id.btn_typ1);
        }
        else {
            rgDiabetesTyp.check(R.id.btn_typ2);
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Util.getInstance().setApplicationBackground(getContext(),view, display.getHeight());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike the username and password screens, no field is focused and no keyboard is
        // requested here.
        setTitle(R.string.stammdatenAendern);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.speichern, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                closeFragment();
                break;

            case R.id.action_save:
                onSaveClicked();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Hides the keyboard for both name fields before this screen is popped off the back stack.
     */
    private void closeFragment() {
        hideKeyboard();
        getFragmentManager().popBackStack();
    }

    private void onSaveClicked() {
        // Only the two names are validated, in this order; each radio group already has a button
        // checked by onCreateView.
        if (TextUtils.isEmpty(etVorname.getText())) {
            AlertDialogFactory.getInstance().showError(R.string.registrierung_pflichtfeld_vorname, getContext());
        }
        else if (TextUtils.isEmpty(etNachname.getText())) {
            AlertDialogFactory.getInstance().showError(R.string.registrierung_pflichtfeld_nachname, getContext());
        }
        else {
            // Reads the buttons directly from the fragment's view: btn_maennlich checked gives 0,
            // otherwise 1, and btn_typ1 checked gives 0, otherwise 1. For example, weiblich with
            // type 2 gives geschlecht 1 and diabetesTyp 1.
            Integer geschlecht = (((RadioButton)this.getView().findViewById(R.id.btn_maennlich)).isChecked()) ? 0 : 1;
            Integer diabetesTyp = (((RadioButton)this.getView().findViewById(R.id.btn_typ1)).isChecked()) ? 0 : 1;
            new PostUserAccountTask(etVorname.getText().toString(), etNachname.getText().toString(), geschlecht, diabetesTyp).execute();
        }
    }

    private void hideKeyboard() {
        Util.getInstance().hideKeyboard(getContext(), etVorname.getWindowToken());
        Util.getInstance().hideKeyboard(getContext(), etNachname.getWindowToken());
    }

    class PostUserAccountTask extends AsyncTask<Void, Void, PostUserAccountResponse> {
        private final String newFirstname;
        private final String newLastname;
        /**
         * Boxed 0 or 1 codes from onSaveClicked, the task's only caller; both come from a ternary
         * and are never null, so the intValue calls in onPostExecute have a value to unbox.
         */
        private final Integer newGeschlecht, newDiabetesTyp;
        private ProgressDialog progressDialog;

        public PostUserAccountTask(String newFirstname, String newLastname, Integer newGeschlecht, Integer newDiabetesTyp) {
            this.newFirstname = newFirstname;
            this.newLastname = newLastname;
            this.newGeschlecht = newGeschlecht;
            this.newDiabetesTyp = newDiabetesTyp;
        }

        @Override
        protected void onPreExecute() {
            // Non-cancelable (last argument false), so it stays up until onPostExecute dismisses
            // it.
            progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.stammdatenAendern_inProgress), true, false);
        }

        @Override
        protected PostUserAccountResponse doInBackground(Void... arguments) {
            // Stays null when the logic throws; the exception is only logged, and null is still
            // handed to onPostExecute.
            PostUserAccountResponse res = null;

            try {
                PostUserAccountLogic logic = new PostUserAccountLogic(getContext(), PostUserAccountLogic.ChangeMode.STAMMDATEN);
                logic.setNewFirstname(newFirstname);
                logic.setNewLastname(newLastname);
                logic.setNewGeschlecht(newGeschlecht);
                logic.setNewDiabetesTyp(newDiabetesTyp);

                res = logic.run();
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "", e);
            }

            return res;
        }

        @Override
        protected void onPostExecute(PostUserAccountResponse response) {
            progressDialog.dismiss();

            // All four preferences are written only after checkErrors returns true. A failed
            // request therefore leaves every stored value unchanged, and the next onCreateView
            // shows the old ones.
            if (AbstractResponse.checkErrors(response, getContext(), true, null)) {
                Vorname.getInstance().set(getContext(), newFirstname);
                Nachname.getInstance().set(getContext(), newLastname);
                Geschlecht.getInstance().set(getContext(), newGeschlecht.intValue());
                DiabetesTyp.getInstance().set(getContext(), newDiabetesTyp.intValue());

                // The screen closes only when the user taps the success dialog.
                DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeFragment();
                    }
                };
                AlertDialogFactory.getInstance().showInfo(getString(R.string.stammdatenAendern_success), getContext(), cl);
            }
        }
    }

    /**
     * Returns the hosting activity, used as the context for the preferences, dialogs and network
     * logic above.
     */
    public Context getContext() {
        return getActivity();
    }
}
