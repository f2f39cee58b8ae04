/*
 * Holds a pulse value read from JSON or from the puls column of a database cursor.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;

@JsonIgnoreProperties(ignoreUnknown=true)
public class VOPuls {
	private Integer wert;

	public VOPuls() {}
	
	public VOPuls(Cursor c) throws IOException {
		fromCursor(c);
	}
	
	/**
	 * getInt returns a primitive, so after this call wert is never null.
	 */
	public void fromCursor(Cursor c) throws IOException {
		wert = c.getInt(c.getColumnIndex("puls"));
	}

	public Integer getWert() {
		return wert;
	}

	public void setWert(Integer wert) {
		this.wert = wert;
	}
}
