package com.tordera.diabetesconnect.android.provider;

import android.content.ContentValues;
import android.database.Cursor;

import com.tordera.diabetesconnect.android.communication.vo.AbstractVOSyncableUserDefinable;

/**
 * Adds a name and a flag that tells rows entered by the user apart from predefined ones.
 */
public class AbstractSyncableUserDefinableEntity extends AbstractSyncableEntity {
	public class FieldInfo extends AbstractSyncableEntity.FieldInfo {
		public static final String	IS_USER_DEFINED	= "is_user_defined";
		public static final String	NAME			= "name";
	}

	protected static String getStatementAbstractSyncableUserDefinable() {
		// Column names are quoted here, unlike in the base syncable statement.
		return getStatementAbstractSyncable() + "," + String.format("\"%s\" TEXT NOT NULL,", FieldInfo.NAME)
		+ String.format("\"%s\" INTEGER NOT NULL", FieldInfo.IS_USER_DEFINED);
	}

	public static class CursorUtil extends AbstractSyncableEntity.CursorUtil {
		public static String getName(Cursor cursor) {
			return cursor.getString(cursor.getColumnIndex(FieldInfo.NAME));
		}
	}
	
	//
	// helpers
	//
	public static void cursorToVo(AbstractVOSyncableUserDefinable vo, Cursor c) {
		AbstractSyncableEntity.cursorToVo(vo, c);
		
		// Anything other than 1 in the column is read as false.
		vo.setIsUserDefined(c.getInt(c.getColumnIndex(FieldInfo.IS_USER_DEFINED)) == 1);
		vo.setName(c.getString(c.getColumnIndex(FieldInfo.NAME)));
	}

	//
	// toolkit
	//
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
		AbstractSyncableEntity.setDirtyPropertiesOnCreateLocal(values);
		
		// Rows made on the device are always user-defined.
		values.put(FieldInfo.IS_USER_DEFINED, 1);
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
		AbstractSyncableEntity.setDirtyPropertiesOnUpdateLocal(values);
	}
	
}
