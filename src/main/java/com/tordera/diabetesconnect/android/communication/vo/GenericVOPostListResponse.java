/*
 * Holds a map from client-side string IDs to server Long IDs; it starts empty, and the setter
 * replaces it with the reference it is given.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import java.util.HashMap;
import java.util.Map;

public class GenericVOPostListResponse {

    private Map<String, Long> mapClientIdToServerId = new HashMap<>();

    public Map<String, Long> getMapClientIdToServerId() {
        return this.mapClientIdToServerId;
    }

    public void setMapClientIdToServerId(Map<String, Long> map) {
        this.mapClientIdToServerId = map;
    }
}
