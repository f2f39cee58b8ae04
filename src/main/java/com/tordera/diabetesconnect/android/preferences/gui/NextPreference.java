/*
 * Wires a row view as a preference that holds no value of its own. The constructor labels
 * R.id.txt, finds the second text view R.id.txt_selected_subitem, tags the row with itself and
 * installs a click listener that passes this object to the receiver. Callers fill the second text
 * through its getter. doEnable and doDisable switch the row and both texts together, so a
 * BooleanPreference can drive this row as a dependant.
 */
package com.tordera.diabetesconnect.android.preferences.gui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.R;

public class NextPreference implements IPreference {
	private final View view;
	private final TextView textView;
	private final TextView textViewSelectedSubitem;
	
	private final INextPreferenceClickedReceiver preferenceClickedReceiver;
	
	public NextPreference(Context context, View view, int txtResourceId, 
			INextPreferenceClickedReceiver preferenceClickedReceiver) {
		this.view = view;
		view.setTag(this);
		
		textView = (TextView)view.findViewById(R.id.txt);
		textView.setText(txtResourceId);
		
		// This text is left as the layout has it, and callers set it through
		// getTextViewSelectedSubitem.
		textViewSelectedSubitem = (TextView)view.findViewById(R.id.txt_selected_subitem);
		
		this.preferenceClickedReceiver = preferenceClickedReceiver;
		
		setupListener();
	}

	private void setupListener() {
		view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	// Notify the receiver, if it is not null
            	if (null != preferenceClickedReceiver) {
            		preferenceClickedReceiver.onNextPreferenceClicked(NextPreference.this);
            	}
            }
	    });
	}

	@Override
	public void doEnable() {
		view.setEnabled(true);
		textView.setEnabled(true);
		textViewSelectedSubitem.setEnabled(true);
	}

	@Override
	public void doDisable() {
		view.setEnabled(false);
		textView.setEnabled(false);
		textViewSelectedSubitem.setEnabled(false);
	}

	public TextView getTextView() {
		return textView;
	}

	public TextView getTextViewSelectedSubitem() {
		return textViewSelectedSubitem;
	}
	
}
