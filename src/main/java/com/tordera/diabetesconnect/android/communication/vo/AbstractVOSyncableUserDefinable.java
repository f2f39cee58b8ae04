/*
 * Extends the syncable base with a user-defined flag and a name, and adds both to the map the base
 * builds. Subclasses reach this override through super, so their ContentValues hold the base's
 * four columns, these two, and their own.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractVOSyncableUserDefinable extends AbstractVOSyncable {
    private Boolean isUserDefined;
    private String name;

    /**
     * Diese Methode wandelt das Objekt in ein {@link ContentValues}-Objekt um.
     */
    @Override
    public ContentValues toContentValues() {

        ContentValues cv = super.toContentValues();

        if (this.isUserDefined != null) {
            // The Boolean goes through DatabaseHelper.booleanToInteger before it is stored;
            // VOInsulin stores its four flags the same way.
            cv.put("is_user_defined", DatabaseHelper.booleanToInteger(this.isUserDefined));
        } else {
            cv.putNull("is_user_defined");
        }
        if (this.name != null) {
            cv.put("name", this.name);
        } else {
            cv.putNull("name");
        }

        return cv;
    }

    public Boolean getIsUserDefined() {
        return isUserDefined;
    }

    public void setIsUserDefined(Boolean userDefined) {
        isUserDefined = userDefined;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
