package com.tordera.diabetesconnect.android.communication.vo;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A basal profile: a name with its 24 hourly values (index 0 to 23). Not user-definable: its table has
 * no is_user_defined column, so the name is its own field.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOBasalprofil extends AbstractVOSyncable {
    private String name;
    private List<VOBasalprofilWert> listBasalprofilWerte = new ArrayList<VOBasalprofilWert>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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
