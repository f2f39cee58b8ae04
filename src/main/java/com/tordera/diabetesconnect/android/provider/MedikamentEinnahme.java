/*
 * Defines the medication-intake table, whose rows link one diary entry (fk_eintrag) to one
 * medication (fk_medikament) with the amount taken, plus helpers that find or delete all intakes
 * of an entry. Deleting by entry is offered both on a raw database handle and through the content
 * resolver, so callers can use whichever access path they already hold.
 */
package com.tordera.diabetesconnect.android.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MedikamentEinnahme extends AbstractEntity {

    public static final String TABLE_NAME = "medikament_einnahme";
    
    public static final Uri CONTENT_URI = buildContentUri(TABLE_NAME);

    public static final String CONTENT_ITEM_TYPE = buildContentItemType(TABLE_NAME);

    public static final String CONTENT_TYPE = buildContentType(TABLE_NAME);
    
    public static void createTable(SQLiteDatabase db) {
        // The amount is stored as REAL so fractional doses fit, and both links are NOT NULL, so an
        // intake always names an entry and a medication.
        String sqlCreate = getStatementCreate(TABLE_NAME, 
                getStatementPrimaryKey() + "," + 
                String.format("\"%s\" INTEGER NOT NULL,", FieldInfo.FK_EINTRAG) +
                String.format("\"%s\" INTEGER NOT NULL,", FieldInfo.FK_MEDIKAMENT) +
                String.format("\"%s\" REAL NOT NULL", FieldInfo.MENGE));
        logCreateStatement(TABLE_NAME, sqlCreate);
        db.execSQL(sqlCreate);
    }
    
    public class FieldInfo extends AbstractEntity.FieldInfo {
        public static final String FK_EINTRAG = "fk_eintrag";
        public static final String FK_MEDIKAMENT = "fk_medikament";
        public static final String MENGE = "menge";
    }
    
    /**
     * Removes every intake row of the given entry; the id is bound as a ? argument, and an entry
     * without intakes deletes nothing.
     */
    public static void deleteByEintrag(SQLiteDatabase db, long pkEintrag) {
        db.delete(
                MedikamentEinnahme.TABLE_NAME, 
                String.format("%s=?", MedikamentEinnahme.FieldInfo.FK_EINTRAG),
                new String[] {
                   Long.toString(pkEintrag) 
                });
    }

    /**
     * Same deletion routed through the content resolver and CONTENT_URI instead of a direct
     * database handle.
     */
    public static void deleteByEintrag(ContentResolver resolver, long pkEintrag) {
        resolver.delete(
                MedikamentEinnahme.CONTENT_URI, 
                String.format("%s=?", MedikamentEinnahme.FieldInfo.FK_EINTRAG),
                new String[] {
                   Long.toString(pkEintrag) 
                });
    }

    /**
     * Returns all columns of the entry's intakes in no defined order; the caller owns the cursor
     * and must close it.
     */
    public static Cursor findByEintrag(SQLiteDatabase db, long pkEintrag) {
        return db.query(MedikamentEinnahme.TABLE_NAME, null, 
                String.format("%s=?", MedikamentEinnahme.FieldInfo.FK_EINTRAG),
                new String[] {
                    Long.toString(pkEintrag)
                }, null, null, null);
        
    }
}
