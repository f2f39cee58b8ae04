/*
 * Carries the user account object returned after an account change; it stays null until
 * processResponse sets it.
 */
package com.tordera.diabetesconnect.android.communication;

import com.tordera.diabetesconnect.android.communication.vo.VOUserAccount;

public class PostUserAccountResponse extends AbstractResponse {
	private VOUserAccount voUserAccount;

	public VOUserAccount getVoUserAccount() {
		return voUserAccount;
	}

	public void setVoUserAccount(VOUserAccount voUserAccount) {
		this.voUserAccount = voUserAccount;
	}
	
}
