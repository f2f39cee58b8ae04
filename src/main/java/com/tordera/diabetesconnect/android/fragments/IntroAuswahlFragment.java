package com.tordera.diabetesconnect.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.tordera.diabetesconnect.android.R;

/**
 * The intro screen fragment to allow the user to choose between Register or Login
 * Manages the basic animation to start the login and register screens
 */
public class IntroAuswahlFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * At most one of these two is set; the click handlers null the other so onAnimationEnd
	 * initializes only the newly shown screen.
	 */
	private IntroRegisterFragment introRegisterFragment;	//a reference to the register screen
	private IntroLoginFragment introLoginFragment;			//a reference to the login screen
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_intro_auswahl, null);
		view.findViewById(R.id.btn_registrieren).setOnClickListener(this);
		view.findViewById(R.id.btn_einloggen).setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation animation;

		// Load the correct animation to slide the buttons offscreen
		if (nextAnim == R.anim.intro_slide_out_top) {
			AnimationSet animationSet = (AnimationSet) AnimationUtils.loadAnimation(getContext(), nextAnim);
			animation = animationSet;
			
			// set animation listener to initialize the register/login screen after our buttons have vanished
			if (animation != null) {
				// The listener sits on the first animation of the set, so init runs when that one
				// ends, even if others in the set still run.
				animationSet.getAnimations().get(0).setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (introRegisterFragment != null) {
							introRegisterFragment.init();
						} else if (introLoginFragment != null) {
							introLoginFragment.init();
						}
					}
				});
			}
		} else {
			animation = super.onCreateAnimation(transit, enter, nextAnim);
		}

		return animation;
	}	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_registrieren:
			showRegistrieren();
			break;

		case R.id.btn_einloggen:
			showEinloggen();
			break;
		}
	}

	/**
	 * Helper to get the context
	 *
	 * @return an activity object as a context object
	 */
	public Context getContext() {
		return getActivity();
	}

	/**
	 * Starts the registration screen animation
	 */
	private void showRegistrieren() {
		introLoginFragment = null;
		introRegisterFragment = new IntroRegisterFragment();

		// setup animation for the register screen
		getFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.intro_slide_in_bottom, R.anim.intro_slide_out_top, R.anim.intro_slide_in_top, R.anim.intro_slide_out_bottom)
				.replace(R.id.content, introRegisterFragment).addToBackStack(IntroRegisterFragment.class.toString()).commit();
	}

	/**
	 * Starts the login screen animation
	 */
	private void showEinloggen() {
		introRegisterFragment = null;
		introLoginFragment = new IntroLoginFragment();
		
		// setup animation for the login screen
		getFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.intro_slide_in_bottom, R.anim.intro_slide_out_top, R.anim.intro_slide_in_top, R.anim.intro_slide_out_bottom)
				.replace(R.id.content, introLoginFragment).addToBackStack(IntroLoginFragment.class.toString()).commit();
	}
}
