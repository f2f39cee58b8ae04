/*
 * Pairs a photo's local ID, server ID and sync flag, read from a database row, with an OkHttp
 * multipart part that holds the file.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.database.Cursor;

import okhttp3.MultipartBody;

/**
 * Helper-VO class holding a photo's ids, file part and sync state.
 */
public class VOUserPhotoFile {

	private Long id;
	private Long idServer;
	private MultipartBody.Part photoFile;
	private boolean fileSynced;

	public VOUserPhotoFile() {
		// Do nothing.
	}

	/**
	 * Unlike VOUserPhoto, this reads each column with no NULL check, and is_file_synced above zero
	 * means true. photoFile is not set here and stays null until setPhotoFile is called.
	 */
	public VOUserPhotoFile(Cursor cursor) {
		this.id = cursor.getLong(cursor.getColumnIndex("_id"));
		this.idServer = cursor.getLong(cursor.getColumnIndex("id_server"));
		this.fileSynced = cursor.getInt(cursor.getColumnIndex("is_file_synced")) > 0;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getIdServer() {
		return idServer;
	}

	public void setIdServer(Long idServer) {
		this.idServer = idServer;
	}

	public MultipartBody.Part getPhotoFile() {
		return photoFile;
	}

	public void setPhotoFile(MultipartBody.Part photoFile) {
		this.photoFile = photoFile;
	}

	public boolean isFileSynced() {
		return fileSynced;
	}

	public void setFileSynced(boolean fileSynced) {
		this.fileSynced = fileSynced;
	}
}
