package com.tordera.diabetesconnect.android.communication;

/**
 * <pre>
 * {
 * "currentSync":<long>, 
 * "list": [sportart1, sportart2, sportart3…],
 * }
 * </pre>
 * 
 */
public class GetSportartenResponse extends AbstractResponse {

}
