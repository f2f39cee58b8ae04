package com.tordera.diabetesconnect.android.communication;

/**
 * <pre>
 * {
 * "currentSync":<long>, 
 * "list": [notification1, notification2, notification3…],
 * "listDeleted": [notificationId1, notificationId2, …],
 * }
 * </pre>
 * 
 */
public class GetNotificationsResponse extends AbstractResponse {

}
