/*
 * Uploads the locally changed and deleted diary entries ("eintrag" rows) to the server's
 * "eintraege" path and applies the server's reply to the local database. getRequestContent first
 * marks deleted but clean rows dirty and then moves the dirty rows into the sync-in-progress
 * state. It then builds one VOEintrag per changed row, nesting the measurements, insulin doses,
 * sport, medication and labels, and replaces every local foreign key with the referenced row's
 * server id. After these it adds one bare element per deleted row. The local ids of the deleted
 * rows are kept in a field that processResponse reads after the server answers, so both calls must
 * run on the same instance, request first. processResponse removes those rows and their medication
 * intakes, writes back the server ids, clears the sync flags and notifies the diary view.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tordera.diabetesconnect.android.communication.vo.GenericVOPostList;
import com.tordera.diabetesconnect.android.communication.vo.VOBlutdruck;
import com.tordera.diabetesconnect.android.communication.vo.VOBlutzucker;
import com.tordera.diabetesconnect.android.communication.vo.VOEintrag;
import com.tordera.diabetesconnect.android.communication.vo.VOEintragKennzeichnung;
import com.tordera.diabetesconnect.android.communication.vo.VOGewicht;
import com.tordera.diabetesconnect.android.communication.vo.VOInsulinEinnahme;
import com.tordera.diabetesconnect.android.communication.vo.VOMahlzeit;
import com.tordera.diabetesconnect.android.communication.vo.VOMedikamentEinnahme;
import com.tordera.diabetesconnect.android.communication.vo.VONotiz;
import com.tordera.diabetesconnect.android.communication.vo.VOPostListResponse;
import com.tordera.diabetesconnect.android.communication.vo.VOPuls;
import com.tordera.diabetesconnect.android.communication.vo.VOSportEinheit;
import com.tordera.diabetesconnect.android.communication.vo.VOTemporaereBasalratenaenderung;
import com.tordera.diabetesconnect.android.provider.AbstractEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.provider.Eintrag;
import com.tordera.diabetesconnect.android.provider.Kennzeichnung;
import com.tordera.diabetesconnect.android.provider.MedikamentEinnahme;
import com.tordera.diabetesconnect.android.provider.ViewTagebuch;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PostEintraegeLogic extends AbstractPostLogic<PostEintraegeResponse> {
	
	/**
	 * Local _id values of the deleted entries included in the request. getRequestContent fills
	 * this list and processResponse reads it to delete those rows, so it must survive between the
	 * two calls on this instance.
	 */
	private final List<Long> listDeletedEintraegeIds = new ArrayList<>();;
	
	
	public PostEintraegeLogic(Context context) {
		super(context);
	}
	
	@Override
	protected PostEintraegeResponse createResponseObject() {
		return new PostEintraegeResponse();
	}
	
	@Override
	protected String getUrl() {
		// appendPath adds one encoded segment after a slash, so a base URL ending in /api gives a
		// URL ending in /api/eintraege.
		Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();			
		builder.appendPath("eintraege");
		return builder.build().toString();
	}
	
	@Override
	protected String getRequestContent(SQLiteDatabase db) throws Exception {
		// Runs before the switch so that rows deleted while already clean are brought back into
		// the dirty set; otherwise the dirty-based switch and queries below would skip them.
		setDeletedEntrysToDirty(db, "eintrag");	
		AbstractSyncableEntity.switchDirtyToDirtyAndSyncInProgress(db, "eintrag");
		
		GenericVOPostList<VOEintrag> vo = new GenericVOPostList<>(context);
		// Each row of this cursor becomes one element of the posted list. A nested object is
		// attached only when all of the columns it needs are non-null.
		Cursor cursorModified = AbstractSyncableEntity.getCursorDirtyAndSyncInProgress(db, "eintrag");
		while (cursorModified.moveToNext()) {
			VOEintrag voEintrag = new VOEintrag();		
			voEintrag.setClientModifiedUtcMillis(cursorModified.getLong(cursorModified.getColumnIndex("client_modified_utc_millis")));
			
			// A row without a server id sends its local _id as a string for the server to refer
			// to. A row the server already knows sends its server id together with its stored
			// revision instead.
			int idxServer = cursorModified.getColumnIndex("id_server");
			if (cursorModified.isNull(idxServer)) {
				voEintrag.setCreatedClientEntityId(Long.toString(AbstractEntity.getId(cursorModified)));
			} else {
				voEintrag.setIdServer(cursorModified.getLong(idxServer));
				voEintrag.setRevision(cursorModified.getInt(cursorModified.getColumnIndex("revision")));
			}
			
			// The timestamp goes as UTC milliseconds, and the zone is sent beside it.
			voEintrag.setDatumUtc(cursorModified.getLong(cursorModified.getColumnIndex("datum")));
			voEintrag.setTimezone(Eintrag.CursorUtil.getZeitzone(cursorModified));
			
			// Each pair must be complete. A blood pressure with only the systolic value set, for
			// example, is left out of the upload entirely.
			if (!cursorModified.isNull(cursorModified.getColumnIndex("blutdruck_systolisch")) 
					&& !cursorModified.isNull(cursorModified.getColumnIndex("blutdruck_diastolisch"))) {
				voEintrag.setFkBlutdruck(new VOBlutdruck(cursorModified));
			}
			
			if (!cursorModified.isNull(cursorModified.getColumnIndex("blutzucker_einheit"))
					&& !cursorModified.isNull(cursorModified.getColumnIndex("blutzucker_wert"))) {
				voEintrag.setFkBlutzucker(new VOBlutzucker(cursorModified));
			}
			
			if (!cursorModified.isNull(cursorModified.getColumnIndex("gewicht_einheit"))
					&& !cursorModified.isNull(cursorModified.getColumnIndex("gewicht_wert"))) {
				voEintrag.setFkGewicht(new VOGewicht(cursorModified));
			}
			
			if (!cursorModified.isNull(cursorModified.getColumnIndex("puls"))) {
				voEintrag.setFkPuls(new VOPuls(cursorModified));
			}
			
			if (!cursorModified.isNull(cursorModified.getColumnIndex("mahlzeit_einheit"))
					&& !cursorModified.isNull(cursorModified.getColumnIndex("mahlzeit_wert"))) {
				voEintrag.setFkMahlzeit(new VOMahlzeit(cursorModified));
			}
			
			if (!cursorModified.isNull(cursorModified.getColumnIndex("sporteinheit_minuten")) 
					&& !cursorModified.isNull(cursorModified.getColumnIndex("sporteinheit_sportart_id"))) {
								
				// The sport type is stored by local id. It is looked up in the sportart table so
				// the server receives that row's id_server instead.
				VOSportEinheit voSportEinheit = new VOSportEinheit();
				voSportEinheit.setMinuten(cursorModified.getInt(cursorModified.getColumnIndex("sporteinheit_minuten")));
				
				long idSportart = cursorModified.getLong(cursorModified.getColumnIndex("sporteinheit_sportart_id"));
				Cursor cSportart = AbstractEntity.get(db, "sportart", idSportart);
				cSportart.moveToFirst();
				long idServer = cSportart.getLong(cSportart.getColumnIndex("id_server"));
				cSportart.close();
				voSportEinheit.setSportartId(idServer);
				
				voEintrag.setFkSportEinheit(voSportEinheit);
			}
			
			if (!cursorModified.isNull(cursorModified.getColumnIndex("basal_insulin_id")) 
					&& !cursorModified.isNull(cursorModified.getColumnIndex("basal_insulin_wert"))) {
								
				VOInsulinEinnahme voInsulinEinnahme = new VOInsulinEinnahme();
				// The float is converted through its decimal string, so an amount such as 0.1 is
				// sent as 0.1 rather than with the float's binary tail.
				voInsulinEinnahme.setMenge(new BigDecimal(Float.toString(cursorModified.getFloat(cursorModified.getColumnIndex("basal_insulin_wert")))));
				
				long idInsulin = cursorModified.getLong(cursorModified.getColumnIndex("basal_insulin_id"));
				// The local insulin id is resolved to the insulin row's id_server. The bolus and
				// correction doses below use the same lookup.
				Cursor cInsulin = AbstractEntity.get(db, "insulin", idInsulin);
				cInsulin.moveToFirst();
				long idServer = cInsulin.getLong(cInsulin.getColumnIndex("id_server"));
				cInsulin.close();
				voInsulinEinnahme.setInsulinId(idServer);
				
				voEintrag.setFkBasalInsulinEinnahme(voInsulinEinnahme);
			}
			
			if (!cursorModified.isNull(cursorModified.getColumnIndex("bolus_insulin_id")) 
					&& !cursorModified.isNull(cursorModified.getColumnIndex("bolus_insulin_wert"))) {
								
				// Built like the basal dose: the amount goes through its decimal string and the
				// insulin's server id replaces the local one.
				VOInsulinEinnahme voInsulinEinnahme = new VOInsulinEinnahme();
				voInsulinEinnahme.setMenge(new BigDecimal(Float.toString(cursorModified.getFloat(cursorModified.getColumnIndex("bolus_insulin_wert")))));
				
				long idInsulin = cursorModified.getLong(cursorModified.getColumnIndex("bolus_insulin_id"));
				Cursor cInsulin = AbstractEntity.get(db, "insulin", idInsulin);
				cInsulin.moveToFirst();
				long idServer = cInsulin.getLong(cInsulin.getColumnIndex("id_server"));
				cInsulin.close();
				voInsulinEinnahme.setInsulinId(idServer);
				
				voEintrag.setFkBolusInsulinEinnahme(voInsulinEinnahme);
			}
			
			if (!cursorModified.isNull(cursorModified.getColumnIndex("korrektur_insulin_id")) 
					&& !cursorModified.isNull(cursorModified.getColumnIndex("korrektur_insulin_wert"))) {
								
				VOInsulinEinnahme voInsulinEinnahme = new VOInsulinEinnahme();
				voInsulinEinnahme.setMenge(new BigDecimal(Float.toString(cursorModified.getFloat(cursorModified.getColumnIndex("korrektur_insulin_wert")))));
				
				long idInsulin = cursorModified.getLong(cursorModified.getColumnIndex("korrektur_insulin_id"));
				Cursor cInsulin = AbstractEntity.get(db, "insulin", idInsulin);
				cInsulin.moveToFirst();
				long idServer = cInsulin.getLong(cInsulin.getColumnIndex("id_server"));
				cInsulin.close();
				voInsulinEinnahme.setInsulinId(idServer);
				
				voEintrag.setFkKorrekturInsulinEinnahme(voInsulinEinnahme);
			}			
			
			if (!cursorModified.isNull(cursorModified.getColumnIndex("temp_basalrate_minuten")) 
					&& !cursorModified.isNull(cursorModified.getColumnIndex("temp_basalrate_prozent"))) {
				voEintrag.setFkTemporaereBasalratenaenderung(new VOTemporaereBasalratenaenderung(cursorModified));
			}
			
			// Medication intakes are kept in their own table and keyed by this entry's local _id.
			// Each intake adds one list element with its amount and the medication's server id; an
			// entry with no intakes adds nothing.
			Cursor cMedikamentEinnahmen = MedikamentEinnahme.findByEintrag(db, AbstractEntity.getId(cursorModified));
			while (cMedikamentEinnahmen.moveToNext()) {
				VOMedikamentEinnahme voMedikamentEinnahme = new VOMedikamentEinnahme();
				voMedikamentEinnahme.setMenge(new BigDecimal(Float.toString(cMedikamentEinnahmen.getFloat(cMedikamentEinnahmen.getColumnIndex("menge")))));
				
				long idMedikament = cMedikamentEinnahmen.getLong(cMedikamentEinnahmen.getColumnIndex("fk_medikament"));
				Cursor cMedikament = AbstractEntity.get(db, "medikament", idMedikament);
				cMedikament.moveToFirst();
				long idServer = cMedikament.getLong(cMedikament.getColumnIndex("id_server"));
				cMedikament.close();
				voMedikamentEinnahme.setMedikamentId(idServer);
				
				voEintrag.getListMedikamentEinnahmen().add(voMedikamentEinnahme);
			}
			cMedikamentEinnahmen.close();
			
			if (!cursorModified.isNull(cursorModified.getColumnIndex("notizen"))) {
				voEintrag.setFkNotiz(new VONotiz(cursorModified));
			}	
			
			if (!cursorModified.isNull(cursorModified.getColumnIndex("kennzeichnungen"))) {
				// The column holds the selected label ids as a persistence string. Because the
				// result is a Set, a repeated id yields only one label, and each local id is
				// resolved to its server id through the kennzeichnung table.
				Set<Long> listKennzeichnungenIds = Kennzeichnung.convertPersistenceStringToSelectedIds(cursorModified.getString(cursorModified.getColumnIndex("kennzeichnungen")));
				List<VOEintragKennzeichnung> listKennzeichnungen = new ArrayList<VOEintragKennzeichnung>();
				for (long id : listKennzeichnungenIds) {
					Cursor cKennzeichnung = AbstractEntity.get(db, "kennzeichnung", id);
					cKennzeichnung.moveToFirst();
					listKennzeichnungen.add(new VOEintragKennzeichnung(Kennzeichnung.CursorUtil.getIdServer(cKennzeichnung)));
					cKennzeichnung.close();
				}
				voEintrag.setListEintragKennzeichnungen(listKennzeichnungen);
			}
			
			// Every changed row adds exactly one element, whether or not any nested value was
			// attached.
			vo.getList().add(voEintrag);
		}
		cursorModified.close();

		// Deleted rows are sent with only their deletion time, server id and revision. Their local
		// ids are recorded so processResponse can remove the rows once the server has answered.
		Cursor cursorDeleted = AbstractSyncableEntity.getCursorDirtyAndSyncInProgressOnlyDeleted(db, "eintrag");
		while (cursorDeleted.moveToNext()) {
			VOEintrag voEintrag = new VOEintrag();		
			voEintrag.setClientDeletedUtcMillis(cursorDeleted.getLong(cursorDeleted.getColumnIndex("client_deleted_utc_millis")));
			voEintrag.setIdServer(cursorDeleted.getLong(cursorDeleted.getColumnIndex("id_server")));
			voEintrag.setRevision(cursorDeleted.getInt(cursorDeleted.getColumnIndex("revision")));
			vo.getList().add(voEintrag);
			listDeletedEintraegeIds.add(AbstractEntity.getId(cursorDeleted));
		}
		cursorDeleted.close();

		// The whole list, changed entries first and then deleted ones, is turned into the request
		// body by the shared mapper.
		return ObjectMapperFactory.getInstance().writeValueAsString(vo);
	}
		
	@Override
	protected void processResponse(InputStream inputStream, SQLiteDatabase db) throws Exception {
		// The reply is parsed before any local change. If parsing throws, none of the deletions or
		// flag updates below run.
		VOPostListResponse vo = streamToObject(inputStream, VOPostListResponse.class);
		
		// Intakes are removed before their entry, so none is left pointing at a deleted row. Both
		// deletions use the local _id recorded while the request was built.
		for(long id : listDeletedEintraegeIds) {
			MedikamentEinnahme.deleteByEintrag(db, id);	
			db.delete("eintrag", String.format("%s = ?", "_id"), new String[]{Long.toString(id)});
		}		
		
		// Server ids are written back before the flags are cleared, and only then are the diary
		// observers told to reload. A null observer argument excludes no observer from the
		// notification.
		AbstractSyncableEntity.idServerToLocalDb(db, vo, "eintrag");
		AbstractSyncableEntity.clearDirtyAndSyncInProgress(db, "eintrag");
		context.getContentResolver().notifyChange(ViewTagebuch.CONTENT_URI, null);
	}

	/**
	 * Sets locally deleted entities that are not dirty back to dirty.
	 */
	private void setDeletedEntrysToDirty(SQLiteDatabase db, String tableName) {		
		ContentValues values = new ContentValues();
		values.put("dirty", DatabaseHelper.DB_TRUE);
		// The condition becomes client_deleted_utc_millis IS NOT NULL AND dirty = ?, with the
		// false marker bound as the argument. NOT NULL is inlined as text because a bound
		// parameter can only carry a value, not an operator.
		db.update(tableName, values,
				String.format("%s IS %s AND %s = ?", 
						"client_deleted_utc_millis", 
						"NOT NULL", 
						"dirty"), new String[]{ DatabaseHelper.DB_FALSE_STRING });
	}
}
