/*
 * Binds a LinearLayout row to a stored boolean. The constructor sets the label, appends a CheckBox
 * that takes no input, loads its state from the AbstractBooleanPreference and tags the row with
 * itself. A click on the row flips the box, enables or disables the dependant rows, saves the new
 * value and then notifies the optional receiver. Dependant rows are found through their view tags,
 * so a dependant reacts to the constructor's pass only if its own IPreference was built first.
 */
package com.tordera.diabetesconnect.android.preferences.gui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.preferences.AbstractBooleanPreference;

import java.util.List;

public class BooleanPreference implements IPreference {
	private final AbstractBooleanPreference preference;
	
	final View view;
	final TextView textView;
	CheckBox checkBox;
	final List<View> listDependantViews;
	private final Context context;

	private IBooleanPreferenceClickedReceiver preferenceClickedReceiver = null;
	
	public BooleanPreference(Context context, View view, int txtResourceId, List<View> listDependantViews, 
			AbstractBooleanPreference preference,
			IBooleanPreferenceClickedReceiver preferenceClickedReceiver) {
		this(context, view, txtResourceId, listDependantViews, preference);
		
		this.preferenceClickedReceiver = preferenceClickedReceiver;
	}
	
	public BooleanPreference(Context context, View view, int txtResourceId, List<View> listDependantViews, 
			AbstractBooleanPreference preference) {
		this.context = context;
		this.view = view;
		// The tag lets another BooleanPreference that lists this row as a dependant reach this
		// object.
		view.setTag(this);
		this.listDependantViews = listDependantViews;
		
		textView = (TextView)view.findViewById(R.id.txt);
		textView.setText(txtResourceId);
	
		// The row must be a LinearLayout, because the box is added to it through a cast further
		// down.
		checkBox = new CheckBox(context);
		// The box takes no clicks or focus, so every tap reaches the row's listener, which does
		// the toggling.
		checkBox.setClickable(false);
		checkBox.setFocusable(false);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		checkBox.setLayoutParams(params);
		((LinearLayout)view).addView(checkBox);
		
		// This reads the constructor parameter, because the field is only assigned below.
		checkBox.setChecked(preference.get(context));
		
		this.preference = preference;
		
		setupListener();
		
		// check if we must invoke for dependant views
		doDescendantGui();
	}

	private void setupListener() {
		view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	// The box is toggled first, so the isChecked call below returns the new value that
            	// gets saved.
            	checkBox.setChecked(!checkBox.isChecked());
            	
        		// check if we must invoke for dependant views
        		doDescendantGui();
        		
            	preference.set(context, isChecked());
            	
            	// Notify the receiver, if it is not null
            	if (null != preferenceClickedReceiver) {
            		preferenceClickedReceiver.onBooleanPreferenceClicked(BooleanPreference.this, checkBox.isChecked());
            	}
            }
	    });
	}
	
	private void doDescendantGui() {
		for (View x : listDependantViews) {
			// Views whose tag is not an IPreference, such as rows not yet wrapped, are skipped
			// silently.
			if (x.getTag() instanceof IPreference) {
				if (checkBox.isChecked()) {
					((IPreference)x.getTag()).doEnable();
				} else {
					((IPreference)x.getTag()).doDisable();
				}
			}
		}
	}
	
	public boolean isChecked() {
		return checkBox.isChecked();
	}

	@Override
	public void doEnable() {
		view.setEnabled(true);
		textView.setEnabled(true);
		checkBox.setEnabled(true);
	}

	@Override
	public void doDisable() {
		view.setEnabled(false);
		textView.setEnabled(false);
		checkBox.setEnabled(false);
	}
}
