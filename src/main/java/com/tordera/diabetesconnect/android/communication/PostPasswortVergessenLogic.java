/*
 * Sends a forgotten-password request for one email address. The URL is the base URL followed by
 * useraccount/passwortvergessen, and the body is JSON holding the email and the device's default
 * locale. The response body is never read, and getCredentials returns null instead of the login
 * data.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tordera.diabetesconnect.android.communication.vo.VOPostPasswortVergessen;

import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.httpclient.Credentials;

public class PostPasswortVergessenLogic extends AbstractPostLogic<PostPasswortVergessenResponse> {
	private final String email;
	
	public PostPasswortVergessenLogic(Context context, String email) {
		super(context);
		this.email = email;
	}

	@Override
	protected PostPasswortVergessenResponse createResponseObject() {
		return new PostPasswortVergessenResponse();
	}

	@Override
	protected String getUrl() {
		Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
		builder.appendPath("useraccount");
		builder.appendPath("passwortvergessen");
		return builder.build().toString();
	}

	@Override
	protected String getRequestContent(SQLiteDatabase db) throws Exception {
		VOPostPasswortVergessen vo = new VOPostPasswortVergessen();
		vo.setEmail(email);
		// Locale.toString gives forms such as de_DE or en, so the server sees the language and
		// region the device is currently set to.
		vo.setLocale(Locale.getDefault().toString());
		return ObjectMapperFactory.getInstance().writeValueAsString(vo);
	}

	@Override
	protected void processResponse(InputStream inputStream, SQLiteDatabase db)
			throws Exception {		
	}

	@Override
	protected Credentials getCredentials() {
		return null;
	}

}
