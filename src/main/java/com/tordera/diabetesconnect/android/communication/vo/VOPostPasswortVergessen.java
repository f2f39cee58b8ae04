/*
 * Request body for the forgotten-password request: the account email and a locale string, both
 * null until set. Unknown JSON properties are ignored when reading.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request body of the forgotten-password request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOPostPasswortVergessen {
    private String email;
    private String locale;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
