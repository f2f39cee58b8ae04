/*
 * Boolean preference under "is_update_sports", exposed through one lazily built instance. It sets
 * no default of its own, so reading and writing behave exactly as in AbstractBooleanPreference.
 */
package com.tordera.diabetesconnect.android.preferences;

/**
 * 
 * Benutzereinstellung, ob die Sportarten aktualisiert werden müssen
 *
 */
public class IsUpdateSportsPreference extends AbstractBooleanPreference {
	
	public static final String KEY = "is_update_sports";
	
	private static IsUpdateSportsPreference mInstance;
	
	
	public static IsUpdateSportsPreference getInstance(){
		if( mInstance == null ){
			mInstance = new IsUpdateSportsPreference();
		}
		return mInstance;
	}

	@Override
	protected String getKey() {
		return KEY;
	}

}
