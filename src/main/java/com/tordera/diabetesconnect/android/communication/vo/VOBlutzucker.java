/*
 * Carries a blood-sugar value as a BigDecimal and an integer einheit, filled by Jackson or from a
 * database row through fromCursor, which expects the cursor to be positioned on that row already.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Value Object für Blutzucker
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOBlutzucker {
    private Integer einheit;
    private BigDecimal wert;

    public VOBlutzucker() {
    }

    public VOBlutzucker(Cursor c) throws IOException {

        fromCursor(c);
    }

    /**
     * Going through Float.toString instead of new BigDecimal(float) avoids keeping the float's
     * binary expansion, which would turn 5.1f into 5.099999904632568359375.
     */
    public void fromCursor(Cursor c) throws IOException {

        // The value is read as float and converted through its shortest decimal string;
        // 5.1 stays 5.1.
        this.wert = new BigDecimal(Float.toString(c.getFloat(c.getColumnIndex("blutzucker_wert"))));
        // einheit is read as a primitive int and boxed, so it is never null after fromCursor; only
        // wert passes through float.
        this.einheit = c.getInt(c.getColumnIndex("blutzucker_einheit"));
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
