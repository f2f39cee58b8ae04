/*
 * Holds the device object returned by the login request; it is null until LoginLogic's
 * processResponse sets it.
 */
package com.tordera.diabetesconnect.android.communication;

import com.tordera.diabetesconnect.android.communication.vo.VODevice;

public class LoginResponse extends AbstractResponse {

    private VODevice voDevice;

    public VODevice getVoDevice() {
        return voDevice;
    }

    public void setVoDevice(VODevice voDevice) {
        this.voDevice = voDevice;
    }

}
