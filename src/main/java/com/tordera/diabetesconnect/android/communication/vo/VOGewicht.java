/*
 * Carries a weight value as a BigDecimal and an integer einheit, filled by Jackson or from a
 * database row through fromCursor on a cursor already positioned on that row.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Value Object für Gewicht
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOGewicht {

    private Integer einheit;
    private BigDecimal wert;

    public VOGewicht() {
    }

    public VOGewicht(Cursor c) throws IOException {

        fromCursor(c);
    }

    public void fromCursor(Cursor c) throws IOException {

        // Read as float and converted through its shortest decimal string; 70.3 stays 70.3.
        this.wert = new BigDecimal(Float.toString(c.getFloat(c.getColumnIndex("gewicht_wert"))));
        // einheit is read as a primitive int and boxed, so it is never null after fromCursor. Only
        // wert passes through float, which limits it to about seven significant digits.
        this.einheit = c.getInt(c.getColumnIndex("gewicht_einheit"));
    }

    public Integer getEinheit() {
        return einheit;
    }

    public void setEinheit(Integer einheit) {
        this.einheit = einheit;
    }

    public BigDecimal getWert() {
        return wert;
    }

    public void setWert(BigDecimal wert) {
        this.wert = wert;
    }
}
