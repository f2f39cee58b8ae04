/*
 * Syncable int preference whose get keeps null for an unset type instead of substituting a
 * default, and which maps the stored value to a display string.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

import com.tordera.diabetesconnect.android.R;

public class DiabetesTyp extends AbstractSyncableIntPreference {

	public static final String KEY = "diabetesTyp";

	public class Values {
		public static final int TYP1 = 0;
		public static final int TYP2 = 1;
	}

	/**
	 * Created by getInstance on first call and reused afterwards.
	 */
	private static DiabetesTyp instance;

	public static DiabetesTyp getInstance() {
		if (instance == null) {
			instance = new DiabetesTyp();
		}
		return instance;
	}

	@Override
	public Integer get(Context context) {
		Integer result = super.get(context);
		if (result == null) {
			return null;
		} else {
			return result;
		}
	}

	public boolean isTyp1(Context context) {
		// Returns false while the type is unset.
		return Integer.valueOf(Values.TYP1).equals(get(context));
	}

	public boolean isTyp2(Context context) {
		// Also returns false while the type is unset.
		return Integer.valueOf(Values.TYP2).equals(get(context));
	}

	@Override
	protected String getKey() {
		return KEY;
	}

	public String getString(Context c) {
		// Any non-null value other than TYP1, for example 5, yields the typ2 text; null yields
		// null.
		final Integer d = get(c);
		if (d == null)
			return null;
		else if (d == DiabetesTyp.Values.TYP1)
			return c.getString(R.string.diabetesTyp_typ1);
		else
			return c.getString(R.string.diabetesTyp_typ2);
	}
}
