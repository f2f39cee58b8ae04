/*
 * Photo record that moves between a database row, column values and JSON, with unknown JSON
 * properties ignored. The Cursor constructor and toContentValues handle the same three columns
 * (id_server, uuid and is_file_synced), so a row read and written back keeps those values.
 * listPhotoTag is carried only on the object and in JSON.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VOUserPhoto {

	/**
	 * Starts empty from this initializer whichever constructor runs; the cursor never fills it.
	 */
	private List<VOPhotoTag> listPhotoTag = new ArrayList<>();

	private Long idServer;

	private String clientEntityId;

	private Boolean isFileSynced;

	public VOUserPhoto() {
		// Do nothing.
	}

	public VOUserPhoto(Cursor cursor) {
		this();
		if (!cursor.isNull(cursor.getColumnIndex("id_server"))) {
			this.setIdServer(cursor.getLong(cursor.getColumnIndex("id_server")));
		} else {
			this.setIdServer(null);
		}
		if (!cursor.isNull(cursor.getColumnIndex("uuid"))) {
			clientEntityId = cursor.getString(cursor.getColumnIndex("uuid"));
		}
		if (!cursor.isNull(cursor.getColumnIndex("is_file_synced"))) {
			// The column holds an integer, and any value above zero reads as true, so 1 gives true
			// and 0 gives false. A NULL column leaves isFileSynced null, which toContentValues
			// writes back as NULL.
			isFileSynced = cursor.getInt(cursor.getColumnIndex("is_file_synced")) > 0;
		}

	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		if (idServer != null) {
			values.put("id_server", idServer);
		} else {
			values.putNull("id_server");
		}

		if (isFileSynced != null) {
			values.put("is_file_synced", isFileSynced);
		} else {
			values.putNull("is_file_synced");
		}
		if (clientEntityId != null) {
			values.put("uuid", clientEntityId);
		} else {
			values.putNull("uuid");
		}

		return values;
	}

	/**
	 * Server ID of Photo.
	 */
	public Long getIdServer() {
		return this.idServer;
	}

	/**
	 * Server ID of Photo.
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

	public Boolean getIsFileSynced() {
		return isFileSynced;
	}

	public void setIsFileSynced(Boolean isFileSynced) {
		this.isFileSynced = isFileSynced;
	}

	public List<VOPhotoTag> getListPhotoTag() {
		return listPhotoTag;
	}

	public void setListPhotoTag(List<VOPhotoTag> listPhotoTag) {
		this.listPhotoTag = listPhotoTag;
	}
}
