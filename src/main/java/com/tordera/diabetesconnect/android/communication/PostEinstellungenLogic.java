/*
 * Synchronizes user settings with the server's settings endpoint in both directions.
 * getRequestContent collects each preference value together with its modification time into a
 * VOUserSettings, adds the diary ordering rows from the database and serializes the result.
 * processResponse parses the server's VOUserSettings, writes every value back with the timestamp
 * the server sent, and upserts the diary ordering into the tagebuchOrder table. Missing
 * modification times go out as 0, and the marking and bolus calculator settings always go out with
 * a timestamp of 0 and no value.
 */
package com.tordera.diabetesconnect.android.communication;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tordera.diabetesconnect.android.communication.vo.VODiaryOrder;
import com.tordera.diabetesconnect.android.communication.vo.VOUserSettings;
import com.tordera.diabetesconnect.android.preferences.BlutdruckVerwalten;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerEinheit;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerZielbereichBis;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerZielbereichVon;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerZielwert;
import com.tordera.diabetesconnect.android.preferences.DiaryOrderModifiedUTC;
import com.tordera.diabetesconnect.android.preferences.GewichtEinheit;
import com.tordera.diabetesconnect.android.preferences.GewichtVerwalten;
import com.tordera.diabetesconnect.android.preferences.InsulinVerwalten;
import com.tordera.diabetesconnect.android.preferences.KorrekturinsulinExtraVerwalten;
import com.tordera.diabetesconnect.android.preferences.MahlzeitEinheit;
import com.tordera.diabetesconnect.android.preferences.PulsVerwalten;
import com.tordera.diabetesconnect.android.preferences.Therapieform;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.provider.DiaryOrder;
import com.tordera.diabetesconnect.android.provider.ViewTagebuch;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

public class PostEinstellungenLogic extends
		AbstractPostLogic<PostEinstellungenResponse> {

	public PostEinstellungenLogic(Context context) {
		super(context);
	}

	@Override
	protected PostEinstellungenResponse createResponseObject() {
		return new PostEinstellungenResponse();
	}

	@Override
	protected String getUrl() {
		Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
		builder.appendPath("settings");
		return builder.build().toString();
	}

	@Override
	protected String getRequestContent(SQLiteDatabase db) throws Exception {

		VOUserSettings vo = new VOUserSettings();

		// Reused for each setting in turn; a null from getModifiedUTC is sent as 0, so a setting
		// with no stored time goes out as 0 rather than failing on unboxing.
		Long modifiedUtc = null;

		// Gewichtseinheit
		modifiedUtc = GewichtEinheit.getInstance().getModifiedUTC(context);
		vo.setGewichtEinheit(GewichtEinheit.getInstance().get(context));
		vo.setGewichtEinheitModifiedUtcMillis(modifiedUtc == null ? 0
				: modifiedUtc);

		// Blutdruck verwalten
		modifiedUtc = BlutdruckVerwalten.getInstance().getModifiedUTC(context);
		vo.setIsBlutdruckVerwalten(BlutdruckVerwalten.getInstance().get(context));
		vo.setBlutdruckVerwaltenModifiedUtcMillis(modifiedUtc == null ? 0
				: modifiedUtc);

		// Gewicht verwalten
		modifiedUtc = GewichtVerwalten.getInstance().getModifiedUTC(context);
		vo.setIsGewichtVerwalten(GewichtVerwalten.getInstance().get(context));
		vo.setGewichtVerwaltenModifiedUtcMillis(modifiedUtc == null ? 0
				: modifiedUtc);

		// Insulin verwalten
		modifiedUtc = InsulinVerwalten.getInstance().getModifiedUTC(context);
		vo.setIsInsulinVerwalten(InsulinVerwalten.getInstance().get(context));
		vo.setInsulinVerwaltenModifiedUtcMillis(modifiedUtc == null ? 0
				: modifiedUtc);

		// Korrekturinsulin Extra
		modifiedUtc = KorrekturinsulinExtraVerwalten.getInstance()
				.getModifiedUTC(context);
		vo.setIsKorrekturInsulinExtra(KorrekturinsulinExtraVerwalten
				.getInstance().get(context));
		vo.setKorrekturInsulinExtraModifiedUtcMillis(modifiedUtc == null ? 0
				: modifiedUtc);

		// Puls verwalten
		modifiedUtc = PulsVerwalten.getInstance().getModifiedUTC(context);
		vo.setIsPulsVerwalten(PulsVerwalten.getInstance().get(context));
		vo.setPulsVerwaltenModifiedUtcMillis(modifiedUtc == null ? 0
				: modifiedUtc);

		// Blutzuckerwerteinheit
		modifiedUtc = BlutzuckerEinheit.getInstance().getModifiedUTC(context);
		vo.setBlutzuckerEinheit(BlutzuckerEinheit.getInstance().get(context));
		vo.setBlutzuckerEinheitModifiedUtcMillis(modifiedUtc == null ? 0
				: modifiedUtc);

		// Blutzuckerzielbereich
		modifiedUtc = BlutzuckerZielwert.getInstance().getModifiedUTC(context);
		// The lower bound, upper bound and target value share one timestamp, taken from
		// BlutzuckerZielwert alone; processResponse writes that one timestamp back to all three.
		vo.setBlutzuckerZielbereichVon(BlutzuckerZielbereichVon.getInstance()
				.get(context));
		vo.setBlutzuckerZielbereichBis(BlutzuckerZielbereichBis.getInstance()
				.get(context));
		vo.setBlutzuckerZielwert(BlutzuckerZielwert.getInstance().get(context));
		vo.setBlutzuckerZielbereichModifiedUtcMillis(modifiedUtc == null ? 0
				: modifiedUtc);

		// Mahlzeiteneinheit
		modifiedUtc = MahlzeitEinheit.getInstance().getModifiedUTC(context);
		vo.setMahlzeitEinheit(MahlzeitEinheit.getInstance().get(context));
		vo.setMahlzeitEinheitModifiedUtcMillis(modifiedUtc == null ? 0
				: modifiedUtc);

		// Therapieart
		modifiedUtc = Therapieform.getInstance().getModifiedUTC(context);
		vo.setTherapieTyp(Therapieform.getInstance().get(context));
		vo.setTherapieTypModifiedUtcMillis(modifiedUtc == null ? 0 : modifiedUtc);

		// Kennzeichnung verwalten
		vo.setKennzeichnungVerwaltenModifiedUtcMillis(0L);

		// Bolusrechner
		vo.setBolusrechnerModifiedUtcMillis(0L);

		// Tagebuch-Sortierung
		modifiedUtc = DiaryOrderModifiedUTC.getInstance().get(context);
		// The diary order time comes from the stored value of DiaryOrderModifiedUTC itself, not
		// from a getModifiedUTC call.
		vo.setListTagebuchOrderLastModifiedUtcMillis(modifiedUtc == null ? 0 : modifiedUtc);

		// Add all the values from the db
		Cursor cdiaryOrderCursor = DiaryOrder.getAll(db);
		// When the table is empty the loop is skipped and the VO keeps whatever list
		// getListTagebuchOrder already holds.
		if (cdiaryOrderCursor.getCount() > 0) {
			if (cdiaryOrderCursor.moveToFirst()) {
				// Rows are appended in place to the list the VO already holds.
				List<VODiaryOrder> list = vo.getListTagebuchOrder();
				do {
					VODiaryOrder voDiaryOrder = new VODiaryOrder();
					// is_on is converted through DatabaseHelper.isTrue, while ordering and
					// type_as_int are read as plain ints.
					voDiaryOrder.setOn(DatabaseHelper.isTrue(cdiaryOrderCursor,
							"is_on"));
					voDiaryOrder.setOrder(cdiaryOrderCursor
							.getInt(cdiaryOrderCursor
									.getColumnIndex("ordering")));
					voDiaryOrder.setType(cdiaryOrderCursor
							.getInt(cdiaryOrderCursor
									.getColumnIndex("type_as_int")));
					list.add(voDiaryOrder);
				} while (cdiaryOrderCursor.moveToNext());

				vo.setListTagebuchOrder(list);
			}
		}

		// Closed on both the empty and the non-empty path before serialization.
		cdiaryOrderCursor.close();

		return ObjectMapperFactory.getInstance()
				.writeValueAsString(vo);

	}

	@Override
	protected void processResponse(InputStream inputStream, SQLiteDatabase db)
			throws Exception {

		// Each setting below is overwritten with the server's value and its server timestamp, in
		// the order listed.
		VOUserSettings vo = streamToObject(inputStream, VOUserSettings.class);

		// Gewicht
		GewichtEinheit.getInstance().set(context, vo.getGewichtEinheit(),
				vo.getGewichtEinheitModifiedUtcMillis());

		// Blutdruck verwalten
		BlutdruckVerwalten.getInstance().set(context,
				vo.getIsBlutdruckVerwalten(),
				vo.getBlutdruckVerwaltenModifiedUtcMillis());

		// Gewicht verwalten
		GewichtVerwalten.getInstance().set(context,
				vo.getIsGewichtVerwalten(), vo.getGewichtVerwaltenModifiedUtcMillis());

		// Insulin verwalten
		InsulinVerwalten.getInstance().set(context,
				vo.getIsInsulinVerwalten(),
				vo.getInsulinVerwaltenModifiedUtcMillis());

		// Korrekturinsulin Extra
		KorrekturinsulinExtraVerwalten.getInstance().set(context,
				vo.getIsKorrekturInsulinExtra(),
				vo.getKorrekturInsulinExtraModifiedUtcMillis());

		// Puls verwalten
		PulsVerwalten.getInstance().set(context,
				vo.getIsPulsVerwalten(),
				vo.getPulsVerwaltenModifiedUtcMillis());

		// Blutzuckerwerteinheit
		BlutzuckerEinheit.getInstance().set(context,
				vo.getBlutzuckerEinheit(),
				vo.getBlutzuckerEinheitModifiedUtcMillis());

		// Mahlzeiteneinheit
		MahlzeitEinheit.getInstance().set(context,
				vo.getMahlzeitEinheit(),
				vo.getMahlzeitEinheitModifiedUtcMillis());

		// Therapieart
		Therapieform.getInstance().set(context, vo.getTherapieTyp(),
				vo.getTherapieTypModifiedUtcMillis());

		// Blutzuckerzielbereich
		BlutzuckerZielbereichVon.getInstance().set(context,
				vo.getBlutzuckerZielbereichVon(),
				vo.getBlutzuckerZielbereichModifiedUtcMillis());
		// The upper bound and the target value take the same range timestamp as the lower bound.
		BlutzuckerZielbereichBis.getInstance().set(context,
				vo.getBlutzuckerZielbereichBis(),
				vo.getBlutzuckerZielbereichModifiedUtcMillis());
		BlutzuckerZielwert.getInstance().set(context,
				vo.getBlutzuckerZielwert(),
				vo.getBlutzuckerZielbereichModifiedUtcMillis());

		// Tagebuchsortierung
		DiaryOrderModifiedUTC.getInstance().set(context, vo.getListTagebuchOrderLastModifiedUtcMillis());

		List<VODiaryOrder> diaryOrderList = vo.getListTagebuchOrder();
		// When the server sends no ordering list, the local tagebuchOrder rows stay as they are.
		if (diaryOrderList != null) {
			for (Iterator<VODiaryOrder> iterator = diaryOrderList.iterator(); iterator
					.hasNext();) {
				VODiaryOrder diaryOrder = iterator.next();

				// One ContentValues per entry, holding the type, the position and the on flag as
				// an integer.
				ContentValues cv = new ContentValues();
				cv.put("type_as_int", diaryOrder.getType());
				cv.put("ordering", diaryOrder.getOrder());
				cv.put("is_on",
						DatabaseHelper.booleanToInteger(diaryOrder.isOn()));
				// The type integer is placed directly into the WHERE clause; for example, type 3
				// gives type_as_int=3.
				String selection = String.format("%s=%s",
						"type_as_int", diaryOrder.getType());

				// Upsert keyed by type: an existing row for that type is updated, and only when no
				// row matched is a new row inserted. If the list holds the same type twice, the
				// later entry overwrites the earlier one.
				int rows = db.update("tagebuchOrder", cv, selection, null);
				if (rows == 0)
					db.insert("tagebuchOrder", null, cv);
			}
		}

		// Only the diary view's URI is notified, so screens that show the diary requery with the
		// new ordering.
		context.getContentResolver().notifyChange(ViewTagebuch.CONTENT_URI,
				null);

	}

}
