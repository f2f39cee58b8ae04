/*
 * Holds one sport session, its minutes and its sportartId, and moves it between JSON, a database
 * cursor and ContentValues using the same two sporteinheit_ columns in both directions.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;

@JsonIgnoreProperties(ignoreUnknown=true)
public class VOSportEinheit {
	
	private Integer minuten;
	private Long sportartId;
	
	public VOSportEinheit() {}
	
	public VOSportEinheit(Cursor c) throws IOException {
		fromCursor(c);
	}
	
	/**
	 * Builds a fresh ContentValues rather than starting from a superclass row, and writes NULL for
	 * an unset field so an update clears that column.
	 */
	public ContentValues toContentValues() throws IOException {
		ContentValues cv = new ContentValues();
		if(minuten!=null)
			cv.put("sporteinheit_minuten", minuten);
		else
			cv.putNull("sporteinheit_minuten");
		if(sportartId!=null)
			cv.put("sporteinheit_sportart_id", sportartId);
		else
			cv.putNull("sporteinheit_sportart_id");
		return cv;
	}
	
	/**
	 * Both cursor getters return primitives, so after reading neither field is null.
	 */
	public void fromCursor(Cursor c) throws IOException {
		minuten = c.getInt(c.getColumnIndex("sporteinheit_minuten"));
		sportartId = c.getLong(c.getColumnIndex("sporteinheit_sportart_id"));
	}

	public Integer getMinuten() {
		return minuten;
	}

	public void setMinuten(Integer minuten) {
		this.minuten = minuten;
	}

	public Long getSportartId() {
		return sportartId;
	}

	public void setSportartId(Long sportartId) {
		this.sportartId = sportartId;
	}
}
