/*
 * Typed result for the entry download; adds nothing to AbstractResponse.
 */
package com.tordera.diabetesconnect.android.communication;

public class GetEintraegeResponse extends AbstractResponse {

}
