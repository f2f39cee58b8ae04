/*
 * Defines the medication table: its content-provider URI and MIME types, the SQL that creates it
 * and its column names. It also holds the codes for the kind of medication stored in the typ
 * column, with their icon and intake-unit lookups, and the ORDER BY clause used to list
 * medications. createTable must have run before rows can be read or written through CONTENT_URI,
 * and callers use the column constants to address the table's fields.
 */
package com.tordera.diabetesconnect.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tordera.diabetesconnect.android.R;

public class Medikament extends AbstractSyncableUserDefinableEntity {

    public static final String TABLE_NAME = "medikament";

    public static final Uri CONTENT_URI = buildContentUri(TABLE_NAME);

    public static final String CONTENT_ITEM_TYPE = buildContentItemType(TABLE_NAME);

    public static final String CONTENT_TYPE = buildContentType(TABLE_NAME);

    // NOTE: update db version/upgrade if anything is changed regarding the table schema.
    public static void createTable(SQLiteDatabase db) {
        // Column fragments are joined in order, and every fragment but the last ends in a comma,
        // so a column added at the end needs a comma appended to the fragment before it.
        // is_active, is_selected and typ are NOT NULL, so every insert must supply them;
        // sort_order may stay null.
        String sqlCreate = getStatementCreate(TABLE_NAME, 
                getStatementPrimaryKey() + "," + 
                getStatementAbstractSyncableUserDefinable() + "," +
                String.format("\"%s\" INTEGER NOT NULL,", FieldInfo.IS_ACTIVE) +
                String.format("\"%s\" INTEGER NOT NULL,", FieldInfo.IS_SELECTED) +
                String.format("\"%s\" INTEGER,", FieldInfo.SORT_ORDER) +
                String.format("\"%s\" INTEGER NOT NULL", FieldInfo.TYP // medikament art, see MedikamentTyp
                ));
        logCreateStatement(TABLE_NAME, sqlCreate);
        db.execSQL(sqlCreate);
    }
    
    public class FieldInfo extends AbstractSyncableUserDefinableEntity.FieldInfo {
        public static final String IS_ACTIVE = "is_active";
        public static final String IS_SELECTED = "is_selected";
        public static final String SORT_ORDER = "sort_order";
        public static final String TYP = "typ";
    }
    
    /**
     * Integer codes stored in the typ column; both lookups below switch on them.
     */
    public static abstract class MedikamentTyp {
        public static final int Tablette = 0;
        public static final int Saft = 1;
        public static final int Injektion = 2;
        public static final int Inhalation = 3;
        
        /**
         * Maps a typ code to its drawable resource id; a code outside 0 to 3, such as 4, falls
         * through the switch and yields -1.
         */
        public static int getImage(int medikamentTyp) {
            int medikamentImg = -1;
            switch (medikamentTyp) {
            case Tablette:
                medikamentImg = R.drawable.entry_medikament_pille;  
                break;
            case Saft:
                medikamentImg = R.drawable.entry_medikament_saft;
                break;
            case Injektion:
                medikamentImg = R.drawable.entry_medikament_insulin;
                break;
            case Inhalation:
                medikamentImg = R.drawable.entry_medikament_inhalator;
                break;
            }
            return medikamentImg;
        }
        
        /**
         * Looks up the localized unit of one intake for the typ code through the context; an
         * unknown code returns the empty string rather than null.
         */
        public static String getEinheitEinnahme(int medikamentTyp, Context context) {
            String ret = "";
            switch (medikamentTyp) {
            case Tablette:
                ret = context.getString(R.string.medikament_einheitEinnahme_tablette);
                break;
            case Saft:
                ret = context.getString(R.string.medikament_einheitEinnahme_saft);
                break;
            case Injektion:
                ret = context.getString(R.string.medikament_einheitEinnahme_injektion);
                break;
            case Inhalation:
                ret = context.getString(R.string.medikament_einheitEinnahme_inhalation);
                break;
            }
            return ret;
        }
    }

    public static String getSortOrder(boolean alphabetically) {
        return getSortOrder(alphabetically, TABLE_NAME);
    }
    
    /**
     * Qualifies the column with the given table so the clause stays unambiguous in joins. For
     * example, (true, "medikament") gives "medikament.name COLLATE LOCALIZED ASC", and (false,
     * "medikament") gives "medikament.sort_order", which sorts ascending by SQLite's default.
     */
    public static String getSortOrder(boolean alphabetically, String fullTableName) {
        return (alphabetically) 
                ? String.format("%s.%s COLLATE LOCALIZED ASC", fullTableName, "name") 
                : String.format("%s.%s", fullTableName, FieldInfo.SORT_ORDER);
    }
}
