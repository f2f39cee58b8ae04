/*
 * Exposes the app's SQLite tables and views to content resolvers under one authority, turning each
 * content URI into a table name through a static UriMatcher. Every table is registered twice, as
 * its bare name for the whole collection and as table/# for one row, and the integer match codes
 * come in matching pairs. onCreate builds the shared DatabaseHelper that every other method uses
 * to open the database, so it must run before any query, insert, update or delete. Collection URIs
 * work for every operation, while single-row URIs are accepted only by getType, by query for
 * Eintrag and by update for Insulin; the others throw IllegalArgumentException. Writes call
 * notifyChange so that cursors from query, which watch the URI they were queried with, can learn
 * of the change.
 */
package com.tordera.diabetesconnect.android.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class DataProvider extends ContentProvider {

    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Authority that every matcher entry and AUTHORITY_URI is built from; it has to agree with the
     * provider's declared authority for a resolver to route calls to this class.
     */
    public static final String AUTHORITY = "com.tordera.diabetesconnect.android.data";

    /**
     * Names of optional query parameters that query reads from the URI, for example appending
     * ?LIMIT=20&OFFSET=40 to a collection URI pages the result; Uri.getQueryParameter matches
     * these names exactly, including case.
     */
    public static final String QUERY_PARAMETER_LIMIT = "LIMIT";
    public static final String QUERY_PARAMETER_OFFSET = "OFFSET";

    /**
     * Match codes: each collection code is even and its single-row code is the next odd number;
     * the values only need to differ from each other and from UriMatcher.NO_MATCH, which is -1.
     */
    private static final int URI_EINTRAG = 2;
    private static final int URI_EINTRAG_ID = 3;

    private static final int URI_VIEW_TAGEBUCH = 4;
    private static final int URI_VIEW_TAGEBUCH_ID = 5;

    private static final int URI_MEDIKAMENT = 6;
    private static final int URI_MEDIKAMENT_ID = 7;

    private static final int URI_MEDIKAMENT_EINNAHME = 8;
    private static final int URI_MEDIKAMENT_EINNAHME_ID = 9;

    private static final int URI_SPORTART = 16;
    private static final int URI_SPORTART_ID = 17;

    // todo handle id for all tables
    private static final int URI_VIEW_MEDIKAMENT_PLUS_EINNAHME = 30;
    private static final int URI_VIEW_MEDIKAMENT_PLUS_EINNAHME_ID = 31;

    private static final int URI_BASALPROFIL = 32;
    private static final int URI_BASALPROFIL_ID = 33;

    private static final int URI_INSULIN = 34;
    private static final int URI_INSULIN_ID = 35;

    private static final int URI_KENNZEICHNUNG = 36;
    private static final int URI_KENNZEICHNUNG_ID = 37;

    private static final int URI_DIARYORDER = 38;
    private static final int URI_DIARYORDER_ID = 39;

    private static final int URI_NOTIFICATION = 40;
    private static final int URI_NOTIFICATION_ID = 41;

    /**
     * Root content URI of the authority, with no table path.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Shared by all instances and filled once by the static block below; the root is NO_MATCH, so
     * unregistered paths return -1 and end in the default branches.
     */
    private static final UriMatcher matcherURI = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Static, so it holds the helper from whichever instance's onCreate ran last and stays null
     * until then; the CRUD methods dereference it without a check.
     */
    private static DatabaseHelper databaseHelper = null;

    static {
        // Each table gets its collection path and then table/#, where # matches one segment made
        // only of digits, so a path such as tagebuchOrder/abc matches neither entry.
        matcherURI.addURI(AUTHORITY,
                Eintrag.TABLE_NAME,
                URI_EINTRAG);

        matcherURI.addURI(AUTHORITY,
                String.format("%s/#", Eintrag.TABLE_NAME),
                URI_EINTRAG_ID);

        matcherURI.addURI(AUTHORITY,
                ViewTagebuch.TABLE_NAME,
                URI_VIEW_TAGEBUCH);

        matcherURI.addURI(AUTHORITY,
                String.format("%s/#", ViewTagebuch.TABLE_NAME),
                URI_VIEW_TAGEBUCH_ID);

        matcherURI.addURI(AUTHORITY,
                Medikament.TABLE_NAME,
                URI_MEDIKAMENT);

        matcherURI.addURI(AUTHORITY,
                String.format("%s/#", Medikament.TABLE_NAME),
                URI_MEDIKAMENT_ID);

        matcherURI.addURI(AUTHORITY,
                MedikamentEinnahme.TABLE_NAME,
                URI_MEDIKAMENT_EINNAHME);

        matcherURI.addURI(AUTHORITY,
                String.format("%s/#", MedikamentEinnahme.TABLE_NAME),
                URI_MEDIKAMENT_EINNAHME_ID);

        matcherURI.addURI(AUTHORITY,
                Sportart.TABLE_NAME,
                URI_SPORTART);

        matcherURI.addURI(AUTHORITY,
                String.format("%s/#", Sportart.TABLE_NAME),
                URI_SPORTART_ID);

        matcherURI.addURI(AUTHORITY,
                ViewMedikamentPlusEinnahmen.TABLE_NAME,
                URI_VIEW_MEDIKAMENT_PLUS_EINNAHME);

        matcherURI.addURI(AUTHORITY,
                String.format("%s/#", ViewMedikamentPlusEinnahmen.TABLE_NAME),
                URI_VIEW_MEDIKAMENT_PLUS_EINNAHME_ID);

        matcherURI.addURI(AUTHORITY,
                Basalprofil.TABLE_NAME,
                URI_BASALPROFIL);

        matcherURI.addURI(AUTHORITY,
                String.format("%s/#", Basalprofil.TABLE_NAME),
                URI_BASALPROFIL_ID);

        matcherURI.addURI(AUTHORITY,
                Insulin.TABLE_NAME,
                URI_INSULIN);

        matcherURI.addURI(AUTHORITY,
                String.format("%s/#", Insulin.TABLE_NAME),
                URI_INSULIN_ID);

        matcherURI.addURI(AUTHORITY,
                Kennzeichnung.TABLE_NAME,
                URI_KENNZEICHNUNG);

        matcherURI.addURI(AUTHORITY,
                String.format("%s/#", Kennzeichnung.TABLE_NAME),
                URI_KENNZEICHNUNG_ID);

        matcherURI.addURI(AUTHORITY,
                Notification.TABLE_NAME,
                URI_NOTIFICATION);

        matcherURI.addURI(AUTHORITY,
                String.format("%s/#", Notification.TABLE_NAME),
                URI_NOTIFICATION_ID);

        matcherURI.addURI(AUTHORITY,
                DiaryOrder.TABLE_NAME,
                URI_DIARYORDER);

        matcherURI.addURI(AUTHORITY,
                String.format("%s/#", DiaryOrder.TABLE_NAME),
                URI_DIARYORDER_ID);
    }

    /**
     * Creates the static helper and opens it for writing once, so DatabaseHelper.onCreate or
     * onUpgrade runs when the provider starts instead of on the first client call; an exception
     * while opening propagates out of here.
     */
    @Override
    public boolean onCreate() {
        // called to initialize the provider
        databaseHelper = new DatabaseHelper(getContext());
        // open for writing to trigger onCreate() of DatabaseHelper if necessary
        databaseHelper.getWritableDatabase();
        // Returning true reports that the provider loaded.
        return true;
    }

    /**
     * Maps each matched code to the collection or single-row MIME type of its entity class; the
     * single-row type is returned for every table/# URI, although most other methods reject those
     * URIs.
     */
    @Override
    public String getType(Uri uri) {
        // return the MIME type corresponding to a content URI
        switch (matcherURI.match(uri)) {
            case URI_EINTRAG:
                return Eintrag.CONTENT_TYPE;
            case URI_EINTRAG_ID:
                return Eintrag.CONTENT_ITEM_TYPE;

            case URI_VIEW_TAGEBUCH:
                return ViewTagebuch.CONTENT_TYPE;
            case URI_VIEW_TAGEBUCH_ID:
                return ViewTagebuch.CONTENT_ITEM_TYPE;

            case URI_MEDIKAMENT:
                return Medikament.CONTENT_TYPE;
            case URI_MEDIKAMENT_ID:
                return Medikament.CONTENT_ITEM_TYPE;

            case URI_MEDIKAMENT_EINNAHME:
                return MedikamentEinnahme.CONTENT_TYPE;
            case URI_MEDIKAMENT_EINNAHME_ID:
                return MedikamentEinnahme.CONTENT_ITEM_TYPE;

            case URI_SPORTART:
                return Sportart.CONTENT_TYPE;
            case URI_SPORTART_ID:
                return Sportart.CONTENT_ITEM_TYPE;

            case URI_VIEW_MEDIKAMENT_PLUS_EINNAHME:
                return ViewMedikamentPlusEinnahmen.CONTENT_TYPE;
            case URI_VIEW_MEDIKAMENT_PLUS_EINNAHME_ID:
                return ViewMedikamentPlusEinnahmen.CONTENT_ITEM_TYPE;

            case URI_BASALPROFIL:
                return Basalprofil.CONTENT_TYPE;
            case URI_BASALPROFIL_ID:
                return Basalprofil.CONTENT_ITEM_TYPE;

            case URI_INSULIN:
                return Insulin.CONTENT_TYPE;
            case URI_INSULIN_ID:
                return Insulin.CONTENT_ITEM_TYPE;

            case URI_KENNZEICHNUNG:
                return Kennzeichnung.CONTENT_TYPE;
            case URI_KENNZEICHNUNG_ID:
                return Kennzeichnung.CONTENT_ITEM_TYPE;

            case URI_DIARYORDER:
                return DiaryOrder.CONTENT_TYPE;
            case URI_DIARYORDER_ID:
                return DiaryOrder.CONTENT_ITEM_TYPE;

            case URI_NOTIFICATION:
                return Notification.CONTENT_TYPE;
            case URI_NOTIFICATION_ID:
                return Notification.CONTENT_ITEM_TYPE;
        }
        // Unregistered URIs yield null here rather than the exception the CRUD methods throw.
        return null;
    }

    /**
     * Deletes the rows chosen by the caller's selection from the table a collection URI names. A
     * null selection removes every row, and SQLiteDatabase.delete then reports 0 rather than the
     * number removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        // Opened before the URI is matched, so an unknown URI still opens the database before the
        // exception is thrown.
        SQLiteDatabase sqlDatabase = databaseHelper.getWritableDatabase();
        switch (matcherURI.match(uri)) {
            case URI_EINTRAG:
                result = sqlDatabase.delete(Eintrag.TABLE_NAME,
                        selection,
                        selectionArgs);
                break;

            case URI_VIEW_TAGEBUCH:
                result = sqlDatabase.delete(ViewTagebuch.TABLE_NAME,
                        selection,
                        selectionArgs);
                break;

            case URI_MEDIKAMENT:
                result = sqlDatabase.delete(Medikament.TABLE_NAME,
                        selection,
                        selectionArgs);
                break;

            case URI_MEDIKAMENT_EINNAHME:
                result = sqlDatabase.delete(MedikamentEinnahme.TABLE_NAME,
                        selection,
                        selectionArgs);
                break;

            case URI_SPORTART:
                result = sqlDatabase.delete(Sportart.TABLE_NAME,
                        selection,
                        selectionArgs);
                break;

            case URI_VIEW_MEDIKAMENT_PLUS_EINNAHME:
                result = sqlDatabase.delete(ViewMedikamentPlusEinnahmen.TABLE_NAME,
                        selection,
                        selectionArgs);
                break;

            case URI_BASALPROFIL:
                result = sqlDatabase.delete(Basalprofil.TABLE_NAME,
                        selection,
                        selectionArgs);
                break;

            case URI_INSULIN:
                result = sqlDatabase.delete(Insulin.TABLE_NAME,
                        selection,
                        selectionArgs);
                break;

            case URI_KENNZEICHNUNG:
                result = sqlDatabase.delete(Kennzeichnung.TABLE_NAME,
                        selection,
                        selectionArgs);
                break;

            case URI_DIARYORDER:
                result = sqlDatabase.delete(DiaryOrder.TABLE_NAME,
                        selection,
                        selectionArgs);
                break;

            case URI_NOTIFICATION:
                result = sqlDatabase.delete(Notification.TABLE_NAME,
                        selection,
                        selectionArgs);
                break;

            // Single-row URIs share the default branch, so a delete by id has to go through the
            // collection URI with a selection on the row key.
            case URI_INSULIN_ID:
            case URI_KENNZEICHNUNG_ID:
            case URI_EINTRAG_ID:
            case URI_VIEW_TAGEBUCH_ID:
            case URI_MEDIKAMENT_ID:
            case URI_MEDIKAMENT_EINNAHME_ID:
            case URI_SPORTART_ID:
            case URI_VIEW_MEDIKAMENT_PLUS_EINNAHME_ID:
            case URI_BASALPROFIL_ID:
            case URI_DIARYORDER_ID:
            case URI_NOTIFICATION_ID:
            default:
                throw new IllegalArgumentException(String.format("Unknown URI: '%s'", uri.toString()));
        }
        // notify all listeners of changes and return number of deleted rows
        getContext().getContentResolver().notifyChange(uri, null);
        // Reached only for a matched collection URI; the change is announced for that URI even
        // when no row was deleted.
        return result;
    }

    /**
     * Inserts into the table a collection URI names and returns that table's CONTENT_URI with the
     * new row id appended, or null when no positive row id comes back.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tablename = null;
        Uri contentUri = null;
        Uri newUri = null;
        SQLiteDatabase sqlDatabase = databaseHelper.getWritableDatabase();
        ContentValues contentValues = null;
        // Works on a copy so the caller's ContentValues is left unchanged; a null argument becomes
        // an empty set of values.
        if (values == null) {
            contentValues = new ContentValues();
        } else {
            contentValues = new ContentValues(values);
        }
        // Only collection URIs select a table; contentUri is the entity's base URI that the new
        // row id gets appended to.
        switch (matcherURI.match(uri)) {
            case URI_EINTRAG:
                tablename = Eintrag.TABLE_NAME;
                contentUri = Eintrag.CONTENT_URI;
                break;

            case URI_VIEW_TAGEBUCH:
                tablename = ViewTagebuch.TABLE_NAME;
                contentUri = ViewTagebuch.CONTENT_URI;
                break;

            case URI_MEDIKAMENT:
                tablename = Medikament.TABLE_NAME;
                contentUri = Medikament.CONTENT_URI;
                break;

            case URI_MEDIKAMENT_EINNAHME:
                tablename = MedikamentEinnahme.TABLE_NAME;
                contentUri = MedikamentEinnahme.CONTENT_URI;
                break;

            case URI_SPORTART:
                tablename = Sportart.TABLE_NAME;
                contentUri = Sportart.CONTENT_URI;
                break;

            case URI_VIEW_MEDIKAMENT_PLUS_EINNAHME:
                tablename = ViewMedikamentPlusEinnahmen.TABLE_NAME;
                contentUri = ViewMedikamentPlusEinnahmen.CONTENT_URI;
                break;

            case URI_BASALPROFIL:
                tablename = Basalprofil.TABLE_NAME;
                contentUri = Basalprofil.CONTENT_URI;
                break;

            case URI_INSULIN:
                tablename = Insulin.TABLE_NAME;
                contentUri = Insulin.CONTENT_URI;
                break;

            case URI_KENNZEICHNUNG:
                tablename = Kennzeichnung.TABLE_NAME;
                contentUri = Kennzeichnung.CONTENT_URI;
                break;

            case URI_DIARYORDER:
                tablename = DiaryOrder.TABLE_NAME;
                contentUri = DiaryOrder.CONTENT_URI;
                break;

            case URI_NOTIFICATION:
                tablename = Notification.TABLE_NAME;
                contentUri = Notification.CONTENT_URI;
                break;

            case URI_INSULIN_ID:
            case URI_KENNZEICHNUNG_ID:
            case URI_EINTRAG_ID:
            case URI_VIEW_TAGEBUCH_ID:
            case URI_MEDIKAMENT_ID:
            case URI_MEDIKAMENT_EINNAHME_ID:
            case URI_SPORTART_ID:
            case URI_VIEW_MEDIKAMENT_PLUS_EINNAHME_ID:
            case URI_BASALPROFIL_ID:
            case URI_DIARYORDER_ID:
            case URI_NOTIFICATION_ID:
            default:
                throw new IllegalArgumentException(String.format("Unknown URI: '%s'", uri.toString()));
        }
        ContentResolver contentResolver = getContext().getContentResolver();
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, and the null second
        // argument names no column for it to fill when the values are empty.
        long rowId = sqlDatabase.insert(tablename, null, contentValues);
        // Only a positive row id counts as success; for example rowId 42 for Eintrag gives
        // Eintrag.CONTENT_URI with /42 appended, and that row URI, not the URI passed in, is the
        // one notified.
        if (rowId > 0) {
            // new entry → notify all listeners
            newUri = ContentUris.withAppendedId(contentUri, rowId);
            contentResolver.notifyChange(newUri, null);
        }
        return newUri;
    }

    /**
     * Builds a SELECT on the matched table from the caller's projection, selection, arguments and
     * sort order, paged by the LIMIT and OFFSET query parameters; group-by and having are always
     * null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder sqliteQueryBuilder = new SQLiteQueryBuilder();
        // Read before matching because UriMatcher looks only at the path, so paged and unpaged
        // URIs reach the same branches.
        String limit = uri.getQueryParameter(QUERY_PARAMETER_LIMIT);
        String offset = uri.getQueryParameter(QUERY_PARAMETER_OFFSET);

        String limitString = null;
        // SQLite reads "offset, limit" as skip then take, so LIMIT=20 and OFFSET=40 become "40,
        // 20", returning rows 41 to 60. An OFFSET without a LIMIT is dropped, and values that are
        // not plain numbers make SQLiteQueryBuilder throw IllegalArgumentException.
        if ((limit != null) && (offset != null)) {
            limitString = String.format("%s, %s", offset, limit);
        } else if (limit != null) {
            limitString = limit;
        }

        // Each branch only sets the table; the caller's projection, selection and sort order pass
        // through unchanged except in the Eintrag single-row case.
        switch (matcherURI.match(uri)) {
            case URI_EINTRAG:
                sqliteQueryBuilder.setTables(Eintrag.TABLE_NAME);
                break;

            // The only single-row URI query accepts: the caller's selection and arguments are
            // replaced, not combined, by a match on _id against the last path segment, so .../42
            // runs with "_id = ?" and 42 bound as the argument.
            case URI_EINTRAG_ID:
                sqliteQueryBuilder.setTables(Eintrag.TABLE_NAME);
                // # was used
                selection = String.format("%s = ?", "_id");
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;

            case URI_VIEW_TAGEBUCH:
                sqliteQueryBuilder.setTables(ViewTagebuch.TABLE_NAME);
                break;

            case URI_MEDIKAMENT:
                sqliteQueryBuilder.setTables(Medikament.TABLE_NAME);
                break;

            case URI_MEDIKAMENT_EINNAHME:
                sqliteQueryBuilder.setTables(MedikamentEinnahme.TABLE_NAME);
                break;

            case URI_SPORTART:
                sqliteQueryBuilder.setTables(Sportart.TABLE_NAME);
                break;

            case URI_VIEW_MEDIKAMENT_PLUS_EINNAHME:
                sqliteQueryBuilder.setTables(ViewMedikamentPlusEinnahmen.TABLE_NAME);
                break;

            case URI_BASALPROFIL:
                sqliteQueryBuilder.setTables(Basalprofil.TABLE_NAME);
                break;

            case URI_INSULIN:
                sqliteQueryBuilder.setTables(Insulin.TABLE_NAME);
                break;

            case URI_KENNZEICHNUNG:
                sqliteQueryBuilder.setTables(Kennzeichnung.TABLE_NAME);
                break;

            case URI_DIARYORDER:
                sqliteQueryBuilder.setTables(DiaryOrder.TABLE_NAME);
                break;

            case URI_NOTIFICATION:
                sqliteQueryBuilder.setTables(Notification.TABLE_NAME);
                break;

            // Other single-row URIs are rejected; query them through the collection URI with a
            // selection instead.
            case URI_INSULIN_ID:
            case URI_KENNZEICHNUNG_ID:
            case URI_VIEW_TAGEBUCH_ID:
            case URI_MEDIKAMENT_ID:
            case URI_MEDIKAMENT_EINNAHME_ID:
            case URI_SPORTART_ID:
            case URI_VIEW_MEDIKAMENT_PLUS_EINNAHME_ID:
            case URI_BASALPROFIL_ID:
            case URI_DIARYORDER_ID:
            case URI_NOTIFICATION_ID:
            default:
                throw new IllegalArgumentException(String.format("Unknown URI: '%s'", uri.toString()));
        }

        // A readable handle is enough here; getReadableDatabase returns the writable database
        // whenever that one can be opened.
        SQLiteDatabase sqliteDatabase = databaseHelper.getReadableDatabase();
        ContentResolver contentResolver = getContext().getContentResolver();
        // TODO: groupby?
        Cursor cursor = sqliteQueryBuilder.query(sqliteDatabase, projection, selection, selectionArgs, null, null, sortOrder, limitString);

        // setNotificationUri tells the cursor to watch for changes to the following uri:
        cursor.setNotificationUri(contentResolver, uri);
        // The cursor watches the exact URI it was queried with, so the notifyChange calls in
        // insert, update and delete can reach its observers.
        return cursor;
    }

    /**
     * Applies values to the rows of the matched table chosen by the caller's selection and returns
     * the count SQLiteDatabase.update reports; Insulin is the only table that also accepts a
     * single-row URI.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlDatabase = databaseHelper.getWritableDatabase();
        int result = 0;
        switch (matcherURI.match(uri)) {
            case URI_EINTRAG:
                result = sqlDatabase.update(Eintrag.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;


            case URI_VIEW_TAGEBUCH:
                result = sqlDatabase.update(ViewTagebuch.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;

            case URI_MEDIKAMENT:
                result = sqlDatabase.update(Medikament.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;

            case URI_MEDIKAMENT_EINNAHME:
                result = sqlDatabase.update(MedikamentEinnahme.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;

            case URI_SPORTART:
                result = sqlDatabase.update(Sportart.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;

            case URI_VIEW_MEDIKAMENT_PLUS_EINNAHME:
                result = sqlDatabase.update(ViewMedikamentPlusEinnahmen.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;

            case URI_BASALPROFIL:
                result = sqlDatabase.update(Basalprofil.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;

            case URI_INSULIN:
                result = sqlDatabase.update(Insulin.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;

            // Takes the row id from the last path segment and passes it, together with the helper
            // and the caller's selection, to Insulin.update, whose return value becomes the count;
            // id is declared in the switch's scope, so another case cannot declare a variable with
            // the same name.
            case URI_INSULIN_ID:
                String id = uri.getLastPathSegment();
                result = Insulin.update(databaseHelper,
                        Insulin.TABLE_NAME,
                        id,
                        values,
                        selection,
                        selectionArgs);
                break;

            case URI_KENNZEICHNUNG:
                result = sqlDatabase.update(Kennzeichnung.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;

            case URI_DIARYORDER:
                result = sqlDatabase.update(DiaryOrder.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;

            case URI_NOTIFICATION:
                result = sqlDatabase.update(Notification.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;

            // Every other single-row URI shares the default branch and is rejected.
            case URI_NOTIFICATION_ID:
            case URI_KENNZEICHNUNG_ID:
            case URI_EINTRAG_ID:
            case URI_VIEW_TAGEBUCH_ID:
            case URI_MEDIKAMENT_ID:
            case URI_MEDIKAMENT_EINNAHME_ID:
            case URI_SPORTART_ID:
            case URI_VIEW_MEDIKAMENT_PLUS_EINNAHME_ID:
            case URI_BASALPROFIL_ID:
            case URI_DIARYORDER_ID:
            default:
                throw new IllegalArgumentException(String.format("Unknown URI: '%s'", uri.toString()));
        }
        // notify all listeners of changes and return number of updated rows
        getContext().getContentResolver().notifyChange(uri, null);
        // The change is announced for the URI passed in, which is the single-row URI for Insulin,
        // even when zero rows matched.
        return result;
    }
}
