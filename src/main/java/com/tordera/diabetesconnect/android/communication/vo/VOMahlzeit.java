package com.tordera.diabetesconnect.android.communication.vo;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Value Object für Mahlzeit
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOMahlzeit {
    private Integer einheit;
    private BigDecimal wert;

    public VOMahlzeit() {
    }

    /**
     * Reads the current row of the cursor, which must already be positioned.
     */
    public VOMahlzeit(Cursor c) throws IOException {

        fromCursor(c);
    }

    public void fromCursor(Cursor c) throws IOException {

        // Read as float and converted through its shortest decimal string, so fractional amounts
        // keep their entered value; a NULL column reads as 0.
        this.wert = new BigDecimal(Float.toString(c.getFloat(c.getColumnIndex("mahlzeit_wert"))));
        this.einheit = c.getInt(c.getColumnIndex("mahlzeit_einheit"));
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
