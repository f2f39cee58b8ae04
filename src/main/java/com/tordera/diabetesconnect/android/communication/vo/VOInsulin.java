/*
 * Insulin record that extends the user-definable syncable base with an insulinTyp and four
 * selection flags. toContentValues builds on the parent chain, so its map holds the base's four
 * columns, the parent's two and these five: eleven keys in all. Each flag is converted with
 * DatabaseHelper.booleanToInteger, and any null field is written with putNull instead of being
 * left out.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;

/**
 * Value Object für Insulin
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOInsulin extends AbstractVOSyncableUserDefinable {

    /**
     * Stored unchanged under "insulin_typ", without conversion.
     */
    private Integer insulinTyp;
    private Boolean isSelectedBasalInsulin;
    private Boolean isSelectedBolusInsulin;
    private Boolean isSelectedKorrekturInsulin;
    private Boolean isSelectedPumpenInsulin;

    /**
     * Diese Methode wandelt das Objekt in ein {@link ContentValues}-Objekt um.
     */
    @Override
    public ContentValues toContentValues() {

        // The parent keys go in first. ContentValues replaces a value already stored under the
        // same key, so each column name added below must differ from the six already present.
        ContentValues cv = super.toContentValues();

        if (this.insulinTyp != null) {
            cv.put("insulin_typ", this.insulinTyp);
        } else {
            cv.putNull("insulin_typ");
        }
        // The four flags are written independently of each other; toContentValues does not check
        // how many of them are true.
        if (this.isSelectedBasalInsulin != null) {
            cv.put("is_selected_basal_insulin", DatabaseHelper.booleanToInteger(this.isSelectedBasalInsulin));
        } else {
            cv.putNull("is_selected_basal_insulin");
        }
        if (this.isSelectedBolusInsulin != null) {
            cv.put("is_selected_bolus_insulin", DatabaseHelper.booleanToInteger(this.isSelectedBolusInsulin));
        } else {
            cv.putNull("is_selected_bolus_insulin");
        }
        if (this.isSelectedKorrekturInsulin != null) {
            cv.put("is_selected_korrektur_insulin", DatabaseHelper.booleanToInteger(this.isSelectedKorrekturInsulin));
        } else {
            cv.putNull("is_selected_korrektur_insulin");
        }
        if (this.isSelectedPumpenInsulin != null) {
            cv.put("is_selected_pumpen_insulin", DatabaseHelper.booleanToInteger(this.isSelectedPumpenInsulin));
        } else {
            cv.putNull("is_selected_pumpen_insulin");
        }

        return cv;
    }

    public Integer getInsulinTyp() {
        return insulinTyp;
    }

    public void setInsulinTyp(Integer insulinTyp) {
        this.insulinTyp = insulinTyp;
    }

    public Boolean getIsSelectedBasalInsulin() {
        return isSelectedBasalInsulin;
    }

    /**
     * The setter parameters drop the "is" prefix, but Jackson names the property after the method,
     * so the JSON still uses isSelectedBasalInsulin.
     */
    public void setIsSelectedBasalInsulin(Boolean selectedBasalInsulin) {
        isSelectedBasalInsulin = selectedBasalInsulin;
    }

    public Boolean getIsSelectedBolusInsulin() {
        return isSelectedBolusInsulin;
    }

    public void setIsSelectedBolusInsulin(Boolean selectedBolusInsulin) {
        isSelectedBolusInsulin = selectedBolusInsulin;
    }

    public Boolean getIsSelectedKorrekturInsulin() {
        return isSelectedKorrekturInsulin;
    }

    public void setIsSelectedKorrekturInsulin(Boolean selectedKorrekturInsulin) {
        isSelectedKorrekturInsulin = selectedKorrekturInsulin;
    }

    public Boolean getIsSelectedPumpenInsulin() {
        return isSelectedPumpenInsulin;
    }

    public void setIsSelectedPumpenInsulin(Boolean selectedPumpenInsulin) {
        isSelectedPumpenInsulin = selectedPumpenInsulin;
    }
}
