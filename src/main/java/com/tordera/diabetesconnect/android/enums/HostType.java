/*
 * Three plain host constants with no fields, ordered as declared.
 */
package com.tordera.diabetesconnect.android.enums;

public enum HostType {
    DEV, PROD, LOCALHOST;
}
