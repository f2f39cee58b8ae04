/*
 * JSON value object for the user's account: the login and name fields, country, device id and two
 * coded settings. Every field except the two codes stays null until it is set. Unknown JSON
 * properties are skipped when reading.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The user's account; diabetesTyp and geschlecht are -1 when not set.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOUserAccount {
    private String username;
    private String password;
    private String vorname;
    private String nachname;
    private String country;
    private Long deviceId;
    /**
     * -1 means no choice has been made. Because these fields are Integer, a setter can also store
     * null, and null is not the same as -1.
     */
    private Integer diabetesTyp = -1;
    private Integer geschlecht = -1;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVorname() {
        return vorname;
    }

    public void setVorname(String vorname) {
        this.vorname = vorname;
    }

    public String getNachname() {
        return nachname;
    }

    public void setNachname(String nachname) {
        this.nachname = nachname;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getDiabetesTyp() {
        return diabetesTyp;
    }

    public void setDiabetesTyp(Integer diabetesTyp) {
        this.diabetesTyp = diabetesTyp;
    }

    public Integer getGeschlecht() {
        return geschlecht;
    }

    public void setGeschlecht(Integer geschlecht) {
        this.geschlecht = geschlecht;
    }
}
