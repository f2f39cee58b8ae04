/*
 * Settings menu that lists fixed entries, each tied to a FragmentType, in CustomListAdapter. A tap
 * passes the entry's type to showFragment, which opens the matching settings screen or, for
 * feedback, an email chooser. A spacer row separates the groups and ignores taps. The insulin
 * entry's icon depends on whether the therapy form is a pump. It is set while building the list
 * and checked again on each resume. onResume also starts a settings sync, enables the sliding menu
 * and sets the title.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.GoogleAnalyticsHelper;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.activities.ISlidingMenuOwner;
import com.tordera.diabetesconnect.android.preferences.Therapieform;
import com.tordera.diabetesconnect.android.services.SyncService;
import com.tordera.diabetesconnect.android.subscription.SubscriptionHandler;

import java.util.ArrayList;
import java.util.List;

public class EinstellungenFragment extends Fragment {

	/**
	 * Kept as a field so updateInsulinIcon can change its icon after the list exists.
	 */
	private ListItem listItemInsulin;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_einstellungen, null);
		Display display = getActivity().getWindowManager().getDefaultDisplay();

		final ListView listView = (ListView) view.findViewById(android.R.id.list);

		List<ListItem> listItems = new ArrayList<ListItem>();
		listItems.add(new ListItem(getString(R.string.einstellungen_account),
				R.drawable.settings_account, FragmentType.ACCOUNT));
		listItems.add(new ListItem(getString(R.string.einstellungen_therapie),
				R.drawable.settings_therapie, FragmentType.THERAPIE));
		listItemInsulin = new ListItem(getString(R.string.einstellungen_insulin),
				-1, FragmentType.INSULIN);
		listItems.add(listItemInsulin);

		// On first creation customListAdapter is still null here, so updateInsulinIcon only sets
		// the icon and skips the refresh.
		updateInsulinIcon();

		listItems.add(new ListItem(getString(R.string.einstellungen_werte), R.drawable.settings_werte,
				FragmentType.WERTE));
		listItems.add(new ListItem(getString(R.string.einstellungen_medikamente),
				R.drawable.settings_medikamente, FragmentType.MEDIKAMENTE));
		listItems.add(new ListItem(getString(R.string.einstellungen_sportarten),
				R.drawable.settings_sport, FragmentType.SPORTARTEN));
		listItems.add(new ListItem(getString(R.string.settings_diary),
				R.drawable.settings_tagebuch, FragmentType.DIARY));
		listItems.add(new ListItem(getString(R.string.einstellungen_erinnerungen),
				R.drawable.settings_reminder, FragmentType.ERINNERUNGEN));
		// Spacer row with no text, icon or target. The click listener ignores it, and the adapter
		// draws it shorter.
		listItems.add(new ListItem());
		listItems.add(new ListItem(getString(R.string.einstellungen_blutzucker_farblegende),
				R.drawable.settings_legende, FragmentType.BLUTZUCKER_FARBLEGENDE));
		listItems.add(new ListItem(getString(R.string.einstellungen_faq),
				R.drawable.settings_faq, FragmentType.FAQ));
		listItems.add(new ListItem(getString(R.string.einstellungen_feedback),
				R.drawable.settings_feedback, FragmentType.FEEDBACK));
		listItems.add(new ListItem(getString(R.string.einstellungen_impressum),
				R.drawable.settings_impressum, FragmentType.IMPRESSUM));

		// Built after all items are added. The insulin item keeps being shared with the adapter,
		// so later icon changes show after a refresh.
		customListAdapter = new CustomListAdapter(getContext(), listItems);

		listView.setAdapter(customListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long id) {
				ListItem listItem = (ListItem) listView.getItemAtPosition(position);

				if(!listItem.isSpacer) {
					showFragment(listItem.fragmentType);
				}
			}
		});

		Util.getInstance().setApplicationBackground(getContext(), view, display.getHeight());

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		updateInsulinIcon();

		// Starts a settings sync each time this screen resumes.
		SyncService.startExplicit(getContext(), SyncService.SyncType.EINSTELLUNGEN);

		getSlidingMenuOwner().enableSlidingMenu();
		getSlidingMenuOwner().overrideTitle(R.string.einstellungen);

		GoogleAnalyticsHelper.trackScreen(getActivity().getApplicationContext(), getClass().getSimpleName());
	}

	private void updateInsulinIcon() {
		int imgResId;
		// Example: with a pump therapy form the icon becomes settings_pumpe, otherwise
		// settings_spritze.
		if(Therapieform.getInstance().isPumpe(getContext())) {
			imgResId = R.drawable.settings_pumpe;
		}else {
			imgResId = R.drawable.settings_spritze;
		}
		// Refreshes only when the icon actually changes. notifyDataSetInvalidated makes the list
		// rebind its rows.
		if(listItemInsulin.imgResourceId != imgResId) {
			listItemInsulin.imgResourceId = imgResId;
			if(customListAdapter != null)
				customListAdapter.notifyDataSetInvalidated();
		}
	}

	private ISlidingMenuOwner getSlidingMenuOwner() {
		// The hosting activity must implement ISlidingMenuOwner, or this cast throws.
		return (ISlidingMenuOwner) getActivity();
	}

	private void showFragment(FragmentType fragmentType) {
		Fragment fragment = null;

		switch (fragmentType) {
			case ACCOUNT:
				fragment = new EinstellungenAccountFragment();
				break;
			case INSULIN:
				fragment = new EinstellungenInsulinFragment();
				break;
			case MEDIKAMENTE:
				fragment = new EinstellungenMedikamenteFragment();
				break;
			case SPORTARTEN:
				fragment = new EinstellungenSportartenFragment();
				break;
			case THERAPIE:
				fragment = new EinstellungenTherapieFragment();
				break;
			case WERTE:
				fragment = new EinstellungenWerteFragment();
				break;
			case BLUTZUCKER_FARBLEGENDE:
				fragment = new EinstellungenBlutzuckerFarblegendeFragment();
				break;
			case FEEDBACK:
				Uri mail;
				// The feedback address depends on a valid subscription. No fragment is made; an
				// email chooser opens with a preset subject, and the method returns early.
				if(SubscriptionHandler.hasValidSubscription(getContext())){
					mail = Uri.fromParts("mailto", getString(com.tordera.diabetesconnect.android.R.string.mail_feedback_premium), null);
				}else{
					mail = Uri.fromParts("mailto", getString(com.tordera.diabetesconnect.android.R.string.mail_feedback_to), null);
				}
				Intent i = new Intent(Intent.ACTION_SENDTO, mail);
				i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_feedback_subject));
				startActivity(Intent.createChooser(i, getString(R.string.mail_senden_mit)));
				return;
			case IMPRESSUM:
				fragment = new EinstellungenImpressumFragment();
				break;
			case DIARY:
				fragment = new SettingsDiaryOrderFragment();
				break;
			case ERINNERUNGEN:
				fragment = new EinstellungenErinnerungenFragment();
				break;
			case FAQ:
				fragment = new EinstellungenFAQFragment();
				break;
		}

		if(fragment != null) {
			// Each other case sets a fragment, which is handed to Util.showFragment with the
			// activity's support fragment manager.
			Util.showFragment(getActivity().getSupportFragmentManager(), fragment);
		}
	}

	/**
	 * Returns the hosting activity as the context for inflating, resources, subscription checks
	 * and sync.
	 */
	public Context getContext(){
		return getActivity();
	}

	public enum FragmentType {
		ACCOUNT, INSULIN, MEDIKAMENTE, SPORTARTEN, THERAPIE, WERTE, FEEDBACK, IMPRESSUM, DIARY,
		BLUTZUCKER_FARBLEGENDE, ERINNERUNGEN, FAQ;
	}

	class ListItem {
		final String txt;
		/**
		 * Not final, because updateInsulinIcon changes it in place.
		 */
		int imgResourceId;
		final FragmentType fragmentType;
		final boolean isSpacer;

		public ListItem(String txt, int imgResourceId, FragmentType fragmentType) {
			super();
			this.txt = txt;
			this.imgResourceId = imgResourceId;
			this.fragmentType = fragmentType;
			isSpacer = false;
		}

		/**
		 * Spacer constructor: isSpacer is true and no fragment type is set, so showFragment is
		 * never called for it.
		 */
		public ListItem() {
			super();
			txt = null;
			imgResourceId = -1;
			fragmentType = null;
			isSpacer = true;
		}
	}

	/**
	 * background stays null until the view is first bound to a normal row. Spacer rows clear the
	 * row background.
	 */
	class ViewHolder {
		ImageView img;
		TextView txt;
		Drawable background;
	}

	/**
	 * listAdapter
	 */

	private CustomListAdapter customListAdapter;

	class CustomListAdapter extends ArrayAdapter<ListItem> {
		private final List<ListItem> listItems;
		private final LayoutInflater layoutInflater;

		public CustomListAdapter(Context context, List<ListItem> listItems) {
			// Resource id 0 is passed because getView inflates its own layout.
			super(context, 0, listItems);
			this.listItems = listItems;
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final View v;
			boolean isSpacer = listItems.get(position).isSpacer;

			ViewHolder viewHolder;

			// The background is chosen again on every bind, because a recycled view may have
			// belonged to the other row kind.
			if (convertView == null) {
				v = layoutInflater.inflate(R.layout.fragment_einstellungen_listitem, parent,
						false);

				// Creating ViewHolder
				viewHolder = new ViewHolder();

				// Getting Views
				viewHolder.img = (ImageView) v.findViewById(R.id.img);
				viewHolder.txt = (TextView) v.findViewById(R.id.txt);
				// Only rows first inflated as normal rows load the selector here. A view first
				// inflated as a spacer gets it on its first normal bind.
				if(!isSpacer) {
					viewHolder.background = getResources().getDrawable(R.drawable.listitemselector);
				}

				// storing in View tag
				v.setTag(viewHolder);
			} else {
				v = convertView;

				viewHolder = (ViewHolder) v.getTag();
			}

			if(isSpacer) {
				viewHolder.img.setImageDrawable(null);
				viewHolder.txt.setText(null);

				ViewGroup.LayoutParams params = v.getLayoutParams();
				// Spacers take the settings_box_margin height and normal rows settings_row_height.
				// The height is set on every bind, because a recycled view keeps the last row's
				// height.
				params.height = getResources().getDimensionPixelSize(R.dimen.settings_box_margin);
				v.setLayoutParams(params);
			}else {
				viewHolder.img.setImageResource(listItems.get(position).imgResourceId);
				viewHolder.txt.setText(listItems.get(position).txt);
				if(viewHolder.background == null) {
					viewHolder.background = getResources().getDrawable(R.drawable.listitemselector);
				}

				ViewGroup.LayoutParams params = v.getLayoutParams();
				// Normal rows get their icon and text from the item at this position.
				params.height = getResources().getDimensionPixelSize(R.dimen.settings_row_height);
				v.setLayoutParams(params);
			}
			v.setBackgroundDrawable(isSpacer ? null : viewHolder.background);

			return v;
		}
	}

}
