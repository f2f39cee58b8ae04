package com.tordera.diabetesconnect.android.communication.vo;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Class that represents a tag set by user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOUserTag extends NewAbstractVOSyncable {


	private String name;

	/**
	 * Adds the tag name to the shared sync columns; a null name clears the column.
	 */
	@Override
	public ContentValues toContentValues() {
		ContentValues values = super.toContentValues();
		if (name != null) {
			values.put("name", name);
		} else {
			values.putNull("name");
		}
		return values;
	}

	/**
	 * The name of the tag.
	 */
	public String getName() {
		return name;
	}

	/**
	 * The name of the tag.
	 */
	public void setName(String value) {
		this.name = value;
	}

}
