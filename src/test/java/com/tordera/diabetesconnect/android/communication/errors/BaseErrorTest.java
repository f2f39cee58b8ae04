/*
 * Runs BaseError.handleErrorForUIResponse under Robolectric and reads the message of the newest
 * alert dialog. A 503 shows the server's own text. A 500 whose text is an exception class name or
 * empty shows the internal-server-error string instead. A 404 shows the general communication
 * message.
 */
package com.tordera.diabetesconnect.android.communication.errors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.tordera.diabetesconnect.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseErrorTest {

    /**
     * Reads the latest alert dialog, so each error must open a new dialog; otherwise the earlier
     * case's message is compared.
     */
    private static String shown(BaseError error) {
        Context context = RuntimeEnvironment.getApplication();
        BaseError.handleErrorForUIResponse(context, error);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void serverErrorsShowTheServerTextUnlessEmptyOrAnException() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Wartungsarbeiten", shown(new BaseError(503, "Wartungsarbeiten")));
        assertEquals(context.getString(R.string.http_status_internal_server_error),
                shown(new BaseError(500, "java.lang.NullPointerException")));
        assertEquals(context.getString(R.string.http_status_internal_server_error), shown(new BaseError(500, "")));
        assertEquals(context.getString(R.string.kommunikation_allgemeiner_fehler), shown(new BaseError(404, "Not found")));
    }
}
