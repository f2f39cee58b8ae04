/*
 * Response type for the settings upload; adds no members.
 */
package com.tordera.diabetesconnect.android.communication;

public class PostEinstellungenResponse extends AbstractResponse {

}
