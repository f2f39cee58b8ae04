/*
 * Result type for the entry upload; it declares nothing beyond AbstractResponse.
 */
package com.tordera.diabetesconnect.android.communication;

public class PostEintraegeResponse extends AbstractResponse {}
