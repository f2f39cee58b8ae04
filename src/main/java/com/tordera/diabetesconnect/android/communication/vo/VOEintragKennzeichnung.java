/*
 * Refers to one Kennzeichnung by kennzeichnungId; VOEintrag keeps these in
 * listEintragKennzeichnungen. The explicit no-argument constructor is needed because declaring the
 * Long constructor removes the implicit one, and Jackson creates the object through it.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Value Object Klasse für ein Kennzeichnungsobjekt für einen Diabetes-Eintrag
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOEintragKennzeichnung {

    private Long kennzeichnungId;

    public VOEintragKennzeichnung() {
    }

    public VOEintragKennzeichnung(Long kennzeichnungId) {
        this.kennzeichnungId = kennzeichnungId;
    }

    public Long getKennzeichnungId() {
        return kennzeichnungId;
    }

    public void setKennzeichnungId(Long kennzeichnungId) {
        this.kennzeichnungId = kennzeichnungId;
    }

}
