/*
 * Fetches the FAQ entries for the device's default locale with an authenticated HTTP GET and keeps
 * the parsed entries in memory. getFAQFromServer builds the URL through getUrl, runs the request
 * with preemptive credentials and 20-second timeouts, and records status, headers, error details
 * or a timeout flag in a GetFAQResponse. For a status below 400 the body, unwrapped from gzip when
 * the server says so, goes to processResponse, which appends each array element to listFAQ.
 * Callers read the entries through getFAQList after the call; nothing in this class clears the
 * list, so repeated calls on one instance accumulate entries.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.communication.vo.VOErrorResponse;
import com.tordera.diabetesconnect.android.communication.vo.VOFaq;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class GetFAQLogic extends AbstractCommunicationLogic {
    private final String LOG_TAG = getClass().getSimpleName();
    private final String PARAM_USER_LOCALE = "userLocale";
    /**
     * Filled by processResponse and handed out as is by getFAQList.
     */
    List<VOFaq> listFAQ = new ArrayList<>();

    public GetFAQLogic(Context context) {
        super(context);
    }

    protected String getUrl() {
        Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        builder.appendPath("faq");
        // Locale.toString yields forms like "de_DE", so such a device requests
        // .../faq?userLocale=de_DE.
        builder.appendQueryParameter(PARAM_USER_LOCALE, Locale.getDefault().toString());
        return builder.build().toString();
    }

    public GetFAQResponse getFAQFromServer() throws Exception {
        GetFAQResponse res = new GetFAQResponse();
        GetMethod method = null;
        InputStream is = null;
        GZIPInputStream zis = null;
        try {
            String url = getUrl();

            Log.d(LOG_TAG, "URL:");
            Log.d(LOG_TAG, url);

            method = new GetMethod(url);
            // The server may still answer uncompressed, which is why the Content-Encoding header
            // is checked before unwrapping.
            method.addRequestHeader("Accept-Encoding", "gzip");
            method.addRequestHeader("User-Agent", getUserAgent());

            HttpClient client = new HttpClient();
            HttpState state = client.getState();
            state.setCredentials(getAuthScope(), getCredentials());
            // Credentials go out with the first request instead of waiting for a 401 challenge.
            client.getParams().setAuthenticationPreemptive(true);

            client.getHttpConnectionManager().getParams().setConnectionTimeout(20000);
            // A read that stalls past 20000 ms throws SocketTimeoutException, which the catch
            // below turns into the timeout flag.
            client.getHttpConnectionManager().getParams().setSoTimeout(20000);

            long millisPreExecute = Calendar.getInstance().getTimeInMillis();
            Log.i(LOG_TAG, "about to call executeMethod()");
            int status = client.executeMethod(method);
            long millisPostExecute = Calendar.getInstance().getTimeInMillis();
            // Integer division truncates, so 1999 ms logs as 1 second.
            Log.i(LOG_TAG, String.format("executeMethod() took %d seconds", (millisPostExecute - millisPreExecute) / 1000));

            Log.d(LOG_TAG, String.format(Util.formatHttpStatus(status)));

            res.setStatus(status);

            // Only 500 and statuses below 400 read the body; a 404, for example, returns with just
            // the status set and no headers or error message.
            if (status == HttpStatus.SC_INTERNAL_SERVER_ERROR || status < HttpStatus.SC_BAD_REQUEST) {
                res.setHeaders(method.getResponseHeaders());

                Header headerContentEncoding = method.getResponseHeader("Content-Encoding");
                boolean isGzip = false;
                if (headerContentEncoding != null) {
                    isGzip = "gzip".equalsIgnoreCase(headerContentEncoding.getValue());
                }
                Log.d(LOG_TAG, String.format("isGzip: %b", isGzip));

                // The body is dumped only when the helper reports a debug certificate, passing
                // isGzip along with the raw bytes.
                if (Util.getInstance().isDebugCertificate(context)) {
                    Log.d(LOG_TAG, "received:");
                    Log.d(LOG_TAG, Util.getInstance().byteArrayToString(method.getResponseBody(), isGzip));
                }

                is = method.getResponseBodyAsStream();

                if (isGzip) {
                    // The raw stream and the gzip wrapper are kept in separate fields so the
                    // finally block can close each.
                    zis = new GZIPInputStream(is);
                }

                if (status == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                    // A 500 body is bound to VOErrorResponse, and its message and field error map
                    // are copied into the response instead of FAQ entries.
                    VOErrorResponse voErrorResponse = streamToObject(isGzip ? zis : is, VOErrorResponse.class);
                    res.setErrorMessage(voErrorResponse.getErrorMessage());
                    res.setMapErrors(voErrorResponse.getMapErrors());
                } else {

                    InputStream stream = isGzip ? zis : is;
                    try {
                        processResponse(stream);
                    } catch (Exception ex) {
                        // Parse failures are reported to Crashlytics and rethrown, so a malformed
                        // body escapes getFAQFromServer rather than being stored in the response;
                        // the finally block still runs.
                        Crashlytics.logException(ex);
                        throw ex;
                    }
                }
            }
        } catch (SocketTimeoutException ex) {
            // Only socket timeouts are swallowed; the caller checks the flag instead of catching.
            res.setIsTimeout(true);
        } finally {
            // Cleanup runs wrapper, raw stream, then connection release, each in its own try so
            // one failure does not skip the rest.
            if (zis != null) {
                try {
                    zis.close();
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "", ex);
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "", ex);
                }
            }

            if (method != null) {
                try {
                    method.releaseConnection();
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "", ex);
                }
            }
        }

        return res;
    }

    /**
     * Expects a top-level JSON array: the first nextToken consumes START_ARRAY, then each loop
     * step lands on an element's START_OBJECT and readValueAs binds it through its END_OBJECT. A
     * body of "[]" adds nothing.
     */
    protected void processResponse(InputStream inputStream) throws Exception {
        MappingJsonFactory f = new MappingJsonFactory();
        JsonParser jp = f.createJsonParser(inputStream);
        jp.nextToken();

        while (jp.nextToken() != JsonToken.END_ARRAY) {
            VOFaq vo = jp.readValueAs(VOFaq.class);
            listFAQ.add(vo);
        }

        jp.close();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<VOFaq> getFAQList()
    {
        return listFAQ;
    }

}
