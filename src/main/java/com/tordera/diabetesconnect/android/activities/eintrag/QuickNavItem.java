/*
 * Models one quick-navigation button with an icon and the measurement values it steps through.
 * onButtonPressed sends all edits through the shared MesswerteManager. A single value is started
 * or restarted, or the quicknav is hidden when that value is a note. Several values are stepped
 * through in list order, wrapping from the last back to the first. Callers fill the list through
 * getListMesswerte, which returns the list itself.
 */
package com.tordera.diabetesconnect.android.activities.eintrag;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.tordera.diabetesconnect.android.activities.EintragActivity;

import java.util.ArrayList;
import java.util.List;

public class QuickNavItem {
    private final String LOG_TAG = this.getClass().getSimpleName();
    private final int drawable; // Icon
    private final MesswerteManager messwerteManager;
    private final List<AbstractMesswert> listMesswerte;

    public QuickNavItem(int drawable, MesswerteManager messwerteManager) {
        this.drawable = drawable;
        this.messwerteManager = messwerteManager;
        this.listMesswerte = new ArrayList<AbstractMesswert>();
    }

    /**
     * Reaktion auf einen Klick auf den Quicknav-Button.
     * Bei nur einem Messwert wird dieser bearbeitet (bzw. bei einer Notiz der Quicknav versteckt),
     * bei mehreren wird der jeweils naechste Messwert in den Editmode gesetzt.
     */
    public void onButtonPressed() {

        // The list must hold at least one value; with none, get(0) below throws.
        if (listMesswerte.size() == 1) {
            AbstractMesswert messwert = listMesswerte.get(0);

            if (messwert  instanceof EintragActivity.NotizMesswert ) {

                // The note value is passed as the hide callback, so it implements
                // IOnQuicknavHidden.
                messwerteManager.hideQuickNav((EintragActivity.NotizMesswert ) messwert);

            } else if (!messwert.isInEditMode()) {

                messwerteManager.handleEdit(messwert, MesswerteManager.HandleEditMode.START);
            } else {

                messwert.restartEdit();
            }

        } else {

            Integer currentMesswertIndex = null;
            // Finds the first value in edit mode; the null check in the condition stops the loop
            // at the first hit.
            for (int i = 0; i < listMesswerte.size() && currentMesswertIndex == null; i++) {
                // A null entry throws here; the exception is only reported with the list size, the
                // index and the first non-null label, and the search goes on.
                try {
                    if (listMesswerte.get(i).isInEditMode()) {
                        currentMesswertIndex = Integer.valueOf(i);
                    }
                }
                catch(NullPointerException ne) {
                    Crashlytics.setInt("listsize",listMesswerte.size());
                    Crashlytics.setInt("index", i);
                    for ( AbstractMesswert am:listMesswerte) {
                        if (am != null) {
                            Crashlytics.setString("label",am.getLabel());
                            break;
                        }
                    }
                    Crashlytics.logException(ne);
                }
            }

            Log.d(LOG_TAG, String.format("currentMesswertIndex: %s", currentMesswertIndex == null ? "null" : Integer.toString(currentMesswertIndex)));

            // Example with three values: none editing starts index 0, index 0 editing starts index
            // 1, index 2 editing wraps to index 0.
            if (currentMesswertIndex == null) {
                messwerteManager.handleEdit(listMesswerte.get(0), MesswerteManager.HandleEditMode.START);
            } else {
                if (currentMesswertIndex == listMesswerte.size() - 1) {
                    // Der letzte wird zum ersten
                    messwerteManager.handleEdit(listMesswerte.get(0), MesswerteManager.HandleEditMode.START);

                } else {
                    messwerteManager.handleEdit(listMesswerte.get(currentMesswertIndex + 1), MesswerteManager.HandleEditMode.START);

                }
            }
        }
    }

    /**
     * Returns the list itself, so values added through it become part of this button's cycle.
     */
    public List<AbstractMesswert> getListMesswerte() {
        return listMesswerte;
    }

    public int getDrawable() {
        return drawable;
    }
}
