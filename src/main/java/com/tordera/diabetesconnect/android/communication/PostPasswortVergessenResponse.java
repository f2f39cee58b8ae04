/*
 * Response type for the forgotten-password request; it adds nothing to AbstractResponse.
 */
package com.tordera.diabetesconnect.android.communication;

public class PostPasswortVergessenResponse extends AbstractResponse {

}
