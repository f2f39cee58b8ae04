/*
 * Lets the user change their account password from settings. Save runs a fixed chain of local
 * checks: old password filled, new filled, repeat filled, new equals repeat, and old equals the
 * stored Password preference. Only the first failing check shows its error. When all checks pass,
 * PostUserAccountTask sends the new password through PostUserAccountLogic in PASSWORD mode on a
 * background thread, under a non-cancelable progress dialog. On the UI thread it writes the
 * password to the Password preference only if AbstractResponse.checkErrors returns true, and a tap
 * on the success dialog closes the screen.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.tordera.diabetesconnect.android.AlertDialogFactory;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.communication.AbstractResponse;
import com.tordera.diabetesconnect.android.communication.PostUserAccountLogic;
import com.tordera.diabetesconnect.android.communication.PostUserAccountResponse;
import com.tordera.diabetesconnect.android.preferences.Password;

public class EinstellungenAccountPasswortAendernFragment extends EinstellungenSubFragment {
    private final String LOG_TAG = getClass().getSimpleName();

    private EditText editTextPasswordOld;
    private EditText editTextPasswordNew;
    private EditText editTextPasswordNewRepeat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and the save item is added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_einstellungen_account_passwort_aendern, null);

        editTextPasswordOld = (EditText) view.findViewById(R.id.edit_text_password_old);
        editTextPasswordNew = (EditText) view.findViewById(R.id.edit_text_password_new);
        editTextPasswordNewRepeat = (EditText) view.findViewById(R.id.edit_text_password_new_repeat);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Util.getInstance().setApplicationBackground(getContext(),view, display.getHeight());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.passwortAendern);
        // Each resume focuses the old-password field and makes an implicit keyboard request, which
        // the system may decline.
        editTextPasswordOld.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editTextPasswordOld, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.speichern, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Home closes the screen, save validates and submits, and any other item goes to the
        // superclass.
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
     * Hides the keyboard before the pop, while the three fields still belong to an attached view.
     */
    private void closeFragment() {
        hideKeyboard();
        getFragmentManager().popBackStack();
    }

    private void onSaveClicked() {
        // The checks run in this order and stop at the first failure. For example, old "a", new
        // "abc" and repeat "abd" fail the match check and show its error, so the stored-password
        // comparison is never reached.
        if (TextUtils.isEmpty(editTextPasswordOld.getText())) {
            AlertDialogFactory.getInstance().showError(R.string.passwortAendern_pflichtfeld_passwortAlt, getContext());
        }
        else if (TextUtils.isEmpty(editTextPasswordNew.getText())) {
            AlertDialogFactory.getInstance().showError(R.string.passwortAendern_pflichtfeld_passwortNeu, getContext());
        }
        else if (TextUtils.isEmpty(editTextPasswordNewRepeat.getText())) {
            AlertDialogFactory.getInstance().showError(R.string.passwortAendern_pflichtfeld_passwortNeuWiederholung, getContext());
        }
        else if (!editTextPasswordNew.getText().toString().equals(editTextPasswordNewRepeat.getText().toString())) {
            AlertDialogFactory.getInstance().showError(R.string.registrierung_passwort_keine_uebereinstimmung, getContext());
        }
        else if (!editTextPasswordOld.getText().toString().equals(Password.getInstance().get(getContext()))) {
            AlertDialogFactory.getInstance().showError(R.string.passwortAendern_altesPasswortNichtKorrekt, getContext());
        }
        else {
            // Only the new password goes to the task; the old one serves solely the local
            // comparison above.
            new PostUserAccountTask(editTextPasswordNew.getText().toString()).execute();
        }
    }

    private void hideKeyboard() {
        Util.getInstance().hideKeyboard(getContext(), editTextPasswordOld.getWindowToken());
        Util.getInstance().hideKeyboard(getContext(), editTextPasswordNew.getWindowToken());
        Util.getInstance().hideKeyboard(getContext(), editTextPasswordNewRepeat.getWindowToken());
    }

    class PostUserAccountTask extends AsyncTask<Void, Void, PostUserAccountResponse> {
        private final String newPassword;
        private ProgressDialog progressDialog;

        public PostUserAccountTask(String newPassword) {
            this.newPassword = newPassword;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.passwortAendern_inProgress), true, false);
        }

        @Override
        protected PostUserAccountResponse doInBackground(Void... arguments) {
            // Stays null when the logic throws; the exception is only logged, and null still
            // reaches onPostExecute and checkErrors.
            PostUserAccountResponse res = null;

            try {
                PostUserAccountLogic logic = new PostUserAccountLogic(getContext(), PostUserAccountLogic.ChangeMode.PASSWORD);
                logic.setNewPassword(newPassword);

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

            // The new password is stored locally only on success, and from then on the
            // old-password check in onSaveClicked compares against it.
            if (AbstractResponse.checkErrors(response, getContext(), true, null)) {
                Password.getInstance().set(getContext(), newPassword);

                // The screen closes only when the user taps the success dialog.
                DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeFragment();
                    }
                };
                AlertDialogFactory.getInstance().showInfo(getString(R.string.passwortAendern_success), getContext(), cl);
            }
        }
    }

    /**
     * Returns the hosting activity, which every dialog, preference and logic call in this fragment
     * uses as its context.
     */
    public Context getContext() {
        return getActivity();
    }
}
