/*
 * Downloads diary entries changed since the last stored sync and merges them, with their
 * medication intakes, into the local eintrag and medikament_einnahme tables. As in the other list
 * downloads, getUrl adds the device id and any stored lastSync, processResponse walks the
 * top-level JSON fields, and afterCommitSuccess saves currentSync and notifies the diary view.
 * Each entry's optional sub-records are flattened into columns of its row. Server ids of labels,
 * sport types, insulins and medicines are turned into local row ids by lookup, so those rows must
 * already be stored locally, since each lookup reads the first row of its cursor.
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
import com.tordera.diabetesconnect.android.communication.vo.VOEintrag;
import com.tordera.diabetesconnect.android.communication.vo.VOEintragKennzeichnung;
import com.tordera.diabetesconnect.android.communication.vo.VOMedikamentEinnahme;
import com.tordera.diabetesconnect.android.preferences.LastSyncGetEintraege;
import com.tordera.diabetesconnect.android.provider.AbstractEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableUserDefinableEntity;
import com.tordera.diabetesconnect.android.provider.Eintrag;
import com.tordera.diabetesconnect.android.provider.Kennzeichnung;
import com.tordera.diabetesconnect.android.provider.MedikamentEinnahme;
import com.tordera.diabetesconnect.android.provider.ViewTagebuch;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GetEintraegeLogic extends AbstractGetLogic<GetEintraegeResponse> {
	
	private final String LOG_TAG = getClass().getSimpleName();
	
	/**
	 * Set from the response's currentSync field and saved by afterCommitSuccess as the next
	 * lastSync; stays null if the field never appears.
	 */
	private Long currentSync;
	
	public GetEintraegeLogic(Context context) {
		super(context);
	}

	@Override
	protected GetEintraegeResponse createResponseObject() {
		return new GetEintraegeResponse();
	}

	@Override
	protected String getUrl() {
		Uri.Builder uriBuilder = Uri.parse(getBaseUrl()).buildUpon();
		uriBuilder.appendPath("eintraege");
		// Geraet ID anhaengen
		appendDeviceId(uriBuilder);
		// eventuelle letzte Synchronisation als Parameter anhaengen
		Long lastSync = LastSyncGetEintraege.getInstance().get(context);
		if (lastSync != null) {
			uriBuilder.appendQueryParameter("lastSync", Long.toString(lastSync));
		}
		return uriBuilder.build().toString();
	}

	@Override
	protected void processResponse(InputStream inputStream,	SQLiteDatabase db) throws Exception {
		MappingJsonFactory f = new MappingJsonFactory();
		JsonParser jp = f.createJsonParser(inputStream);
		jp.nextToken(); // wird auf JsonToken.START_OBJECT gesetzt
		// Same field walk as the basal profile download: currentSync, list and listDeleted are
		// handled in whatever order they arrive, and the value of any other field is skipped.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			jp.nextToken();
			if ("currentSync".equals(fieldname)) {
				currentSync = jp.getLongValue();
			} else if ("list".equals(fieldname)) { // Array von VOEintrag
				// each token is now a START_OBJECT (since we have a sequence of JSON objects as Java Objects)
				while (jp.nextToken() != JsonToken.END_ARRAY){
					VOEintrag vo = jp.readValueAs(VOEintrag.class);
					readEintrag(vo, db);
				}
			} else if ("listDeleted".equals(fieldname)) { // Array von IDs
				// Each element is a bare server id; an id with no local entry only produces the
				// log line.
				while (jp.nextToken() != JsonToken.END_ARRAY) {
					long serverId = jp.getLongValue();
					deleteEintrag(serverId, db);
				}
			} else {
				jp.skipChildren();
			}
		}
		jp.close();
	}
	
	/**
	 * Notifies the diary view's URI rather than a table URI, so cursors on ViewTagebuch reload
	 * with the merged entries.
	 */
	@Override
	protected void afterCommitSuccess() throws Exception {
		// Zeitpunkt fuer die letzte Synchronisation speichern
		LastSyncGetEintraege.getInstance().set(context, currentSync);
		// Benachrichtigungen fuehren dazu, dass sich die Inhalte der Cursor automatisch aktualisieren
		context.getContentResolver().notifyChange(ViewTagebuch.CONTENT_URI, null);
	}
	
	/**
	 * Flattens the entry and its optional sub-records into the columns of one row. Each sub-record
	 * writes either its values or explicit NULLs, so an update clears any part the server dropped.
	 * For example, an entry that lost its pulse gets puls set to NULL instead of keeping the old
	 * value.
	 */
	private void readEintrag(VOEintrag voEintrag, SQLiteDatabase db) throws IOException {
		ContentValues cvEintrag = voEintrag.toContentValues();
		
		// BlutdruckMessung
		if (voEintrag.getFkBlutdruck() != null) {
			cvEintrag.put("blutdruck_diastolisch", voEintrag.getFkBlutdruck().getDiastolisch());
			cvEintrag.put("blutdruck_systolisch", voEintrag.getFkBlutdruck().getSystolisch());
		} else {
			cvEintrag.putNull("blutdruck_diastolisch");
			cvEintrag.putNull("blutdruck_systolisch");
		}
		// Blutzucker
		if (voEintrag.getFkBlutzucker() != null) {
			cvEintrag.put("blutzucker_einheit", voEintrag.getFkBlutzucker().getEinheit());
			cvEintrag.put("blutzucker_wert", voEintrag.getFkBlutzucker().getWert().floatValue());
		} else {
			cvEintrag.putNull("blutzucker_einheit");
			cvEintrag.putNull("blutzucker_wert");
		}
		// Gewicht
		if (voEintrag.getFkGewicht() != null) {
			cvEintrag.put("gewicht_einheit", voEintrag.getFkGewicht().getEinheit());
			cvEintrag.put("gewicht_wert", voEintrag.getFkGewicht().getWert().floatValue());
		} else {
			cvEintrag.putNull("gewicht_einheit");
			cvEintrag.putNull("gewicht_wert");
		}
		// Mahlzeit
		if (voEintrag.getFkMahlzeit() != null) {
			cvEintrag.put("mahlzeit_einheit", voEintrag.getFkMahlzeit().getEinheit());
			cvEintrag.put("mahlzeit_wert", voEintrag.getFkMahlzeit().getWert().floatValue());
		} else {
			cvEintrag.putNull("mahlzeit_einheit");
			cvEintrag.putNull("mahlzeit_wert");
		}
		// Puls
		if (voEintrag.getFkPuls() != null) {
			cvEintrag.put("puls", voEintrag.getFkPuls().getWert());
		} else {
			cvEintrag.putNull("puls");
		}
		// Notiz
		if (voEintrag.getFkNotiz() != null) {
			cvEintrag.put("notizen", voEintrag.getFkNotiz().getNotiz());
		} else {
			cvEintrag.putNull("notizen");
		}
		// Kennzeichnungen
		if (voEintrag.getListEintragKennzeichnungen() != null) {
			// Each label's server id is replaced by its local _id, and the list is stored as one
			// string via Kennzeichnung.convertSelectedIdsToPersistenceString. A null list stores
			// NULL, while an empty one still goes through the conversion.
			List<Long> kennzeichnungen = new ArrayList<Long>();
			for (VOEintragKennzeichnung kennzeichnung : voEintrag.getListEintragKennzeichnungen()) {
				Cursor cKennzeichnung = AbstractSyncableEntity.findByIdServer(db, "kennzeichnung", kennzeichnung.getKennzeichnungId());
				cKennzeichnung.moveToFirst();
				kennzeichnungen.add(AbstractEntity.CursorUtil.getId(cKennzeichnung));
				cKennzeichnung.close();
			}
			cvEintrag.put("kennzeichnungen", Kennzeichnung.convertSelectedIdsToPersistenceString(kennzeichnungen));
		} else {
			cvEintrag.putNull("kennzeichnungen");
		}
		// SportEinheit
		if (voEintrag.getFkSportEinheit() != null) {
			cvEintrag.put("sporteinheit_minuten", voEintrag.getFkSportEinheit().getMinuten());
			// The sport type, like the insulins below, is stored as the local _id found for its
			// server id.
			Cursor cSportart = AbstractSyncableEntity.findByIdServer(db, "sportart", voEintrag.getFkSportEinheit().getSportartId());
			cSportart.moveToFirst();
			cvEintrag.put("sporteinheit_sportart_id", AbstractEntity.getId(cSportart));
			cSportart.close();
		} else {
			cvEintrag.putNull("sporteinheit_minuten");
			cvEintrag.putNull("sporteinheit_sportart_id");
		}
		// BasalInsulinEinnahme
		if (voEintrag.getFkBasalInsulinEinnahme() != null) {
			cvEintrag.put("basal_insulin_wert", voEintrag.getFkBasalInsulinEinnahme().getMenge().floatValue());
			Cursor cInsulin = AbstractSyncableEntity.findByIdServer(db, "insulin", voEintrag.getFkBasalInsulinEinnahme().getInsulinId());
			cInsulin.moveToFirst();
			cvEintrag.put("basal_insulin_id", AbstractEntity.getId(cInsulin));
			cInsulin.close();
		} else {
			cvEintrag.putNull("basal_insulin_wert");
			cvEintrag.putNull("basal_insulin_id");
		}
		// BolusInsulinEinnahme
		if (voEintrag.getFkBolusInsulinEinnahme() != null) {
			cvEintrag.put("bolus_insulin_wert", voEintrag.getFkBolusInsulinEinnahme().getMenge().floatValue());
			Cursor cInsulin = AbstractSyncableEntity.findByIdServer(db, "insulin", voEintrag.getFkBolusInsulinEinnahme().getInsulinId());
			cInsulin.moveToFirst();
			cvEintrag.put("bolus_insulin_id", AbstractEntity.getId(cInsulin));
			cInsulin.close();
		} else {
			cvEintrag.putNull("bolus_insulin_wert");
			cvEintrag.putNull("bolus_insulin_id");
		}
		// KorrekturInsulinEinnahme
		if (voEintrag.getFkKorrekturInsulinEinnahme() != null) {
			cvEintrag.put("korrektur_insulin_wert", voEintrag.getFkKorrekturInsulinEinnahme().getMenge().floatValue());
			Cursor cInsulin = AbstractSyncableEntity.findByIdServer(db, "insulin", voEintrag.getFkKorrekturInsulinEinnahme().getInsulinId());
			cInsulin.moveToFirst();
			cvEintrag.put("korrektur_insulin_id", AbstractEntity.getId(cInsulin));
			cInsulin.close();
		} else {
			cvEintrag.putNull("korrektur_insulin_wert");
			cvEintrag.putNull("korrektur_insulin_id");
		}
		// temporaere Basalratenaenderung
		if (voEintrag.getFkTemporaereBasalratenaenderung() != null) {
			cvEintrag.put("temp_basalrate_minuten", voEintrag.getFkTemporaereBasalratenaenderung().getMinuten());
			cvEintrag.put("temp_basalrate_prozent", voEintrag.getFkTemporaereBasalratenaenderung().getProzent());
		} else {
			cvEintrag.putNull("temp_basalrate_minuten");
			cvEintrag.putNull("temp_basalrate_prozent");
		}
		
		// Upsert by server id; idEintrag keeps the local id because the intakes below link to it.
		Cursor cursor = AbstractSyncableEntity.findByIdServer(db, "eintrag", voEintrag.getIdServer());
		Long idEintrag;
		if (cursor.moveToFirst()) {
			Log.d(LOG_TAG, String.format("UPDATE Eintrag"));
			idEintrag = AbstractEntity.getId(cursor);
			cursor.close();
			// Old intakes are replaced only when the update actually changed a row. If it changed
			// nothing, the local entry and its intakes are kept as they are.
			int cntUpdated = AbstractSyncableUserDefinableEntity.update("eintrag", cvEintrag, idEintrag, voEintrag.getClientModifiedUtcMillis(), db);
			// Returning also skips the loop below. The old intakes were not deleted in that case,
			// so running the loop would add a second copy next to them.
			if (cntUpdated > 0) {
				MedikamentEinnahme.deleteByEintrag(db, idEintrag);
			} else {
				return;
			}
		} else {
			Log.d(LOG_TAG, String.format("INSERT Eintrag"));
			cursor.close();
			AbstractSyncableEntity.setDirtyPropertiesOnCreateIncoming(cvEintrag);
			// insertOrThrow returns the new row's local id, which becomes fk_eintrag for the
			// intakes.
			idEintrag = db.insertOrThrow("eintrag", null, cvEintrag);
		}
		
		// MedikamentEinnahmen
		for (VOMedikamentEinnahme x : voEintrag.getListMedikamentEinnahmen()) {
			// Intakes are written fresh after both an insert and an update that changed a row.
			// Each row holds the amount, the entry's local id and the medicine's local id, found
			// by its server id.
			Cursor cMedikament = AbstractSyncableEntity.findByIdServer(db, "medikament", x.getMedikamentId());
			cMedikament.moveToFirst();

			ContentValues cvMedikamentEinnahme = new ContentValues();
			cvMedikamentEinnahme.put("menge", x.getMenge().floatValue());
			cvMedikamentEinnahme.put("fk_eintrag", idEintrag);
			cvMedikamentEinnahme.put("fk_medikament", AbstractEntity.getId(cMedikament));
			cMedikament.close();

			db.insertOrThrow("medikament_einnahme", null, cvMedikamentEinnahme);
		}
	
	}
	
	
	/**
	 * Removes the entry by its local _id and then its intakes; a server id with no local entry
	 * leaves the database unchanged.
	 */
	private void deleteEintrag(long idServer, SQLiteDatabase db) {
		Log.d(LOG_TAG, String.format("delete Eintrag mit idServer: %d", idServer));
		Cursor c = Eintrag.findByIdServer(db, "eintrag", idServer);
		if (c.moveToNext()) {
			long id = Eintrag.getId(c);
			db.delete("eintrag", String.format("%s=?", "_id"), new String[]{Long.toString(id)});
			MedikamentEinnahme.deleteByEintrag(db, id);
		}	
		c.close();
	}

}
