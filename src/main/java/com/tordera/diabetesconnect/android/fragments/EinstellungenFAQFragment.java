/*
 * Shows frequently asked questions loaded from the server in an expandable list. onCreateView
 * attaches a FAQAdapter built on listFAQ, which is still unloaded at that point, and starts
 * getFAQFromServerTask. The task hides the list and the empty text, shows the progress container,
 * and fetches in the background into listFAQ. On the UI thread it then hands the list to the
 * adapter, or on failure makes the empty text the list's empty view. One fetch runs each time the
 * view is created.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.GoogleAnalyticsHelper;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.adapter.FAQAdapter;
import com.tordera.diabetesconnect.android.communication.AbstractResponse;
import com.tordera.diabetesconnect.android.communication.GetFAQLogic;
import com.tordera.diabetesconnect.android.communication.vo.VOFaq;

import java.util.List;

public class EinstellungenFAQFragment extends EinstellungenSubFragment {

	private static final String LOG_TAG = EinstellungenFAQFragment.class.getSimpleName();

	List<VOFaq> listFAQ;
	LinearLayout mProgressBarContainer;
	ExpandableListView expListView;
	TextView textEmpty;
	FAQAdapter listAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_einstellungen_faq, null);

		expListView = (ExpandableListView) view.findViewById(R.id.faq_list);
		textEmpty = (TextView) view.findViewById(R.id.empty);
		listAdapter = new FAQAdapter(listFAQ, EinstellungenFAQFragment.this.getActivity());

		expListView.setAdapter(listAdapter);

		mProgressBarContainer = (LinearLayout) view
				.findViewById(R.id.faq_progressbar_container);

		// Starts a new fetch every time the view is created. Nothing shown caches earlier results.
		new getFAQFromServerTask().execute();

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Util.getInstance().setApplicationBackground(getActivity(), view, display.getHeight());

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		setTitle(R.string.einstellungen_faq);

		GoogleAnalyticsHelper.trackScreen(getActivity().getApplicationContext(), getClass().getSimpleName());

	}

	private class getFAQFromServerTask extends AsyncTask<Void, Void, Boolean> {


		private ProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			// The list and the empty text stay hidden until onPostExecute, so only the progress
			// container shows during the fetch.
			expListView.setVisibility(View.GONE);
			textEmpty.setVisibility(View.GONE);
			mProgressBarContainer.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... pv) {
			GetFAQLogic getFAQLogic = new GetFAQLogic(getActivity());
			try {
				AbstractResponse response = getFAQLogic.getFAQFromServer();

				// checkErrors returning false counts as failure. The list is read only after a
				// response passes.
				if (!AbstractResponse.checkErrors(response, getActivity(),
						false, null)) {
					return false;
				} else {
					listFAQ = getFAQLogic.getFAQList();
				}
			} catch (Exception e) {
				// Any exception during the fetch is logged and reported as failure, which leads to
				// the empty text.
				Log.e(LOG_TAG, "", e);
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			mProgressBarContainer.setVisibility(View.GONE);
			// The empty text is made visible only on failure. On success, the list stays on screen
			// alone.
			textEmpty.setVisibility(success ? View.GONE : View.VISIBLE);
			expListView.setVisibility(View.VISIBLE);

			if (success) {
				// The adapter receives the list that the background step stored, then is told to
				// redraw.
				listAdapter.setList(listFAQ);
				listAdapter.notifyDataSetChanged();
			} else {
				// On failure the adapter has no entries, so the list shows textEmpty in its place.
				expListView.setEmptyView(textEmpty);
			}
		}
	}

}
