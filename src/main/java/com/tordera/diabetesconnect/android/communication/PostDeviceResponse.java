/*
 * Carries the VODevice returned for a device post; it is null until
 * PostDeviceLogic.processResponse sets it.
 */
package com.tordera.diabetesconnect.android.communication;

import com.tordera.diabetesconnect.android.communication.vo.VODevice;

public class PostDeviceResponse extends AbstractResponse {

	private VODevice voDevice;

	public void setVoDevice(VODevice voDevice) {
		this.voDevice = voDevice;
	}

	public VODevice getVoDevice() {
		return voDevice;
	}

}
