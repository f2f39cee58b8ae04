package com.tordera.diabetesconnect.android.communication.vo;

/**
 * Reply that carries nothing but a success string; the value stays null if the server sends none.
 */
public class VOVoidResponse {

	/**
	 * The success value of the response.
	 */
	private String success;

	/**
	 * Setter for the success field
	 */
	public void setSuccess(String value) {
		this.success = value;
	}

	/**
	 * Getter for the success field
	 */
	public String getSuccess() {
		return this.success;
	}
}
