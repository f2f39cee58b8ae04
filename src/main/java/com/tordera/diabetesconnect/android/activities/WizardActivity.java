/*
 * Hosts the setup wizard. onCreate sets the layout and the screen background, then shows the first
 * wizard page fragment. The sliding-menu owner interface is implemented with empty methods, so
 * fragments that call them get no effect, and isSlidingMenuOpen always reports false.
 */
package com.tordera.diabetesconnect.android.activities;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Display;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.fragments.WizardPage1Fragment;

public class WizardActivity extends BaseActivity implements ISlidingMenuOwner
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard);

		Display display = getWindowManager().getDefaultDisplay();
		// The background is sized from the height of the default display.
		Util.getInstance().setApplicationBackground(this, this.findViewById(android.R.id.content), display.getHeight());

		Util.showFragment(getSupportFragmentManager(), new WizardPage1Fragment(), false);
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Asks for a 32-bit RGBA window surface once the window is attached.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

  private Context getContext() {
    return this;
  }

  @Override
	public void openSlidingMenu()
	{
	}

	@Override
	public void closeSlidingMenu()
	{

	}

	@Override
	public void toggleSlidingMenu()
	{

	}

	@Override
	public boolean isSlidingMenuOpen()
	{
		return false;
	}

	@Override
	public void disableSlidingMenu()
	{

	}

	@Override
	public void enableSlidingMenu()
	{

	}

	@Override
	public void overrideTitle(String titleText)
	{
	}

	@Override
	public void overrideTitle(int titleId)
	{
	}
}
