/*
 * Carries a diastolic and a systolic reading, filled either by Jackson or from a database row
 * through fromCursor.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;

/**
 * Value Object für Blutdruck
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOBlutdruck {
    private Integer diastolisch;
    private Integer systolisch;

    public VOBlutdruck() {
    }

    public VOBlutdruck(Cursor c) throws IOException {

        fromCursor(c);
    }

    public void fromCursor(Cursor c) throws IOException {

        // Columns are found by name, so the query only has to include them, in any order. The
        // cursor must already be on the row, because fromCursor never moves it. After this call
        // both fields are non-null, because getInt returns a primitive that is then boxed.
        this.diastolisch = c.getInt(c.getColumnIndex("blutdruck_diastolisch"));
        this.systolisch = c.getInt(c.getColumnIndex("blutdruck_systolisch"));
    }

    public Integer getDiastolisch() {
        return diastolisch;
    }

    public void setDiastolisch(Integer diastolisch) {
        this.diastolisch = diastolisch;
    }

    public Integer getSystolisch() {
        return systolisch;
    }

    public void setSystolisch(Integer systolisch) {
        this.systolisch = systolisch;
    }
}
