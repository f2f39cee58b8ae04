/*
 * Posts one promotion code as a JSON value object. The URL is the base URL followed by
 * promotion/redeem. The response body is never read here, so any verdict reaches the caller only
 * through the state held by the PostPromotionCodeResponse that createResponseObject supplies.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tordera.diabetesconnect.android.communication.vo.VOPromotionCode;

import java.io.InputStream;

/**
 * Diese Klasse überträgt einen Promotion Code an den Server.
 */
public class PostPromotionCodeLogic extends AbstractPostLogic<PostPromotionCodeResponse> {
	private String mPromotionCode;
	
	public PostPromotionCodeLogic(Context context, String promotionCode) {
		super(context);
		mPromotionCode = promotionCode;
	}

	@Override
	protected PostPromotionCodeResponse createResponseObject() {
		return new PostPromotionCodeResponse();
	}

	@Override
	protected String getUrl() {
	
		Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
		
		// appendPath percent-encodes each segment, so the result ends in /promotion/redeem
		// whatever the base URL's trailing form.
		builder.appendPath("promotion").appendPath("redeem");
		
		return builder.build().toString();
	}

	@Override
	protected String getRequestContent(SQLiteDatabase db) throws Exception {
		VOPromotionCode voPromotionCode = new VOPromotionCode();
		voPromotionCode.setPromotionCode(mPromotionCode);
		return ObjectMapperFactory.getInstance().writeValueAsString(voPromotionCode);		
	}

	@Override
	protected void processResponse(InputStream inputStream, SQLiteDatabase db)
			throws Exception {
	}

}
