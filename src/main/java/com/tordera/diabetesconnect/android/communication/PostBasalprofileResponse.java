/*
 * Response type for the basal profile upload; adds no members.
 */
package com.tordera.diabetesconnect.android.communication;

public class PostBasalprofileResponse extends AbstractResponse {

}
