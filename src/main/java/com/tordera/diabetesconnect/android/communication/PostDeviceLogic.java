/*
 * Posts the device description from Util.getVoDevice to the device endpoint and stores the
 * server's VODevice reply on the response object. Only the variants without a database do any
 * work; the database variants return null or do nothing.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.communication.vo.VODevice;

import java.io.InputStream;

public class PostDeviceLogic extends AbstractPostLogic<PostDeviceResponse> {

	public PostDeviceLogic(Context context) {
		super(context);
	}

	@Override
	protected PostDeviceResponse createResponseObject() {
		return new PostDeviceResponse();
	}

	@Override
	protected String getUrl() {
		Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
		builder.appendPath("device");
		return builder.build().toString();
	}

	@Override
	protected String getRequestContent() throws Exception {

		return ObjectMapperFactory.getInstance().writeValueAsString(
				Util.getVoDevice(context));

	}

	@Override
	protected void processResponse(InputStream inputStream) throws Exception {
		// The parsed device is kept on res, where callers read it through
		// PostDeviceResponse.getVoDevice.
		res.setVoDevice(streamToObject(inputStream,
				VODevice.class));

	}

	@Override
	protected void processResponse(InputStream inputStream, SQLiteDatabase db)
			throws Exception {

	}

	@Override
	protected String getRequestContent(SQLiteDatabase db) throws Exception {
		// Returns null because the body for this request comes from the variant without a
		// database.
		return null;
	}

}
