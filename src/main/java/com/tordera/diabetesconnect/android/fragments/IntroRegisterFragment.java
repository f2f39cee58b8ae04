/*
 * Collects name, email, password and country to create a new account, then runs the same
 * three-step chain as the login screen before opening the setup wizard. The country starts as the
 * default locale's country, with its flag loaded from assets, and a list dialog backed by
 * CountryAdapter lets the user replace it. The save action, hidden until init() runs, calls
 * doRegister, which validates the fields in a fixed order and starts RegisterTask; its success
 * starts GetUserAccountTask and then SyncTask, and all three share one progressDialog. A
 * successful sync marks registration complete but the wizard incomplete, then starts
 * WizardActivity.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.AlertDialogFactory;
import com.tordera.diabetesconnect.android.Constants;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.activities.WizardActivity;
import com.tordera.diabetesconnect.android.adapter.CountryAdapter;
import com.tordera.diabetesconnect.android.communication.AbstractResponse;
import com.tordera.diabetesconnect.android.communication.GetUserAccountLogic;
import com.tordera.diabetesconnect.android.communication.GetUserAccountResponse;
import com.tordera.diabetesconnect.android.communication.RegisterLogic;
import com.tordera.diabetesconnect.android.communication.RegisterResponse;
import com.tordera.diabetesconnect.android.preferences.AbstractPreference;
import com.tordera.diabetesconnect.android.tasks.InitialSyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class IntroRegisterFragment extends Fragment {

	private final String LOG_TAG = getClass().getSimpleName();

	private ProgressDialog progressDialog;
	private boolean animationEnded;
	/**
	 * Created once in onCreateView and reused each time the country dialog opens.
	 */
	private CountryAdapter countryAdapter;
	/**
	 * Country code sent with the registration; set from the locale in onCreateView, replaced on
	 * each pick, and upper-cased in doRegister.
	 */
	private String currentCountry;

	private EditText editTextFirstname;
	private EditText editTextLastname;
	private EditText editTextUsername;
	private EditText editTextPassword;
	private EditText editTextPasswordRepeat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		animationEnded = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_intro_register, null);
		editTextFirstname = (EditText) v.findViewById(R.id.edit_text_firstname);
		editTextLastname = (EditText) v.findViewById(R.id.edit_text_lastname);
		editTextUsername = (EditText) v.findViewById(R.id.edit_text_username);
		editTextPassword = (EditText) v.findViewById(R.id.edit_text_password);
		editTextPasswordRepeat = (EditText) v.findViewById(R.id.edit_text_password_repeat);

		// The country row is a clickable view holding the icon and name; tapping it opens a list
		// dialog with the adapter's countries.
		final View spinnerCountries = v.findViewById(R.id.spinner_country);
		final ImageView countryIcon = (ImageView) spinnerCountries
				.findViewById(R.id.country_icon);
		final TextView countryName = (TextView) spinnerCountries
				.findViewById(R.id.country_name);
		countryAdapter = new CountryAdapter(getActivity());
		spinnerCountries.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setAdapter(countryAdapter,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// Name and icon are taken from the same index, so the row always
								// shows one country's pair.
								countryName.setText(countryAdapter
										.getCountry(which));
								countryIcon.setImageBitmap(countryAdapter
										.getIcon(which));
								// The icon is hidden when the adapter has no bitmap for that
								// index, so the row shows the name only.
								if (countryAdapter.getIcon(which) != null)
									countryIcon.setVisibility(View.VISIBLE);
								else
									countryIcon.setVisibility(View.GONE);
								
								// The stored value is the adapter item cast to String, not the
								// display name shown in countryName.
								currentCountry = (String)countryAdapter.getItem(which);
								dialog.dismiss();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		
		// Default from the locale: for example, a de_DE locale gives currentCountry "DE" and looks
		// up the asset flags/de.png.
		try {
			AssetManager assetManager = getActivity().getAssets();
			final Locale locale = Locale.getDefault();
			currentCountry = locale.getCountry();
			countryName.setText(locale.getDisplayCountry());
			// Lower-cased with Constants.NEUTRAL_LOCALE so the file name does not depend on
			// locale-specific casing rules.
			InputStream flagStream = assetManager.open("flags/"
					+ locale.getCountry().toLowerCase(
							Constants.NEUTRAL_LOCALE) + ".png");
			// The finally block closes the stream even if decoding throws.
			try {
				countryIcon.setImageBitmap(BitmapFactory
						.decodeStream(flagStream));
			} finally {
				flagStream.close();
			}
		} catch (IOException e) {
			// A missing flag file makes open throw IOException; the name and currentCountry are
			// already set by then, so only the icon is hidden.
			countryIcon.setVisibility(View.GONE);
		}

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
		// The save action starts validation and registration.
		case R.id.action_save:
			doRegister();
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
		// Stays hidden until init() sets animationEnded and invalidates the menu.
		menu.findItem(R.id.action_save).setVisible(animationEnded);
		super.onPrepareOptionsMenu(menu);
	}

	/* tasks */

	class RegisterTask extends AsyncTask<Void, Void, RegisterResponse> {

		private final String username;
		/**
		 * Holds the password text as passed in, untrimmed.
		 */
		private final String passwordMD5;
		/**
		 * The name fields arrive untrimmed, and land is already upper-cased by doRegister.
		 */
		private final String vorname;
		private final String nachname;
		private final String land;

		public RegisterTask(String username, String passwordCleartext,
				String vorname, String nachname, String land) {
			this.username = username;
			this.passwordMD5 = passwordCleartext;
			this.vorname = vorname;
			this.nachname = nachname;
			this.land = land;
		}

		@Override
		protected void onPreExecute() {
			// The dialog opened here stays up through GetUserAccountTask and SyncTask.
			progressDialog = ProgressDialog
					.show(getContext(), "",
							getString(R.string.registrierung_registriere_account),
							true, false);
		}

		@Override
		protected RegisterResponse doInBackground(Void... params) {
			RegisterResponse res = null;
			try {
				// If RegisterLogic throws, the exception is logged and null is handed to
				// onPostExecute.
				res = new RegisterLogic(getContext(), username, passwordMD5,
						vorname, nachname, land).run();
			} catch (Exception e) {
				Log.e(LOG_TAG, "", e);
			}
			return res;
		}

		@Override
		protected void onPostExecute(RegisterResponse response) {
			// Continues only when checkErrors returns true, with the invalid-credentials message
			// as the error resource.
			if (AbstractResponse.checkErrors(response, getContext(), true,
					R.string.registrierung_zugangsdaten_ungueltig)) {
				SharedPreferences.Editor editor = AbstractPreference.getSharedPreferences(getContext())
						.edit();
				// The device id sits one level deeper than in the login response, under the
				// created account object.
				editor.putLong(
						"diabetesConnectDeviceId",
						response.getVoCreateUserAccount().getVoDevice()
								.getDeviceId());
				editor.putString("username", username);
				editor.putString("password", passwordMD5);
				// Synchronous commit, so the id and credentials are stored before
				// GetUserAccountTask starts.
				editor.commit();
				Util.setCrashlyticsInfo(getContext());

				new GetUserAccountTask().execute();
			} else {
				// progressDialog was set in this task's onPreExecute, which runs before
				// onPostExecute.
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Second step, identical to the login flow; it keeps using the dialog RegisterTask opened.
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
				editor.putString("vorname", response.getVoUserAccount()
						.getVorname());
				editor.putString("nachname", response.getVoUserAccount()
						.getNachname());
				// A value of -1 is skipped so an existing stored value is not overwritten;
				// geschlecht below follows the same rule.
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
			} else {
				progressDialog.dismiss();
			}
		}
	}

	class SyncTask extends InitialSyncTask {

		public SyncTask() {
			super(getContext());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Closed on both outcomes because this is the last task of the chain.
			progressDialog.dismiss();
			if (result) {
				// Set preference data
				SharedPreferences.Editor editor = AbstractPreference.getSharedPreferences(context)
						.edit();
				editor.putBoolean("isRegistrationComplete", true);
				// A new account gets registration complete but wizard incomplete, and moveForward
				// then opens WizardActivity.
				editor.putBoolean("isWizardComplete", false);
				editor.commit();

				moveForward();
			} else {
				// Uses the shorter sync error text; the stored credentials remain and the user
				// stays on this screen.
				AlertDialogFactory.getInstance().showError(
						context.getString(R.string.registrierung_sync_fehler_kurz),
						context);
			}
		}
	}

	/* controller */

	public void init() {
		animationEnded = true;
		// Makes onPrepareOptionsMenu run again so the save action becomes visible.
		getActivity().supportInvalidateOptionsMenu();

		// Focuses the first field of the form; the view must already exist.
		editTextFirstname.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
			    Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editTextFirstname, InputMethodManager.SHOW_IMPLICIT);
	}

	private void doRegister() {

		// Checks run in a fixed order, and the first failure shows its message and stops; because
		// the password policy is checked before the repeat field, a weak password is reported even
		// when the repeat is empty. When all checks pass, the username is trimmed, the password
		// and names are sent as typed, and currentCountry is upper-cased with the neutral locale.
		if (TextUtils.isEmpty(editTextFirstname.getText()))
			AlertDialogFactory.getInstance().showError(
					R.string.registrierung_pflichtfeld_vorname, getContext());
		else if (TextUtils.isEmpty(editTextLastname.getText()))
			AlertDialogFactory.getInstance().showError(
					R.string.registrierung_pflichtfeld_nachname, getContext());
		else if (TextUtils.isEmpty(editTextUsername.getText()))
			AlertDialogFactory.getInstance().showError(
					R.string.registrierung_pflichtfeld_email, getContext());
		else if (TextUtils.isEmpty(editTextPassword.getText()))
			AlertDialogFactory.getInstance().showError(
					R.string.registrierung_pflichtfeld_passwort, getContext());
		else if (!Util.getInstance().checkPassword(editTextPassword.getText().toString()))
			AlertDialogFactory.getInstance().showError(
					R.string.registration_password_policy, getContext());
		else if (TextUtils.isEmpty(editTextPasswordRepeat.getText()))
			AlertDialogFactory.getInstance().showError(
					R.string.registrierung_pflichtfeld_passwort_wiederholung,
					getContext());
		else if (!editTextPassword
				.getText()
				.toString()
				.equals(editTextPasswordRepeat.getText().toString()))
			AlertDialogFactory
					.getInstance()
					.showError(
							R.string.registrierung_passwort_keine_uebereinstimmung,
							getContext());
		else
			// execution
			new RegisterTask(editTextUsername.getText().toString().trim(),
					editTextPassword.getText().toString(), editTextFirstname
							.getText().toString(), editTextLastname.getText()
							.toString(), currentCountry.toUpperCase(Constants.NEUTRAL_LOCALE)).execute();
	}

	private void moveForward() {
		// Starts the wizard without finishing the hosting activity.
		Intent intent = new Intent(getContext(), WizardActivity.class);
		startActivity(intent);
	}

	/**
	 * Returns the hosting activity, used by all task callbacks and dialogs.
	 */
	public Context getContext() {
		return getActivity();
	}
}
