/*
 * Carries one medication intake parsed from JSON: the amount taken and the id of the medication it
 * refers to. Unknown JSON properties are ignored.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;
import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown=true)
public class VOMedikamentEinnahme {
	
	/**
	 * BigDecimal keeps the amount exact, so a value such as 0.1 is held without binary rounding.
	 */
	private BigDecimal menge;
	private Long medikamentId;
	
	public ContentValues toContentValues() throws IOException {
		ContentValues cv = new ContentValues();
		return cv;
	}

	public Long getMedikamentId() {
		return medikamentId;
	}

	public void setMedikamentId(Long medikamentId) {
		this.medikamentId = medikamentId;
	}

	public BigDecimal getMenge() {
		return menge;
	}

	public void setMenge(BigDecimal menge) {
		this.menge = menge;
	}

}
