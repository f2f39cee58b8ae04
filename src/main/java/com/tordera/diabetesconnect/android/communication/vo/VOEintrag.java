/*
 * Diary entry that extends the syncable base with a UTC timestamp, a time zone, optional nested
 * measurement and intake objects, and two lists. Only the timestamp and time zone are added to the
 * ContentValues, under the column names "datum" and "zeitzone". The nested objects and lists are
 * not written there; they reach JSON through their getters. Three slots share the
 * VOInsulinEinnahme type and are told apart only by the field that holds them.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Value Object für einen Tagebucheintrag
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOEintrag extends AbstractVOSyncable {

    /**
     * Kept as a Long and stored under the key "datum", not "datum_utc".
     */
    private Long datumUtc;
    private String timezone;
    /**
     * Each nested object is optional and stays null until it is set; toContentValues reads none of
     * them.
     */
    private VOBlutdruck fkBlutdruck;
    private VOBlutzucker fkBlutzucker;
    private VOGewicht fkGewicht;
    private VOPuls fkPuls;
    private VOMahlzeit fkMahlzeit;
    private VOSportEinheit fkSportEinheit;
    private VONotiz fkNotiz;
    /**
     * The basal, bolus and korrektur intakes are three separate fields of the same type, and
     * setting one leaves the others unchanged.
     */
    private VOInsulinEinnahme fkBasalInsulinEinnahme;
    private VOInsulinEinnahme fkBolusInsulinEinnahme;
    private VOInsulinEinnahme fkKorrekturInsulinEinnahme;
    private VOTemporaereBasalratenaenderung fkTemporaereBasalratenaenderung;


    /**
     * Both lists start empty, so their getters return a non-null list unless a setter was given
     * null.
     */
    private List<VOMedikamentEinnahme> listMedikamentEinnahmen = new ArrayList<VOMedikamentEinnahme>();
    private List<VOEintragKennzeichnung> listEintragKennzeichnungen = new ArrayList<VOEintragKennzeichnung>();

    @Override
    public ContentValues toContentValues() {

        // The base adds its four columns first; with the two added here, the map holds six keys.
        ContentValues cv = super.toContentValues();

        if (this.datumUtc != null) {
            cv.put("datum", this.datumUtc);
        } else {
            cv.putNull("datum");
        }
        if (this.timezone != null) {
            cv.put("zeitzone", this.timezone);
        } else {
            cv.putNull("zeitzone");
        }

        return cv;
    }

    public Long getDatumUtc() {
        return datumUtc;
    }

    public void setDatumUtc(Long datumUtc) {
        this.datumUtc = datumUtc;
    }

    public VOBlutdruck getFkBlutdruck() {
        return fkBlutdruck;
    }

    public void setFkBlutdruck(VOBlutdruck fkBlutdruck) {
        this.fkBlutdruck = fkBlutdruck;
    }

    public VOBlutzucker getFkBlutzucker() {
        return fkBlutzucker;
    }

    public void setFkBlutzucker(VOBlutzucker fkBlutzucker) {
        this.fkBlutzucker = fkBlutzucker;
    }

    public VOGewicht getFkGewicht() {
        return fkGewicht;
    }

    public void setFkGewicht(VOGewicht fkGewicht) {
        this.fkGewicht = fkGewicht;
    }

    public VOPuls getFkPuls() {
        return fkPuls;
    }

    public void setFkPuls(VOPuls fkPuls) {
        this.fkPuls = fkPuls;
    }

    public VOMahlzeit getFkMahlzeit() {
        return fkMahlzeit;
    }

    public void setFkMahlzeit(VOMahlzeit fkMahlzeit) {
        this.fkMahlzeit = fkMahlzeit;
    }

    public VOSportEinheit getFkSportEinheit() {
        return fkSportEinheit;
    }

    public void setFkSportEinheit(VOSportEinheit fkSportEinheit) {
        this.fkSportEinheit = fkSportEinheit;
    }

    public VONotiz getFkNotiz() {
        return fkNotiz;
    }

    public void setFkNotiz(VONotiz fkNotiz) {
        this.fkNotiz = fkNotiz;
    }

    public VOInsulinEinnahme getFkBasalInsulinEinnahme() {
        return fkBasalInsulinEinnahme;
    }

    public void setFkBasalInsulinEinnahme(VOInsulinEinnahme fkBasalInsulinEinnahme) {
        this.fkBasalInsulinEinnahme = fkBasalInsulinEinnahme;
    }

    public VOInsulinEinnahme getFkBolusInsulinEinnahme() {
        return fkBolusInsulinEinnahme;
    }

    public void setFkBolusInsulinEinnahme(VOInsulinEinnahme fkBolusInsulinEinnahme) {
        this.fkBolusInsulinEinnahme = fkBolusInsulinEinnahme;
    }

    public VOInsulinEinnahme getFkKorrekturInsulinEinnahme() {
        return fkKorrekturInsulinEinnahme;
    }

    public void setFkKorrekturInsulinEinnahme(VOInsulinEinnahme fkKorrekturInsulinEinnahme) {
        this.fkKorrekturInsulinEinnahme = fkKorrekturInsulinEinnahme;
    }

    public List<VOMedikamentEinnahme> getListMedikamentEinnahmen() {
        // Returns the live list, not a copy, so adding to the returned list changes this entry
        // directly.
        return listMedikamentEinnahmen;
    }

    public void setListMedikamentEinnahmen(List<VOMedikamentEinnahme> listMedikamentEinnahmen) {
        // Replaces the reference without copying it, so later changes to the caller's list show up
        // in this entry.
        this.listMedikamentEinnahmen = listMedikamentEinnahmen;
    }

    public List<VOEintragKennzeichnung> getListEintragKennzeichnungen() {
        // Like the medication list, this returns the live list, not a copy.
        return listEintragKennzeichnungen;
    }

    public void setListEintragKennzeichnungen(List<VOEintragKennzeichnung> listEintragKennzeichnungen) {
        this.listEintragKennzeichnungen = listEintragKennzeichnungen;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public VOTemporaereBasalratenaenderung getFkTemporaereBasalratenaenderung() {
        return fkTemporaereBasalratenaenderung;
    }

    public void setFkTemporaereBasalratenaenderung(VOTemporaereBasalratenaenderung fkTemporaereBasalratenaenderung) {
        this.fkTemporaereBasalratenaenderung = fkTemporaereBasalratenaenderung;
    }
}
