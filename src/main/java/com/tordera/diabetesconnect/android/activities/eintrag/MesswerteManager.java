/*
 * Coordinates the quick-navigation area and which measurement value is being edited. showQuickNav
 * and hideQuickNav animate the quicknav-plus-keyboard layout and the keyboard placeholder
 * together, record the visible state in isQuickNavShown, and report back through optional
 * callbacks. Asking for the state the area is already in skips the animation and fires the
 * callback at once. handleEdit routes START and STOP requests, and starting a new value first
 * stops the one held in currentMesswert, which hiding the quicknav also stops.
 */
package com.tordera.diabetesconnect.android.activities.eintrag;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.widgets.ExpandCollapseAnimation;

public class MesswerteManager {
    protected LinearLayout llAreaQuicknavPlusKeyboard;
    protected View keyboardPlaceholder;
    protected Context context;
    /**
     * Set as soon as the animations are started, not when they end, so a second call during an
     * animation already sees the new state.
     */
    private boolean isQuickNavShown;
    /**
     * Read once from resources; the area and the placeholder both use this duration so they move
     * in step.
     */
    private final int animationDuration;
    /**
     * The value last started through handleEdit; it is null before any edit starts and is cleared
     * by the STOP path.
     */
    protected AbstractMesswert currentMesswert;

    public MesswerteManager(LinearLayout llAreaQuicknavPlusKeyboard, View keyboardPlaceholder, Context c) {
        this.llAreaQuicknavPlusKeyboard = llAreaQuicknavPlusKeyboard;
        this.keyboardPlaceholder = keyboardPlaceholder;
        this.context = c;
        this.isQuickNavShown = false;
        animationDuration = c.getResources().getInteger(R.integer.expandCollapseAnimation_duration);

    }

    /**
     * Zeigt den Quicknav und bei Bedarf die Tastatur an.
     *
     */
    public void showQuickNav(final IOnQuicknavShown iOnQuicknavShown) {

        // Animates only when hidden, using mode 0 for showing; when already shown the callback
        // runs immediately.
        if (!isQuickNavShown) {
            ExpandCollapseAnimation anim = new ExpandCollapseAnimation(llAreaQuicknavPlusKeyboard,
                    animationDuration, 0);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The display of the current value is refreshed only after the expand has
                    // finished, and the caller is notified after that.
                    currentMesswert.updateDisplayValue();

                    if (iOnQuicknavShown != null) {
                        iOnQuicknavShown.onQuicknavShown();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            ExpandCollapseAnimation animPlaceholder = new ExpandCollapseAnimation(keyboardPlaceholder,
                    animationDuration, 0); // Bewirkt das die Liste mit animiert wird

            // Both animations start in the same step so the list below follows the area.
            llAreaQuicknavPlusKeyboard.startAnimation(anim);
            keyboardPlaceholder.startAnimation(animPlaceholder);

            isQuickNavShown = true;

        } else {
            if (iOnQuicknavShown != null) {
                iOnQuicknavShown.onQuicknavShown();
            }

        }

    }

    /**
     * Versteckt den Quicknav und bei Bedarf die Tastatur.
     *
     */
    public void hideQuickNav(final IOnQuicknavHidden iOnQuicknavHidden) {

        if (isQuickNavShown) {
            ExpandCollapseAnimation anim = new ExpandCollapseAnimation(llAreaQuicknavPlusKeyboard,
                    animationDuration, 1);
            // The listener is attached only when a callback is given; it receives true because the
            // hide was animated.
            if (iOnQuicknavHidden != null) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        iOnQuicknavHidden.onQuicknavHidden(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            ExpandCollapseAnimation animPlaceholder = new ExpandCollapseAnimation(keyboardPlaceholder,
                    animationDuration, 1); // Bewirkt das die Liste mit animiert wird

            keyboardPlaceholder.startAnimation(animPlaceholder);
            llAreaQuicknavPlusKeyboard.startAnimation(anim);

            isQuickNavShown = false;

            // Ends editing directly on the value rather than through handleEdit, so
            // currentMesswert keeps its reference.
            if (currentMesswert != null) {
                currentMesswert.stopEdit();
            }

        } else {
            if (iOnQuicknavHidden != null) {
                // False tells the caller the area was already hidden and nothing was animated.
                iOnQuicknavHidden.onQuicknavHidden(false);
            }

        }

    }

    /**
     * Startet oder stoppt einen Messwert, je nach mode.
     *
     * @param messwert
     * @param mode     START = startet, STOP = stoppt
     */
    protected synchronized void handleEdit(AbstractMesswert messwert, HandleEditMode mode) {
        // Any mode other than START, including null, takes the stop path.
        if (mode == HandleEditMode.START) {
            startEdit(messwert);

        } else {
            stopEdit(messwert);

        }

    }

    /**
     * If the value is not editing yet, the previous current value is stopped first and this one
     * becomes current; if it already is, restartEdit is called and currentMesswert is left
     * unchanged.
     */
    private void startEdit(AbstractMesswert messwert) {
        if (!messwert.isInEditMode()) {

            if (currentMesswert != null) {

                currentMesswert.stopEdit();


            }

            messwert.startEdit();
            currentMesswert = messwert;

        } else {
            messwert.restartEdit();

        }
    }

    /**
     * Only a value in edit mode is stopped, and then currentMesswert is cleared whether or not it
     * referred to this value.
     */
    private void stopEdit(AbstractMesswert messwert) {
        if (messwert.isInEditMode()) {
            messwert.stopEdit();
            currentMesswert = null;

        }

    }

    public boolean getIsQuickNavShown() {
        return this.isQuickNavShown;
    }

    public AbstractMesswert getCurrentMesswert() {
        return this.currentMesswert;
    }

    public enum HandleEditMode {
        START,
        STOP
    }

    public interface IOnQuicknavShown {
        public void onQuicknavShown();

    }

    public interface IOnQuicknavHidden {
        public void onQuicknavHidden(boolean animated);

    }

}
