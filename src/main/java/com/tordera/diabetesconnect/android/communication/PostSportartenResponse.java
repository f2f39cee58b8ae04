/*
 * Response type for the sport type upload; it adds nothing to AbstractResponse.
 */
package com.tordera.diabetesconnect.android.communication;

public class PostSportartenResponse extends AbstractResponse {
	
}
