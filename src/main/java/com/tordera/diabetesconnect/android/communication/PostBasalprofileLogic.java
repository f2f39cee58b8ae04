/*
 * Uploads locally changed basal profiles to the server's basalprofile endpoint and applies the
 * server's answer to the local basalprofil table. getRequestContent marks dirty rows as
 * sync-in-progress, reads the marked rows and serializes each one as a VOBasalprofil carrying the
 * shared fields, the name, an optional client deletion time and 24 indexed values. processResponse
 * parses a VOPostListResponse, passes it to idServerToLocalDb for the same table, clears the marks
 * and notifies observers of the profile URI.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tordera.diabetesconnect.android.communication.vo.GenericVOPostList;
import com.tordera.diabetesconnect.android.communication.vo.VOBasalprofil;
import com.tordera.diabetesconnect.android.communication.vo.VOBasalprofilWert;
import com.tordera.diabetesconnect.android.communication.vo.VOPostListResponse;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableUserDefinableEntity;
import com.tordera.diabetesconnect.android.provider.Basalprofil;

import java.io.InputStream;

public class PostBasalprofileLogic extends AbstractPostLogic<PostBasalprofileResponse> {

	public PostBasalprofileLogic(Context context) {
		super(context);
	}

	@Override
	protected PostBasalprofileResponse createResponseObject() {
		return new PostBasalprofileResponse();
	}

	@Override
	protected String getUrl() {
		Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
		builder.appendPath("basalprofile");
		return builder.build().toString();
	}

	@Override
	protected String getRequestContent(SQLiteDatabase db) throws Exception {

		// Mark all `not-in-sync` entries as `syncInProgress` to make sure we
		// don't miss something
		AbstractSyncableEntity.switchDirtyToDirtyAndSyncInProgress(db,
				"basalprofil");

		GenericVOPostList<VOBasalprofil> vo = new GenericVOPostList<VOBasalprofil>(
				context);

		// Reads only the rows carrying the mark set just above, and the same mark is what
		// processResponse later clears.
		Cursor cursorModified = AbstractSyncableEntity
				.getCursorDirtyAndSyncInProgress(db,
						"basalprofil");
		while (cursorModified.moveToNext()) {
			// Create the VO
			VOBasalprofil voBasalprofil = new VOBasalprofil();
			// Set the default fields
			AbstractSyncableUserDefinableEntity.cursorToVo(voBasalprofil,
					cursorModified);
			// Set the fields of this table
			voBasalprofil.setName(Basalprofil.CursorUtil.getName(cursorModified));

			// The deletion time is copied only when the column is non-null, so a profile that was
			// not deleted on the client leaves that VO field unset.
			if (!cursorModified.isNull(cursorModified
					.getColumnIndex("client_deleted_utc_millis"))) {
				voBasalprofil
						.setClientDeletedUtcMillis(cursorModified
								.getLong(cursorModified
										.getColumnIndex("client_deleted_utc_millis")));
			}

			// Every profile always carries exactly 24 values with indexes 0 through 23, each read
			// by Basalprofil.CursorUtil.getWert for that index.
			for (int i = 0; i < 24; i++) {

				VOBasalprofilWert voWert = new VOBasalprofilWert();
				voWert.setIndex(i);
				voWert.setWert(Basalprofil.CursorUtil.getWert(cursorModified, i));
				voBasalprofil.getListBasalprofilWerte().add(voWert);
			}
			vo.getList().add(voBasalprofil);
		}
		cursorModified.close();
		return ObjectMapperFactory.getInstance().writeValueAsString(vo);

	}

	@Override
	protected void processResponse(InputStream inputStream, SQLiteDatabase db)
			throws Exception {

		VOPostListResponse vo = streamToObject(inputStream,
				VOPostListResponse.class);

		// Server ids are written while the uploaded rows are still marked as sync-in-progress,
		// before the marks are cleared.
		AbstractSyncableEntity.idServerToLocalDb(db, vo,
				"basalprofil");

		// Reset `syncInProgress`
		AbstractSyncableEntity.clearDirtyAndSyncInProgress(db,
				"basalprofil");
		// Runs after both database steps, so observers of Basalprofil.CONTENT_URI requery the rows
		// with their new ids and flags.
		context.getContentResolver().notifyChange(Basalprofil.CONTENT_URI,
				null);

	}

}
