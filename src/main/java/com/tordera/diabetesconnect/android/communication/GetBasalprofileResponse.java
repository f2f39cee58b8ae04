/*
 * Typed result for the basal profile download; adds nothing to AbstractResponse.
 */
package com.tordera.diabetesconnect.android.communication;

public class GetBasalprofileResponse extends AbstractResponse {

}
