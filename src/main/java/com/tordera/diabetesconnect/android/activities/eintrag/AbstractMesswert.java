/*
 * Base for one measurement row in an entry list. A subclass builds the row view and a separate
 * input view, while this class drives the edit state between them. inflateAndPrepare must run
 * first: it stores the scroll container and keyboard area, adds the row to the list and sets the
 * hint and delete icon. startEdit puts the subclass's input view into the keyboard area,
 * redisplays the value and asks MesswerteManager to show quick navigation, scrolling the row into
 * view afterwards. stopEdit only leaves edit mode and updates the row. Changes go to the listener,
 * which may be null.
 */
package com.tordera.diabetesconnect.android.activities.eintrag;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.tordera.diabetesconnect.android.R;

public abstract class AbstractMesswert
{
    private final String LOG_TAG = this.getClass().getSimpleName();

    protected final LayoutInflater layoutInflater;

    /**
     * Row view; null until inflateAndPrepare has run.
     */
    protected View view;

    protected final Context context;

    protected int drawable;

    protected String label; //e.g. "Blutdruck"

    /**
     * Must be assigned by the subclass in getAndConfigureView, because configureMesswertUI
     * dereferences it straight afterwards in inflateAndPrepare.
     */
    protected ImageView imageViewDelete;

    protected MesswerteManager messwerteManager;

    protected boolean isInEditMode;

    /**
     * Input area inside the quick-navigation area; startEdit removes all of its children first, so
     * afterwards it holds only this row's input view.
     */
    protected LinearLayout llAreaKeyboard;

    protected ScrollView container;

    protected LinearLayout llAreaQuicknavPlusKeyboard;

    protected final IMesswertChangedListener messwertChangedListener;

    public AbstractMesswert(LayoutInflater layoutInflater, Context context, MesswerteManager messwerteManager, IMesswertChangedListener messwertChangedListener)
    {
        this.layoutInflater = layoutInflater;
        this.context = context;
        this.messwerteManager = messwerteManager;
        this.isInEditMode = false;
        this.messwertChangedListener = messwertChangedListener;
    }

    protected abstract void addInputViewTo(LinearLayout llArea);

    protected abstract View getAndConfigureView();

    public void inflateAndPrepare(ScrollView container, LinearLayout llAreaList, LinearLayout llAreaQuicknavPlusKeyboard)
    {
        this.container = container;
        this.llAreaQuicknavPlusKeyboard = llAreaQuicknavPlusKeyboard;
        this.llAreaKeyboard = (LinearLayout) llAreaQuicknavPlusKeyboard.findViewById(R.id.area_keyboard);

        // Must come before configureMesswertUI and updateDisplayValue, which use the views created
        // by getAndConfigureView.
        this.view = getAndConfigureView();
        llAreaList.addView(view);
        
        configureMesswertUI();
        updateDisplayValue();
    }

    public void startEdit()
    {
        Log.d(LOG_TAG, String.format("startEdit() %s", label));

        // Edit mode is set before the UI is configured, so the hint is hidden even when the row is
        // still empty.
        isInEditMode = true;
        configureMesswertUI();

        llAreaKeyboard.removeAllViews();
        // The input view is added before updateDisplayValue, so subclasses can fill in missing
        // values while building it and have them displayed.
        addInputViewTo(llAreaKeyboard);

        updateDisplayValue();

        messwerteManager.showQuickNav(new MesswerteManager.IOnQuicknavShown()
        {
            @Override
            public void onQuicknavShown()
            {
                // Scrolling waits for this callback, so it runs after the quick navigation has
                // been shown rather than at once.
                container.smoothScrollTo(0, view.getBottom());
            }
        });
    }

    protected abstract void updateDisplayValue();

    public void stopEdit()
    {
        Log.d(LOG_TAG, String.format("stopEdit() %s", label));

        isInEditMode = false;
        configureMesswertUI();
    }

    protected abstract boolean hasInput();

    protected abstract void showHint();

    protected abstract void hideHint();

    protected void configureMesswertUI()
    {
        // The delete icon is shown only when there is input. The hint is shown only when the row
        // is neither being edited nor holding input; for example, an empty row in edit mode shows
        // neither.
        imageViewDelete.setVisibility(hasInput() ? View.VISIBLE : View.GONE);

        if (!isInEditMode && !hasInput())
        {
            showHint();
        }
        else
        {
            hideHint();
        }
    }

    protected void notifyMesswertChangedListener()
    {
        // The listener is optional, so a null listener simply receives no change events.
        if (messwertChangedListener != null)
        {
            messwertChangedListener.onMesswertChanged(this);
        }
    }

    /**
     * Refreshes the displayed value.
     */
    protected void restartEdit()
    {
        updateDisplayValue();
    }


    public int getDrawable()
    {
        return drawable;
    }

    public void setDrawable(int drawable)
    {
        this.drawable = drawable;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public ImageView getImageViewDelete()
    {
        return imageViewDelete;
    }

    public void setImageViewDelete(ImageView imageViewDelete)
    {
        this.imageViewDelete = imageViewDelete;
    }

    public boolean isInEditMode()
    {
        return isInEditMode;
    }

    public void setInEditMode(boolean isInEditMode)
    {
        this.isInEditMode = isInEditMode;
    }

    public String getHint()
    {
        // Puts the label into the hint text resource through String.format.
        return String.format(context.getString(R.string.hint_messwert_hinzufuegen), label);
    }

    public View getView()
    {
        return view;
    }

    protected void showToast(Context context, int minValue, int maxValue)
    {
        // Puts the given minimum and maximum into the limits text resource and shows it as a long
        // toast.
        Toast.makeText(context, String.format(context.getString(R.string.value_limits), minValue, maxValue), Toast.LENGTH_LONG).show();
    }
}
