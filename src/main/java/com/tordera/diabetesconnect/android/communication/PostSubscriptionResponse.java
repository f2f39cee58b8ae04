/*
 * Response type for the purchase submission; it adds nothing to AbstractResponse.
 */
package com.tordera.diabetesconnect.android.communication;

public class PostSubscriptionResponse extends AbstractResponse {

}
