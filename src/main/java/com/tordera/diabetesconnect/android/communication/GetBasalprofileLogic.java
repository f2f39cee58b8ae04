/*
 * Pulls basal profile changes made since the last stored sync and merges them into the local
 * basalprofil table. The base class drives the calls: getUrl builds the request, processResponse
 * reads the body into the given database, and afterCommitSuccess runs afterwards. The currentSync
 * field carries the server's marker from parsing to afterCommitSuccess, which saves it as the next
 * lastSync and notifies observers of Basalprofil.CONTENT_URI. Each profile object is inserted or
 * updated by server id with its hourly values and their sum, and each id in listDeleted removes
 * the matching local row.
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
import com.tordera.diabetesconnect.android.communication.vo.VOBasalprofil;
import com.tordera.diabetesconnect.android.communication.vo.VOBasalprofilWert;
import com.tordera.diabetesconnect.android.preferences.LastSyncGetBasalprofile;
import com.tordera.diabetesconnect.android.provider.AbstractEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableUserDefinableEntity;
import com.tordera.diabetesconnect.android.provider.Basalprofil;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

public class GetBasalprofileLogic extends AbstractGetLogic<GetBasalprofileResponse> {
	
	private final String LOG_TAG = getClass().getSimpleName();
	
	/**
	 * Null until a currentSync field is parsed; if the response lacks one, afterCommitSuccess
	 * passes null to the store.
	 */
	private Long currentSync;
	
	public GetBasalprofileLogic(Context context) {
		super(context);
	}

	@Override
	protected GetBasalprofileResponse createResponseObject() {
		return new GetBasalprofileResponse();
	}

	@Override
	protected String getUrl() {
		Uri.Builder uriBuilder = Uri.parse(getBaseUrl()).buildUpon();
		uriBuilder.appendPath("basalprofile");
		// Geraet ID anhaengen
		appendDeviceId(uriBuilder);
		// eventuelle letzte Synchronisation als Parameter anhaengen
		Long lastSync = LastSyncGetBasalprofile.getInstance().get(context);
		// Without a stored timestamp the parameter is left off, so the request carries no lastSync
		// filter.
		if (lastSync != null) {
			uriBuilder.appendQueryParameter("lastSync", Long.toString(lastSync));
		}
		return uriBuilder.build().toString();
	}

	@Override
	protected void processResponse(InputStream inputStream, SQLiteDatabase db) throws Exception {
		MappingJsonFactory f = new MappingJsonFactory();
		JsonParser jp = f.createJsonParser(inputStream);
		jp.nextToken(); // wird auf JsonToken.START_OBJECT gesetzt
		// Each pass stops on a field name, reads it, then steps onto its value. Fields may come in
		// any order, and unknown ones are passed over, with skipChildren jumping past a nested
		// object or array.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			jp.nextToken();
			if ("currentSync".equals(fieldname)) {
				currentSync = jp.getLongValue();
			} else if ("list".equals(fieldname)) { // Array von VOBasalprofil
				// each token is now a START_OBJECT (since we have a sequence of JSON objects as Java Objects)
				while (jp.nextToken() != JsonToken.END_ARRAY){
					// readValueAs consumes the whole object and leaves the parser on its
					// END_OBJECT, so the next nextToken gives the following object or END_ARRAY.
					VOBasalprofil vo = jp.readValueAs(VOBasalprofil.class);
					readBasalprofil(vo, db);
				}
			} else if ("listDeleted".equals(fieldname)) { // Array von IDs
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					long serverId = jp.getLongValue();
					deleteBasalProfile(serverId, db);
				}
			} else {
				jp.skipChildren();
			}
		}
		jp.close();
	}
	
	@Override
	protected void afterCommitSuccess() throws Exception {
		// Zeitpunkt fuer die letzte Synchronisation speichern
		LastSyncGetBasalprofile.getInstance().set(context, currentSync);
		// Benachrichtigungen fuehren dazu, dass sich die Inhalte der Cursor automatisch aktualisieren
		context.getContentResolver().notifyChange(Basalprofil.CONTENT_URI, null);
	}

	/**
	 * Builds one row: each hourly value goes into the column getHourColumn picks for its index,
	 * and insulinmenge holds the sum, e.g. values 0.5, 0.75 and 1.0 give 2.25. toPlainString keeps
	 * exponent notation out of the stored text, so 1E+1 is saved as "10".
	 */
	private void readBasalprofil(VOBasalprofil vo, SQLiteDatabase db) throws IOException {
		ContentValues cv = vo.toContentValues();
		
		// Summe Insulinmenge berechnen
		BigDecimal summeInsulinMenge = BigDecimal.ZERO;
		for (VOBasalprofilWert wert : vo.getListBasalprofilWerte()) {
			summeInsulinMenge = summeInsulinMenge.add(wert.getWert());
			// Wert ebenfalls schon abspeichern
			cv.put(Basalprofil.getHourColumn(wert.getIndex().intValue()), wert.getWert().toPlainString());
		}
		cv.put("insulinmenge", summeInsulinMenge.floatValue());
		// Anpassen des Names
		cv.put("name", vo.getName());
		
		if (vo.getClientDeletedUtcMillis() != null) {
			cv.put("client_deleted_utc_millis", vo.getClientDeletedUtcMillis());
		}
		// Upsert by server id: an existing row goes through the user-definable update together
		// with the client modified time, while a new one gets the incoming dirty flags and is
		// inserted. insertOrThrow raises on a failed insert, and the finally block still closes
		// the cursor.
		Cursor cursor = AbstractSyncableEntity.findByIdServer(db, "basalprofil", vo.getIdServer());
		
		try {
			if (cursor.moveToFirst()) {
				Log.d(LOG_TAG, String.format("UPDATE Basalprofil"));
				long id = AbstractEntity.CursorUtil.getId(cursor);
				AbstractSyncableUserDefinableEntity.update("basalprofil", cv, id, vo.getClientModifiedUtcMillis(), db);
			} else {
				Log.d(LOG_TAG, String.format("INSERT Basalprofil"));
				AbstractSyncableEntity.setDirtyPropertiesOnCreateIncoming(cv);
				db.insertOrThrow("basalprofil", null, cv);
			}
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * An id with no local match is ignored; otherwise the first matching row is deleted by its
	 * local _id.
	 */
	private void deleteBasalProfile(long idServer, SQLiteDatabase db) {
		Cursor c = Basalprofil.findByIdServer(db, "basalprofil", idServer);
		if (c.moveToNext()) {
			long id = Basalprofil.getId(c);
			db.delete("basalprofil", String.format("%s=?", "_id"), new String[]{Long.toString(id)});
		}
		c.close();
	}

}
