/*
 * Posts a change to the user account to the base URL followed by useraccount. The constructor
 * fixes one change mode, and callers set the matching new values through the setters before the
 * request is built. The JSON body always carries the device id. In USERNAME mode it adds the new
 * username and the currently stored password. In PASSWORD mode it adds only the new password. In
 * STAMMDATEN mode it adds first name, last name, diabetes type and gender. Values never set stay
 * null in the body. The returned account object is parsed and placed on the response for the
 * caller.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tordera.diabetesconnect.android.communication.vo.VOUserAccount;
import com.tordera.diabetesconnect.android.preferences.DiabetesConnectDeviceId;
import com.tordera.diabetesconnect.android.preferences.Password;

import java.io.InputStream;

public class PostUserAccountLogic extends AbstractPostLogic<PostUserAccountResponse> {

	/**
	 * This fixes which new values are sent; setters for other modes have no effect on the request.
	 */
	private final ChangeMode mode;
	
	public static enum ChangeMode {
		STAMMDATEN, USERNAME, PASSWORD
	}
	
	// Neue Werte wie neuer Username o.Ä.
	private String newUsername;
	private String newPassword;
	private String newFirstname;
	private String newLastname;
	private Integer newGeschlecht;
	private Integer newDiabetesTyp;
	
	public PostUserAccountLogic(Context context, ChangeMode mode) {
		super(context);
		this.mode = mode;
	}

	@Override
	protected PostUserAccountResponse createResponseObject() {
		return new PostUserAccountResponse();
	}

	@Override
	protected String getUrl() {
		Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
		builder.appendPath("useraccount");
		return builder.build().toString();
	}

	@Override
	protected String getRequestContent(SQLiteDatabase db) throws Exception {
		VOUserAccount vo = new VOUserAccount();
		vo.setDeviceId(DiabetesConnectDeviceId.getInstance().get(context));
		
		// A null mode makes this switch throw NullPointerException, because switching on an enum
		// dereferences it.
		switch (mode) {
		case USERNAME:
			vo.setUsername(newUsername);
			// A username change sends the stored password along with the new name, so the password
			// preference must already be filled.
			vo.setPassword(Password.getInstance().get(context));
			break;
		case PASSWORD:
			vo.setPassword(newPassword);
			break;
		case STAMMDATEN:
			vo.setVorname(newFirstname);
			vo.setNachname(newLastname);
			vo.setDiabetesTyp(newDiabetesTyp);
			vo.setGeschlecht(newGeschlecht);
			break;
		}
		
		
		return ObjectMapperFactory.getInstance().writeValueAsString(vo);
	}

	@Override
	protected void processResponse(InputStream inputStream, SQLiteDatabase db)
			throws Exception {
		// res is the response object from the base class; only the parsed account is kept, and the
		// body is not checked here.
		res.setVoUserAccount(streamToObject(inputStream, VOUserAccount.class));
	}

	public void setNewUsername(String newUsername) {
		this.newUsername = newUsername;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public void setNewFirstname(String newFirstname) {
		this.newFirstname = newFirstname;
	}

	public void setNewLastname(String newLastname) {
		this.newLastname = newLastname;
	}

	public void setNewGeschlecht(Integer newGeschlecht) {
		this.newGeschlecht = newGeschlecht;
	}

	public void setNewDiabetesTyp(Integer newDiabetesTyp) {
		this.newDiabetesTyp = newDiabetesTyp;
	}
}
