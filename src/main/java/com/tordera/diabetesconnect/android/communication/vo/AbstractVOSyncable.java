/*
 * Base value object for records that move between the server as JSON and a local store as
 * ContentValues. Jackson fills and reads the public getters and setters and skips unknown JSON
 * properties. toContentValues gives subclasses a starting map of four shared columns, which they
 * extend by calling super first. The id property is kept out of JSON in both directions, so only
 * code sets and reads it.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractVOSyncable {

    private Long id;
    private String createdClientEntityId;
    private Long clientDeletedUtcMillis;
    private Long clientModifiedUtcMillis;
    private Long idServer;
    private Integer revision;

    /**
     * Diese Methode wandelt das Objekt in ein {@link ContentValues}-Objekt um.
     */
    public ContentValues toContentValues() {

        // Only four columns go into this map; id and createdClientEntityId get no key here.
        ContentValues cv = new ContentValues();

        // Each of the four fields is written either with its value or with putNull and is never
        // left out. An update built from this map therefore sets a missing value to SQL NULL
        // instead of keeping the column's old value.
        if (this.clientDeletedUtcMillis != null) {
            cv.put("client_deleted_utc_millis", this.clientDeletedUtcMillis);
        } else {
            cv.putNull("client_deleted_utc_millis");
        }
        if (this.clientModifiedUtcMillis != null) {
            cv.put("client_modified_utc_millis", this.clientModifiedUtcMillis);
        } else {
            cv.putNull("client_modified_utc_millis");
        }
        if (this.idServer != null) {
            cv.put("id_server", this.idServer);
        } else {
            cv.putNull("id_server");
        }
        if (this.revision != null) {
            cv.put("revision", this.revision);
        } else {
            cv.putNull("revision");
        }

        return cv;
    }

    public Long getClientDeletedUtcMillis() {
        return this.clientDeletedUtcMillis;
    }

    public void setClientDeletedUtcMillis(Long clientDeletedUtcMillis) {
        this.clientDeletedUtcMillis = clientDeletedUtcMillis;
    }

    public Long getClientModifiedUtcMillis() {
        return this.clientModifiedUtcMillis;
    }

    public void setClientModifiedUtcMillis(Long clientModifiedUtcMillis) {
        this.clientModifiedUtcMillis = clientModifiedUtcMillis;
    }

    public String getCreatedClientEntityId() {
        return this.createdClientEntityId;
    }

    public void setCreatedClientEntityId(String createdClientEntityId) {
        this.createdClientEntityId = createdClientEntityId;
    }

    public Long getIdServer() {
        return this.idServer;
    }

    public void setIdServer(Long idServer) {
        this.idServer = idServer;
    }

    public Integer getRevision() {
        return this.revision;
    }

    public void setRevision(Integer revision) {
        this.revision = revision;
    }

    @JsonIgnore
    public Long getId() {
        return this.id;
    }

    @JsonIgnore
    public void setId(Long id) {
        this.id = id;
    }
}
