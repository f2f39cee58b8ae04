package com.tordera.diabetesconnect.android.subscription;

/**
 * Result of a billing call (part of the billing stand-in, see {@link IabHelper}); response 0 is
 * success.
 */
public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
