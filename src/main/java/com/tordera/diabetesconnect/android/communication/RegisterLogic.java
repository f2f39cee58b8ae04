/*
 * Creates a new user account on the server at useraccount/register. The database-taking request
 * and response methods return null and do nothing, and the parameterless overloads do the work.
 * The request wraps device data from Util.getVoDevice and a user account filled from the
 * constructor arguments into one create-account value object, serialized as JSON. The response is
 * parsed back into that same value object type and stored on the response. getCredentials returns
 * null, and all input comes from the final fields set in the constructor.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.communication.vo.VOCreateUserAccount;
import com.tordera.diabetesconnect.android.communication.vo.VOUserAccount;

import java.io.InputStream;

import org.apache.commons.httpclient.Credentials;

public class RegisterLogic extends AbstractPostLogic<RegisterResponse> {

	private final String username;
	/**
	 * The value is put into the password field unchanged, so callers must pass the already hashed
	 * form the name describes.
	 */
	private final String passwordMD5;
	private final String vorname;
	private final String nachname;
	/**
	 * The country goes into the account's country field as given; no check happens here.
	 */
	private final String land;
		
	public RegisterLogic(Context context, String username, String passwordMD5,
			String vorname, String nachname, String land) {
		super(context);
		this.username = username;
		this.passwordMD5 = passwordMD5;
		this.vorname = vorname;
		this.nachname = nachname;
		this.land = land;
	}
	
	@Override
	protected RegisterResponse createResponseObject() {
		return new RegisterResponse();
	}

	@Override
	protected String getUrl() {
		Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
		builder.appendPath("useraccount").appendPath("register");
		return builder.build().toString();
	}

	@Override
	protected String getRequestContent(SQLiteDatabase db) throws Exception {
		// TODO: diese Methode wird derzeit nicht genutzt, überlegen, ob die abstrakte Klasse angepasst werden soll
		return null;
	}

	@Override
	protected void processResponse(InputStream inputStream, SQLiteDatabase db)
			throws Exception {
		// TODO: diese Methode wird derzeit nicht genutzt, überlegen, ob die abstrakte Klasse angepasst werden soll		
	}

	@Override
	protected Credentials getCredentials() {
		// Fuer Register werden keine Credentials benoetigt
		return null;
	}

	@Override
	protected String getRequestContent() throws Exception {
		VOCreateUserAccount voCreateUserAccount = new VOCreateUserAccount();
		// Device data and account data go into one body, so the server receives both in a single
		// registration call.
		voCreateUserAccount.setVoDevice(Util.getVoDevice(context));
		
		VOUserAccount voUserAccount = new VOUserAccount();
		voUserAccount.setUsername(username);
		voUserAccount.setPassword(passwordMD5);
		voUserAccount.setVorname(vorname);
		voUserAccount.setNachname(nachname);
		voUserAccount.setCountry(land);
		
		voCreateUserAccount.setVoUserAccount(voUserAccount);
		
		return ObjectMapperFactory.getInstance().writeValueAsString(voCreateUserAccount);
	}

	@Override
	protected void processResponse(InputStream inputStream) throws Exception {
		// The whole create-account object is stored, so the caller can read back both device and
		// account parts as the server returned them.
		res.setVoCreateUserAccount(streamToObject(inputStream, VOCreateUserAccount.class));
	}

}
