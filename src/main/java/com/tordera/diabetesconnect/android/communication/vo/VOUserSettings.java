/*
 * Holds a user's settings as a plain data object that Jackson maps to and from JSON. Each setting
 * is a nullable boxed field paired with a Long holding its last change time in UTC milliseconds,
 * and callers read and write both through the getters and setters. Jackson takes property names
 * from the accessor names. The class-level annotation makes it skip JSON properties that have no
 * matching setter instead of failing. The two lists start empty and are handed out and stored by
 * reference, so changes made through a returned list change this object.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VOUserSettings {

    /**
     * The flag is a boxed Boolean, so an absent value stays null rather than defaulting to false.
     * Each flag and its ModifiedUtcMillis partner are set independently, so whoever changes a flag
     * must also update its timestamp.
     */
    private Boolean isBlutdruckVerwalten;
    private Long blutdruckVerwaltenModifiedUtcMillis;
    private Boolean isPulsVerwalten;
    private Long pulsVerwaltenModifiedUtcMillis;
    private Boolean isGewichtVerwalten;
    private Long gewichtVerwaltenModifiedUtcMillis;

    /**
     * The lower bound, the upper bound and the target value share the single timestamp in
     * blutzuckerZielbereichModifiedUtcMillis. BigDecimal keeps decimal readings exact, so 5.6
     * stays 5.6 instead of the nearest binary double.
     */
    private BigDecimal blutzuckerZielbereichVon;
    private BigDecimal blutzuckerZielbereichBis;
    private BigDecimal blutzuckerZielwert;
    private Long blutzuckerZielbereichModifiedUtcMillis;
    /**
     * Units and therapy type are stored as plain Integer codes. Nothing here checks their range,
     * so any int, or null, passes through unchanged.
     */
    private Integer blutzuckerEinheit;
    private Long blutzuckerEinheitModifiedUtcMillis;
    private Integer mahlzeitEinheit;
    private Long mahlzeitEinheitModifiedUtcMillis;
    private Integer therapieTyp;
    private Long therapieTypModifiedUtcMillis;
    private Integer gewichtEinheit;
    private Long gewichtEinheitModifiedUtcMillis;

    private Boolean isInsulinVerwalten;
    private Long insulinVerwaltenModifiedUtcMillis;
    private Boolean isKorrekturInsulinExtra;
    private Long korrekturInsulinExtraModifiedUtcMillis;
    /**
     * The JSON names for this flag come from its accessors, which spell it Kennzeichung, while its
     * timestamp accessors spell it Kennzeichnung. Renaming either pair of accessors changes the
     * property name that is sent and expected.
     */
    private Boolean isKennzeichungVerwalten;
    private Long kennzeichnungVerwaltenModifiedUtcMillis;

    /**
     * One timestamp covers the whole list of Bolusfaktoren below; no per-entry time is kept in
     * this class.
     */
    private Long bolusrechnerModifiedUtcMillis;
    /**
     * The list is initialised empty, so a fresh object returns an empty list rather than null. A
     * later setter call, including one Jackson makes for a JSON null, can still replace it with
     * null.
     */
    private List<VOBolusfaktor> listBolusfaktoren = new ArrayList<VOBolusfaktor>();

    private List<VODiaryOrder> listTagebuchOrder = new ArrayList<VODiaryOrder>();
    /**
     * This timestamp goes with listTagebuchOrder as a whole. Its accessor names say LastModified,
     * so its JSON property differs in form from the other timestamps.
     */
    private Long listTagebuchOrderLastModifiedUtcMillis;

    /**
     * Jackson strips only the get prefix, so this getter maps to the property
     * isBlutdruckVerwalten. The other getIs accessors work the same way.
     */
    public Boolean getIsBlutdruckVerwalten() {
        return isBlutdruckVerwalten;
    }

    public void setIsBlutdruckVerwalten(Boolean isBlutdruckVerwalten) {
        this.isBlutdruckVerwalten = isBlutdruckVerwalten;
    }

    public Long getBlutdruckVerwaltenModifiedUtcMillis() {
        return blutdruckVerwaltenModifiedUtcMillis;
    }

    public void setBlutdruckVerwaltenModifiedUtcMillis(Long blutdruckVerwaltenModifiedUtcMillis) {
        this.blutdruckVerwaltenModifiedUtcMillis = blutdruckVerwaltenModifiedUtcMillis;
    }

    public Boolean getIsPulsVerwalten() {
        return isPulsVerwalten;
    }

    public void setIsPulsVerwalten(Boolean isPulsVerwalten) {
        this.isPulsVerwalten = isPulsVerwalten;
    }

    public Long getPulsVerwaltenModifiedUtcMillis() {
        return pulsVerwaltenModifiedUtcMillis;
    }

    public void setPulsVerwaltenModifiedUtcMillis(Long pulsVerwaltenModifiedUtcMillis) {
        this.pulsVerwaltenModifiedUtcMillis = pulsVerwaltenModifiedUtcMillis;
    }

    public Boolean getIsGewichtVerwalten() {
        return isGewichtVerwalten;
    }

    public void setIsGewichtVerwalten(Boolean isGewichtVerwalten) {
        this.isGewichtVerwalten = isGewichtVerwalten;
    }

    public Long getGewichtVerwaltenModifiedUtcMillis() {
        return gewichtVerwaltenModifiedUtcMillis;
    }

    public void setGewichtVerwaltenModifiedUtcMillis(Long gewichtVerwaltenModifiedUtcMillis) {
        this.gewichtVerwaltenModifiedUtcMillis = gewichtVerwaltenModifiedUtcMillis;
    }

    public Integer getGewichtEinheit() {
        return gewichtEinheit;
    }

    public void setGewichtEinheit(Integer gewichtEinheit) {
        this.gewichtEinheit = gewichtEinheit;
    }

    public Long getGewichtEinheitModifiedUtcMillis() {
        return gewichtEinheitModifiedUtcMillis;
    }

    public void setGewichtEinheitModifiedUtcMillis(Long gewichtEinheitModifiedUtcMillis) {
        this.gewichtEinheitModifiedUtcMillis = gewichtEinheitModifiedUtcMillis;
    }

    public BigDecimal getBlutzuckerZielbereichVon() {
        return blutzuckerZielbereichVon;
    }

    public void setBlutzuckerZielbereichVon(BigDecimal blutzuckerZielbereichVon) {
        this.blutzuckerZielbereichVon = blutzuckerZielbereichVon;
    }

    public BigDecimal getBlutzuckerZielbereichBis() {
        return blutzuckerZielbereichBis;
    }

    public void setBlutzuckerZielbereichBis(BigDecimal blutzuckerZielbereichBis) {
        this.blutzuckerZielbereichBis = blutzuckerZielbereichBis;
    }

    public BigDecimal getBlutzuckerZielwert() {
        return blutzuckerZielwert;
    }

    public void setBlutzuckerZielwert(BigDecimal blutzuckerZielwert) {
        this.blutzuckerZielwert = blutzuckerZielwert;
    }

    public Long getBlutzuckerZielbereichModifiedUtcMillis() {
        return blutzuckerZielbereichModifiedUtcMillis;
    }

    public void setBlutzuckerZielbereichModifiedUtcMillis(Long blutzuckerZielbereichModifiedUtcMillis) {
        this.blutzuckerZielbereichModifiedUtcMillis = blutzuckerZielbereichModifiedUtcMillis;
    }

    public Integer getBlutzuckerEinheit() {
        return blutzuckerEinheit;
    }

    public void setBlutzuckerEinheit(Integer blutzuckerEinheit) {
        this.blutzuckerEinheit = blutzuckerEinheit;
    }

    public Long getBlutzuckerEinheitModifiedUtcMillis() {
        return blutzuckerEinheitModifiedUtcMillis;
    }

    public void setBlutzuckerEinheitModifiedUtcMillis(Long blutzuckerEinheitModifiedUtcMillis) {
        this.blutzuckerEinheitModifiedUtcMillis = blutzuckerEinheitModifiedUtcMillis;
    }

    public Integer getMahlzeitEinheit() {
        return mahlzeitEinheit;
    }

    public void setMahlzeitEinheit(Integer mahlzeitEinheit) {
        this.mahlzeitEinheit = mahlzeitEinheit;
    }

    public Long getMahlzeitEinheitModifiedUtcMillis() {
        return mahlzeitEinheitModifiedUtcMillis;
    }

    public void setMahlzeitEinheitModifiedUtcMillis(Long mahlzeitEinheitModifiedUtcMillis) {
        this.mahlzeitEinheitModifiedUtcMillis = mahlzeitEinheitModifiedUtcMillis;
    }

    public Integer getTherapieTyp() {
        return therapieTyp;
    }

    public void setTherapieTyp(Integer therapieTyp) {
        this.therapieTyp = therapieTyp;
    }

    public Long getTherapieTypModifiedUtcMillis() {
        return therapieTypModifiedUtcMillis;
    }

    public void setTherapieTypModifiedUtcMillis(Long therapieTypModifiedUtcMillis) {
        this.therapieTypModifiedUtcMillis = therapieTypModifiedUtcMillis;
    }

    public Boolean getIsInsulinVerwalten() {
        return isInsulinVerwalten;
    }

    public void setIsInsulinVerwalten(Boolean isInsulinVerwalten) {
        this.isInsulinVerwalten = isInsulinVerwalten;
    }

    public Long getInsulinVerwaltenModifiedUtcMillis() {
        return insulinVerwaltenModifiedUtcMillis;
    }

    public void setInsulinVerwaltenModifiedUtcMillis(Long insulinVerwaltenModifiedUtcMillis) {
        this.insulinVerwaltenModifiedUtcMillis = insulinVerwaltenModifiedUtcMillis;
    }

    public Boolean getIsKorrekturInsulinExtra() {
        return isKorrekturInsulinExtra;
    }

    public void setIsKorrekturInsulinExtra(Boolean isKorrekturInsulinExtra) {
        this.isKorrekturInsulinExtra = isKorrekturInsulinExtra;
    }

    public Long getKorrekturInsulinExtraModifiedUtcMillis() {
        return korrekturInsulinExtraModifiedUtcMillis;
    }

    public void setKorrekturInsulinExtraModifiedUtcMillis(Long korrekturInsulinExtraModifiedUtcMillis) {
        this.korrekturInsulinExtraModifiedUtcMillis = korrekturInsulinExtraModifiedUtcMillis;
    }

    public Boolean getIsKennzeichungVerwalten() {
        return isKennzeichungVerwalten;
    }

    public void setIsKennzeichungVerwalten(Boolean isKennzeichungVerwalten) {
        this.isKennzeichungVerwalten = isKennzeichungVerwalten;
    }

    public Long getKennzeichnungVerwaltenModifiedUtcMillis() {
        return kennzeichnungVerwaltenModifiedUtcMillis;
    }

    public void setKennzeichnungVerwaltenModifiedUtcMillis(Long kennzeichnungVerwaltenModifiedUtcMillis) {
        this.kennzeichnungVerwaltenModifiedUtcMillis = kennzeichnungVerwaltenModifiedUtcMillis;
    }

    public Long getBolusrechnerModifiedUtcMillis() {
        return bolusrechnerModifiedUtcMillis;
    }

    public void setBolusrechnerModifiedUtcMillis(Long bolusrechnerModifiedUtcMillis) {
        this.bolusrechnerModifiedUtcMillis = bolusrechnerModifiedUtcMillis;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing entries edits this
     * settings object directly.
     */
    public List<VOBolusfaktor> getListBolusfaktoren() {
        return listBolusfaktoren;
    }

    /**
     * Keeps the given list by reference, so changes the caller makes afterwards show up here.
     * Passing null leaves the getter returning null.
     */
    public void setListBolusfaktoren(List<VOBolusfaktor> listBolusfaktoren) {
        this.listBolusfaktoren = listBolusfaktoren;
    }

    /**
     * Returns the live diary-order list; changes to it are not reflected in
     * listTagebuchOrderLastModifiedUtcMillis unless the caller also sets that value.
     */
    public List<VODiaryOrder> getListTagebuchOrder() {
        return listTagebuchOrder;
    }

    public void setListTagebuchOrder(List<VODiaryOrder> listTagebuchOrder) {
        this.listTagebuchOrder = listTagebuchOrder;
    }

    public Long getListTagebuchOrderLastModifiedUtcMillis() {
        return listTagebuchOrderLastModifiedUtcMillis;
    }

    public void setListTagebuchOrderLastModifiedUtcMillis(Long listTagebuchOrderLastModifiedUtcMillis) {
        this.listTagebuchOrderLastModifiedUtcMillis = listTagebuchOrderLastModifiedUtcMillis;
    }
}
