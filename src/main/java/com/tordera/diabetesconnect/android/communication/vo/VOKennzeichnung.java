/*
 * Kennzeichnung record that extends the user-definable syncable base with a type, a sort order and
 * a selection flag. toContentValues adds "typ" and "sort_order" to the parent's six columns. The
 * selection flag has @JsonIgnore on both accessors and is never written to the map, so it exists
 * only on the object.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Value Object für Kennzeichnung
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOKennzeichnung extends AbstractVOSyncableUserDefinable {

    private Integer kennzeichnungTyp;
    private Integer sortOrder;
    private Boolean isSelectedForEintrag;

    public VOKennzeichnung() {
    }

    /**
     * Sets only the type; every other field, inherited ones included, stays null until it is set.
     */
    public VOKennzeichnung(Integer kennzeichnungTyp) {
        this.kennzeichnungTyp = kennzeichnungTyp;
    }

    /**
     * Diese Methode wandelt das Objekt in ein {@link ContentValues}-Objekt um.
     */
    @Override
    public ContentValues toContentValues() {

        ContentValues cv = super.toContentValues();

        if (this.kennzeichnungTyp != null) {
            // The field is stored under the key "typ", not "kennzeichnung_typ".
            cv.put("typ", this.kennzeichnungTyp);
        } else {
            cv.putNull("typ");
        }
        if (this.sortOrder != null) {
            cv.put("sort_order", this.sortOrder);
        } else {
            cv.putNull("sort_order");
        }

        return cv;
    }

    public Integer getKennzeichnungTyp() {
        return kennzeichnungTyp;
    }

    public void setKennzeichnungTyp(Integer kennzeichnungTyp) {
        this.kennzeichnungTyp = kennzeichnungTyp;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    @JsonIgnore
    public Boolean getIsSelectedForEintrag() {
        return isSelectedForEintrag;
    }

    @JsonIgnore
    public void setIsSelectedForEintrag(Boolean isSelectedForEintrag) {
        this.isSelectedForEintrag = isSelectedForEintrag;
    }
}
