package com.tordera.diabetesconnect.android;

import android.content.Context;

import com.tordera.diabetesconnect.android.communication.RegisterLogic;
import com.tordera.diabetesconnect.android.preferences.DiabetesConnectDeviceId;
import com.tordera.diabetesconnect.android.preferences.Password;
import com.tordera.diabetesconnect.android.preferences.Username;

/** An account on the running server stand-in, registered through the app's RegisterLogic. */
public final class TestAccount {

    private TestAccount() {
    }

    /** Registers the account and keeps its credentials and device as the app keeps a login. */
    public static void register(Context context, String username, String password) throws Exception {
        DiabetesConnectDeviceId.getInstance().set(context, new RegisterLogic(context, username, password, "Anna",
                "Muster", "DE").run().getVoCreateUserAccount().getVoDevice().getDeviceId());
        Username.getInstance().set(context, username);
        Password.getInstance().set(context, password);
    }
}
