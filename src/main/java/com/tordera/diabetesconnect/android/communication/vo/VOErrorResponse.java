/*
 * Holds an error message and a map of further errors with string keys and values. Unlike the other
 * value objects it has no @JsonIgnoreProperties, so unknown properties follow the mapper's own
 * setting.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import java.util.HashMap;

public class VOErrorResponse {
    private String errorMessage;

    private HashMap<String, String> mapErrors = new HashMap<String, String>();

    public HashMap<String, String> getMapErrors() {
        return mapErrors;
    }

    public void setMapErrors(HashMap<String, String> mapErrors) {
        this.mapErrors = mapErrors;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
