/*
 * Builds the legal-notice settings screen from its layout and serves as both the view click
 * listener and the dialog click listener. After the first layout pass it shows a badge image only
 * when there is room for it to the right of the e-mail text. When the device country is Germany,
 * tapping the "msd" logo or text opens a yes/no dialog, and its positive button opens a URL taken
 * from resources. For other countries that block is hidden.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.AlertDialogFactory;
import com.tordera.diabetesconnect.android.GoogleAnalyticsHelper;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;

import java.util.Locale;

public class EinstellungenImpressumFragment extends EinstellungenSubFragment
		implements View.OnClickListener, DialogInterface.OnClickListener {
	private final String LOG_TAG = getClass().getSimpleName();

	private View mViewAnbieter;
	private TextView mTxtEmail;
	private ImageView mImgBadge;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_einstellungen_impressum, container, false);

		this.mViewAnbieter = view.findViewById(R.id.view_anbieter);
		this.mImgBadge = (ImageView) view.findViewById(R.id.img_badge);
		TextView txtEmailLabel = (TextView) view.findViewById(R.id.txt_email_label);
		txtEmailLabel.setText(String.format("%s:", getString(R.string.mail)));
		this.mTxtEmail = (TextView) view.findViewById(R.id.txt_email);

		// Widths and positions are only known after layout, so the space check runs in a global
		// layout callback rather than directly here.
		ViewTreeObserver viewTreeObserver = mTxtEmail.getViewTreeObserver();
		ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				try {
					int txtEmailRight = mTxtEmail.getRight();
					// Example: anbieter view 720 px wide and e-mail text ending at 500 px leaves
					// 220 px. With a 120 px badge and a 20 px margin on each side, 160 px is
					// needed, so the badge is shown.
					int pixelsRemaining = mViewAnbieter.getWidth() - txtEmailRight;
					int marginLeftRight = getResources()
							.getDimensionPixelSize(R.dimen.impressum_badge_marginLeftRight);
					if (pixelsRemaining >= mImgBadge.getWidth() + marginLeftRight * 2) {
						mImgBadge.setVisibility(View.VISIBLE);
					}

					// unregister of this listener through the old deprecated interface needed,
					// because SDK version on the target device is < 16
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						// The listener removes itself after the first pass, so the badge check
						// runs once per view creation.
						mTxtEmail.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						mTxtEmail.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				} catch (Exception e) {
					// Errors are logged and swallowed. If one occurs before the removal above, the
					// listener stays registered and runs again on the next layout.
					Log.e(LOG_TAG, "", e);
				}
			}
		};
		viewTreeObserver.addOnGlobalLayoutListener(layoutListener);

		//wenn das Gerät auf Deutschland als Land eingestellt ist, werden noch die deutschen Impressumsangaben angezeigt
		if (Locale.GERMANY.getCountry().equalsIgnoreCase(Locale.getDefault().getCountry())) {
			view.findViewById(R.id.btn_msd_logo).setOnClickListener(this);
			view.findViewById(R.id.txt_msd).setOnClickListener(this);
		} else {
			view.findViewById(R.id.view_msd).setVisibility(View.GONE);
		}

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Util.getInstance().setApplicationBackground(getContext(), view, display.getHeight());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.einstellungen_impressum);
		GoogleAnalyticsHelper.trackScreen(getActivity().getApplicationContext(), getClass().getSimpleName());
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		switch (vid) {
			case R.id.btn_msd_logo:
			case R.id.txt_msd:
				// The fragment is passed in both listener positions, so the dialog's button
				// presses arrive in onClick(DialogInterface, int).
				AlertDialogFactory.getInstance().showYesNoQuestionWithLink(
						getContext().getString(R.string.impressum_dialog_text), getContext(), this, this);
				break;
		}
	}

	/**
	 * Returns the hosting activity, which is null while the fragment is not attached.
	 */
	public Context getContext() {
		return getActivity();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Negative only closes the dialog. Positive starts an ACTION_VIEW intent for the resource
		// URL. Any other button is ignored.
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			dialog.dismiss();
		} else if (which == DialogInterface.BUTTON_POSITIVE) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.impressum_msd_url)));
			this.startActivity(intent);
		}
	}
}
