/*
 * Downloads the user's settings and writes the weight unit, with its modification time, into the
 * app preferences. The work happens in the stream-only processResponse. The database variant
 * returns at once and afterCommitSuccess is empty, so no table is touched and no sync marker is
 * saved. The request's lastSync comes from the insulin download's store.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.tordera.diabetesconnect.android.communication.vo.VOUserSettings;
import com.tordera.diabetesconnect.android.preferences.GewichtEinheit;
import com.tordera.diabetesconnect.android.preferences.LastSyncGetInsuline;

import java.io.InputStream;

public class GetEinstellungenLogic extends AbstractGetLogic<GetEinstellungenResponse> {
	
	private final String LOG_TAG = getClass().getSimpleName();

	public GetEinstellungenLogic(Context context) {
		super(context);
	}

	@Override
	protected GetEinstellungenResponse createResponseObject() {
		return new GetEinstellungenResponse();
	}

	@Override
	protected String getUrl() {
		Uri.Builder uriBuilder = Uri.parse(getBaseUrl()).buildUpon();
		uriBuilder.appendPath("settings");
		// Geraet ID anhaengen
		appendDeviceId(uriBuilder);
		// eventuelle letzte Synchronisation als Parameter anhaengen
		Long lastSync = LastSyncGetInsuline.getInstance().get(context);
		if (lastSync != null) {
			uriBuilder.appendQueryParameter("lastSync", Long.toString(lastSync));
		}
		return uriBuilder.build().toString();
	}

	@Override
	protected void processResponse(InputStream inputStream,	SQLiteDatabase db) {
		return;
	}

	@Override
	protected void processResponse(InputStream inputStream) throws Exception {
		MappingJsonFactory f = new MappingJsonFactory();
		JsonParser jp = f.createJsonParser(inputStream);
		jp.nextToken(); // wird auf JsonToken.START_OBJECT gesetzt
		// The clock starts once the parser is on START_OBJECT. The next step moves to the first
		// field name, from which readValueAs binds the rest of the top-level object to
		// VOUserSettings, so the log shows binding time only.
		long parseStart = System.currentTimeMillis();
		jp.nextToken();
		VOUserSettings vo = jp.readValueAs(VOUserSettings.class);
		jp.close();
		long parseEnd = System.currentTimeMillis();
		Log.d(LOG_TAG, String.format("parsing (Einstellungen)    took %10d ms", (parseEnd - parseStart)));
		
		//Einstellungen sichern
		GewichtEinheit.getInstance().set(context, vo.getGewichtEinheit(), vo.getGewichtEinheitModifiedUtcMillis());
	}

	/**
	 * Settings are already saved during parsing, so nothing is left to do after the commit.
	 */
	@Override
	protected void afterCommitSuccess() throws Exception {
	}
	
}
