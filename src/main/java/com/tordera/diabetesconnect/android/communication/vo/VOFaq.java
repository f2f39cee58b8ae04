/*
 * JSON value object for one FAQ entry. Both texts are null until set, and unknown JSON properties
 * are skipped. FAQAdapter shows frage as a group and antwort as that group's child.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One question of the FAQ with its answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOFaq {
    private String frage;
    private String antwort;

    public String getFrage() {
        return frage;
    }

    public void setFrage(String frage) {
        this.frage = frage;
    }

    public String getAntwort() {
        return antwort;
    }

    public void setAntwort(String antwort) {
        this.antwort = antwort;
    }
}
