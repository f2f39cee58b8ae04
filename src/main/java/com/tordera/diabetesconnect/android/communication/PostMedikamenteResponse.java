/*
 * Result type for the medication upload; it declares nothing beyond AbstractResponse.
 */
package com.tordera.diabetesconnect.android.communication;

public class PostMedikamenteResponse extends AbstractResponse {}
