/*
 * Uploads locally changed sport types and then records the server's answer. Request building first
 * moves rows of table sportart from dirty into a dirty-and-sync-in-progress state, then reads
 * exactly those rows into a list value object. The list is posted as JSON to the base URL followed
 * by sportarten. Handling the response parses a list response, writes the server ids back into the
 * same table, clears the in-progress state, and notifies observers of the diary view and sport
 * type URIs. Both methods share state only through the database flags, so getRequestContent must
 * run before processResponse for the clearing to match what was sent.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tordera.diabetesconnect.android.communication.vo.GenericVOPostList;
import com.tordera.diabetesconnect.android.communication.vo.VOPostListResponse;
import com.tordera.diabetesconnect.android.communication.vo.VOSportart;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableUserDefinableEntity;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.provider.Sportart;
import com.tordera.diabetesconnect.android.provider.ViewTagebuch;

import java.io.InputStream;

public class PostSportartenLogic extends AbstractPostLogic<PostSportartenResponse> {

	public PostSportartenLogic(Context context) {
		super(context);
	}

	@Override
	protected PostSportartenResponse createResponseObject() {
		return new PostSportartenResponse();
	}

	@Override
	protected String getUrl() {
		Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
		builder.appendPath("sportarten");
		return builder.build().toString();
	}

	@Override
	protected String getRequestContent(SQLiteDatabase db) throws Exception {
		
		// This must precede the query below, which selects rows in the state this call sets;
		// without it no changed rows would be found and an empty list would be posted.
		AbstractSyncableEntity.switchDirtyToDirtyAndSyncInProgress(db, "sportart");
		
		GenericVOPostList<VOSportart> vo = new GenericVOPostList<VOSportart>(context);
		
		VOSportart voSportart;
		Cursor cursorModified;
		
		/* Geänderte + synchronisierte Sportarten posten */
		cursorModified = AbstractSyncableEntity.getCursorDirtyAndSyncInProgress(db, "sportart");
		// Each row goes through the shared user-definable mapping, and then the is_selected column
		// is added, which that mapping does not set here. No rows gives an empty list that is
		// still posted.
		while (cursorModified.moveToNext()) {
			voSportart = new VOSportart();
			AbstractSyncableUserDefinableEntity.cursorToVo(voSportart, cursorModified);
			voSportart.setIsSelected(DatabaseHelper.isTrue(cursorModified, "is_selected"));
			vo.getList().add(voSportart);
		}
		// The cursor is closed before serialization, so a failure in writeValueAsString does not
		// leave it open.
		cursorModified.close();

		String reqContent = ObjectMapperFactory.getInstance().writeValueAsString(vo);
		return reqContent;
	}

	@Override
	protected void processResponse(InputStream inputStream, SQLiteDatabase db)
			throws Exception {
		
		VOPostListResponse vo = streamToObject(inputStream, VOPostListResponse.class);

		// Server ids are written back while rows are still flagged, before the flags are cleared
		// on the next line.
		AbstractSyncableEntity.idServerToLocalDb(db, vo, "sportart");
		
		/* vollständigen Sync erfolgreich abgeschlossen */
		AbstractSyncableEntity.clearDirtyAndSyncInProgress(db, "sportart");

		// Bei Änderung der Sportart muss auch im Tagebuch was geändert werden => daher notify change hier...
		context.getContentResolver().notifyChange(ViewTagebuch.CONTENT_URI, null);
		// Both URIs are notified only after the flags are cleared, so observers that re-query see
		// the finished state.
		context.getContentResolver().notifyChange(Sportart.CONTENT_URI, null);
	}

}
