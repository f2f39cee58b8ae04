/*
 * Result type for the insulin upload; it declares nothing beyond AbstractResponse.
 */
package com.tordera.diabetesconnect.android.communication;

public class PostInsulineResponse extends AbstractResponse {}
