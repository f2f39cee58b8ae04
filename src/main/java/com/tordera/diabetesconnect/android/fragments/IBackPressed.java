package com.tordera.diabetesconnect.android.fragments;

/**
 * An interface to allow the Activity to request support of back press events
 * by a Fragment that is invoked by it.
 */
public interface IBackPressed {

    /**
     * Back Press has been requested
     * @return true if the back press is consumed false otherwise
     */
	boolean onBackPressed();
}
