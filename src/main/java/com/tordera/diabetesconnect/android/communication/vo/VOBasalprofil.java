package com.tordera.diabetesconnect.android.communication.vo;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A basal profile: a user-definable name with its 24 hourly values (index 0 to 23).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOBasalprofil extends AbstractVOSyncableUserDefinable {
    private List<VOBasalprofilWert> listBasalprofilWerte = new ArrayList<VOBasalprofilWert>();

    /**
     * Returns the live list, not a copy.
     */
    public List<VOBasalprofilWert> getListBasalprofilWerte() {
        return listBasalprofilWerte;
    }

    public void setListBasalprofilWerte(List<VOBasalprofilWert> listBasalprofilWerte) {
        this.listBasalprofilWerte = listBasalprofilWerte;
    }
}
