/*
 * Holds the int codes for insulin types: BASAL is 0 and BOLUS is 1.
 */
package com.tordera.diabetesconnect.android.provider;

public class DBConst {
	
	
	public class InsulinTyp {
		public final static int BASAL = 0;
		public final static int BOLUS = 1;
	}
	
}
