/*
 * Fetches the user account from the useraccount path with this device's id and returns it in the
 * response. processResponse parses the body as a single VOUserAccount and stores it with
 * setVoUserAccount. Nothing is written to the database, and afterCommitSuccess is empty.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tordera.diabetesconnect.android.communication.vo.VOUserAccount;

import java.io.InputStream;

public class GetUserAccountLogic extends AbstractGetLogic<GetUserAccountResponse> {

    public GetUserAccountLogic(final Context context) {
        super(context);
    }

    @Override
    protected GetUserAccountResponse createResponseObject() {
        return new GetUserAccountResponse();
    }

    @Override
    protected String getUrl() {
        final Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        builder.appendPath("useraccount");
        appendDeviceId(builder);
        return builder.build().toString();
    }

    @Override
    protected void processResponse(final InputStream inputStream, final SQLiteDatabase db) throws Exception {
        // The parsed account is passed through as is, without further processing.
        res.setVoUserAccount(streamToObject(inputStream, VOUserAccount.class));
    }

    @Override
    protected void afterCommitSuccess() throws Exception {
    }

}
