/*
 * Holds a free-text note, filled from JSON or from a database cursor.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;

@JsonIgnoreProperties(ignoreUnknown=true)
public class VONotiz {
	
	private String notiz;

	public VONotiz() {}
	
	public VONotiz(Cursor c) throws IOException {
		fromCursor(c);
	}
	
	/**
	 * Reads the notizen column of the cursor's current row, so the cursor must already be
	 * positioned on a row.
	 */
	public void fromCursor(Cursor c) throws IOException {
		notiz = c.getString(c.getColumnIndex("notizen"));
	}

	public String getNotiz() {
		return notiz;
	}

	public void setNotiz(String notiz) {
		this.notiz = notiz;
	}

}
