/*
 * Lets an existing user sign in and, on success, runs three chained background tasks that store
 * the account on the device and then open the main screen. The save action runs doLogin, which
 * checks both fields and starts LoginTask; its success starts GetUserAccountTask, whose success
 * starts SyncTask, which sets the completion flags and calls moveForward. All three tasks share
 * one progressDialog field: LoginTask opens it, and it is dismissed at whichever step fails or at
 * the end of the sync. The save action stays hidden until init() runs, and the forgot-password
 * button sends a separate request with its own dialog.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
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
import com.tordera.diabetesconnect.android.activities.MainActivity;
import com.tordera.diabetesconnect.android.communication.AbstractResponse;
import com.tordera.diabetesconnect.android.communication.GetUserAccountLogic;
import com.tordera.diabetesconnect.android.communication.GetUserAccountResponse;
import com.tordera.diabetesconnect.android.communication.LoginLogic;
import com.tordera.diabetesconnect.android.communication.LoginResponse;
import com.tordera.diabetesconnect.android.communication.PostPasswortVergessenLogic;
import com.tordera.diabetesconnect.android.communication.PostPasswortVergessenResponse;
import com.tordera.diabetesconnect.android.preferences.AbstractPreference;
import com.tordera.diabetesconnect.android.tasks.InitialSyncTask;

public class IntroLoginFragment extends Fragment implements View.OnClickListener {

	/**
	 * Used by Log.e in every task; taken from the runtime class, so a subclass would log under its
	 * own name.
	 */
	private final String LOG_TAG = getClass().getSimpleName();

	/**
	 * Shared by the login chain and the forgot-password task; each onPreExecute replaces it, and
	 * whichever step ends the flow dismisses it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Read by onPrepareOptionsMenu to show or hide the save action; false from onCreate until
	 * init() sets it.
	 */
	private boolean animationEnded;

	private EditText editTextUsername;
	private EditText editTextPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu and onOptionsItemSelected below are not called for
		// this fragment.
		setHasOptionsMenu(true);
		animationEnded = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_intro_login, null);
		editTextUsername = (EditText) v.findViewById(R.id.edit_text_username);
		editTextPassword = (EditText) v.findViewById(R.id.edit_text_password);
		// Only the forgot-password button goes through this fragment's onClick; login is started
		// from the options menu instead.
		v.findViewById(R.id.btn_passwort_vergessen).setOnClickListener(this);

		return v;
	}

	/* menu */

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.speichern, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;
		switch (item.getItemId()) {
		// The save item of the shared speichern menu starts the login, and it is only visible
		// after init() has run.
		case R.id.action_save:
			doLogin();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Evaluated again each time the menu is invalidated, so the supportInvalidateOptionsMenu
		// call in init() is what makes the action appear.
		menu.findItem(R.id.action_save).setVisible(animationEnded);
		super.onPrepareOptionsMenu(menu);
	}

	/* lifecycle */

	@Override
	public void onDestroy() {
		// Closes a dialog that is still open when the fragment is destroyed in the middle of a
		// request.
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		super.onDestroy();
	}

	/* controller */

	class LoginTask extends AsyncTask<Void, Void, LoginResponse> {

		/**
		 * Already trimmed by doLogin; written to preferences on success.
		 */
		private final String username;
		/**
		 * Holds the password text exactly as passed to the constructor, which doLogin takes
		 * untrimmed from the password field.
		 */
		private final String passwordMD5;

		public LoginTask(String username, String passwordCleartext) {
			this.username = username;
			this.passwordMD5 = passwordCleartext;
		}

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled and stays open through GetUserAccountTask and
			// SyncTask, which do not open their own.
			progressDialog = ProgressDialog
					.show(getContext(), "",
							getString(R.string.registrierung_registriere_geraet),
							true, false);
		}

		@Override
		protected LoginResponse doInBackground(Void... params) {
			LoginResponse res = null;
			try {
				// If LoginLogic throws, the exception is only logged and res stays null, so
				// onPostExecute receives null and the outcome is decided by checkErrors.
				res = new LoginLogic(getContext(), username, passwordMD5).run();
			} catch (Exception e) {
				Log.e(LOG_TAG, "", e);
			}
			return res;
		}

		@Override
		protected void onPostExecute(LoginResponse response) {
			// The chain continues only when checkErrors returns true; this task passes the
			// invalid-credentials message, while the later tasks pass null.
			if (AbstractResponse.checkErrors(response, getContext(), true,
					R.string.registrierung_zugangsdaten_ungueltig)) {
				SharedPreferences.Editor editor = AbstractPreference.getSharedPreferences(getContext())
						.edit();
				editor.putLong("diabetesConnectDeviceId", response.getVoDevice()
						.getDeviceId());
				editor.putString("username", username);
				editor.putString("password", passwordMD5);
				// commit() writes synchronously, so the device id and credentials are stored
				// before GetUserAccountTask is started below.
				editor.commit();
				Util.setCrashlyticsInfo(getContext());

				new GetUserAccountTask().execute();
			} else if(progressDialog != null && progressDialog.isShowing()) {
				// On failure no further task is started and the dialog opened in onPreExecute is
				// closed.
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Second step of the login chain; it has no onPreExecute and keeps using the dialog LoginTask
	 * opened.
	 */
	class GetUserAccountTask extends
			AsyncTask<Void, Void, GetUserAccountResponse> {

		@Override
		protected GetUserAccountResponse doInBackground(Void... params) {
			GetUserAccountResponse res = null;
			try {
				res = new GetUserAccountLogic(getContext()).run();
			} catch (Exception e) {
				Log.e(LOG_TAG, "", e);
			}
			return res;
		}

		@Override
		protected void onPostExecute(GetUserAccountResponse response) {
			if (AbstractResponse.checkErrors(response, getContext(), true, null)) {
				SharedPreferences.Editor editor = AbstractPreference.getSharedPreferences(getContext())
						.edit();
				// The string fields are written unconditionally, unlike the two int fields below.
				editor.putString("vorname", response.getVoUserAccount()
						.getVorname());
				editor.putString("nachname", response.getVoUserAccount()
						.getNachname());
				// A value of -1 is skipped, so any diabetesTyp already stored is kept rather than
				// overwritten; geschlecht follows the same rule.
				if (response.getVoUserAccount().getDiabetesTyp() != -1)
					editor.putInt("diabetesTyp", response.getVoUserAccount()
							.getDiabetesTyp());
				if (response.getVoUserAccount().getGeschlecht() != -1)
					editor.putInt("geschlecht", response.getVoUserAccount()
							.getGeschlecht());
				editor.putString("land", response.getVoUserAccount()
						.getCountry());

				editor.commit();

				// Started only after the account fields are committed.
				new SyncTask().execute();
			} else if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Final step: InitialSyncTask does the work and hands a Boolean to this override, which only
	 * handles the outcome.
	 */
	class SyncTask extends InitialSyncTask {

		public SyncTask() {
			// Uses the fragment's activity; the task is constructed inside
			// GetUserAccountTask.onPostExecute.
			super(getContext());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Dismissed on both outcomes because this is the last task of the chain.
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			// Unlike registration, a login sets isWizardComplete to true and goes straight to
			// MainActivity; context here is the field inherited from InitialSyncTask.
			if (result) {
				// Set preference data
				SharedPreferences.Editor editor = AbstractPreference.getSharedPreferences(context)
						.edit();
				editor.putBoolean("isRegistrationComplete", true);
				editor.putBoolean("isWizardComplete", true);
				editor.commit();

				moveForward();
			} else {
				// On sync failure the stored credentials remain, the completion flags are not set,
				// and the user stays on this screen.
				AlertDialogFactory.getInstance().showError(
						context.getString(R.string.registrierung_sync_fehler), context);
			}
		}
	}

	/**
	 * Sends a forgot-password request for the entered username, independent of the login chain; it
	 * opens and closes its own dialog.
	 */
	class PasswortVergessenTask extends
			AsyncTask<Void, Void, PostPasswortVergessenResponse> {

		private final String username;

		public PasswortVergessenTask(String username) {
			this.username = username;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog
					.show(getContext(),
							"",
							getString(R.string.registrierung_passwort_vergessen_progress),
							true, false);
		}

		@Override
		protected PostPasswortVergessenResponse doInBackground(Void... params) {
			PostPasswortVergessenResponse res = null;
			try {
				res = new PostPasswortVergessenLogic(getContext(), username)
						.run();
			} catch (Exception e) {
				Log.e(LOG_TAG, "", e);
			}
			return res;
		}

		@Override
		protected void onPostExecute(PostPasswortVergessenResponse response) {
			// Closed before the result is checked, so the dialog is gone whatever checkErrors
			// returns.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Only a positive check shows the success message.
			if (AbstractResponse.checkErrors(response, getContext(), true, null)) {
				AlertDialogFactory.getInstance().showInfo(
						getContext().getString(
								R.string.registrierung_passwort_vergessen_success),
						getContext(), null);
			}
		}
	}

	/* event handler */

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_passwort_vergessen:
			doPasswortVergessen();
			break;
		}
	}

	/* logic */

	public void init() {
		// The view must already exist, since editTextUsername is dereferenced below.
		animationEnded = true;
		// Makes onPrepareOptionsMenu run again, now with animationEnded true, so the save action
		// appears.
		getActivity().supportInvalidateOptionsMenu();

		editTextUsername.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
			    Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT is only a request, so the system may decide not to show the keyboard.
		imm.showSoftInput(editTextUsername, InputMethodManager.SHOW_IMPLICIT);
	}

	private void doLogin() {
		// Username is checked first, so with both fields empty only the email message appears; the
		// username is trimmed before use but the password is passed as typed.
		if (TextUtils.isEmpty(editTextUsername.getText()))
			AlertDialogFactory.getInstance().showError(
					R.string.registrierung_pflichtfeld_email, getContext());
		else if (TextUtils.isEmpty(editTextPassword.getText()))
			AlertDialogFactory.getInstance().showError(
					R.string.registrierung_pflichtfeld_passwort, getContext());
		else
			new LoginTask(editTextUsername.getText().toString().trim(), editTextPassword.getText().toString()).execute();
	}

	private void doPasswortVergessen() {
		// Only the username is needed here; the password field plays no part in this request.
		if (Util.isEmpty(editTextUsername))
			AlertDialogFactory
					.getInstance()
					.showError(
							R.string.registrierung_passwort_vergessen_keine_email,
							getContext());
		else {
			new PasswortVergessenTask(editTextUsername.getText().toString()
					.trim()).execute();
		}

	}

	private void moveForward() {
		// Starts MainActivity without finishing the hosting activity.
		Intent intent = new Intent(getContext(), MainActivity.class);
		startActivity(intent);
	}

	/**
	 * Returns the hosting activity, so every task callback and dialog uses the activity as its
	 * context.
	 */
	public Context getContext() {
		return getActivity();
	}
}
