/*
 * Stores the therapy form as a syncable integer, with 0, 1 and 2 standing for ICT, PUMPE and
 * MEDIKAMENTE. When nothing is stored it falls back to ICT, so get never returns null.
 */
package com.tordera.diabetesconnect.android.preferences;

import android.content.Context;

public class Therapieform extends AbstractSyncableIntPreference {

	public static final String KEY = "therapieform";
	private static Therapieform instance;
	
	public static Therapieform getInstance() {
		if(instance == null) {
			instance = new Therapieform();
		}
		return instance;
	}

	@Override
	protected String getKey() {
		return KEY;
	}

	@Override
	public Integer get(Context context) {
		Integer ret = super.get(context);
		if(ret == null) {
			return Values.ICT;
		}
		return ret;
	}


	/**
	 * Because get substitutes 0 for a missing value, isIct is true and isPumpe and isMedikamente
	 * are false before anything is saved.
	 */
	public boolean isIct(Context context) {
		return get(context) == Values.ICT;
	}
	
	public boolean isPumpe(Context context) {
		return Values.PUMPE == get(context);
	}

	public boolean isMedikamente(Context context) {
		return Values.MEDIKAMENTE == get(context);
	}
	
	public class Values {
		public static final int ICT = 0;
		public static final int PUMPE = 1;
		public static final int MEDIKAMENTE = 2;
	}
}
