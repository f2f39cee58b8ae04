/*
 * Carries the outcome of one server call (HTTP status, error text, a map of errors, a timeout flag
 * and the response headers) and turns it into a pass/fail answer with feedback for the user. The
 * static checkErrors returns true only for status 200. Every other case returns false after
 * optionally showing an error dialog; for 401 it instead shows a given message or opens the
 * credentials re-entry screen. Concrete response classes extend it without adding fields.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.tordera.diabetesconnect.android.AlertDialogFactory;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.activities.NeueingabeZugangsdatenActivity;

import java.util.HashMap;

import org.apache.commons.httpclient.Header;

public abstract class AbstractResponse {
	
	private Integer status;
	private String errorMessage;
	/**
	 * Starts as an empty map, so getMapErrors returns non-null until setMapErrors replaces it.
	 */
	private HashMap<String, String> mapErrors = new HashMap<String,String>();
	/**
	 * Starts false because checkErrors unboxes it before it looks at the status.
	 */
	private Boolean isTimeout = false;
	private Header[] headers;

	/**
	 * The tests run in a fixed order: null response, timeout and null status come first, so the
	 * later intValue() calls always have a status to unbox. A 401 is acted on even when
	 * showErrorMessages is false. The >= 500 test comes before >= 400, so 503 gets the
	 * server-error text while 404 gets the general one. Codes below 400 other than 200, such as
	 * 204 or 302, land in the final branch.
	 */
	public static boolean checkErrors(AbstractResponse checkResponse, Context context, boolean showErrorMessages, Integer messageIdFalseStatus401) {
		Resources r = context.getResources();
		
		if (checkResponse == null) {
			if (showErrorMessages) {
				AlertDialogFactory.getInstance().showError(r.getString(R.string.kommunikation_allgemeiner_fehler), context, null);
			}
		} else if (checkResponse.getIsTimeout()) {
			if (showErrorMessages) {
				AlertDialogFactory.getInstance().showError(r.getString(R.string.kommunikation_allgemeiner_fehler), context, null);
			}
		} else if (checkResponse.getStatus() == null) {
			if (showErrorMessages) {
				AlertDialogFactory.getInstance().showError(r.getString(R.string.kommunikation_allgemeiner_fehler), context, null);
			}
		} else if (checkResponse.getStatus().intValue() == 200) {
			return true;
		} else if (checkResponse.getStatus().intValue() == 401) {
			if (messageIdFalseStatus401 != null) {
				AlertDialogFactory.getInstance().showError(r.getString(messageIdFalseStatus401.intValue()), context);
			} else {
				NeueingabeZugangsdatenActivity.showActivity(context);
			}
		} else if (checkResponse.getStatus().intValue() >= 500) {
			if (showErrorMessages) {
				// TextUtils.isEmpty covers both null and "", so the server's own message is shown
				// only when it has text.
				if (TextUtils.isEmpty(checkResponse.getErrorMessage())) {
					AlertDialogFactory.getInstance().showError(r.getString(R.string.http_status_internal_server_error), context, null);
				} else {
					AlertDialogFactory.getInstance().showError(checkResponse.getErrorMessage(), context);
				}
			}
		} else if (checkResponse.getStatus().intValue() >= 400) {
			if (showErrorMessages) {
				AlertDialogFactory.getInstance().showError(r.getString(R.string.kommunikation_allgemeiner_fehler), context, null);
			}
		} else {
			if (showErrorMessages) {
				AlertDialogFactory.getInstance().showError(r.getString(R.string.kommunikation_allgemeiner_fehler), context, null);
			}
		}
		return false;
	}
	
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessageString) {
		this.errorMessage = errorMessageString;
	}
	
	public HashMap<String, String> getMapErrors() {
		return mapErrors;
	}
	public void setMapErrors(HashMap<String, String> mapErrors) {
		this.mapErrors = mapErrors;
	}
	
	public Boolean getIsTimeout() {
		return isTimeout;
	}
	public void setIsTimeout(Boolean isTimeout) {
		this.isTimeout = isTimeout;
	}
	
	public Header[] getHeaders() {
		return headers;
	}
	public void setHeaders(Header[] headers) {
		this.headers = headers;
	}

}
