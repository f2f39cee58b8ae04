/*
 * Uploads locally changed medications to the server's "medikamente" path and then marks them as
 * synced. getRequestContent moves dirty medication rows into the sync-in-progress state. It
 * converts each such row into a VOMedikament with the shared user-definable fields plus the active
 * flag, type and selection flag, and returns the serialized list. processResponse stores the
 * server ids, clears the flags and notifies the diary view and the medication list.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tordera.diabetesconnect.android.communication.vo.GenericVOPostList;
import com.tordera.diabetesconnect.android.communication.vo.VOMedikament;
import com.tordera.diabetesconnect.android.communication.vo.VOPostListResponse;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableUserDefinableEntity;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.provider.Medikament;
import com.tordera.diabetesconnect.android.provider.ViewTagebuch;

import java.io.InputStream;

public class PostMedikamenteLogic extends AbstractPostLogic<PostMedikamenteResponse> {

	public PostMedikamenteLogic(Context context) {
		super(context);
	}	
	
	@Override
	protected PostMedikamenteResponse createResponseObject() {
		return new PostMedikamenteResponse();
	}
	
	@Override
	protected String getUrl() {
		Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();			
		builder.appendPath("medikamente");
		return builder.build().toString();
	}
	
	@Override
	protected String getRequestContent(SQLiteDatabase db) throws Exception {
		// Must run before the cursor below, because that query selects rows by the dirty and
		// sync-in-progress state.
		AbstractSyncableEntity.switchDirtyToDirtyAndSyncInProgress(db, "medikament");
		
		GenericVOPostList<VOMedikament> vo = new GenericVOPostList<>(context);
		Cursor cursorModified = AbstractSyncableEntity.getCursorDirtyAndSyncInProgress(db, "medikament");
		while (cursorModified.moveToNext()) {
			VOMedikament voMedikament = new VOMedikament();		
			// The shared columns are filled by the helper; only is_active, typ and is_selected are
			// read here.
			AbstractSyncableUserDefinableEntity.cursorToVo(voMedikament, cursorModified);
			voMedikament.setIsActive(DatabaseHelper.isTrue(cursorModified, "is_active"));
			// The column is named typ locally but is set as the medication type on the outgoing
			// object.
			voMedikament.setMedikamentTyp(cursorModified.getInt(cursorModified.getColumnIndex("typ")));
			voMedikament.setIsSelected(DatabaseHelper.isTrue(cursorModified, "is_selected"));
			vo.getList().add(voMedikament);
		}	
		cursorModified.close();
		
		return ObjectMapperFactory.getInstance().writeValueAsString(vo);
	}
		
	@Override
	protected void processResponse(InputStream inputStream, SQLiteDatabase db) throws Exception {
		VOPostListResponse vo = streamToObject(inputStream, VOPostListResponse.class);
		// Server ids are stored before the flags are cleared, so a row that still has its flags
		// set has not yet received its server id.
		AbstractSyncableEntity.idServerToLocalDb(db, vo, "medikament");
		AbstractSyncableEntity.clearDirtyAndSyncInProgress(db, "medikament");
		context.getContentResolver().notifyChange(ViewTagebuch.CONTENT_URI, null);
		// Observers of the diary view and of the medication list are both notified.
		context.getContentResolver().notifyChange(Medikament.CONTENT_URI, null);
	}
}
