/*
 * Runs a three-page notification wizard in a title-less dialog whose pages come from
 * NotificationPagerAdapter, built from the fragment's arguments. A page-change listener and the
 * previous/next buttons move through the pages and set which arrow is visible. They also keep the
 * user off page 2 until the step-2 page returns non-null text. Arriving from page 0 pushes the
 * type picked on step 1 into step 2's loader, and reaching page 2 stores the text; callers read
 * both values through the two getters.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.diabetesconnect.android.GoogleAnalyticsHelper;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.adapter.NotificationPagerAdapter;
import com.viewpagerindicator.LinePageIndicator;

public class NotificationWizardFragment extends DialogFragment {
	private LinePageIndicator mIndicator;
	private NotificationPagerAdapter adapter;
	private ImageButton mPrevButton;
	private ImageButton mNextButton;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener onPageChangeListener;
	/**
	 * Set only when page 2 is reached with non-null text from step 2; null until then.
	 */
	private String mNotificationText;
	/**
	 * Type last pushed into step 2's loader; -1 until a type has been picked on step 1.
	 */
	private Integer mNotificationType;

	static NotificationWizardFragment newInstance(Bundle args) {
		NotificationWizardFragment frag = new NotificationWizardFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		// -1 marks no type yet, so the first real pick on step 1 always differs from it and
		// triggers a loader update.
		mNotificationType = -1;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		GoogleAnalyticsHelper.trackScreen(getActivity().getApplicationContext(), getClass().getSimpleName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialogfragment_notification_wizard, container, false);
		// When arguments are present the title switches to the edit text; the same arguments also
		// seed the pager adapter below.
		if (getArguments() != null) {
			final TextView title = (TextView) rootView.findViewById(R.id.dialog_title);
			title.setText(getString(R.string.notification_wizard_title_edit));
		}

		mPrevButton = (ImageButton) rootView.findViewById(R.id.prev_button);
		mNextButton = (ImageButton) rootView.findViewById(R.id.next_button);
		
		mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
		adapter = new NotificationPagerAdapter(getChildFragmentManager(), getArguments());
		mViewPager.setAdapter(adapter);

		mIndicator = (LinePageIndicator) rootView.findViewById(R.id.indicator);
		mIndicator.setStrokeWidth(5f);
		mIndicator.setSelectedColor(getResources().getColor(R.color.dc_blue));
		mIndicator.setViewPager(mViewPager);
		
		// lastPage starts at 0 and records the page being left on each selection. Case 1 therefore
		// only syncs the type when coming forward from page 0, not when stepping back from page 2.
		onPageChangeListener = new ViewPager.OnPageChangeListener() {
			private int lastPage;

			@Override
			public void onPageSelected(int position) {
				
				switch (position) {
					case 0:
						mPrevButton.setVisibility(View.INVISIBLE);
						mNextButton.setVisibility(View.VISIBLE);
						break;
					case 1:
						
						if (lastPage == 0) {
							NotificationStep1Fragment lastFragment = (NotificationStep1Fragment) adapter.getFragment(position - 1);

							int type = lastFragment.getSelectedType();
							
							// Step 2 is reloaded only when the picked type changes. For example,
							// if type 3 is picked, going to page 1, back, and forward again with 3
							// still picked does not call updateLoader a second time.
							if (type != -1 && type != mNotificationType) {
								NotificationStep2Fragment currentFragment = (NotificationStep2Fragment) adapter.getFragment(position);
								currentFragment.updateLoader(lastFragment.getSelectedType());
								mNotificationType = lastFragment.getSelectedType();
							}
							
							
						}
						mPrevButton.setVisibility(View.VISIBLE);
						mNextButton.setVisibility(View.VISIBLE);
						break;
					case 2:
						NotificationStep2Fragment lastFragment = (NotificationStep2Fragment) adapter.getFragment(position - 1);
						// Swiping does not go through the next button's check, so the same
						// null-text rule is enforced here by snapping back to page 1.
						if (lastFragment.getNotificationText() == null) {
							mViewPager.setCurrentItem(position - 1);
							// toast description text cant be empty
							Toast.makeText(getActivity(), R.string.notification_toast_text_error, Toast.LENGTH_LONG).show();
						} else {
							mNotificationText = lastFragment.getNotificationText();
							mPrevButton.setVisibility(View.VISIBLE);
							mNextButton.setVisibility(View.INVISIBLE);
						}						
						break;
				}
				lastPage = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
		mIndicator.setOnPageChangeListener(onPageChangeListener);
		
		mPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
			}
		});
		
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On page 1 the step-2 text must be non-null before advancing; on other pages the
				// button advances without a check.
				if (mViewPager.getCurrentItem() == 1) {
					NotificationStep2Fragment fragment = (NotificationStep2Fragment) adapter.getFragment(mViewPager.getCurrentItem());
					if (fragment.getNotificationText() == null) {
						// toast description text cant be empty
						Toast.makeText(getActivity(), R.string.notification_toast_text_error, Toast.LENGTH_LONG).show();
					} else {
						mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
					}
				} else {
					mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
				}
			}
		});
		
		// Tapping outside the dialog does not close it.
		getDialog().setCanceledOnTouchOutside(false);
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() != null) {
			// Width fills the screen and height is 300 dp converted to pixels, e.g. density 2.0
			// gives 600 px.
			DisplayMetrics dm = getResources().getDisplayMetrics();
			Integer w = dm.widthPixels;
			// 300 dp
			Integer h = Math.round(300 * dm.density);
			getDialog().getWindow().setLayout(w, h);
			// Each indicator line is a third of the dialog width, one per page: a 1080 px wide
			// dialog gives 360 px lines.
			mIndicator.setLineWidth(getDialog().getWindow().getAttributes().width / 3);
		}
	}
	
	public String getNotificationText() {
		return mNotificationText;
	}
	
	public Integer getNotificationType() {
		return mNotificationType;
	}
}
