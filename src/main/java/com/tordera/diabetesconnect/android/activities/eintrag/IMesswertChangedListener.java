/*
 * Callback through which an entry reports that its measured value changed.
 */
package com.tordera.diabetesconnect.android.activities.eintrag;

public interface IMesswertChangedListener {
    void onMesswertChanged(AbstractMesswert messwert);
}
