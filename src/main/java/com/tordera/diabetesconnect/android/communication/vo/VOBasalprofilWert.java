/*
 * Holds one index and one BigDecimal value, which Jackson fills and reads through the setters and
 * getters; unknown JSON properties are skipped, and nothing here touches the database.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VOBasalprofilWert {
    private Integer index;
    private BigDecimal wert;

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public BigDecimal getWert() {
        return wert;
    }

    public void setWert(BigDecimal wert) {
        this.wert = wert;
    }
}
