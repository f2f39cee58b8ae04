package com.tordera.diabetesconnect.android.communication.vo;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Abstract base class for VO's that need to be synced with the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class NewAbstractVOSyncable {

	private Long id;

	private Long clientDeletedUtcMillis;

	private Long clientModifiedUtcMillis;

	private String createdClientEntityId;

	private Long idServer;

	/**
	 * Every column is always written, nulls included, so an update clears fields that are unset
	 * here.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		// Column name must match the local table.
		if (clientDeletedUtcMillis != null) {
			values.put("client_deleted_utc_millis", clientDeletedUtcMillis);
		} else {
			values.putNull("client_deleted_utc_millis");
		}
		if (clientModifiedUtcMillis != null) {
			values.put("client_modified_utc_millis", clientModifiedUtcMillis);
		} else {
			values.putNull("client_modified_utc_millis");
		}
		// A null server id marks a row not yet accepted by the server.
		if (idServer != null) {
			values.put("id_server", idServer);
		} else {
			values.putNull("id_server");
		}


		return values;
	}

	/**
	 * The date and time when the user deleted the dataset (locally).
	 */
	public Long getClientDeletedUtcMillis() {
		return clientDeletedUtcMillis;
	}

	public void setClientDeletedUtcMillis(Long value) {
		this.clientDeletedUtcMillis = value;
	}

	/**
	 * The date and time when the user changed the dataset last (locally).
	 */
	public Long getClientModifiedUtcMillis() {
		return clientModifiedUtcMillis;
	}

	public void setClientModifiedUtcMillis(Long value) {
		this.clientModifiedUtcMillis = value;
	}

	/**
	 * The client-unique identifier of the dataset.
	 */
	public String getCreatedClientEntityId() {
		return createdClientEntityId;
	}

	public void setCreatedClientEntityId(String value) {
		this.createdClientEntityId = value;
	}

	/**
	 * The (server) Identifier of the dataset.
	 */
	public Long getIdServer() {
		return idServer;
	}

	public void setIdServer(Long idServer) {
		this.idServer = idServer;
	}

	/**
	 * The local database id; not serialized.
	 */
	@JsonIgnore
	public Long getId() {
		return id;
	}

	@JsonIgnore
	public void setId(Long id) {
		this.id = id;
	}

}
