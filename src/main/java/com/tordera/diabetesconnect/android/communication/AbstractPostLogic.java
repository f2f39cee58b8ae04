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

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * Same request flow as AbstractGetLogic, except that the body is built from the database and the
 * timeouts are fixed.
 */
public abstract class AbstractPostLogic <T extends AbstractResponse> extends AbstractCommunicationLogic {

	/**
	 * The instance of the generic response object. It will be created while executing {@link AbstractPostLogic#run()}
	 * @see AbstractResponse
	 */
	protected T res;
	
	private final String LOG_TAG = getClass().getSimpleName();

	/**
	 * Creates a new instance.
	 * 
	 * @param context 
	 */
	public AbstractPostLogic(Context context) {
		super(context);
	}

	/**
	 * Creates the instance of generic response object.
	 * 
	 * @return
	 */
	protected abstract T createResponseObject();

	/**
	 * Gets the url.
	 * 
	 * @return
	 */
	protected abstract String getUrl();

	/**
	 * Executes the PostLogic.
	 * <ul>
	 * <li>Creates the url and the JSON content</li>
	 * <li>Adds the user agent</li>
	 * <li>Logs the URL and the content that will be posted</li>
	 * <li>Initializes HttpClient and HttpMethod</li>
	 * <li>Executes the request and gets the response</li>
	 * <li>If everything is fine:
	 *    <ul>
	 *      <li>Process the response in a transaction (See {@link #processResponse(InputStream)})</li>
	 *      <li>IF NO EXCEPTION occurred: Commit the data</li>
	 *      <li>IF an exception occurred: Rollback the data
	 *    </ul>
	 * </li>
	 * </ul>
	 * 
	 * @return the response object holding status code, error data or the timeout flag
	 */
	@SuppressWarnings("unused")
	public T run() throws Exception {

		PostMethod method = null;
		InputStream is = null;
		GZIPInputStream gzipInputStream = null;
		
		// prepare generic response object
		res = createResponseObject();
		
		try {
			String urlStr = getUrl();
			Log.d(LOG_TAG, "URL:");
			Log.d(LOG_TAG, urlStr);
			method = new PostMethod(urlStr);
			
			boolean isGzip;
	
			try {
	
				method.addRequestHeader(HttpConstants.ACCEPT_ENCODING, HttpConstants.GZIP);
				method.addRequestHeader(HttpConstants.USER_AGENT, getUserAgent());
				
				String jsonStrToPost;
				try {
					// Any failure while building the content is reported to Crashlytics and thrown
					// again, so no request is sent.
					jsonStrToPost = getRequestContent();
				} catch (Exception e) {
					Crashlytics.logException(e);
					throw e;
				}
				Log.d(LOG_TAG, "posting content:");
				Log.d(LOG_TAG, jsonStrToPost);

				// The body is encoded in UTF-8 and sent with the application/json content type.
				StringRequestEntity sre = new StringRequestEntity(jsonStrToPost, "application/json", "UTF-8");

				method.setRequestEntity(sre);
				
				// Initializes & prepares the HTTP client
				HttpClient httpClient = new HttpClient();
				HttpState state = httpClient.getState();
				
				Credentials credentials = getCredentials();
				// Credentials are set, and preemptive authentication turned on, only when
				// getCredentials returns a value.
				if (credentials != null) {
					state.setCredentials(getAuthScope(), credentials);
					httpClient.getParams().setAuthenticationPreemptive(true);
				}
				
				// set connection and socket timeout
				httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(20000);
				// Both timeouts are fixed at 20000 ms here; unlike the GET logic, no field lets a
				// subclass change them.
				httpClient.getHttpConnectionManager().getParams().setSoTimeout(20000);
				
				// Fetches the data from the server
				long millisPreExecute = Calendar.getInstance().getTimeInMillis();
				Log.i(LOG_TAG, "about to call executeMethod()");
				int status = httpClient.executeMethod(method);
				long millisPostExecute = Calendar.getInstance().getTimeInMillis();
				Log.i(LOG_TAG, String.format("executeMethod() took %d seconds", (millisPostExecute-millisPreExecute)/1000));
				Log.d(LOG_TAG, String.format(Util.formatHttpStatus(status)));

				res.setStatus(status);
				
				// As in the GET logic, every status of 400 or above returns early except 500,
				// whose error body is parsed.
				if (status != HttpStatus.SC_INTERNAL_SERVER_ERROR && status >= HttpStatus.SC_BAD_REQUEST) {
					return res;
				}
				
				// Response headers are not stored on the result for POST requests.
				Header responseEncoding = method.getResponseHeader("Content-Encoding");
				isGzip = responseEncoding != null && HttpConstants.GZIP.equalsIgnoreCase(responseEncoding.getValue());
				Log.d(LOG_TAG, String.format("isGzip: %b", isGzip));

				if (Util.getInstance().isDebugCertificate(context)) {
					Log.d(LOG_TAG, "received:");
					Log.d(LOG_TAG, Util.getInstance().byteArrayToString(method.getResponseBody(), isGzip));
				}

				is = method.getResponseBodyAsStream();
				
				if (isGzip) {
					gzipInputStream = new GZIPInputStream(is);
				}
				
				if (status == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					VOErrorResponse voErrorResponse = streamToObject(isGzip ? gzipInputStream : is, VOErrorResponse.class);
					
					res.setErrorMessage(voErrorResponse.getErrorMessage());
					res.setMapErrors(voErrorResponse.getMapErrors());
					
					return res;
				}
				
				try {
					processResponse(isGzip ? gzipInputStream : is);
				} catch (Exception e){
					Crashlytics.logException(e);
					throw e;
				}
			} catch (SocketTimeoutException e) {
				res.setIsTimeout(true);
			} 
			
			return res;
		} finally {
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
				} catch (Exception e) {
					Log.e(LOG_TAG, "", e);
				}
			}
		}
	}
	
	/**
	 * Gets the request's content
	 * 
	 * @return the data that can be send via a PostMethod
	 * @throws Exception
	 */
	protected String getRequestContent() throws Exception{
		
		DatabaseHelper dbHelper = null;
		SQLiteDatabase database = null;
		try {
			
			// get transactional database
			dbHelper = new DatabaseHelper(context);
			database = dbHelper.getWritableDatabase();
			// The content is read inside a transaction; marking it successful commits anything
			// getRequestContent(database) wrote.
			database.beginTransaction();

			// get content
			String jsonStrToPost = getRequestContent(database);
			
			database.setTransactionSuccessful();
			database.endTransaction();
			
			return jsonStrToPost;
		} finally {
			// When getWritableDatabase throws, database is null here and the transaction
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

	/**
	 * Gets the request's content
	 * 
	 * @param database
	 * @return the data that can be send via a PostMethod
	 * @throws Exception
	 */
	protected abstract String getRequestContent(SQLiteDatabase database) throws Exception;

	
	/**
	 * Process the response from post action.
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
			// Rolls back when processResponse throws; unlike the GET logic, no after-commit hook
			// is called.
			database.beginTransaction();

			// process response
			processResponse(inputStream, database);

			database.setTransactionSuccessful();
			database.endTransaction();

		} finally {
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
	
	/**
	 * Process the response from post action.
	 * 
	 * @param inputStream
	 * @param database
	 * @throws Exception
	 */
	protected abstract void processResponse(InputStream inputStream, SQLiteDatabase database) throws Exception;
}
