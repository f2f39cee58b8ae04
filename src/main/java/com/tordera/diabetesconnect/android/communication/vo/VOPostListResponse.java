/*
 * Holds a JSON response mapping client id strings to Long server ids.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown=true)
public class VOPostListResponse {
	/**
	 * Starts as an empty map, so the getter never returns null unless the setter was given null.
	 */
	private Map<String,Long> mapClientIdToServerId = new HashMap<String,Long>();

	public Map<String, Long> getMapClientIdToServerId() {
		return mapClientIdToServerId;
	}

	public void setMapClientIdToServerId(Map<String, Long> mapClientIdToServerId) {
		this.mapClientIdToServerId = mapClientIdToServerId;
	}
	
}
