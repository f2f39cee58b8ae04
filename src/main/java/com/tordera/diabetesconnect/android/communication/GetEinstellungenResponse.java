/*
 * Typed result for the settings download; adds nothing to AbstractResponse.
 */
package com.tordera.diabetesconnect.android.communication;

public class GetEinstellungenResponse extends AbstractResponse {

}
