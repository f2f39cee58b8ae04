package com.tordera.diabetesconnect.android;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tordera.diabetesconnect.android.communication.RegisterLogic;
import com.tordera.diabetesconnect.android.preferences.DiabetesConnectDeviceId;
import com.tordera.diabetesconnect.android.preferences.Password;
import com.tordera.diabetesconnect.android.preferences.Username;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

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

    /** The stand-in's answer to a GET of rest-api/path, asked as that account. */
    public static JsonNode fromServer(String path, String username, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/rest-api/" + path).openConnection();
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
        return new ObjectMapper().readTree(c.getInputStream());
    }
}
