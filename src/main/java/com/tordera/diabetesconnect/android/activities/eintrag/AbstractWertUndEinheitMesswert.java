/*
 * Implements a row whose value is text in an EditText followed by a unit label. It inflates the
 * shared row layout, wires the EditText, the delete icon and the tap area, and feeds key codes
 * from the app's own keyboard into the EditText. hasInput reads the EditText's text, so the unit
 * label, delete icon and hint follow whatever text is there. Tapping the row asks MesswerteManager
 * to start editing; startEdit and stopEdit add focus handling on top of the base edit state.
 * Subclasses supply the unit and the clearing logic, and can limit characters through
 * mayAppendChar.
 */
package com.tordera.diabetesconnect.android.activities.eintrag;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.R;

public abstract class AbstractWertUndEinheitMesswert extends AbstractMesswert
{
	private final String LOG_TAG = this.getClass().getSimpleName();

	protected String einheit;

	protected TextView txtEinheit;

	protected EditText editText;

	public AbstractWertUndEinheitMesswert(LayoutInflater layoutInflater, Context context, MesswerteManager messwerteManager, IMesswertChangedListener messwertChangedListener)
	{
		super(layoutInflater, context, messwerteManager, messwertChangedListener);
	}

	public View getAndConfigureView()
	{
		// The einheit and drawable fields must be set before this runs, because they are read here
		// only once.
		LinearLayout viewMesswertEingabe = (LinearLayout) layoutInflater.inflate(R.layout.messwert_anzeige, null);
		ImageView imageView = (ImageView) viewMesswertEingabe.findViewById(R.id.img);
		imageView.setImageResource(drawable);

		txtEinheit = (TextView) viewMesswertEingabe.findViewById(R.id.txt_einheit);
		txtEinheit.setText(einheit);

		editText = (EditText) viewMesswertEingabe.findViewById(R.id.edittext);
		
		editText.setInputType(InputType.TYPE_NULL); //disables the default keyboard
		// Only API 11 and later also get the raw text input type; older versions keep TYPE_NULL
		// alone.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
		}

		editText.setHint(getHint());
		editText.addTextChangedListener(new MesswertTextWatcher(this));
		// The tag stores this row on its EditText, so code that holds only the view can reach the
		// row.
		editText.setTag(this);
		
		imageViewDelete = (ImageView) viewMesswertEingabe.findViewById(R.id.img_delete);
		imageViewDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The value is cleared before the listener is told, so the listener sees the empty
				// value.
				clearMesswert();
				notifyMesswertChangedListener();
			}
		});

		// Gesamte Messwert-Bereich für Keyboard
		View area = viewMesswertEingabe.findViewById(R.id.show_messwert_on_intercept_area);
		area.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Taps go through the manager instead of calling startEdit directly.
				messwerteManager.handleEdit(AbstractWertUndEinheitMesswert.this, MesswerteManager.HandleEditMode.START);
			}
		});
		return viewMesswertEingabe;
	}

	public boolean hasInput()
	{
		// Any text counts as input, even a lone "." or ",".
		return editText.getText().toString().length() > 0;
	}

	protected void showHint()
	{
		editText.setHint(getHint());
	}

	protected void hideHint()
	{
		editText.setHint(null);
	}

	public void startEdit()
	{
		super.startEdit();

		editText.requestFocus();
	}

	public void stopEdit()
	{
		super.stopEdit();

		editText.clearFocus();
	}

	protected void configureMesswertUI()
	{
		super.configureMesswertUI();

		// The unit is shown while editing or when there is text, and is hidden for an empty row
		// that is not being edited.
		if (hasInput() || isInEditMode)
		{
			txtEinheit.setVisibility(View.VISIBLE);
		}
		else
		{
			txtEinheit.setVisibility(View.GONE);
		}
	}

	public void sendKey(int keyCode)
	{
		Log.d(LOG_TAG,"key: "+keyCode);
		try
		{
			if (keyCode == Keyboard.KEYCODE_DELETE) // delete code
			{
				if (editText.getText() != null && editText.getText().length() > 0)
				{
					// With no selection this removes the character before the cursor. For example,
					// "12.5" with the cursor at 4 becomes "12." through delete(3, 4). With the
					// cursor at 0 it is delete(0, 0), which removes nothing.
					editText.getText().delete(Math.max(0, editText.getSelectionStart() - 1), editText.getSelectionEnd());
				}
			}
			else if (keyCode == KeyEvent.KEYCODE_NUMPAD_DOT) // dot code
			{
				// A dot is appended at most once; a comma is tracked separately, so both can
				// appear in the same text.
				if (!editText.getText().toString().contains("."))
					editText.append(".");
			}
			else if (keyCode == KeyEvent.KEYCODE_NUMPAD_COMMA) // comma code
			{
				if (!editText.getText().toString().contains(","))
					editText.append(",");
			}
			else if (keyCode != -123456789) // this key code is ignored
			{
				// The key code is cast to a character; for example, 55 gives '7'. It is appended
				// at the end whatever the cursor position.
				char code = (char) keyCode;
				if (mayAppendChar(code))
				{
					editText.append(Character.toString(code));
				}
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "", e);
		}
		// Runs even when no text changed or an exception was only logged.
		notifyMesswertChangedListener();
	}

	/**
	 * Hook for subclasses; this default accepts every character.
	 */
	protected boolean mayAppendChar(char keyCode)
	{
		return true;
	}

	protected abstract void clearMesswert();

	public String getEinheit()
	{
		return einheit;
	}

	public void setEinheit(String einheit)
	{
		this.einheit = einheit;
	}

	public TextView getTxtEinheit()
	{
		return txtEinheit;
	}

	public void setTxtEinheit(TextView txtEinheit)
	{
		this.txtEinheit = txtEinheit;
	}

	public EditText getEditText()
	{
		return editText;
	}

	public void setEditText(EditText editText)
	{
		this.editText = editText;
	}
}
