/*
 * Bundles a VOUserAccount and a VODevice into one object so both travel in a single JSON body.
 * Either stays null if its property is absent, and unknown properties are skipped.
 */
package com.tordera.diabetesconnect.android.communication.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VOCreateUserAccount {

    private VOUserAccount voUserAccount;
    private VODevice voDevice;

    public VOUserAccount getVoUserAccount() {
        return voUserAccount;
    }

    public void setVoUserAccount(VOUserAccount voUserAccount) {
        this.voUserAccount = voUserAccount;
    }

    public VODevice getVoDevice() {
        return voDevice;
    }

    public void setVoDevice(VODevice voDevice) {
        this.voDevice = voDevice;
    }
}
