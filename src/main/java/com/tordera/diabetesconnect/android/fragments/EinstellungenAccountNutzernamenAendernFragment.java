/*
 * Lets the user change their account username from a settings screen with one text field and a
 * save item in the options menu. Saving checks that the field is not empty. PostUserAccountTask
 * then shows a blocking progress dialog and sends the name through PostUserAccountLogic in
 * USERNAME mode on a background thread. Back on the UI thread, it stores the name in the Username
 * preference only when AbstractResponse.checkErrors returns true. The screen leaves the back stack
 * through the home button or a tap on the success dialog, and both paths hide the keyboard first.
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
import com.tordera.diabetesconnect.android.preferences.Username;

public class EinstellungenAccountNutzernamenAendernFragment extends EinstellungenSubFragment {
    private final String LOG_TAG = getClass().getSimpleName();
    private EditText editTextUsernameNew;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called, so the save item would never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_einstellungen_account_nutzernamen_aendern, null);

        editTextUsernameNew = (EditText) view.findViewById(R.id.edit_text_username_new);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Hands the root view and the default display's height to the same background setup that
        // all four settings screens here use.
        Util.getInstance().setApplicationBackground(getContext(),view, display.getHeight());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.nutzernamenAendern);
        // This runs on every resume, so returning to the screen focuses the field again.
        // SHOW_IMPLICIT is only a request, and the system may leave the keyboard hidden.
        editTextUsernameNew.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editTextUsernameNew, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.speichern, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so both handled items report the event as consumed; only other items take
        // the superclass result.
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
     * Hides the keyboard while the field still belongs to an attached view, then pops this screen
     * off the back stack.
     */
    private void closeFragment() {
        hideKeyboard();
        getFragmentManager().popBackStack();
    }

    private void onSaveClicked() {
        // TextUtils.isEmpty treats null and zero-length text alike; a single space counts as
        // filled and is sent unchanged.
        if (TextUtils.isEmpty(editTextUsernameNew.getText())) {
            AlertDialogFactory.getInstance().showError(R.string.nutzernamenAendern_pflichtfeld_nutzernameNeu, getContext());
        }
        else {
            // A new task is created per tap because an AsyncTask instance can be executed only
            // once.
            new PostUserAccountTask(editTextUsernameNew.getText().toString()).execute();
        }
    }

    private void hideKeyboard() {
        Util.getInstance().hideKeyboard(getContext(), editTextUsernameNew.getWindowToken());
    }

    class PostUserAccountTask extends AsyncTask<Void, Void, PostUserAccountResponse> {
        private final String newUsername;
        private ProgressDialog progressDialog;

        public PostUserAccountTask(String newUsername) {
            this.newUsername = newUsername;
        }

        @Override
        protected void onPreExecute() {
            // The last argument false makes the dialog non-cancelable, so it stays until
            // onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.nutzernamenAendern_inProgress), true, false);
        }

        @Override
        protected PostUserAccountResponse doInBackground(Void... arguments) {
            // Stays null when building or running the logic throws; the exception is only logged,
            // and null is still passed to onPostExecute.
            PostUserAccountResponse res = null;

            try {
                PostUserAccountLogic logic = new PostUserAccountLogic(getContext(), PostUserAccountLogic.ChangeMode.USERNAME);
                logic.setNewUsername(newUsername);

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

            // The local preference changes only after checkErrors returns true, so a failed
            // request leaves the stored username as it was.
            if (AbstractResponse.checkErrors(response, getContext(), true, null)) {
                Username.getInstance().set(getContext(), newUsername);

                // The screen closes only when the user taps the success dialog, not as soon as the
                // name is stored.
                DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeFragment();
                    }
                };
                AlertDialogFactory.getInstance().showInfo(getString(R.string.nutzernamenAendern_success), getContext(), cl);
            }
        }
    }

    /**
     * Returns the hosting activity, so the dialogs, preferences and network logic all use the
     * activity as their context.
     */
    public Context getContext() {
        return getActivity();
    }
}
