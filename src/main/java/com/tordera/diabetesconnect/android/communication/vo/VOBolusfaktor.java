/*
 * Holds a bolusfaktorTyp, an uhrzeit and a BigDecimal wert as one entry, exchanged only through
 * Jackson getters and setters. None of the three fields is checked or defaulted, so any of them
 * may be null after deserialization.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VOBolusfaktor {
    private Integer bolusfaktorTyp;
    private Integer uhrzeit;
    private BigDecimal wert;

    public Integer getBolusfaktorTyp() {
        return bolusfaktorTyp;
    }

    public void setBolusfaktorTyp(Integer bolusfaktorTyp) {
        this.bolusfaktorTyp = bolusfaktorTyp;
    }

    public Integer getUhrzeit() {
        return uhrzeit;
    }

    public void setUhrzeit(Integer uhrzeit) {
        this.uhrzeit = uhrzeit;
    }

    public BigDecimal getWert() {
        return wert;
    }

    public void setWert(BigDecimal wert) {
        this.wert = wert;
    }
}
