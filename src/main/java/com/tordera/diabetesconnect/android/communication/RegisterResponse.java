/*
 * Holds the create-account object parsed from the registration reply, with device and account
 * parts; it stays null until processResponse sets it.
 */
package com.tordera.diabetesconnect.android.communication;

import com.tordera.diabetesconnect.android.communication.vo.VOCreateUserAccount;

public class RegisterResponse extends AbstractResponse {
	private VOCreateUserAccount voCreateUserAccount;

	public VOCreateUserAccount getVoCreateUserAccount() {
		return voCreateUserAccount;
	}

	public void setVoCreateUserAccount(VOCreateUserAccount voCreateUserAccount) {
		this.voCreateUserAccount = voCreateUserAccount;
	}
}
