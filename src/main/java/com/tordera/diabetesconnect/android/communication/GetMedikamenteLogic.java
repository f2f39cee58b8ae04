/*
 * Downloads Medikament records changed since the stored sync marker and merges them into the local
 * "medikament" table. getUrl adds the stored lastSync value, processResponse upserts every element
 * of "list" by server id and records "currentSync", and afterCommitSuccess saves that marker for
 * the next request and notifies observers. The marker lives in an instance field, so
 * processResponse must run before afterCommitSuccess on the same object.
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
import com.tordera.diabetesconnect.android.communication.vo.VOMedikament;
import com.tordera.diabetesconnect.android.preferences.LastSyncGetMedikamente;
import com.tordera.diabetesconnect.android.provider.AbstractEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableUserDefinableEntity;
import com.tordera.diabetesconnect.android.provider.Medikament;
import com.tordera.diabetesconnect.android.provider.ViewTagebuch;

import java.io.IOException;
import java.io.InputStream;

public class GetMedikamenteLogic extends AbstractGetLogic<GetMedikamenteResponse> {
    private final String LOG_TAG = getClass().getSimpleName();

    public GetMedikamenteLogic(Context context) {
        super(context);
    }

    @Override
    protected GetMedikamenteResponse createResponseObject() {
        return new GetMedikamenteResponse();
    }

    @Override
    protected String getUrl() {
        Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        builder.appendPath("medikamente");

        appendDeviceId(builder);

        Long lastSync = LastSyncGetMedikamente.getInstance().get(context);
        // If nothing has been stored yet, the URL is built without a lastSync parameter.
        if (lastSync != null) {
            builder.appendQueryParameter("lastSync", Long.toString(lastSync));
        }

        return builder.build().toString();
    }

    /**
     * Captured during parsing and persisted after commit; remains null if the body omits
     * currentSync.
     */
    private Long currentSync;

    @Override
    protected void processResponse(InputStream inputStream, SQLiteDatabase db) throws Exception {
        MappingJsonFactory f = new MappingJsonFactory();
        JsonParser jp = f.createJsonParser(inputStream);
        // Consumes the top-level START_OBJECT; each loop step is then on a field name, and the
        // nextToken below moves onto its value.
        jp.nextToken();

        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jp.getCurrentName();
            jp.nextToken();

            if ("currentSync".equals(fieldname)) {
                // For {"currentSync":1234,"list":[...]} this stores 1234.
                currentSync = jp.getLongValue();
            } else if ("list".equals(fieldname)) {

                // Each step lands on an element's START_OBJECT; readValueAs reads it through
                // END_OBJECT so the loop meets the next element or END_ARRAY.
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    VOMedikament vo = jp.readValueAs(VOMedikament.class);
                    readMedikament(vo, db);
                }
            } else {
                // Any other field is skipped with its nested content, so the outer loop stays
                // aligned on field names.
                jp.skipChildren();
            }
        }

        jp.close();
    }

    @Override
    protected void afterCommitSuccess() throws Exception {
        // Saves the marker captured while parsing so the next getUrl sends it as lastSync.
        LastSyncGetMedikamente.getInstance().set(context, currentSync);

        // Both the ViewTagebuch and Medikament URIs are notified so observers of either requery.
        context.getContentResolver().notifyChange(ViewTagebuch.CONTENT_URI, null);
        context.getContentResolver().notifyChange(Medikament.CONTENT_URI, null);
    }

    /**
     * Upserts by server id: an existing row is updated through the shared helper with the record's
     * client-modified time, otherwise dirty properties are set and the row is inserted.
     * insertOrThrow raises SQLException instead of returning -1, and the cursor is closed in
     * finally either way.
     */
    private void readMedikament(VOMedikament vo, SQLiteDatabase db) throws IOException {
        ContentValues cv = vo.toContentValues();

        Cursor cursor = AbstractSyncableEntity.findByIdServer(db, "medikament", vo.getIdServer());

        try {
            if (cursor.moveToFirst()) {
                Log.d(LOG_TAG, String.format("UPDATE Medikament"));

                long id = AbstractEntity.getId(cursor);
                AbstractSyncableUserDefinableEntity.update("medikament", cv, id, vo.getClientModifiedUtcMillis(), db);
            } else {
                Log.d(LOG_TAG, String.format("INSERT Medikament"));

                AbstractSyncableEntity.setDirtyPropertiesOnCreateIncoming(cv);
                db.insertOrThrow("medikament", null, cv);
            }
        } finally {
            cursor.close();
        }
    }
}
