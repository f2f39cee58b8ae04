/*
 * Holds one medication record read from JSON and turns it into a ContentValues row: the superclass
 * supplies the base columns and toContentValues appends the four fields declared here. Unknown
 * JSON properties are skipped.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;

@JsonIgnoreProperties(ignoreUnknown=true)
public class VOMedikament extends AbstractVOSyncableUserDefinable {

	private Boolean isActive;
	private Boolean isSelected;
	private Integer medikamentTyp;
	private Integer sortOrder;
	
	/**
	 * Each null field is written with putNull rather than left out, so an update through these
	 * values sets the stored column to NULL instead of keeping its previous value.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = super.toContentValues();
		if(isActive!=null)
			cv.put("is_active", DatabaseHelper.booleanToInteger(isActive));
		else
			cv.putNull("is_active");
		if(isSelected!=null)
			cv.put("is_selected", DatabaseHelper.booleanToInteger(isSelected));
		else
			cv.putNull("is_selected");
		if(medikamentTyp!=null)
			cv.put("typ", medikamentTyp);
		else
			cv.putNull("typ");
		if(sortOrder!=null)
			cv.put("sort_order", sortOrder);
		else
			cv.putNull("sort_order");
		return cv;
	}
	
	public Boolean getIsActive() {
		return isActive;
	}

	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}

	public Boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(Boolean isSelected) {
		this.isSelected = isSelected;
	}

	public Integer getMedikamentTyp() {
		return medikamentTyp;
	}

	public void setMedikamentTyp(Integer medikamentTyp) {
		this.medikamentTyp = medikamentTyp;
	}

	// read from JSON, but never written to JSON
	@JsonIgnore
	public Integer getSortOrder() {
		return sortOrder;
	}

	@JsonProperty
	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}
	
}
