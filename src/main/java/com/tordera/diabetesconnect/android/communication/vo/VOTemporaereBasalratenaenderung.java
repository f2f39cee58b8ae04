/*
 * Holds prozent and minuten values that are filled either from JSON or from a database cursor,
 * with the cursor access delegated to Eintrag.CursorUtil.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.tordera.diabetesconnect.android.provider.Eintrag;

import java.io.IOException;

@JsonIgnoreProperties(ignoreUnknown=true)
public class VOTemporaereBasalratenaenderung {

	private Integer prozent;
	private Integer minuten;

	public VOTemporaereBasalratenaenderung() {}
	
	public VOTemporaereBasalratenaenderung(Cursor c) throws IOException {
		fromCursor(c);
	}
	
	/**
	 * Unlike the sibling classes, column lookup goes through Eintrag.CursorUtil instead of
	 * getColumnIndex, so a change to these columns must be made there.
	 */
	public void fromCursor(Cursor c) throws IOException {
		minuten = Eintrag.CursorUtil.getTempBasalrateMinuten(c);
		prozent = Eintrag.CursorUtil.getTempBasalrateProzent(c);		
	}

	public Integer getMinuten() {
		return minuten;
	}

	public void setMinuten(Integer minuten) {
		this.minuten = minuten;
	}

	public Integer getProzent() {
		return prozent;
	}

	public void setProzent(Integer prozent) {
		this.prozent = prozent;
	}
}
