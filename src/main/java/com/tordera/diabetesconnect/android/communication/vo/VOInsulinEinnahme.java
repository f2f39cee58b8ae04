/*
 * Pairs an insulinId with a BigDecimal menge; VOEintrag uses this one type for its basal, bolus
 * and korrektur insulin slots. Jackson fills and reads the fields through getters and setters, and
 * nothing checks or defaults them.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Value Object für eine Insulineinnahme
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOInsulinEinnahme {

    private Long insulinId;
    private BigDecimal menge;

    public ContentValues toContentValues() throws IOException {

        ContentValues cv = new ContentValues();

        return cv;
    }

    public Long getInsulinId() {
        return insulinId;
    }

    public void setInsulinId(Long insulinId) {
        this.insulinId = insulinId;
    }

    public BigDecimal getMenge() {
        return menge;
    }

    public void setMenge(BigDecimal menge) {
        this.menge = menge;
    }
}
