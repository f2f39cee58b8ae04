/*
 * JSON value object for one diary column setting: a type code, the column's position and whether
 * it is shown. Unknown JSON properties are skipped when reading, and fields missing from the JSON
 * keep the primitive defaults 0, 0 and false.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One value column of the diary: its type, position and whether it shows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VODiaryOrder {
    private int type;
    private int order;
    private boolean on;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }
}
