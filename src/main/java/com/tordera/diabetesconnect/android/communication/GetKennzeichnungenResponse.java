/*
 * Result holder for Kennzeichnung downloads, adding nothing to AbstractResponse.
 */
package com.tordera.diabetesconnect.android.communication;

public class GetKennzeichnungenResponse extends AbstractResponse {
}
