package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.communication.vo.VOErrorResponse;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Abstract get logic.
 * <p>The request should be run in an asynchronous context.
 * </p>
 * 
 *
 */
public abstract class AbstractGetLogic<T extends AbstractResponse> extends
		AbstractCommunicationLogic {

	/**
	 * The instance of the generic response object. It will be created while executing {@link AbstractGetLogic#run()}
	 * @see AbstractResponse
	 */
	protected T res;

	/**
	 * Shadows the parent's private LOG_TAG; both hold the runtime subclass name.
	 */
	private final String LOG_TAG = getClass().getSimpleName();
	
	// default values, can be overwritten in subclasses
	protected int mConnectionTimeout = 20000;
	/**
	 * Both values are in milliseconds, and subclasses may change them before run() is called.
	 */
	protected int mSocketTimeout = 20000;
	
	/**
	 * Creates a new instance.
	 * 
	 * @param context 
	 */
	public AbstractGetLogic(Context context) {
		super(context);
	}

	/**
	 * Gets the url.
	 * 
	 * @return
	 */
	protected abstract String getUrl();
	
	/**
	 * Processes the response stream. Use {@link #streamToObject(InputStream, Class)} or {@link #streamToObjectList(InputStream, Class)}
	 * to get the objects from the inputStream.
	 * 
	 * @param inputStream
	 * @param database
	 * @throws Exception
	 */
	protected abstract void processResponse(InputStream inputStream, SQLiteDatabase database) throws Exception;

	/**
	 * Creates the instance of generic response object.
	 * 
	 * @return
	 */
	protected abstract T createResponseObject();

	/**
	 * Gets called after commit. Use to call external actors like server or alarm manager after SQL commit.
	 * 
	 * @throws Exception If operation was not successful
	 */
	protected abstract void afterCommitSuccess() throws Exception;
	
	/**
	 * Executes the GetLogic.
	 * <ul>
	 * <li>Creates the url</li>
	 * <li>Adds the user agent</li>
	 * <li>Initializes HttpClient and HttpMethod</li>
	 * <li>Executes the request & gets the data</li>
	 * <li>If everything is fine:
	 *    <ul>
	 *      <li>Process the data in a transaction (See {@link #processResponse(InputStream)})</li>
	 *      <li>IF NO EXCEPTION occurred: Commit the data and call {@link #afterCommitSuccess()}
	 *      <li>IF an exception occurred: Rollback the data 
	 *    </ul>
	 * </li>
	 * </ul>
	 * 
	 * @return the response object holding status code, headers, error data or the timeout flag
	 * @throws Exception 
	 */
	@SuppressWarnings("unused")
	public T run() throws Exception {

		GetMethod method = null;
		InputStream is = null;
		GZIPInputStream gzipInputStream = null;
		
    	// prepare generic response object
    	res = createResponseObject();
		
		try {

			// create URL
			String urlStr = getUrl();
			Log.d(LOG_TAG, "URL:");
			Log.d(LOG_TAG, urlStr);
			method = new GetMethod(urlStr);

			boolean isGzip;
			
			try {

				method.addRequestHeader(HttpConstants.ACCEPT_ENCODING, HttpConstants.GZIP);
				method.addRequestHeader(HttpConstants.USER_AGENT, getUserAgent());
				
				// Initializes & prepares the HTTP client
				HttpClient httpClient = new HttpClient();
				HttpState state = httpClient.getState();
				
				state.setCredentials(getAuthScope(), getCredentials());
				// Preemptive authentication sends the credentials with the first request instead
				// of waiting for a 401 challenge.
				httpClient.getParams().setAuthenticationPreemptive(true);
				
				// set connection and socket timeout
				httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(mConnectionTimeout);
				httpClient.getHttpConnectionManager().getParams().setSoTimeout(mSocketTimeout);
				
				// Fetches the data from the server
				long millisPreExecute = Calendar.getInstance().getTimeInMillis();
				Log.i(LOG_TAG, "about to call executeMethod()");
				int status = httpClient.executeMethod(method);
				long millisPostExecute = Calendar.getInstance().getTimeInMillis();
				Log.i(LOG_TAG, String.format("executeMethod() took %d seconds", (millisPostExecute-millisPreExecute)/1000));
				Log.d(LOG_TAG, String.format(Util.formatHttpStatus(status)));

				res.setStatus(status);
				
				// Every status of 400 or above ends the call here except 500, whose body carries a
				// VOErrorResponse and is parsed below.
				if (status != HttpStatus.SC_INTERNAL_SERVER_ERROR && status >= HttpStatus.SC_BAD_REQUEST) {
					return res;
				}

				// Headers are stored only for successful or non-error statuses, so an error
				// response carries only the status.
				res.setHeaders(method.getResponseHeaders());

				Header responseEncoding = method.getResponseHeader("Content-Encoding");
				isGzip = responseEncoding != null && HttpConstants.GZIP.equalsIgnoreCase(responseEncoding.getValue());
				Log.d(LOG_TAG, String.format("isGzip: %b", isGzip));

				if (Util.getInstance().isDebugCertificate(context)) {
					Log.d(LOG_TAG, "received:");
					// getResponseBody buffers the whole body, so the stream opened next reads from
					// that buffer.
					Log.d(LOG_TAG, Util.getInstance().byteArrayToString(method.getResponseBody(), isGzip));
				}

				is = method.getResponseBodyAsStream();
				
				if (isGzip) {
					// Wraps the stream only when the server said it used gzip; either way the
					// stream is closed in the finally block.
					gzipInputStream = new GZIPInputStream(is);
				}
				
				if (status == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					VOErrorResponse voErrorResponse = streamToObject(isGzip ? gzipInputStream : is, VOErrorResponse.class);
					
					res.setErrorMessage(voErrorResponse.getErrorMessage());
					res.setMapErrors(voErrorResponse.getMapErrors());
					
					return this.res;
				}
				
				try {
					// The single-argument overload wraps the abstract two-argument one in a
					// database transaction.
					processResponse(isGzip ? gzipInputStream : is);
				} catch (Exception e){
					Crashlytics.logException(e);
					throw e;
				}

			} catch (SocketTimeoutException e) {
				// A timeout returns the response object with the timeout flag set, and its status
				// may be left unset.
				res.setIsTimeout(true);
			} 
			return res;
		} finally {
			
			// Closed in order outer wrapper, raw stream, then connection; each close catches its
			// own exception so the next one still runs.
			if (gzipInputStream != null) {
				try {
					gzipInputStream.close();
				} catch (Exception e) {
					Log.e(LOG_TAG, "", e);
				}
			}
			
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					Log.e(LOG_TAG, "", e);
				}
			}
			
			if (method != null) {
				try {
					method.releaseConnection();
				} catch (Exception e){
					Log.e(LOG_TAG, "", e);
				}
			}
		}
	}
	
	/**
	 * Processes the response in a transaction and calls {@link #afterCommitSuccess()} after the commit.
	 * 
	 * @param inputStream
	 * @throws Exception
	 */
	protected void processResponse(InputStream inputStream) throws Exception {

		DatabaseHelper dbHelper = null;
		SQLiteDatabase database = null;
		try {
			
			// get transactional database
			dbHelper = new DatabaseHelper(context);
			database = dbHelper.getWritableDatabase();
			// A rollback happens when processResponse throws before setTransactionSuccessful is
			// called.
			database.beginTransaction();

			// process response
			processResponse(inputStream, database);

			database.setTransactionSuccessful();
			// Ends the transaction before afterCommitSuccess so that outside work runs only after
			// the data is committed.
			database.endTransaction();

			afterCommitSuccess();

		} finally {
			// When getWritableDatabase throws, database is still null here and the transaction
			// check is skipped.
			if (database != null && database.inTransaction()) {
				// end the transaction
				database.endTransaction();
			}
			if (database != null) {
				database.close();
			}
			if (dbHelper != null) {				
				dbHelper.close();
			}
		}
	}
	
}
