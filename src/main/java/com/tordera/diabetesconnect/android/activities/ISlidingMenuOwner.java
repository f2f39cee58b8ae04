/*
 * Contract for driving a sliding menu: open, close, toggle, query, lock or unlock it, and replace
 * the shown title.
 */
package com.tordera.diabetesconnect.android.activities;

public interface ISlidingMenuOwner {
	public void openSlidingMenu();
	public void closeSlidingMenu();
	public void toggleSlidingMenu();

	public boolean isSlidingMenuOpen();

	public void disableSlidingMenu();
	public void enableSlidingMenu();

	public void overrideTitle(String title);
	public void overrideTitle(int resId);
}
