package com.tordera.diabetesconnect.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.tordera.diabetesconnect.android.communication.vo.AbstractVOSyncable;
import com.tordera.diabetesconnect.android.communication.vo.VOPostListResponse;

import java.util.Iterator;

/**
 * Base for entities that sync with the server; the dirty flags and id_server together hold each
 * row's sync state.
 */
public abstract class AbstractSyncableEntity extends AbstractEntity {
	private static final String LOG_TAG = AbstractSyncableEntity.class.getSimpleName();

	public class FieldInfo extends AbstractEntity.FieldInfo {
		public static final String	CREATED_CLIENT_ENTITY_ID			= "created_client_entity_id";

		// all syncable content entities have this field.
		// if null, entity does not originate from webserver (entities found on local database do not have id_server but have only created_client_entity_id)
		// if not null, entity may origin from webserver or may have been created on this database, sent to web server and successfully
		// transferred to webserver. All entities received from webservers have the id_server not null.  
		// During a postSync, all entities without id_server and with created_client_entity_id are identified on the client (remote) and the id_server
		// is returned. This is written to the appropriate local database table and the entity is from then on normally managed using id_server.
		// Table rows with id_server not null (regardless if dirty==false/true or dirty_an_sync_in_progress==false/true) are treated as:
		// * having been sent to the server
		// * can be modified locally (if dirty==0)
		// * could have been modified on the server since last sync (use client_modified_utc_millis) or revision
		public static final String	ID_SERVER						= "id_server";
		// initial value is 0, not null
		public static final String	REVISION						= "revision";

		// DB default timestamp CURRENT_TIMESTAMP has a granularity of only seconds
		public static final String	CLIENT_MODIFIED_UTC_MILLIS		= "client_modified_utc_millis";
		public static final String	CLIENT_DELETED_UTC_MILLIS		= "client_deleted_utc_millis";
		
		// dirty = true if entity has been created or updated but the local change has not yet been synced to server
		public static final String	DIRTY							= "dirty";			
		
		// dirty and sync in progress = true if entity is dirty and a sync is in progress. 
		// the csudEntity can be modified from the user while the sync is in progress.
		// When this occurs, the dirty flag is set to true BUT the dirty_and_sync_in_progress flag remains true (means:
		// the entity must be synced in next sync)
		public static final String	DIRTY_AND_SYNC_IN_PROGRESS		= "dirty_and_sync_in_progress";
	}

	/**
	 * Only column definitions with no leading or trailing comma; the caller joins them with
	 * separators.
	 */
	protected static String getStatementAbstractSyncable() {
		return FieldInfo.ID_SERVER + " INTEGER,"
			+ FieldInfo.REVISION + " INTEGER,"
			+ FieldInfo.CLIENT_MODIFIED_UTC_MILLIS + " INTEGER NOT NULL,"
			+ FieldInfo.CLIENT_DELETED_UTC_MILLIS + " INTEGER,"
			+ FieldInfo.DIRTY + " INTEGER NOT NULL," 
			+ FieldInfo.DIRTY_AND_SYNC_IN_PROGRESS + " INTEGER NOT NULL"
			;
	}

	public static class CursorUtil extends AbstractEntity.CursorUtil {	
		public static Long getIdServer(Cursor cursor) {
			int idxIdServerCurrent = cursor.getColumnIndex(FieldInfo.ID_SERVER);
			// Gives null rather than 0 when there is no id_server, because 0 from getLong would
			// hide that the row was never synced.
			return (cursor.isNull(idxIdServerCurrent) ? null : cursor.getLong(idxIdServerCurrent));
		}
		
	}
	
	//
	// helpers
	//
	public static void cursorToVo(AbstractVOSyncable vo, Cursor c) {
		vo.setClientModifiedUtcMillis(c.getLong(c.getColumnIndex(FieldInfo.CLIENT_MODIFIED_UTC_MILLIS)));
		if (!c.isNull(c.getColumnIndex(FieldInfo.CLIENT_DELETED_UTC_MILLIS))) {
			vo.setClientDeletedUtcMillis(c.getLong(c.getColumnIndex(FieldInfo.CLIENT_DELETED_UTC_MILLIS)));
		}
		
		// if id_server given locally, this overrides any created_client_entity_id
		int idxIdServer = c.getColumnIndex(FieldInfo.ID_SERVER);
		// A row without id_server is sent under its local _id, which the server's post response
		// maps back in idServerToLocalDb.
		if (c.isNull(idxIdServer)) {
			vo.setCreatedClientEntityId(Long.toString(AbstractEntity.getId(c)));
		} else {
			vo.setIdServer(c.getLong(idxIdServer));
			vo.setRevision(c.getInt(c.getColumnIndex(FieldInfo.REVISION)));
		}

	}

	/**
	 * The response keys are local _id strings; each row gets its server id and revision 0.
	 */
	public static void idServerToLocalDb(SQLiteDatabase db, VOPostListResponse response, String sqliteTableForUpdate) {
		Long idServer;
		
		Iterator<String> it = response.getMapClientIdToServerId().keySet().iterator();
		while (it.hasNext()){
			String key = it.next();
			idServer = response.getMapClientIdToServerId().get(key);
			Log.d(LOG_TAG, String.format("key: %s -> value: %d", key, idServer));
			
			// write to local DB
			ContentValues cv = new ContentValues();
			cv.put(FieldInfo.ID_SERVER, idServer);
			// Revision restarts at 0 once the server first accepts a client-created row.
			cv.put(FieldInfo.REVISION, 0);
			
			int cntUpdated = db.update(sqliteTableForUpdate, cv, String.format("%s=?", FieldInfo._ID), new String[] { key });
			Log.d(LOG_TAG, String.format("cntUpdated: %d", cntUpdated));
		}
	}
	
	
	//
	// toolkit
	//
	public static Cursor findByIdServer(SQLiteDatabase db, String tableName, Long idServer) {
		// Long.toString of a null idServer gives the text "null", which matches no row; only a
		// value known to be non-null is useful here.
		return db.query(tableName, null, String.format("%s=?", FieldInfo.ID_SERVER), new String[] { Long.toString(idServer) }, null, null, null);
	}
	
	/**
	 * Find a row with given idServer and *any* deletedStatus (undeleted or deleted entity).
	 * 
	 * @param cr
	 * @param contentUri
	 * @param idServer
	 * @return cursor with all rows with this idServer
	 */
	public static Cursor findByIdServer(ContentResolver cr, Uri contentUri, Long idServer) {
		return cr.query(contentUri, null, String.format("%s=?", FieldInfo.ID_SERVER), new String[] { Long.toString(idServer) }, null);
	}
	
	/**
	 * update, where fulfilling approximate ordering
	 * 
	 * @param localDbTable
	 * @param values
	 * @param dbId
	 * @param clientModifiedUtcMillis
	 * @param db
	 * @return
	 */
	public static int update(String localDbTable, ContentValues values, long dbId, long clientModifiedUtcMillis, SQLiteDatabase db) {
		// Applies incoming data only if the local row is not newer; equal timestamps also
		// overwrite.
		return db.update(localDbTable, values, // where clause
				String.format("%s=? AND %s<=?", FieldInfo._ID, FieldInfo.CLIENT_MODIFIED_UTC_MILLIS),
				// values for where condition.
				// Use <= even is this is risky in very rare race conditions (but will not be an issue with the Diabetes Connect PoC).
				new String[] { Long.toString(dbId), Long.toString(clientModifiedUtcMillis) });
	}

	/**
	 * on create (locally), set values:
	 * 
	 * dirty = 1, requiring a sync is performed
	 * 
	 * dirty_and_sync_in_progress = 0, sync is not in progress
	 * 
	 * client_modified_utc_millis = now, set to now
	 * 
	 * @param values content values to add these fields
	 */
	public static void setDirtyPropertiesOnCreateLocal(ContentValues values) {
		values.put(FieldInfo.DIRTY, 1);
		values.put(FieldInfo.DIRTY_AND_SYNC_IN_PROGRESS, 0);
		// The time comes from the device clock, so rows are ordered by client time, not server
		// time.
		values.put(FieldInfo.CLIENT_MODIFIED_UTC_MILLIS, System.currentTimeMillis());
	}

	/**
	 * on update (locally), set values:
	 * 
	 * dirty = 1, requiring a sync is performed
	 * 
	 * client_modified_utc_millis = now, set to now
	 * 
	 * @param values content values to add these fields
	 */
	public static void setDirtyPropertiesOnUpdateLocal(ContentValues values) {
		values.put(FieldInfo.DIRTY, 1);
		values.put(FieldInfo.CLIENT_MODIFIED_UTC_MILLIS, System.currentTimeMillis());
	}

	/**
	 * on create, from incoming sources (e.g. on sync or on receive outbound SMS), set values:
	 * 
	 * dirty = 0, no immediate need for sync indicated
	 * 
	 * dirty_and_sync_in_progress = 0, sync is not in progress
	 * 
	 * Note that client_modified_utc_millis field is not modified, 
	 * but instead retains the contents of the corresponding field on the remote data source.
	 * 
	 * @param values content values to add these fields
	 */
	public static void setDirtyPropertiesOnCreateIncoming(ContentValues values) {
		// Client_modified is left to the caller, who must supply the remote value; the column is
		// NOT NULL, so an insert without it fails.
		values.put(FieldInfo.DIRTY, 0);
		values.put(FieldInfo.DIRTY_AND_SYNC_IN_PROGRESS, 0);
	}

	
	/**
	 * set dirty, client_deleted_utc_millis=now and, if setClientModified, client_modified_utc_millis=now 
	 * 
	 * Delete means *logical* delete, not physical delete (so can be synced), 
	 * but don't overwrite client_modified_utc_millis if not setClientModified.
	 * 
	 * @param values
	 * @param setClientModified
	 */
	public static void setDirtyPropertiesOnDeleteLocal(ContentValues values, boolean setClientModified) {
		long now = System.currentTimeMillis();
		// Deletion only sets a timestamp, so the row stays and the delete can be synced.
		values.put(FieldInfo.CLIENT_DELETED_UTC_MILLIS, now);
		
		values.put(FieldInfo.DIRTY, 1);
		
		if (setClientModified) {
			values.put(FieldInfo.CLIENT_MODIFIED_UTC_MILLIS, now);
		}
	}

	/**
	 * Dirty entities to be synced next are moved from 
	 * 
	 *    dirty=1,dirty_and_sync_in_progress=0
	 * 
	 * to 
	 * 
	 *    dirty=0,dirty_and_sync_in_progress=1
	 * 
	 * This is done within a transaction and is done at the beginning of each post sync, 
	 * thus allowing the CSUD entities to be changed by the user while the synchronization is in progress. 
	 * 
	 * During that, the Content Provider will check for sync in progress and if there is one, 
	 * it will set dirty=1 *without resetting* dirty_and_sync_in_progress=0
	 * 
	 * @param localDb
	 * @param tableName table name to update
	 */
	public static void switchDirtyToDirtyAndSyncInProgress(SQLiteDatabase localDb, String tableName) {
		// prepare update values
		ContentValues values = new ContentValues();
		// Every dirty row is moved at once, whether or not a sync flag is already set; edits made
		// later set dirty again and go in the next sync.
		values.put(FieldInfo.DIRTY, 0);
		values.put(FieldInfo.DIRTY_AND_SYNC_IN_PROGRESS, 1);
		
		localDb.update(tableName, values,
				String.format("%s = ?", FieldInfo.DIRTY),
				// values for where condition.
				new String[] { DatabaseHelper.DB_TRUE_STRING });
	}
	
	/**
	 * Only logically deleted rows that are part of the current sync.
	 */
	public static Cursor getCursorDirtyAndSyncInProgressOnlyDeleted(SQLiteDatabase localDb, String tableName) {
		// get items to sync
		Cursor c = localDb.query(
				tableName,
				null,
				 String.format("%s=? AND %s IS %s", FieldInfo.DIRTY_AND_SYNC_IN_PROGRESS, FieldInfo.CLIENT_DELETED_UTC_MILLIS, "NOT NULL"),
				new String[] { DatabaseHelper.DB_TRUE_STRING },
				null,
				null,
				null
				);
		
		return c;
	}
	
	public static Cursor getCursorDirtyAndSyncInProgress(SQLiteDatabase localDb, String tableName) {
		// get items to sync
		Cursor c = localDb.query(
				tableName,
				null,
				FieldInfo.DIRTY_AND_SYNC_IN_PROGRESS + "=?",
				new String[] { DatabaseHelper.DB_TRUE_STRING },
				null,
				null,
				null
				);
		
		return c;
	}

	/**
	 * Run after a successful post; rows edited during the sync still have dirty=1 and are picked
	 * up next time.
	 */
	public static void clearDirtyAndSyncInProgress(SQLiteDatabase localDb, String tableName) {
		// prepare update values
		ContentValues values = new ContentValues();
		values.put(FieldInfo.DIRTY_AND_SYNC_IN_PROGRESS, 0);
		
		localDb.update(
				tableName,
				values,	 
				FieldInfo.DIRTY_AND_SYNC_IN_PROGRESS + "=?",
				new String[] { DatabaseHelper.DB_TRUE_STRING }
				);
	}
	
	
	/**
	 * get count of items in DB pending for synchronization, i.e. items with either
	 * 
	 * * dirty (which is switched to dirty_and_sync_in_progress=1 when a sync is started) 
	 * * dirty_and_sync_in_progress=1 (when items added during sync is in progress, both flags might be set, but this make no difference)
	 * 
	 * @param cntx
	 * @param contentUri
	 * @return cnt of entities to sync of this type  
	 */
	public static int getCountDirtyOrDirtyAndSyncInProgress(Context cntx, Uri contentUri) {
		// Count(*) always returns one row, so moveToFirst is expected to succeed when the query
		// itself succeeds.
		Cursor c = cntx
		.getContentResolver()
		.query(
				contentUri,
				new String[] { "count(*) AS count" },
				// query only those items that must be synced
				String.format("%s=? OR %s=?", FieldInfo.DIRTY, FieldInfo.DIRTY_AND_SYNC_IN_PROGRESS),
				new String[] { DatabaseHelper.DB_TRUE_STRING, DatabaseHelper.DB_TRUE_STRING },
				null);

		c.moveToFirst();
		int res = c.getInt(0);
		c.close();

		return res;
	}

}
