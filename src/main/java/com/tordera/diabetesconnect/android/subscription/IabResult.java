package com.tordera.diabetesconnect.android.subscription;

/**
 * Result of a billing call (part of the billing stand-in, see {@link IabHelper}); response 0 is
 * success.
 */
public class IabResult {

	private final int response;

	public IabResult(int response) {
		this.response = response;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
