/*
 * Carries the account parsed by GetUserAccountLogic; the field stays null until that parse sets
 * it.
 */
package com.tordera.diabetesconnect.android.communication;

import com.tordera.diabetesconnect.android.communication.vo.VOUserAccount;

public class GetUserAccountResponse extends AbstractResponse {
    private VOUserAccount voUserAccount;

    public VOUserAccount getVoUserAccount() {
        return voUserAccount;
    }

    public void setVoUserAccount(VOUserAccount voUserAccount) {
        this.voUserAccount = voUserAccount;
    }

}
