/*
 * Downloads insulin records changed since the stored sync marker and merges them into the local
 * "insulin" table. getUrl adds the stored lastSync value, processResponse upserts each listed
 * record by server id and captures the server's currentSync, and afterCommitSuccess saves that
 * value for the next request and notifies content observers. currentSync is shared state between
 * parsing and the commit hook, so processResponse must run before afterCommitSuccess on the same
 * instance.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.tordera.diabetesconnect.android.communication.vo.VOInsulin;
import com.tordera.diabetesconnect.android.preferences.LastSyncGetInsuline;
import com.tordera.diabetesconnect.android.provider.AbstractEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableUserDefinableEntity;
import com.tordera.diabetesconnect.android.provider.Insulin;
import com.tordera.diabetesconnect.android.provider.ViewTagebuch;

import java.io.IOException;
import java.io.InputStream;

public class GetInsulineLogic extends AbstractGetLogic<GetInsulineResponse> {
    private final String LOG_TAG = getClass().getSimpleName();

    public GetInsulineLogic(Context context) {
        super(context);
    }

    @Override
    protected GetInsulineResponse createResponseObject() {
        return new GetInsulineResponse();
    }

    @Override
    protected String getUrl() {
        Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        builder.appendPath("insuline");

        appendDeviceId(builder);

        Long lastSync = LastSyncGetInsuline.getInstance().get(context);
        // Without a stored marker the URL carries no lastSync parameter.
        if (lastSync != null) {
            builder.appendQueryParameter("lastSync", Long.toString(lastSync));
        }

        return builder.build().toString();
    }

    /**
     * Set during parsing and persisted in afterCommitSuccess; stays null if the body has no
     * currentSync field.
     */
    private Long currentSync;

    @Override
    protected void processResponse(InputStream inputStream, SQLiteDatabase db) throws Exception {
        MappingJsonFactory f = new MappingJsonFactory();
        JsonParser jp = f.createJsonParser(inputStream);
        // Consumes the top-level START_OBJECT; each outer loop step then sits on a FIELD_NAME and
        // the nextToken below moves onto its value.
        jp.nextToken();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jp.getCurrentName();
            jp.nextToken();

            if ("currentSync".equals(fieldname)) {
                // For a body like {"currentSync":1234,"list":[...]} this stores 1234.
                currentSync = jp.getLongValue();
            } else if ("list".equals(fieldname)) {

                // Each step lands on an element's START_OBJECT; readValueAs consumes it through
                // END_OBJECT so the next step sees the following element or END_ARRAY.
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    VOInsulin vo = jp.readValueAs(VOInsulin.class);
                    readInsulin(vo, db);
                }
            } else {
                // Unknown fields are skipped whole, including nested objects or arrays, so the
                // outer loop resumes at the next field name.
                jp.skipChildren();
            }
        }

        jp.close();
    }

    @Override
    protected void afterCommitSuccess() throws Exception {
        // Stores the value captured in processResponse, so the next getUrl sends it as lastSync.
        LastSyncGetInsuline.getInstance().set(context, currentSync);

        // Both the ViewTagebuch and insulin URIs are notified so observers of either requery.
        context.getContentResolver().notifyChange(ViewTagebuch.CONTENT_URI, null);
        context.getContentResolver().notifyChange(Insulin.CONTENT_URI, null);
    }

    /**
     * Upserts by server id: an existing row is updated through the shared helper with the record's
     * client-modified time, otherwise the values get their dirty properties set and are inserted.
     * insertOrThrow raises SQLException instead of returning -1, and the cursor is closed in
     * finally either way.
     */
    private void readInsulin(VOInsulin vo, SQLiteDatabase db) throws IOException {
        ContentValues cv = vo.toContentValues();

        Cursor cursor = AbstractSyncableEntity.findByIdServer(db, "insulin", vo.getIdServer());

        try {
            if (cursor.moveToFirst()) {
                Log.d(LOG_TAG, String.format("UPDATE Insulin"));

                long id = AbstractEntity.getId(cursor);
                AbstractSyncableUserDefinableEntity.update("insulin", cv, id, vo.getClientModifiedUtcMillis(), db);
            } else {
                Log.d(LOG_TAG, String.format("INSERT Insulin"));

                AbstractSyncableEntity.setDirtyPropertiesOnCreateIncoming(cv);
                db.insertOrThrow("insulin", null, cv);
            }
        } finally {
            cursor.close();
        }
    }
}
