/*
 * Uploads locally changed insulin definitions to the server's "insuline" path and then marks them
 * as synced. getRequestContent moves dirty insulin rows into the sync-in-progress state. It reads
 * those rows, fills the fields shared by user-definable entities plus the insulin type and four
 * selection flags, and returns the serialized list. processResponse stores the returned server
 * ids, clears the flags and notifies both the diary view and the insulin list.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tordera.diabetesconnect.android.communication.vo.GenericVOPostList;
import com.tordera.diabetesconnect.android.communication.vo.VOInsulin;
import com.tordera.diabetesconnect.android.communication.vo.VOPostListResponse;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableUserDefinableEntity;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.provider.Insulin;
import com.tordera.diabetesconnect.android.provider.ViewTagebuch;

import java.io.InputStream;

public class PostInsulineLogic extends AbstractPostLogic<PostInsulineResponse> {
	
	public PostInsulineLogic(Context context) {
		super(context);
	}
	
	@Override
	protected PostInsulineResponse createResponseObject() {
		return new PostInsulineResponse();
	}
	
	@Override
	protected String getUrl() {
		// With a base URL ending in /api, the result ends in /api/insuline.
		Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();			
		builder.appendPath("insuline");
		return builder.build().toString();
	}
	
	@Override
	protected String getRequestContent(SQLiteDatabase db) throws Exception {
		// The switch runs before the cursor is opened, because the query selects rows by the same
		// dirty and sync-in-progress state.
		AbstractSyncableEntity.switchDirtyToDirtyAndSyncInProgress(db, "insulin");
		
		GenericVOPostList<VOInsulin> vo = new GenericVOPostList<>(context);
		Cursor cursorModified = AbstractSyncableEntity.getCursorDirtyAndSyncInProgress(db, "insulin");
		while (cursorModified.moveToNext()) {
			VOInsulin voInsulin = new VOInsulin();		
			// Shared user-definable columns are copied first; the calls after it add only the
			// columns specific to insulin.
			AbstractSyncableUserDefinableEntity.cursorToVo(voInsulin, cursorModified);
			voInsulin.setInsulinTyp(cursorModified.getInt(cursorModified.getColumnIndex("insulin_typ")));
			// Each selection column is read as a boolean through DatabaseHelper.isTrue rather than
			// as a raw stored value.
			voInsulin.setIsSelectedBasalInsulin(DatabaseHelper.isTrue(cursorModified, "is_selected_basal_insulin"));
			voInsulin.setIsSelectedBolusInsulin(DatabaseHelper.isTrue(cursorModified, "is_selected_bolus_insulin"));
			voInsulin.setIsSelectedKorrekturInsulin(DatabaseHelper.isTrue(cursorModified, "is_selected_korrektur_insulin"));
			voInsulin.setIsSelectedPumpenInsulin(DatabaseHelper.isTrue(cursorModified, "is_selected_pumpen_insulin"));
			vo.getList().add(voInsulin);
		}
		cursorModified.close();
		
		return ObjectMapperFactory.getInstance().writeValueAsString(vo);
	}
		
	@Override
	protected void processResponse(InputStream inputStream, SQLiteDatabase db) throws Exception {
		// If parsing fails, the exception propagates before any id or flag is changed.
		VOPostListResponse vo = streamToObject(inputStream, VOPostListResponse.class);
		AbstractSyncableEntity.idServerToLocalDb(db, vo, "insulin");
		AbstractSyncableEntity.clearDirtyAndSyncInProgress(db, "insulin");
		context.getContentResolver().notifyChange(ViewTagebuch.CONTENT_URI, null);
		// Both URIs are notified, so observers of the diary view and of the insulin list reload.
		context.getContentResolver().notifyChange(Insulin.CONTENT_URI, null);
	}

}
