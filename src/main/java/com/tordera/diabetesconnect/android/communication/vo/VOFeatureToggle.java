package com.tordera.diabetesconnect.android.communication.vo;

import android.content.ContentValues;

/**
 * Only the toggle name is stored; a null name is written as a database null.
 */
public class VOFeatureToggle {
	private String name;

	/**
	 * The name of the toggle
	 */
	public String getName() {
		return name;
	}

	/**
	 * The name of the toggle
	 */
	public void setName(String value) {
		this.name = value;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		if (name != null) {
			values.put("name", name);
		} else {
			values.putNull("name");
		}

		return values;
	}
}
