/*
 * Lets the user fetch a server-built report for a chosen report template, over all values or over
 * a date range, and pass the resulting file to a share chooser. When the fragment is created, a
 * background task loads the template list; when it finishes, the adapter is filled and the first
 * template is selected, which stores its server id. The view links the date fields to a date
 * picker, the template label to a selection dialog, and a segmented radio group that shows or
 * hides the range. Pressing send checks the dates if a range is chosen, then starts a second task
 * whose result (a file path and a content type) becomes an ACTION_SEND intent.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.diabetesconnect.android.GoogleAnalyticsHelper;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.activities.ISlidingMenuOwner;
import com.tordera.diabetesconnect.android.communication.GetReportLogic;
import com.tordera.diabetesconnect.android.communication.GetReportResponse;
import com.tordera.diabetesconnect.android.communication.GetReportTemplatesLogic;
import com.tordera.diabetesconnect.android.communication.GetReportTemplatesResponse;
import com.tordera.diabetesconnect.android.communication.entities.ReportTemplate;
import com.tordera.diabetesconnect.android.widgets.segmentedradio.SegmentedRadioGroup;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class ExportFragment extends Fragment implements OnClickListener {

	private static final String TAG = ExportFragment.class.getSimpleName();

	/**
	 * Default-locale date format. fetchReport parses the date fields' text with it, so text in any
	 * other form throws ParseException and shows the invalid-dates error.
	 */
	private final DateFormat df = DateFormat.getDateInstance();

	private View mDateChooser;
	private RadioGroup mRadioGroupWerte;

	/**
	 * Stays 0 until setTemplate runs. While it is 0, GetReportTask skips the request and returns
	 * null, which shows the fetch error.
	 */
	private long mSelectedTemplateId;
	private TextView mTemplates;
	private ArrayAdapter<ReportTemplate> mTemplatesAdapter;
	private View mTemplatesLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The template request starts before any view exists. Its result fills the adapter and
		// label that onCreateView creates.
		new FetchTemplateTask().execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_export, null);

		Display display = getActivity().getWindowManager().getDefaultDisplay();

		Button btnSend = (Button) view.findViewById(R.id.btn_send);
		btnSend.setOnClickListener(this);

		Util.getInstance().setApplicationBackground(getActivity(), view,
				display.getHeight());

		mDateChooser = view.findViewById(R.id.datum_von_bis);
		final TextView dateFrom = ((TextView) mDateChooser
				.findViewById(R.id.datum_von));
		dateFrom.setPaintFlags(dateFrom.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		dateFrom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePickerDialog(dateFrom);
			}
		});
		final TextView dateTo = ((TextView) mDateChooser
				.findViewById(R.id.datum_bis));
		dateTo.setPaintFlags(dateFrom.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		dateTo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePickerDialog(dateTo);
			}
		});

		// Starts empty and is filled by FetchTemplateTask. ArrayAdapter shows each template by its
		// toString() in the selection dialog.
		mTemplatesAdapter = new ArrayAdapter<ReportTemplate>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item);

		mTemplatesLoading = view.findViewById(R.id.template_loading);
		mTemplates = (TextView) view.findViewById(R.id.template);
		mTemplates.setPaintFlags(dateFrom.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		mTemplates.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(getActivity().getResources().getString(
						R.string.export_select_template_spinner));
				builder.setAdapter(mTemplatesAdapter,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// which is the adapter position of the tapped row. setTemplate
								// turns it into a server id and a label.
								setTemplate(which);
								dialog.dismiss();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		ViewGroup viewWerte = (ViewGroup) view.findViewById(R.id.view_pref_werte);
		mRadioGroupWerte = (SegmentedRadioGroup) viewWerte
				.findViewById(R.id.segment_werte);
		// Starts on all values, so a send without touching the group requests the report with no
		// dates.
		mRadioGroupWerte.check(R.id.btn_werte_alle);
		viewWerte.findViewById(R.id.btn_werte_alle).setOnClickListener(this);
		viewWerte.findViewById(R.id.btn_werte_bestimmte).setOnClickListener(
				this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		GoogleAnalyticsHelper.trackScreen(getActivity()
				.getApplicationContext(), getClass().getSimpleName());
	}

	private ISlidingMenuOwner getSlidingMenuOwner() {
		return ((ISlidingMenuOwner) getActivity());
	}

	private void fetchReport() {
		if (mRadioGroupWerte.getCheckedRadioButtonId() == R.id.btn_werte_bestimmte) {
			TextView dateFromView = (TextView) mDateChooser
					.findViewById(R.id.datum_von);
			TextView dateToView = (TextView) mDateChooser
					.findViewById(R.id.datum_bis);
			try {
				Date dateFrom = df.parse(dateFromView.getText().toString());
				Date dateTo = df.parse(dateToView.getText().toString());
				// Rejects a range that ends before it starts or starts after now. A one-day range
				// (from equal to to) passes.
				if (dateTo.before(dateFrom) || dateFrom.after(new Date())) {
					showError(R.string.export_dates_invalid);
				} else {
					// parse gives midnight. Moving the end to 23:59:59 includes the whole last
					// day, so 1 March to 1 March is sent as 00:00:00 to 23:59:59.
					dateTo.setHours(23);
					dateTo.setMinutes(59);
					dateTo.setSeconds(59);
					new GetReportTask().execute(dateFrom, dateTo);
				}
			} catch (ParseException e) {
				showError(R.string.export_dates_invalid);
			}
		} else {
			// No arguments means params.length is 0 in doInBackground, so no dates are set on the
			// request.
			new GetReportTask().execute();
		}
	}

	/**
	 * Reads the item at the adapter position twice: once for the server id sent with the report,
	 * once for the name shown in the label.
	 */
	private void setTemplate(int adapterPosition) {
		mSelectedTemplateId = mTemplatesAdapter.getItem(adapterPosition)
				.getServerId();
		mTemplates.setText(mTemplatesAdapter.getItem(adapterPosition)
				.getBezeichnung());
	}

	private void showDatePickerDialog(TextView dateView) {
		DialogFragment datePickerFragment = DatePickerFragment.newInstance(
				dateView, this);
		datePickerFragment.show(getActivity().getSupportFragmentManager(),
				"datePicker");
	}

	private void showError(int resId) {
		Toast.makeText(getActivity(),
				getActivity().getResources().getString(resId),
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		// One handler serves the two radio buttons and the send button, told apart by view id.
		switch (v.getId()) {
		case R.id.btn_werte_alle:
			// INVISIBLE hides the date fields but keeps their layout space, so the rest of the
			// form does not shift.
			mDateChooser.setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_werte_bestimmte:
			mDateChooser.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_send:
			fetchReport();
			break;
		}
	}

	private class GetReportTask extends AsyncTask<Date, Void, String[]> {

		ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the form stays blocked until onPostExecute
			// dismisses the dialog.
			mProgressDialog = ProgressDialog.show(getActivity(), "",
					getActivity().getResources().getString(
							R.string.export_fetching_report), true, false);
		}

		@Override
		protected String[] doInBackground(Date... params) {
			String retval[] = null;

			// Only two call forms are accepted: no dates or a from/to pair. Any other count throws
			// before any network work.
			if (params.length != 0 && params.length != 2) {
				throw new RuntimeException();
			}

			// With no template selected, nothing is requested and retval stays null.
			if (mSelectedTemplateId != 0) {
				Log.d(TAG, "  --- START GET REPORT ---");

				try {
					GetReportLogic logic = new GetReportLogic(getActivity());
					logic.setTemplateId(mSelectedTemplateId);
					if (params.length == 2) {
						logic.setFromDate(params[0]);
						logic.setToDate(params[1]);
					}

					GetReportResponse response = logic.run();

					if (response == null) {
						Log.e(TAG, "    response == null");
					} else if (response.getIsTimeout()) {
						Log.e(TAG, "    response -> TIMEOUT");
					} else if (response.getStatus() == 200) {
						Log.d(TAG, "    " + String.format("SUCCESS"));
						// Index 0 is the local report path and index 1 is its content type.
						// onPostExecute reads them in that order.
						retval = new String[] { response.getReportPath(),
								response.getContentType() };
					} else if (response.getStatus() == 500) {
						Log.e(TAG, "    " + response.getErrorMessage());
					} else {
						Log.e(TAG, "    "
								+ Util.formatHttpStatus(response.getStatus()));
					}
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
			}

			return retval;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			// A fragment detached while the task ran (its activity rotated away) drops the result;
			// the dialog went with that activity.
			if (!isAdded()) {
				return;
			}
			// The dialog is dismissed before the result is handled, so it closes on both success and
			// failure.
			mProgressDialog.dismiss();
			if (result != null) {
				File file = new File(result[0]);
				// If the path names no existing file, the method returns quietly with no toast and
				// no chooser.
				if (file.exists()) {
					Uri uri = Uri.fromFile(file);
					Intent email = new Intent(Intent.ACTION_SEND);
					email.setType(result[1]);
					email.putExtra(Intent.EXTRA_STREAM, uri);
					// The chooser lets the user pick the app that receives the file as
					// EXTRA_STREAM, with the type set from the response.
					startActivity(Intent.createChooser(
							email,
							getActivity().getResources().getString(
									R.string.export_send)));
				}
			} else {
				showError(R.string.export_fetch_error);
			}
		}
	}

	private class FetchTemplateTask extends
			AsyncTask<Void, Void, List<ReportTemplate>> {

		@Override
		protected List<ReportTemplate> doInBackground(Void... params) {
			Log.d(TAG, "  --- START GET TEMPLATES ---");

			try {
				GetReportTemplatesLogic logic = new GetReportTemplatesLogic(
						getActivity());
				GetReportTemplatesResponse response = logic.run();

				if (response == null) {
					Log.e(TAG, "    response == null");
				} else if (response.getIsTimeout()) {
					Log.e(TAG, "    response -> TIMEOUT");
				} else if (response.getStatus() == 200) {
					Log.d(TAG, "    " + String.format("SUCCESS"));
					// Only status 200 returns a list. Null responses, timeouts, other statuses and
					// exceptions all fall through to null.
					return response.getTemplates();
				} else if (response.getStatus() == 500) {
					Log.e(TAG, "    " + response.getErrorMessage());
				} else {
					Log.e(TAG, "    "
							+ Util.formatHttpStatus(response.getStatus()));
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}

			return null;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		protected void onPostExecute(List<ReportTemplate> result) {
			super.onPostExecute(result);
			if (!isAdded()) {
				return;
			}
			mTemplatesLoading.setVisibility(View.GONE);
			// Clearing first means the adapter ends up holding only this result, even when it is
			// empty or the fetch failed.
			mTemplatesAdapter.clear();
			if (result == null) {
				showError(R.string.export_fetch_template_error);
			} else {
				// An empty list gets no error and no default selection, so mSelectedTemplateId
				// stays 0 and any later send ends in the fetch error.
				if (result != null && result.size() > 0) {
					// ArrayAdapter.addAll exists only from Honeycomb. Older versions add items one
					// at a time, and @TargetApi covers the newer call.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						mTemplatesAdapter.addAll(result);
					} else {
						for (ReportTemplate reportTemplate : result) {
							mTemplatesAdapter.add(reportTemplate);
						}
					}
					// Selects the first template by default, which sets mSelectedTemplateId so
					// send works without opening the dialog.
					setTemplate(0);
				}
				mTemplatesAdapter.notifyDataSetChanged();
			}
		}
	}
}
