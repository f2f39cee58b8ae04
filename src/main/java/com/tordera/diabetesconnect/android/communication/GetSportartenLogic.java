/*
 * Pulls sportart rows changed since the stored sync time and writes them into the local sportart
 * table, matching rows by server id. processResponse streams the JSON object, reads currentSync,
 * passes each "list" element to readSportart and skips any other field. No delete list is handled
 * here. afterCommitSuccess saves currentSync as the next sync point and notifies observers of both
 * the ViewTagebuch and Sportart URIs.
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
import com.tordera.diabetesconnect.android.communication.vo.VOSportart;
import com.tordera.diabetesconnect.android.preferences.LastSyncGetSportarten;
import com.tordera.diabetesconnect.android.provider.AbstractEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableUserDefinableEntity;
import com.tordera.diabetesconnect.android.provider.Sportart;
import com.tordera.diabetesconnect.android.provider.ViewTagebuch;

import java.io.IOException;
import java.io.InputStream;

public class GetSportartenLogic extends AbstractGetLogic<GetSportartenResponse> {

    private final String LOG_TAG = this.getClass().getSimpleName();
    /**
     * Holds the response's currentSync until afterCommitSuccess stores it; assigned only when that
     * field is present.
     */
    private Long currentSync;

    public GetSportartenLogic(Context context) {
        super(context);
    }

    @Override
    protected GetSportartenResponse createResponseObject() {
        return new GetSportartenResponse();
    }

    @Override
    protected String getUrl() {
        Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        builder.appendPath("sportarten");
        appendDeviceId(builder);
        // lastSync is appended only when a previous sync time is stored.
        Long lastSync = LastSyncGetSportarten.getInstance().get(context);
        if (lastSync != null) {
            builder.appendQueryParameter("lastSync", Long.toString(lastSync));
        }
        return builder.build().toString();
    }

    @Override
    protected void processResponse(final InputStream inputStream, final SQLiteDatabase db) throws Exception {

        {
            MappingJsonFactory f = new MappingJsonFactory();
            JsonParser jp = f.createJsonParser(inputStream);

            // Steps onto the opening START_OBJECT; each loop pass then reads one field name.
            jp.nextToken();
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = jp.getCurrentName();
                // Moves from the field name to its value token before dispatching on the name.
                jp.nextToken();
                if ("currentSync".equals(fieldname)) {
                    currentSync = jp.getLongValue();
                } else if ("list".equals(fieldname)) { // contains an array of objects
                    // readValueAs consumes a whole element, so the next nextToken reaches the next
                    // element or END_ARRAY.
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        VOSportart vo = jp.readValueAs(VOSportart.class);
                        readSportart(vo, db);
                    }
                } else {
                    // ignore this field
                    jp.skipChildren();
                }
            }

            jp.close();
        }
    }

    @Override
    protected void afterCommitSuccess() throws Exception {
        // The sync point advances only here, so a run that does not reach this method repeats the
        // same range next time.
        LastSyncGetSportarten.getInstance().set(context, currentSync);
        // Both URIs are notified so observers of either one reload.
        context.getContentResolver().notifyChange(ViewTagebuch.CONTENT_URI, null);
        context.getContentResolver().notifyChange(Sportart.CONTENT_URI, null);

    }

    private void readSportart(VOSportart vo, SQLiteDatabase db) throws IOException {
        ContentValues cv = vo.toContentValues();
        // A row found by server id means update; none means insert.
        Cursor cursor = AbstractSyncableEntity.findByIdServer(db, "sportart", vo.getIdServer());

        try {
            if (cursor.moveToFirst()) {
                Log.d(LOG_TAG, String.format("UPDATE Sportart"));
                long id = AbstractEntity.getId(cursor);
                // Updates by the local id, passing the client modification time from the server
                // value.
                AbstractSyncableUserDefinableEntity.update("sportart", cv, id, vo.getClientModifiedUtcMillis(), db);
            } else {
                Log.d(LOG_TAG, String.format("INSERT Sportart"));
                AbstractSyncableEntity.setDirtyPropertiesOnCreateIncoming(cv);
                // insertOrThrow throws on failure, which aborts the parse.
                db.insertOrThrow("sportart", null, cv);
            }
        } finally {
            // Closed in finally so the cursor is released even when the write throws.
            cursor.close();
        }

    }
}
