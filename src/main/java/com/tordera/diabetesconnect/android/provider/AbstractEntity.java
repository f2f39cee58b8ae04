/*
 * Shared base for the provider's table classes. Static helpers build content URIs and MIME types
 * from a table name, assemble CREATE TABLE and CREATE VIEW statements with the common _id primary
 * key, and read or update one row by _id. Subclasses nest FieldInfo and CursorUtil classes that
 * extend these, so column constants and cursor readers accumulate down the hierarchy.
 */
package com.tordera.diabetesconnect.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.tordera.diabetesconnect.android.Util;

public class AbstractEntity {
	private static final String LOG_TAG = AbstractEntity.class.getSimpleName();
	
	public class FieldInfo {
		public static final String	_ID		= "_id";
	}
	
	public static class CursorUtil {

		/**
		 * The _id column must be in the cursor's projection, because getColumnIndex returns -1
		 * when it is absent.
		 */
		public static long getId(Cursor cursor) {
			return cursor.getLong(cursor.getColumnIndex(FieldInfo._ID));
		}
	}
	
	protected static final Uri buildContentUri(String tblName) {
		// The table name becomes the last path segment under the provider's authority.
		return Uri.parse("content://com.tordera.diabetesconnect.android.data/" + tblName);
	}
	
	protected static final String buildContentItemType(String tblName) {
		// Yields vnd.android.cursor.item/<table> as the single-row type, while buildContentType
		// yields the vnd.android.cursor.dir form.
		return String.format("%s/%s", ContentResolver.CURSOR_ITEM_BASE_TYPE, tblName);
	}

	protected static final String buildContentType(String tblName) {
		return String.format("%s/%s", ContentResolver.CURSOR_DIR_BASE_TYPE, tblName);
	}
	
	protected static String getStatementCreate(String tableName, String tableFieldsDefinition) {
		return String.format("CREATE TABLE \"%s\" (%s);", tableName, tableFieldsDefinition);
	}

	protected static String getStatementPrimaryKey() {
		return String.format("\"%s\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE", FieldInfo._ID);
	}

	protected static String getStatementCreateView(String viewName, String statementSelect) {
		return "CREATE VIEW \"" + viewName + "\" AS SELECT " + statementSelect + ";";
	}
	
	
	protected static void logCreateStatement(String table, String sql) {

	}
	
	@Deprecated
	public static long getId(Cursor cursor) {
		return CursorUtil.getId(cursor);
	}
	
	// helper
	public static int update(SQLiteOpenHelper db, String tableName, String localDBId, ContentValues values, String selection, String[] selectionArgs) {
		int cntUpdated;
		
		// When Util.isEmpty reports no selection, only the row whose _id equals localDBId is
		// updated.
		if (Util.isEmpty(selection)) {
			String whereClause =  String.format("%s=?", FieldInfo._ID);
			cntUpdated =  db.getWritableDatabase().update(tableName, values, whereClause, new String[] { localDBId });
		} else {
			// For example, selection dirty=? with args {1} and id 5 becomes _id=? and (dirty=?)
			// with args {5, 1}. The parentheses keep an OR inside the selection from escaping the
			// id condition.
			String whereClause = FieldInfo._ID + "=? and (" + selection + ")";
			// the id is bound as first argument, followed by the caller's selection arguments
			String[] whereArgs;
			if (selectionArgs == null) {
				whereArgs = new String[] { localDBId };
			} else {
				whereArgs = new String[selectionArgs.length + 1];
				whereArgs[0] = localDBId;
				System.arraycopy(selectionArgs, 0, whereArgs, 1, selectionArgs.length);
			}
			cntUpdated =  db.getWritableDatabase().update(tableName, values, whereClause, whereArgs);
		}
		
		return cntUpdated;		
	}
	
	public static Cursor get(SQLiteDatabase db, String table, long id) {
		// A null projection returns all columns, and since _id is the primary key, at most one row
		// matches.
		return db.query(table, null, String.format("%s=?", FieldInfo._ID), new String[] { Long.toString(id) }, null, null, null);
	}
	
}
