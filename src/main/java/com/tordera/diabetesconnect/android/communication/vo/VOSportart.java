/*
 * Holds a user-definable sport type whose database row is the superclass row plus an is_selected
 * column; unknown JSON properties are ignored.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;

@JsonIgnoreProperties(ignoreUnknown=true)
public class VOSportart extends AbstractVOSyncableUserDefinable {
	
	private Boolean isSelected;
	
	/**
	 * A null isSelected is stored as an explicit NULL so an update clears the column.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = super.toContentValues();
		if(isSelected!=null)
			cv.put("is_selected", DatabaseHelper.booleanToInteger(isSelected));
		else
			cv.putNull("is_selected");
		return cv;
	}
	
	public Boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(Boolean isSelected) {
		this.isSelected = isSelected;
	}
}
