/*
 * Result holder for getFAQFromServer, adding nothing to AbstractResponse.
 */
package com.tordera.diabetesconnect.android.communication;

public class GetFAQResponse extends AbstractResponse {
}
