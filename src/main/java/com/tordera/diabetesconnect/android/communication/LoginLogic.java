/*
 * Only the overloads without a database argument do work here. getRequestContent() serializes
 * Util.getVoDevice with the shared mapper, getCredentials supplies the username and password given
 * at construction, and processResponse(InputStream) stores the parsed reply in the response. The
 * database overloads return null or do nothing.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.communication.vo.VODevice;

import java.io.InputStream;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;

/**
 * LoginLogic is a POST request that sends the {@link VODevice} of this device
 * with the given user credentials and reads the returned {@link VODevice}.
 */
public class LoginLogic extends AbstractPostLogic<LoginResponse> {

    private final String username;
    private final String password;

    public LoginLogic(Context context, String username, String password) {
        super(context);
        this.username = username;
        this.password = password;
    }

    @Override
    protected LoginResponse createResponseObject() {
        return new LoginResponse();
    }

    @Override
    protected String getUrl() {
        // Only the device path is used; no device id is appended, unlike the GET requests.
        final Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        builder.appendPath("device");
        return builder.build().toString();
    }

    @Override
    protected String getRequestContent(SQLiteDatabase db) throws Exception {
        return null;
    }

    @Override
    protected void processResponse(InputStream inputStream, SQLiteDatabase db) throws Exception {

    }

    @Override
    protected Credentials getCredentials() {
        // Builds new credentials from the constructor values on each call.
        return new UsernamePasswordCredentials(username, password);
    }

    @Override
    protected String getRequestContent() throws Exception {
        // Uses the shared mapper, so the device JSON lists its properties in alphabetical order.
        return ObjectMapperFactory.getInstance().writeValueAsString(
                Util.getVoDevice(this.context));
    }

    @Override
    protected void processResponse(InputStream inputStream) throws Exception {
        res.setVoDevice(streamToObject(inputStream, VODevice.class));
    }
}
