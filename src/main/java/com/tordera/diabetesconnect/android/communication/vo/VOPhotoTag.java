/*
 * Photo-tag record that moves between a database row, column values and JSON, with unknown JSON
 * properties ignored. The Cursor constructor reads id_server and uuid, and toContentValues writes
 * the same two columns back. The linked user tag in fkUserTag is neither read from nor written to
 * columns.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VOPhotoTag {

	private VOUserTag fkUserTag;

	private Long idServer;

	private String clientEntityId;

	public VOPhotoTag() {
		// Do nothing
	}

	/**
	 * Expects the cursor to be positioned on a row that has id_server and uuid columns; a NULL
	 * uuid leaves clientEntityId null.
	 */
	public VOPhotoTag(Cursor cursor) {

		if (!cursor.isNull(cursor.getColumnIndex("id_server"))) {
			this.setIdServer(cursor.getLong(cursor.getColumnIndex("id_server")));
		} else {
			this.setIdServer(null);
		}
		if (!cursor.isNull(cursor.getColumnIndex("uuid"))) {
			this.clientEntityId = cursor.getString(cursor.getColumnIndex("uuid"));
		}
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		if (idServer != null) {
			values.put("id_server", idServer);
		} else {
			values.putNull("id_server");
		}
		if (clientEntityId != null) {
			values.put("uuid", clientEntityId);
		} else {
			values.putNull("uuid");
		}

		return values;
	}

	/**
	 * Server ID of the photo tag.
	 */
	public Long getIdServer() {
		return this.idServer;
	}

	/**
	 * Server ID of the photo tag.
	 */
	public void setIdServer(Long idServer) {
		this.idServer = idServer;
	}

	public String getClientEntityId() {
		return clientEntityId;
	}

	public void setClientEntityId(String clientEntityId) {
		this.clientEntityId = clientEntityId;
	}

	public VOUserTag getFkUserTag() {
		return fkUserTag;
	}

	public void setFkUserTag(VOUserTag fkUserTag) {
		this.fkUserTag = fkUserTag;
	}
}
