/*
 * Result type for the notification upload; it declares nothing beyond AbstractResponse.
 */
package com.tordera.diabetesconnect.android.communication;

public class PostNotificationsResponse extends AbstractResponse {}
