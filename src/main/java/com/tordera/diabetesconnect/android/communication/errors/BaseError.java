/*
 * Wraps a failed request as a status code, a message and a key-to-text error map, sorts it by
 * status range, and shows a matching error dialog. The defaults (code 0, empty message, empty map)
 * mark a request that got no server answer, which isConnectionError checks;
 * handleErrorForUIResponse uses the range checks to choose the dialog text.
 */
package com.tordera.diabetesconnect.android.communication.errors;

import android.content.Context;

import com.tordera.diabetesconnect.android.AlertDialogFactory;
import com.tordera.diabetesconnect.android.R;

import java.util.HashMap;
import java.util.Map;

public class BaseError {

    protected String errorMessage = "";
    protected Map<String, String> mapErrors = new HashMap<>();
    protected Integer errorCode = 0;

    public BaseError() {
    }

    public BaseError(Integer code, String message) {
        this.errorCode = code;
        this.errorMessage = message;
    }


    /**
     * Searches whatever map getMapErrors returns, so a map set through setMapErrors replaces the
     * one searched; ErrorKey lists the keys to compare against.
     */
    public boolean checkForKey(String key) {
        return this.getMapErrors().containsKey(key);
    }

    //Keys the server may send in the error map
    public class ErrorKey {
        public static final String IS_KEY_INVALID = "isPromotionCodeInvalid";
        public static final String IS_KEY_ALREADY_USED = "promotionCodeAlreadyUsed";
        public static final String IS_KEY_EXPIRED = "isPromotionCodeExpired";
        public static final String IS_KEY_ALREADY_PREMIUM = "alreadyActiveSubscription";
        public static final String IS_DUPLICATE_EMAIL = "isDuplicateEmail";
        public static final String IS_INVALID_EMAIL = "isValidEmail";


    }

    public Integer getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }


    public Map<String, String> getMapErrors() {
        return this.mapErrors;
    }

    public void setMapErrors(Map<String, String> errors) {
        this.mapErrors = errors;
    }


    /**
     * True only while all three fields still hold their constructor defaults; code 0 with a
     * non-empty message is not a connection error.
     */
    public boolean isConnectionError() {
        return (this.errorCode == 0 && this.errorMessage.isEmpty() && this.mapErrors.isEmpty());
    }

    public boolean isUnauthorized() {
        return (this.errorCode == 401);
    }

    public boolean isBadRequest() {
        // Covers 400 to 451 inclusive, so a 401 counts both as unauthorized and as a bad request,
        // while 452 to 499 match neither.
        return this.errorCode >= 400 && this.errorCode <= 451;
    }

    public boolean isInternalServerError() {
        return this.errorCode >= 500 && this.errorCode <= 511;
    }

    /**
     * Only codes 500 to 511 can show the server's own message, and only when it is non-empty and
     * lacks the text Exception; for example, 503 with a readable message shows that message, and
     * 500 with an empty message shows the generic server-error string. Every other code, including
     * 401 and connection errors, gets the general communication-error string.
     */
    public static void handleErrorForUIResponse(Context context, BaseError error) {
        if (error.isInternalServerError()) {
            if (error.getErrorMessage().isEmpty() || error.getErrorMessage().contains("Exception")) {
                AlertDialogFactory.getInstance().showError(R.string.http_status_internal_server_error, context);
            } else {
                AlertDialogFactory.getInstance().showError(error.getErrorMessage(), context);
            }
        } else {
            AlertDialogFactory.getInstance().showError(R.string.kommunikation_allgemeiner_fehler, context);
        }
    }
}
