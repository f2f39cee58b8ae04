package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.tordera.diabetesconnect.android.Constants;
import com.tordera.diabetesconnect.android.enums.HostType;
import com.tordera.diabetesconnect.android.preferences.DiabetesConnectDeviceId;
import com.tordera.diabetesconnect.android.preferences.Password;
import com.tordera.diabetesconnect.android.preferences.Username;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 * Class to handle logic for all communication request types.
 *
 */
public abstract class AbstractCommunicationLogic {

	/**
	 * Sentinel for a sync timestamp that has never been set; -1 can never be a real epoch time in
	 * milliseconds.
	 */
	protected static final long LAST_SYNC_DEFAULT = -1L; 
	
	/**
	 * Constants for request parameter keys
	 */
	protected class RequestParams {
		static final String DEVICE_ID = "deviceId";
		static final String LAST_SYNC = "lastSync";
	}
	
	/**
	 * Constants for HTTP related stuff
	 */
	protected class HttpConstants {
		
		static final String USER_AGENT = "User-Agent";
		static final String ACCEPT_ENCODING = "Accept-Encoding";
		static final String GZIP = "gzip";
		static final String IDENTITY = "identity";
		
	}
	
	/**
	 * Takes the runtime subclass name, so log lines name the concrete request class rather than
	 * this base class.
	 */
	private final String LOG_TAG = getClass().getSimpleName();
	
	protected final Context context;

	/**
	 * Creates a new instance.
	 * 
	 * @param context
	 */
	public AbstractCommunicationLogic(Context context){
		super();
		
		this.context = context;
	}
	
	/**
	 * Returns the base url for communications with the portal.
	 * 
	 * @return an empty string if no supported Host is defined. <br />
	 * <ul>
	 * <li>the https url of the production host if {@link Constants.Host#CURRENT_HOST} is defined as {@link HostType#PROD}</li>
	 * <li>the http url of the development host if {@link Constants.Host#CURRENT_HOST} is defined as {@link HostType#DEV}</li>
	 * <li>the http url of the local host on port 8080 if {@link Constants.Host#CURRENT_HOST} is defined as {@link HostType#LOCALHOST}</li>
	 * </ul>
	 * 
	 */
	protected String getBaseUrl() {
		// Stays empty when CURRENT_HOST matches none of the three branches, so callers then build
		// relative URLs.
		String baseUrl = "";
		if (Constants.Host.CURRENT_HOST == HostType.DEV) {
			// This host string must match the one in getHostByHostType, or the auth scope will not
			// cover the request host.
			baseUrl = String.format("http://%s/%s", "dev.api-host.example", "rest-api");			
		} else if (Constants.Host.CURRENT_HOST == HostType.PROD) {
			baseUrl = String.format("https://%s/%s", "api-host.example", "rest-api");
		} else if (Constants.Host.CURRENT_HOST == HostType.LOCALHOST) {
			// Port 8080 belongs only to this URL; the auth scope built for LOCALHOST uses port -1,
			// which matches any port.
			baseUrl = String.format("http://%s:8080/%s", Constants.Host.LOCALHOST_ADDRESS, "rest-api");
		}
		
		return baseUrl;
	}

   /**
    * Adds the device id to the url builder as a query parameter.
    * <p>
    * Note: To get the device id from shared preferences you must
    * pass an instance of a context to {@link DiabetesConnectDeviceId#get(Context)}
    * </p>
    * 
    * @param builder
    */
	protected void appendDeviceId(final Uri.Builder builder) {
		// The id is read from preferences with this instance's context on every call and is sent
		// as its decimal long form.
		builder.appendQueryParameter(RequestParams.DEVICE_ID, Long.toString(DiabetesConnectDeviceId.getInstance().get(context)));	
	}

	/**
	 * @return
	 * <ul>	
	 * <li> "DiabetesConnect AndroidApp (versionCode: &lt;code&gt;, versionName: &lt;name&gt;)" if the package info could be read
	 * <li> "DiabetesConnect AndroidApp (versionCode: , versionName: )" if the package info could not be read
	 * </ul>
	 */
	protected String getUserAgent() {
		PackageInfo packageInfo = null;
		try {
			// Flag 0 requests only basic package info, which is enough for versionCode and
			// versionName.
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "", e);
		}
		// When the package info could not be read, both fields become empty strings, so the header
		// keeps a fixed shape.
		return String.format("%s (versionCode: %s, versionName: %s)", "DiabetesConnect AndroidApp", packageInfo == null ? "" : packageInfo.versionCode, packageInfo == null ? "" : packageInfo.versionName);
	}

	/**
	 * Returns the {@link AuthScope} for the currently defined host.
	 * 
	 * @return the {@link AuthScope} for the host of {@link Constants.Host#CURRENT_HOST} with any port (-1)
	 */
	protected AuthScope getAuthScope() {
		return getAuthScopeByHostType(Constants.Host.CURRENT_HOST);
	}

	/**
	 * Returns the {@link AuthScope} for a specific {@link HostType}.
	 * 
	 * @param hostType the {@link HostType} to get the {@link AuthScope} for
	 * @return the {@link AuthScope} for the host of <code>hostType</code> with any port (-1);
	 * its host is <code>null</code> if no matching host could be found for <code>hostType</code>
	 */
	protected AuthScope getAuthScopeByHostType(HostType hostType) {
		// Port -1 matches any port on the host; a null host matches any host, which is the result
		// for an unmatched host type.
		return new AuthScope(getHostByHostType(hostType), -1);
	}

	/**
	 * Gets the host for a specific host type.
	 * 
	 * @param hostType to get the host for
	 * @return
	 * <ul>
	 * <li>the production host if <code>hostType</code> is defined as {@link HostType#PROD}</li>
	 * <li>the development host if <code>hostType</code> is defined as {@link HostType#DEV}</li>
	 * <li>the local ip if <code>hostType</code> is defined as {@link HostType#LOCALHOST}</li>
	 * <li><code>null</code> if no matching host could be found for <code>hostType</code></li>
	 * </ul>
	 */
	protected String getHostByHostType(HostType hostType) {
		String host = null;
		// A null hostType makes the switch throw NullPointerException before any case is checked.
		switch(hostType) {
			case DEV: host = "dev.api-host.example";
					  break;
			case PROD: host = "api-host.example";
					   break;
			case LOCALHOST: host = Constants.Host.LOCALHOST_ADDRESS;
							break;
		}
		return host;
	}
	
	/**
	 * Gets the credentials
	 * 
	 * @return object packing username and password
	 */
	protected Credentials getCredentials() {
		
		// Username and password are read from preferences on every call, so changes take effect on
		// the next request.
		Credentials credentials =  new UsernamePasswordCredentials(Username.getInstance().get(context), Password.getInstance().get(context));
		
		return credentials;
	}

	
	/**
	 * Convenient method to deserialize object from stream.
	 * 
	 * @param stream
	 * @param class1 The object type
	 * @return
	 * @throws JsonParseException
	 * @throws IOException
	 */
	protected <T> T streamToObject(InputStream stream, Class<T> class1)
			throws JsonParseException, IOException {
		JsonParser jp = null;
		try {
			JsonFactory jf = new JsonFactory();
			jp = jf.createJsonParser(stream);
			
			// Closing the parser in the finally block also closes the underlying stream, by
			// Jackson's default settings.
			return ObjectMapperFactory.getInstance().readValue(jp, class1);
		} finally {
			if (jp != null) {
				jp.close();
			}
		}
	}
	
	/**
	 * Convenient method to deserialize object list from stream.
	 * 
	 * @param stream
	 * @param class1 The object type
	 * @return
	 * @throws JsonParseException 
	 * @throws IOException 
	 */
	protected <T> List<T> streamToObjectList(InputStream stream, Class<T> class1) throws JsonParseException, IOException {
		JsonParser jp = null;
		try {
			JsonFactory jfList = new JsonFactory();
			jp = jfList.createJsonParser(stream);
			// Builds a List<T> type so that Jackson can keep the element class despite generic
			// type erasure.
			CollectionType typeReferenceList = ObjectMapperFactory.getInstance().getTypeFactory().constructCollectionType(List.class, class1);  
			return (List<T>) ObjectMapperFactory.getInstance().readValue(jp, typeReferenceList);
		} finally {
			if (jp != null) {
				jp.close();
			}
		}
	}
	
}
