/*
 * Response type for the subscription request, with no fields of its own.
 */
package com.tordera.diabetesconnect.android.communication;

public class GetSubscriptionResponse extends AbstractResponse {

}
