/*
 * Screen for creating or editing one diary entry that groups several health readings, medication
 * amounts, markings, a reminder and a free-text note under one timestamp. onCreate picks the mode
 * from an id extra, reads an existing row into a cursor and hands it to setupMesswerte.
 * setupMesswerte builds one input row per enabled reading, keeps each row in a field and groups
 * the rows into QuickNav pager items. Each row reports edits through onMesswertChanged, which sets
 * isDirty. save later reads the same fields back, writes the entry and its medication intakes in
 * one SQLite transaction, schedules or cancels the reminder alarm, starts an entry sync and
 * finishes. The note row opens a separate sliding editor area, and while that area is open the
 * save and delete menu actions are hidden.
 */
package com.tordera.diabetesconnect.android.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.crashlytics.android.Crashlytics;
import com.tordera.diabetesconnect.android.AlertDialogFactory;
import com.tordera.diabetesconnect.android.GoogleAnalyticsHelper;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.activities.eintrag.AbstractMesswert;
import com.tordera.diabetesconnect.android.activities.eintrag.BlutdruckMesswert;
import com.tordera.diabetesconnect.android.activities.eintrag.BlutzuckerMesswert;
import com.tordera.diabetesconnect.android.activities.eintrag.GewichtMesswert;
import com.tordera.diabetesconnect.android.activities.eintrag.IMesswertChangedListener;
import com.tordera.diabetesconnect.android.activities.eintrag.InsulinMesswert;
import com.tordera.diabetesconnect.android.activities.eintrag.KennzeichnungenMesswert;
import com.tordera.diabetesconnect.android.activities.eintrag.MahlzeitMesswert;
import com.tordera.diabetesconnect.android.activities.eintrag.MedikamentMesswert;
import com.tordera.diabetesconnect.android.activities.eintrag.MesswertTextWatcher;
import com.tordera.diabetesconnect.android.activities.eintrag.MesswerteManager;
import com.tordera.diabetesconnect.android.activities.eintrag.NotificationMesswert;
import com.tordera.diabetesconnect.android.activities.eintrag.PulsMesswert;
import com.tordera.diabetesconnect.android.activities.eintrag.QuickNavItem;
import com.tordera.diabetesconnect.android.activities.eintrag.SporteinheitMesswert;
import com.tordera.diabetesconnect.android.activities.eintrag.TempBasalrateMesswert;
import com.tordera.diabetesconnect.android.communication.vo.VOKennzeichnung;
import com.tordera.diabetesconnect.android.preferences.BlutdruckVerwalten;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerEinheit;
import com.tordera.diabetesconnect.android.preferences.GewichtEinheit;
import com.tordera.diabetesconnect.android.preferences.GewichtVerwalten;
import com.tordera.diabetesconnect.android.preferences.MahlzeitEinheit;
import com.tordera.diabetesconnect.android.preferences.PulsVerwalten;
import com.tordera.diabetesconnect.android.preferences.Therapieform;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.provider.Eintrag;
import com.tordera.diabetesconnect.android.provider.Insulin;
import com.tordera.diabetesconnect.android.provider.InsulinType;
import com.tordera.diabetesconnect.android.provider.Kennzeichnung;
import com.tordera.diabetesconnect.android.provider.Medikament;
import com.tordera.diabetesconnect.android.provider.MedikamentEinnahme;
import com.tordera.diabetesconnect.android.provider.Sportart;
import com.tordera.diabetesconnect.android.provider.ViewTagebuch;
import com.tordera.diabetesconnect.android.services.NotificationService;
import com.tordera.diabetesconnect.android.services.SyncService;
import com.tordera.diabetesconnect.android.widgets.CustomClickableImageView;
import com.tordera.diabetesconnect.android.widgets.ExpandCollapseAnimation;
import com.tordera.diabetesconnect.android.widgets.TypefacedEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Serves as the change listener for every reading row, as the click handler for the date area, the
 * QuickNav return icon and the note editor buttons, and as the back-key listener of the note edit
 * text.
 */
public class EintragActivity
	extends BaseActivity
	implements IMesswertChangedListener,
	View.OnClickListener, TypefacedEditText.IBackPressed {
	public static final int RESULT_SHOW_SUBSCRIPTIONS = 1;

	private final String LOG_TAG = getClass().getSimpleName();

	/**
	 * Stays NEW unless an id extra arrives. EDIT makes save update the row instead of inserting
	 * one, and makes the delete action visible.
	 */
	private Mode mode = Mode.NEW;
	/**
	 * Row id of the entry. It is null in NEW mode until save inserts the row and stores the
	 * generated id here, which the medication intake rows and the reminder then use.
	 */
	private Long eintragId;
	/**
	 * Entry time in epoch milliseconds. It is the current time for a new entry and the stored
	 * datum column when editing, and the date/time dialog replaces it.
	 */
	private Long datum;
	/**
	 * Set by any reading change or date pick and never reset here. It decides whether leaving asks
	 * to save and whether the save action writes data or only closes.
	 */
	public boolean isDirty = false;

	private MesswerteManager messwerteManager;
	/**
	 * A reading field stays null when setupMesswerte skips it because its setting or selection is
	 * off. Blood sugar, meal, markings, reminder and note are always created, so save and
	 * checkMesswerte use some of them without a null check.
	 */
	private BlutzuckerMesswert messwertBlutzucker;
	private MahlzeitMesswert messwertMahlzeit;
	/**
	 * Holds one row per listed medication, in query order; save and checkMesswerte read each row's
	 * amount from here.
	 */
	private List<MedikamentMesswert> listMesswertMedikamente;
	private InsulinMesswert messwertBolusInsulin;
	private InsulinMesswert messwertBasalInsulin;
	private InsulinMesswert messwertKorrekturInsulin;
	private TempBasalrateMesswert messwertTempBasalrate;
	private BlutdruckMesswert messwertBlutdruck;
	private PulsMesswert messwertPuls;
	private SporteinheitMesswert messwertSporteinheit;
	private KennzeichnungenMesswert messwertKennzeichnungen;
	private NotificationMesswert messwertNotification;
	private NotizMesswert messwertNotiz;
	private GewichtMesswert messwertGewicht;
	private ViewGroup areaNotiz;
	/**
	 * True while the sliding note editor is visible. onPrepareOptionsMenu reads it to hide save
	 * and delete, and the back key on the editor uses it to close the area first.
	 */
	private boolean isAreaNotizShown;
	private TypefacedEditText editTextNotizEingabe;

	private enum Mode {
		NEW,
		EDIT;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eintrag);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		Cursor c = null;

		Bundle extras = getIntent().getExtras();
		// Edit mode is chosen only by whether the id key is present, whatever its value is.
		boolean hasId = extras != null && extras.containsKey(getString(R.string.extras_key_eintrag_id));
		if (hasId) {
			mode = Mode.EDIT;
			setTitle(R.string.eintrag_bearbeiten);

			//Lese Informationen von existierendem Eintrag
			eintragId = extras.getLong(getString(R.string.extras_key_eintrag_id));
			Log.d(LOG_TAG, String.format("start in mode EDIT, eintragId: %d", eintragId));
			String where = String.format("%s = ?", "_id");
			// Reads the entry from the diary view by _id. The cursor stays open and positioned on
			// that row so setupMesswerte can read every column; it is closed only afterwards.
			c = getContentResolver().query(ViewTagebuch.CONTENT_URI, null, where, new String[] {
				Long.toString(eintragId) }, null);
			c.moveToFirst();
			datum = c.getLong(c.getColumnIndex("datum"));
		} else {
			mode = Mode.NEW;
			setTitle(R.string.eintrag_hinzufuegen);
			// A new entry starts at the current time and with no id, so every later lookup by
			// eintragId sees null.
			datum = System.currentTimeMillis();
			Log.d(LOG_TAG, String.format("start in mode NEW"));
		}

		View areaDatum = findViewById(R.id.area_datum);
		// Shows datum in the header; this must run after datum has been set in either branch.
		updateDate();

		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		areaDatum.setOnClickListener(this);
		isAreaNotizShown = false;
		areaNotiz = (ViewGroup) findViewById(R.id.area_notiz);
		editTextNotizEingabe = (TypefacedEditText) areaNotiz.findViewById(R.id.edit_text_notiz);
		// Lets the back key on the note field close the editor area through onEditTextBackPressed.
		editTextNotizEingabe.setOnBackPressedListener(this);
		editTextNotizEingabe.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});

		// Passes the edit-mode cursor, or null for a new entry, in which case every row starts
		// empty. The cursor is closed only after this call.
		setupMesswerte(c);

		if (c != null) {
			c.close();
		}

		//Hintergrundbild anpassen
		Display display = getWindowManager().getDefaultDisplay();
		// The display height is passed so the background can be sized to the screen.
		Util.getInstance().setApplicationBackground(getContext(), findViewById(android.R.id.content),
			display.getHeight());
	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.getInstance().checkKillApplication(this);
		GoogleAnalyticsHelper.trackScreen(getApplicationContext(), getClass().getSimpleName());
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Requests a 32-bit RGBA window surface once the window exists.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * Verhalten der Zurück Taste überschreiben, um ggf. geöffnetes QuickNav zu schließen
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Wenn KeyCode fuer Zurueck-Taste und QuickNav Popup angezeigt ist, Popup schliessen.
		if (keyCode == KeyEvent.KEYCODE_BACK && messwerteManager.getIsQuickNavShown()) {
			// Consumes the back key so that it only collapses QuickNav. null is passed here,
			// unlike the note row, which passes itself.
			messwerteManager.hideQuickNav(null);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Verhalten der Zurück Taste überschreiben ("native Back Button" in der Toolbar)
	 */
	@Override
	public void onBackPressed() {
		// With unsaved changes, Yes saves (save finishes the screen when it stores data) and No
		// discards by finishing. Without changes, the default back handling runs.
		if (isDirty) {
			DialogInterface.OnClickListener onClickPositive = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					save();
				}
			};
			DialogInterface.OnClickListener onClickNegative = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					closeMe();
				}
			};
			AlertDialogFactory.getInstance()
				.showYesNoQuestion(this.getString(R.string.aenderungen_warning),
					getContext(), onClickPositive, onClickNegative);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.speichern_loeschen, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Both actions are hidden while the note editor is open, because its own save and cancel
		// buttons apply then. Delete only exists for an entry that is already stored.
		menu.findItem(R.id.action_save).setVisible(!isAreaNotizShown);
		menu.findItem(R.id.action_delete).setVisible(mode == Mode.EDIT && !isAreaNotizShown);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar up arrow goes through the same unsaved-changes check as the back
				// key.
				onBackPressed();
				break;
			case R.id.action_save:
				// An unchanged edit simply closes. An unchanged new entry has nothing to store, so
				// an error is shown instead.
				if (isDirty) {
					save();
				} else {
					if (mode == Mode.NEW) {
						AlertDialogFactory.getInstance().showError(R.string.speichern_keinedaten, this);
					} else {
						closeMe();
					}
				}
				break;
			case R.id.action_delete:
				// Deletion runs only after the user confirms; declining passes no listener and
				// does nothing.
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						delete();
					}
				};
				AlertDialogFactory.getInstance()
					.showYesNoQuestion(getString(R.string.loeschen_nachfrage),
						getContext(), onClickListener, null);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void closeMe() {
		finish();
	}

	private void updateDate() {
		TextView txt = (TextView) findViewById(R.id.txt_datum);
		// Formats datum with the user's date and time settings; this is called at start and after
		// each date pick.
		txt.setText(Util.getInstance().formatDateTime(getContext(), datum));
	}

	private void showDateTimeDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getString(R.string.datum));
		dialogBuilder.setCancelable(true);
		dialogBuilder.setIcon(android.R.drawable.ic_menu_month);

		LayoutInflater inflater = getLayoutInflater();
		final View dateTimePicker = inflater.inflate(R.layout.date_time_picker, null);
		dialogBuilder.setView(dateTimePicker);

		// datum is always set by onCreate, so the pickers start at the entry's current time.
		// Without it they would show their own defaults.
		Calendar cal = null;
		if (datum != null) {
			cal = Calendar.getInstance();
			cal.setTimeInMillis(datum);
		}

		final TimePicker timePicker = (TimePicker) dateTimePicker.findViewById(R.id.time_picker);
		// Follows the device's 12/24-hour setting.
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
		final DatePicker datePicker = (DatePicker) dateTimePicker.findViewById(R.id.date_picker);
		Util.getInstance().disableCalendarViewShown(datePicker);
		if (cal != null) {
			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), null);
			timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
		}

		dialogBuilder
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// clear() first drops seconds and milliseconds, so the stored time is always a
					// whole minute. For example, picking 14:30 yields 14:30:00.000 in the default
					// time zone.
					Calendar cal = Calendar.getInstance();
					cal.clear();
					cal.set(Calendar.YEAR, datePicker.getYear());
					cal.set(Calendar.MONTH, datePicker.getMonth());
					cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
					cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
					cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());
					datum = cal.getTimeInMillis();

					// A new date alone counts as a change, so leaving afterwards asks to save.
					isDirty = true;
					updateDate();
				}
			});
		// Cancel leaves datum unchanged.
		dialogBuilder.setNegativeButton(android.R.string.cancel, null);

		AlertDialog alert = dialogBuilder.create();
		alert.setInverseBackgroundForced(true);
		alert.show();
	}

	/**
	 * Returns the activity itself, so anonymous listeners can reach a Context without qualifying
	 * this.
	 */
	private Context getContext() {
		return this;
	}

	/**
	 * erzeuge alle Messwerte, befülle sie und lege sie in die UI
	 */
	@SuppressWarnings("all")
	private void setupMesswerte(Cursor c) {
		// container scrolls the rows, and llAreaList receives them in the order they are created
		// here. The QuickNav-plus-keyboard area is shared by all rows through the manager, which
		// is created before any row because each row constructor takes it.
		ScrollView container = (ScrollView) findViewById(R.id.container);
		LinearLayout llAreaList = (LinearLayout) findViewById(R.id.area_messwert_items);
		LinearLayout llQuicknavPlusKeyboard = (LinearLayout)
			findViewById(R.id.area_quicknav_plus_keyboard);
		View keyboardPlaceholder = findViewById(R.id.keyboard_placeholder);

		//QuickNav Icons konfigurieren
		LinearLayout llQuicknav = (LinearLayout) llQuicknavPlusKeyboard.findViewById(R.id.area_quicknav);
		ImageView imgQickNavReturn = (ImageView) llQuicknav.findViewById(R.id.img_quicknav_return);
		imgQickNavReturn.setOnClickListener(this);
		//Liste mit Menü-Items für das QuickNav
		List<QuickNavItem> listQuickNavItems = new ArrayList<QuickNavItem>();

		//erstelle MesswertManager
		messwerteManager = new MesswerteManager(llQuicknavPlusKeyboard, keyboardPlaceholder, this);

		//erstelle Messwerte
		Float blutzuckerWert = null;
		// Stored values keep the unit they were saved with. They are converted to the user's
		// current preferred unit for display, and save stores whatever unit the row then reports.
		int blutzuckerZielEinheit = BlutzuckerEinheit.getInstance().get(getContext());
		if (c != null && !c.isNull(c.getColumnIndex("blutzucker_wert"))) {
			float quellWert = c.getFloat(c.getColumnIndex("blutzucker_wert"));
			int quellEinheit = c.getInt(c.getColumnIndex("blutzucker_einheit"));
			blutzuckerWert = Util.getInstance()
				.convertBlutzucker(getContext(), quellWert, quellEinheit, blutzuckerZielEinheit);
		}
		// Every row follows the same pattern: construct it with the stored value or null, inflate
		// it into the list, add a separator, and usually give it a QuickNav item with its own
		// icon.
		messwertBlutzucker = new BlutzuckerMesswert(getLayoutInflater(), getContext(), messwerteManager, this,
			blutzuckerZielEinheit, blutzuckerWert);
		messwertBlutzucker.inflateAndPrepare(container, llAreaList, llQuicknavPlusKeyboard);
		addSeparator(llAreaList);
		//QuickNav konfigurieren (alle in ein Menü)
		QuickNavItem quickNavItemBlutzucker =
			new QuickNavItem(messwertBlutzucker.getDrawable(), messwerteManager);
		quickNavItemBlutzucker.getListMesswerte().add(messwertBlutzucker);
		listQuickNavItems.add(quickNavItemBlutzucker);

		Float mahlzeitWert = null;
		int mahlzeitEinheit = MahlzeitEinheit.getInstance().get(getContext());
		if (c != null && !c.isNull(c.getColumnIndex("mahlzeit_wert"))) {
			float quellWert = c.getFloat(c.getColumnIndex("mahlzeit_wert"));
			int quellEinheit = c.getInt(c.getColumnIndex("mahlzeit_einheit"));
			mahlzeitWert = Util.getInstance().convertMahlzeit(getContext(), quellWert, quellEinheit, mahlzeitEinheit);
		}
		messwertMahlzeit = new MahlzeitMesswert(getLayoutInflater(), getContext(), messwerteManager, this,
			mahlzeitEinheit, mahlzeitWert);
		messwertMahlzeit.inflateAndPrepare(container, llAreaList, llQuicknavPlusKeyboard);
		addSeparator(llAreaList);
		//QuickNav konfigurieren (alle in ein Menü)
		QuickNavItem quickNavItemMahlzeit = new QuickNavItem(messwertMahlzeit.getDrawable(), messwerteManager);
		quickNavItemMahlzeit.getListMesswerte().add(messwertMahlzeit);
		listQuickNavItems.add(quickNavItemMahlzeit);

		// A bolus row exists only when a bolus or pump insulin is selected. That insulin's id and
		// name are fixed into the row, and the cursor is closed whether or not it had a row.
		Cursor cBolusOrPumpe = Util.getSelectedBolusOrPumpenInsulin(getContext());
		if (cBolusOrPumpe != null) {
			if (cBolusOrPumpe.moveToFirst()) {
				Float wert = null;
				if (c != null && !c.isNull(c.getColumnIndex("bolus_insulin_wert"))) {
					wert = c.getFloat(c.getColumnIndex("bolus_insulin_wert"));
				}
				messwertBolusInsulin = new InsulinMesswert(getLayoutInflater(), getContext(), messwerteManager,
					InsulinType.BOLUS, this, wert, Insulin.CursorUtil.getId(cBolusOrPumpe),
					Insulin.CursorUtil.getName(cBolusOrPumpe));
				messwertBolusInsulin.inflateAndPrepare(container, llAreaList, llQuicknavPlusKeyboard);
				addSeparator(llAreaList);
			}
			cBolusOrPumpe.close();
		}

		// The correction row follows the same rule, using the selected correction insulin.
		Cursor cKorrektur = Util.getSelectedKorrekturInsulin(getContext());
		if (cKorrektur != null) {
			if (cKorrektur.moveToFirst()) {
				Float wert = null;
				if (c != null && !c.isNull(c.getColumnIndex("korrektur_insulin_wert"))) {
					wert = c.getFloat(c.getColumnIndex("korrektur_insulin_wert"));
				}
				messwertKorrekturInsulin = new InsulinMesswert(getLayoutInflater(), getContext(), messwerteManager,
					InsulinType.KORREKTUR, this, wert, Insulin.CursorUtil.getId(cKorrektur),
					Insulin.CursorUtil.getName(cKorrektur));
				messwertKorrekturInsulin.inflateAndPrepare(container, llAreaList, llQuicknavPlusKeyboard);
				addSeparator(llAreaList);
			}
			cKorrektur.close();
		}

		// The basal row follows the same rule, using the selected basal insulin.
		Cursor cBasal = Util.getSelectedBasalInsulin(getContext());
		if (cBasal != null) {
			if (cBasal.moveToFirst()) {
				Float wert = null;
				if (c != null && !c.isNull(c.getColumnIndex("basal_insulin_wert"))) {
					wert = c.getFloat(c.getColumnIndex("basal_insulin_wert"));
				}
				messwertBasalInsulin = new InsulinMesswert(getLayoutInflater(), getContext(), messwerteManager,
					InsulinType.BASAL, this, wert, Insulin.CursorUtil.getId(cBasal),
					Insulin.CursorUtil.getName(cBasal));
				messwertBasalInsulin.inflateAndPrepare(container, llAreaList, llQuicknavPlusKeyboard);
				addSeparator(llAreaList);
			}
			cBasal.close();
		}

		//QuickNav konfigurieren (alle in ein Menü)
		if ((messwertBasalInsulin != null)
			|| (messwertBolusInsulin != null)
			|| (messwertKorrekturInsulin != null)) {
			// The three insulin rows share one QuickNav item with a generic insulin icon, listed
			// as bolus, correction, basal, the same order as in the list.
			QuickNavItem quickNavItemInsuline =
				new QuickNavItem(R.drawable.entry_insulin, messwerteManager);
			if (messwertBolusInsulin != null) {
				quickNavItemInsuline.getListMesswerte().add(messwertBolusInsulin);
			}
			if (messwertKorrekturInsulin != null) {
				quickNavItemInsuline.getListMesswerte().add(messwertKorrekturInsulin);
			}
			if (messwertBasalInsulin != null) {
				quickNavItemInsuline.getListMesswerte().add(messwertBasalInsulin);
			}
			listQuickNavItems.add(quickNavItemInsuline);
		}

		// The temporary basal rate row exists only for pump therapy. Minutes and percent come from
		// cursor helpers rather than direct null checks.
		if (Therapieform.getInstance().isPumpe(getContext())) {
			Integer minuten = null;
			Integer prozent = null;
			if (c != null) {
				minuten = ViewTagebuch.CursorUtil.getTempBasalrateMinuten(c);
				prozent = ViewTagebuch.CursorUtil.getTempBasalrateProzent(c);
			}
			messwertTempBasalrate = new TempBasalrateMesswert(getLayoutInflater(), getContext(),
				messwerteManager, this, minuten, prozent);
			messwertTempBasalrate.inflateAndPrepare(container, llAreaList, llQuicknavPlusKeyboard);
			addSeparator(llAreaList);
			//QuickNav konfigurieren (alle in ein Menü)
			QuickNavItem quickNavItemTempBasalrate =
				new QuickNavItem(messwertTempBasalrate.getDrawable(), messwerteManager);
			quickNavItemTempBasalrate.getListMesswerte().add(messwertTempBasalrate);
			listQuickNavItems.add(quickNavItemTempBasalrate);
		}

		//zuerst alle Medikamente in Liste
		this.listMesswertMedikamente = new ArrayList<MedikamentMesswert>();
		//QuickNav konfigurieren (alle in ein Menü)
		QuickNavItem quickNavItemMedikamente =
			new QuickNavItem(R.drawable.entry_medikament_pille, messwerteManager);
		DatabaseHelper dbHelper = new DatabaseHelper(getContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Lists every medication that is not locally deleted, is selected or user defined, and is
		// active, together with this entry's intake amount if one exists. The entry filter sits in
		// the LEFT JOIN's ON clause, not in WHERE, so medications without an intake still appear,
		// with a null amount.
		String sql =
			String.format(" SELECT %s.%s,%s.%s,%s.%s,%s.%s ", "medikament", "_id",
				"medikament", "name",
				"medikament", "typ",
				"medikament_einnahme", "menge");
		sql += String.format(" FROM %s LEFT JOIN %s", "medikament",
			"medikament_einnahme");
		sql += String.format(" ON %s.%s=%s.%s AND %s.%s=? ", "medikament",
			"_id",
			"medikament_einnahme",
			"fk_medikament",
			"medikament_einnahme",
			"fk_eintrag");
		sql += String.format(" WHERE %s.%s IS NULL AND ( %s.%s=? OR %s.%s=? ) AND %s.%s=? ",
			"medikament",
			"client_deleted_utc_millis",
			"medikament",
			"is_selected",
			"medikament",
			"is_user_defined",
			"medikament",
			"is_active");
		sql += String.format(" ORDER BY %s", Medikament.getSortOrder(true));

		// For a new entry the text "null" is bound as the entry id, which matches no numeric
		// fk_eintrag, so every amount comes back null.
		Cursor cMedikamente = db.rawQuery(sql,
			new String[] {
				eintragId == null ? "null" : Long.toString(eintragId),
				DatabaseHelper.DB_TRUE_STRING,
				DatabaseHelper.DB_TRUE_STRING,
				DatabaseHelper.DB_TRUE_STRING });

		int idxName = cMedikamente.getColumnIndex("name");
		int idxMedikamentTyp = cMedikamente.getColumnIndex("typ");
		int idxId = cMedikamente.getColumnIndex("_id");
		int idxMenge = cMedikamente.getColumnIndex("menge");

		while (cMedikamente.moveToNext()) {
			String name = cMedikamente.getString(idxName);
			int typ = cMedikamente.getInt(idxMedikamentTyp);
			long id = cMedikamente.getLong(idxId);
			// A null menge means no intake was recorded for this entry, so the row starts empty.
			Float f = cMedikamente.isNull(idxMenge) ? null : cMedikamente.getFloat(idxMenge);
			MedikamentMesswert mm = new MedikamentMesswert(getLayoutInflater(), getContext(),
				messwerteManager, this, name, typ, id, f);
			listMesswertMedikamente.add(mm);
			quickNavItemMedikamente.getListMesswerte().add(mm);
			mm.inflateAndPrepare(container, llAreaList, llQuicknavPlusKeyboard);
			addSeparator(llAreaList);
		}
		// The readable database and its helper are closed right after the loop; nothing later in
		// setup uses them.
		cMedikamente.close();
		db.close();
		dbHelper.close();
		// The list is filled even when empty, so save and checkMesswerte can iterate it. Its
		// QuickNav item, though built up front, is added only when at least one medication row
		// exists.
		if (listMesswertMedikamente.size() > 0) {
			//QuickNav konfigurieren (alle in ein Menü)
			listQuickNavItems.add(quickNavItemMedikamente);
		}

		// Counts the selected sports. The sport row is offered only if at least one exists, since
		// a session needs a sport type.
		Cursor cursorCountSportarten = getContentResolver().query(
			Sportart.CONTENT_URI, new String[] { "count(*) AS count" },
			String.format("%s = %s", "is_selected", DatabaseHelper.DB_TRUE_STRING), null, null);
		cursorCountSportarten.moveToFirst();
		int countSportarten = cursorCountSportarten.getInt(0);
		cursorCountSportarten.close();
		if (countSportarten > 0) {
			Integer sporteinheitLaenge = null;
			Long sporteinheitSportartId = null;
			// Minutes are read only when a sport type is stored; otherwise both values start
			// empty.
			if (c != null && !c.isNull(
				c.getColumnIndex("sporteinheit_sportart_id"))) {
				sporteinheitLaenge = c.getInt(c.getColumnIndex("sporteinheit_minuten"));
				sporteinheitSportartId =
					c.getLong(c.getColumnIndex("sporteinheit_sportart_id"));
			}
			messwertSporteinheit = new SporteinheitMesswert(getLayoutInflater(), getContext(),
				messwerteManager, this, sporteinheitLaenge, sporteinheitSportartId);
			messwertSporteinheit.inflateAndPrepare(container, llAreaList, llQuicknavPlusKeyboard);
			addSeparator(llAreaList);
			//QuickNav konfigurieren (alle in ein Menü)
			QuickNavItem quickNavItemSporteinheit =
				new QuickNavItem(messwertSporteinheit.getDrawable(), messwerteManager);
			quickNavItemSporteinheit.getListMesswerte().add(messwertSporteinheit);
			listQuickNavItems.add(quickNavItemSporteinheit);
		}

		BlutdruckVerwalten blutdruckVerwalten = BlutdruckVerwalten.getInstance();
		if (blutdruckVerwalten.get(getContext())) {
			Integer systolisch = null;
			Integer diastolisch = null;
			// Blood pressure is loaded only as a pair; if either side is null, both start empty.
			if (c != null && !c.isNull(c.getColumnIndex("blutdruck_systolisch"))
				&& !c.isNull(c.getColumnIndex("blutdruck_diastolisch"))) {
				systolisch = c.getInt(c.getColumnIndex("blutdruck_systolisch"));
				diastolisch = c.getInt(c.getColumnIndex("blutdruck_diastolisch"));
			}
			messwertBlutdruck = new BlutdruckMesswert(getLayoutInflater(), getContext(), messwerteManager, this,
				systolisch, diastolisch);
			messwertBlutdruck.inflateAndPrepare(container, llAreaList, llQuicknavPlusKeyboard);
			addSeparator(llAreaList);
		}

		PulsVerwalten pulsVerwalten = PulsVerwalten.getInstance();
		if (pulsVerwalten.get(getContext())) {
			Integer puls = null;
			if (c != null && !c.isNull(c.getColumnIndex("puls"))) {
				puls = c.getInt(c.getColumnIndex("puls"));
			}
			messwertPuls = new PulsMesswert(getLayoutInflater(), getContext(), messwerteManager, this, puls);
			messwertPuls.inflateAndPrepare(container, llAreaList, llQuicknavPlusKeyboard);
			addSeparator(llAreaList);
		}

		//QuickNav konfigurieren (alle in ein Menü)
		if (messwertPuls != null || messwertBlutdruck != null) {
			QuickNavItem quickNavItemPulsUndBlutdruck = new QuickNavItem(
				messwertPuls == null ? messwertBlutdruck.getDrawable() : messwertPuls
					.getDrawable(), messwerteManager);
			if (messwertBlutdruck != null) {
				quickNavItemPulsUndBlutdruck.getListMesswerte().add(messwertBlutdruck);
			}
			if (messwertPuls != null) {
				quickNavItemPulsUndBlutdruck.getListMesswerte().add(messwertPuls);
			}
			listQuickNavItems.add(quickNavItemPulsUndBlutdruck);
		}

		GewichtVerwalten gewichtVerwalten = GewichtVerwalten.getInstance();
		if (gewichtVerwalten.get(getContext())) {
			Float gewichtWert = null;
			int gewichtZielEinheit = GewichtEinheit.getInstance().get(getContext());
			if (c != null && !c.isNull(c.getColumnIndex("gewicht_wert"))) {
				float quellWert = c.getFloat(c.getColumnIndex("gewicht_wert"));
				int quellEinheit = c.getInt(c.getColumnIndex("gewicht_einheit"));
				gewichtWert = Util.getInstance()
					.convertGewicht(getContext(), quellWert, quellEinheit, gewichtZielEinheit);
			}
			messwertGewicht = new GewichtMesswert(getLayoutInflater(), getContext(),
				messwerteManager, this, gewichtZielEinheit, gewichtWert);
			messwertGewicht.inflateAndPrepare(container, llAreaList, llQuicknavPlusKeyboard);
			addSeparator(llAreaList);
			//QuickNav konfigurieren (alle in ein Menü)
			QuickNavItem quickNavItemGewicht =
				new QuickNavItem(messwertGewicht.getDrawable(), messwerteManager);
			quickNavItemGewicht.getListMesswerte().add(messwertGewicht);
			listQuickNavItems.add(quickNavItemGewicht);
		}

		Set<Long> listSelectedKennzeichnungen = new HashSet<Long>();
		// The stored markings string is turned into a set of ids. Without one, the set stays empty
		// and no marking is preselected.
		if (c != null && !c.isNull(c.getColumnIndex("kennzeichnungen"))) {
			listSelectedKennzeichnungen = Kennzeichnung.convertPersistenceStringToSelectedIds(c.getString(
				c.getColumnIndex("kennzeichnungen")));
		}
		messwertKennzeichnungen = new KennzeichnungenMesswert(getLayoutInflater(), getContext(),
			messwerteManager, this, listSelectedKennzeichnungen);
		messwertKennzeichnungen.inflateAndPrepare(container, llAreaList, llQuicknavPlusKeyboard);
		addSeparator(llAreaList);
		//QuickNav konfigurieren (alle in ein Menü)
		QuickNavItem quickNavItemKennzeichnungen =
			new QuickNavItem(messwertKennzeichnungen.getDrawable(), messwerteManager);
		quickNavItemKennzeichnungen.getListMesswerte().add(messwertKennzeichnungen);
		listQuickNavItems.add(quickNavItemKennzeichnungen);

		Integer notiType = null;
		Long notiTime = null;
		// The reminder is loaded only when both type and time are stored.
		if (c != null && !c.isNull(c.getColumnIndex("notification_type"))
			&& !c.isNull(c.getColumnIndex("notification_time"))) {
			notiType = c.getInt(c.getColumnIndex("notification_type"));
			notiTime = c.getLong(c.getColumnIndex("notification_time"));
		}
		// The reminder row is placed in the list but gets no QuickNav item of its own.
		this.messwertNotification = new NotificationMesswert(getLayoutInflater(), this,
			this.messwerteManager, this, notiType, notiTime);
		this.messwertNotification.inflateAndPrepare(container, llAreaList, llQuicknavPlusKeyboard);
		addSeparator(llAreaList);

		String notiz = null;
		if (c != null && !c.isNull(c.getColumnIndex("notizen"))) {
			notiz = c.getString(c.getColumnIndex("notizen"));
		}
		// The note row is always created and gets its own QuickNav item below.
		messwertNotiz = new NotizMesswert(getLayoutInflater(), getContext(), messwerteManager,
			this, notiz);
		messwertNotiz.inflateAndPrepare(container, llAreaList, llQuicknavPlusKeyboard);
		addSeparator(llAreaList);
		//QuickNav konfigurieren (alle in eins)
		QuickNavItem quickNavItemNotiz = new QuickNavItem(messwertNotiz.getDrawable(), messwerteManager);
		quickNavItemNotiz.getListMesswerte().add(messwertNotiz);
		listQuickNavItems.add(quickNavItemNotiz);

		//QuickNavDividerBild erzeugen
		ViewGroup.LayoutParams lpDivider = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
		ImageView imgDivider = new ImageView(this);
		imgDivider.setLayoutParams(lpDivider);
		imgDivider.setBackgroundResource(R.drawable.quicknav_vertical_divider);
		imgDivider.setScaleType(ImageView.ScaleType.FIT_XY);
		//QuickNav mit den Listen-Items befüllen
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		// The pager shows the collected QuickNav items. The list always holds at least the blood
		// sugar, meal, markings and note items, so it is never empty.
		viewPager.setAdapter(new CustomPagerAdapter(listQuickNavItems));
		viewPager.setPageMarginDrawable(R.drawable.quicknav_vertical_divider);
		// Leaves a 1 px gap between pages, painted with the divider drawable.
		viewPager.setPageMargin(1);

		ExpandCollapseAnimation.setHeightForWrapContent(this, llQuicknavPlusKeyboard);
	}

	/**
	 * Fügt in die übergebene Area einen Separator ein
	 */
	private void addSeparator(LinearLayout llAreaList) {
		// A dark grey line one dp high spanning the list width, placed after each row.
		View v = new View(getContext());
		v.setBackgroundResource(R.color.dc_darkgrey);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			Util.dpToPx(getContext(), 1));
		llAreaList.addView(v, lp);
	}

	/**
	 * Check, ob die Messwerte, etc gültig sind, Eintrag wird in DB eingefügt, Benutzeroberfläche
	 * wird aktualisiert, Synchronisierung wird gestartet und der Bearbeiten-Bildschirm wird
	 * geschlossen.
	 */
	@SuppressWarnings("all")
	public void save() {
		// When nothing is entered, an error appears only if a reminder is selected. Otherwise the
		// call returns without feedback and the screen stays open.
		if (!checkMesswerte()) {
			if (messwertNotification.isNotificationSelected()) {
				AlertDialogFactory.getInstance().showError(R.string.speichern_keinedaten, this);
			}
		} else {
			DatabaseHelper dbHelper = null;
			SQLiteDatabase db = null;

			try {
				dbHelper = new DatabaseHelper(getContext());
				db = dbHelper.getWritableDatabase();
				// The entry row, the removal of old medication intakes and the new intakes are
				// written in one transaction, so a failure on any statement leaves the previous
				// state in place.
				db.beginTransaction();

				// cntValues counts filled groups: each reading, the note, the marking set, every
				// medication amount and the reminder. It decides whether the entry row is written
				// at all.
				int cntValues = 0;
				ContentValues cv = new ContentValues();
				// The date and the device's current time-zone ID are written on every save,
				// including edits.
				cv.put("datum", datum);
				cv.put("zeitzone", TimeZone.getDefault().getID());
				//Wenn der Messwert verwaltet wird
				if (messwertBlutdruck != null) {
					//setze neuen Wert, wenn dia und sys nicht null sind
					if (messwertBlutdruck.getWertDiastolisch() != null && messwertBlutdruck.getWertSystolisch() != null) {
						cntValues++;
						cv.put("blutdruck_systolisch", messwertBlutdruck.getWertSystolisch());
						cv.put("blutdruck_diastolisch", messwertBlutdruck.getWertDiastolisch());
					}
					//Sonst Wert in DB auf Null setzen (alter Wert wurde gelöscht)
					else {
						cv.putNull("blutdruck_systolisch");
						cv.putNull("blutdruck_diastolisch");
					}
				}

				// putNull for empty readings matters in edit mode. An update only touches the
				// listed columns, so an emptied field must be nulled explicitly to clear the
				// stored value.
				if (messwertBlutzucker.getBlutzuckerWert() == null) {
					cv.putNull("blutzucker_wert");
					cv.putNull("blutzucker_einheit");
				} else {
					cntValues++;
					cv.put("blutzucker_wert", messwertBlutzucker.getBlutzuckerWert());
					cv.put("blutzucker_einheit", messwertBlutzucker.getBlutzuckerEinheit());
				}

				if (messwertGewicht != null) {
					if (messwertGewicht.getGewichtWert() == null) {
						cv.putNull("gewicht_wert");
						cv.putNull("gewicht_einheit");
					} else {
						cntValues++;
						cv.put("gewicht_wert", messwertGewicht.getGewichtWert());
						cv.put("gewicht_einheit", messwertGewicht.getGewichtEinheit());
					}
				}

				// Insulin id and amount are stored together. The id is the one selected when the
				// row was built.
				if (messwertBasalInsulin != null) {
					if (messwertBasalInsulin.getWert() == null) {
						cv.putNull("basal_insulin_id");
						cv.putNull("basal_insulin_wert");
					} else {
						cntValues++;
						cv.put("basal_insulin_id", messwertBasalInsulin.getInsulinId());
						cv.put("basal_insulin_wert", messwertBasalInsulin.getWert());
					}
				}
				if (messwertBolusInsulin != null) {
					if (messwertBolusInsulin.getWert() == null) {
						cv.putNull("bolus_insulin_id");
						cv.putNull("bolus_insulin_wert");
					} else {
						cntValues++;
						cv.put("bolus_insulin_id", messwertBolusInsulin.getInsulinId());
						cv.put("bolus_insulin_wert", messwertBolusInsulin.getWert());
					}
				}
				if (messwertKorrekturInsulin != null) {
					if (messwertKorrekturInsulin.getWert() == null) {
						cv.putNull("korrektur_insulin_id");
						cv.putNull("korrektur_insulin_wert");
					} else {
						cntValues++;
						cv.put("korrektur_insulin_id", messwertKorrekturInsulin.getInsulinId());
						cv.put("korrektur_insulin_wert", messwertKorrekturInsulin.getWert());
					}
				}

				if (messwertTempBasalrate != null) {
					if (messwertTempBasalrate.isNullInput()) {
						cv.putNull("temp_basalrate_minuten");
						cv.putNull("temp_basalrate_prozent");
					} else {
						cntValues++;
						cv.put("temp_basalrate_minuten", messwertTempBasalrate.getSelectedMinuten());
						cv.put("temp_basalrate_prozent", messwertTempBasalrate.getSelectedProzent());
					}
				}

				if (messwertMahlzeit != null) {
					if (messwertMahlzeit.getMahlzeitWert() == null) {
						cv.putNull("mahlzeit_wert");
						cv.putNull("mahlzeit_einheit");
					} else {
						cntValues++;
						cv.put("mahlzeit_wert", messwertMahlzeit.getMahlzeitWert());
						cv.put("mahlzeit_einheit", messwertMahlzeit.getMahlzeitEinheit());
					}
				}

				if (messwertPuls != null) {
					if (messwertPuls.getPuls() == null) {
						cv.putNull("puls");
					} else {
						cntValues++;
						cv.put("puls", messwertPuls.getPuls());
					}
				}

				if (messwertSporteinheit != null) {
					if (messwertSporteinheit.isNullInput()) {
						cv.putNull("sporteinheit_minuten");
						cv.putNull("sporteinheit_sportart_id");
					} else {
						cntValues++;
						cv.put("sporteinheit_minuten", messwertSporteinheit.getSelectedMinuten());
						cv.put("sporteinheit_sportart_id", messwertSporteinheit.getSelectedSportartId());
					}
				}

				if (messwertNotiz.hasInput()) {
					cntValues++;
					cv.put("notizen", messwertNotiz.getNotiz());
				} else {
					cv.putNull("notizen");
				}

				// Selected markings are reduced to their ids and stored as one string column.
				if (messwertKennzeichnungen.getListSelectedKennzeichnungen().size() > 0) {
					cntValues++;
					List<Long> selectedKennzeichngenIds = new ArrayList<Long>();
					for (VOKennzeichnung vo : messwertKennzeichnungen.getListSelectedKennzeichnungen()) {
						selectedKennzeichngenIds.add(vo.getId());
					}
					cv.put("kennzeichnungen",
						Kennzeichnung.convertSelectedIdsToPersistenceString(selectedKennzeichngenIds));
				} else {
					cv.putNull("kennzeichnungen");
				}

				//zuerst werden die Werte für die MedikamentEinnahme gesammelt, Datenbankzugriff ist erst nach der Einfügung der eigentlichen eintragId möglich
				List<ContentValues> listContentValuesMedikamentEinnahme = new ArrayList<ContentValues>();
				for (MedikamentMesswert mm : listMesswertMedikamente) {
					// Only medications with an amount produce an intake row. A zero amount still
					// counts, while null does not.
					if (mm.getWert() != null) {
						cntValues++;
						ContentValues cvMedikamentEinnahme = new ContentValues();
						cvMedikamentEinnahme.put("fk_medikament", mm.getMedikamentId());
						cvMedikamentEinnahme.put("menge", mm.getWert());
						listContentValuesMedikamentEinnahme.add(cvMedikamentEinnahme);
					}
				}

				// A selected reminder counts as a value and stores its type and trigger time on
				// the entry.
				if (this.messwertNotification.isNotificationSelected()) {
					cntValues++;
					cv.put("notification_type", this.messwertNotification.getNotificationType());
					cv.put("notification_time", this.messwertNotification.getNotificationTime());
				} else {
					cv.putNull("notification_type");
					cv.putNull("notification_time");
					// When editing, a reminder that was switched off is cancelled by rebuilding a
					// matching PendingIntent. AlarmManager.cancel matches on request code and
					// target component, not on extras, and the request code is derived from the
					// entry type and the id narrowed to int.
					if (this.mode == Mode.EDIT) {
						Intent intentToStop = new Intent(this.getApplicationContext(),
							NotificationService.class);
						intentToStop.putExtra("NOTIFICATION_TYPE", 0);

						int notificationID = NotificationService
							.generateNotificationId(NotificationService.NOTIFICATION_TYPE_ENTRY,
								this.eintragId.intValue());
						PendingIntent pendingIntentToStop =
							PendingIntent.getBroadcast(this.getApplicationContext(),
								notificationID,
								intentToStop, PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager alarmManager = (AlarmManager) this.getApplicationContext()
							.getSystemService(Context.ALARM_SERVICE);
						alarmManager.cancel(pendingIntentToStop);
					}
				}

				if (cntValues > 0) {
					if (this.mode == Mode.NEW) {
						AbstractSyncableEntity.setDirtyPropertiesOnCreateLocal(cv);
						// insertOrThrow makes a failed insert jump to the catch block without
						// committing. Its return value becomes eintragId, which the intake rows
						// and the reminder need.
						this.eintragId = db.insertOrThrow("eintrag", null, cv);
					}
					//EDIT
					else {
						// Marks the row for upload. Intake rows are replaced as a whole: all old
						// ones are deleted here and the non-empty ones are inserted again after
						// the update, so amounts that were cleared disappear.
						AbstractSyncableEntity.setDirtyPropertiesOnUpdateLocal(cv);
						//zuerst alte MedikamentEinnahme löschen
						MedikamentEinnahme.deleteByEintrag(db, eintragId);
						//update ausführen
						db.update("eintrag", cv, String.format("%s=?", "_id"),
							new String[] { Long.toString(eintragId) });
					}
					// Scheduled only after the insert or update, because a new entry's id exists
					// only from then on.
					if (this.messwertNotification.isNotificationSelected()) {
						this.messwertNotification.createScheduledNotification(this.eintragId);
					}

					//Medikamente zuordnen
					for (ContentValues cvMedikamentEinnahme : listContentValuesMedikamentEinnahme) {
						// fk_eintrag is filled in only now, because in NEW mode the id is known
						// only after the insert above.
						cvMedikamentEinnahme.put("fk_eintrag", eintragId);
						db.insertOrThrow("medikament_einnahme", null, cvMedikamentEinnahme);
					}
				}

				// The transaction is committed and ended here, before the UI and sync steps, so
				// observers and the sync see the stored data.
				db.setTransactionSuccessful();
				db.endTransaction();

				if (cntValues > 0) {
					// Lets views over the diary refresh, then starts an upload of entries and
					// closes the screen.
					getContentResolver().notifyChange(ViewTagebuch.CONTENT_URI, null);
					doSync();
					closeMe();
				} else if (this.mode == Mode.NEW) {
					AlertDialogFactory.getInstance().showError(R.string.speichern_keinedaten, this);
				} else {
					//keine Werte mehr vorhanden: Eintrag löschen
					delete();
				}
			} catch (Exception e) {
				// A failure is only reported and logged, and the screen stays open with its input.
				// If it happens before the commit, the finally block ends the transaction without
				// success, which rolls it back.
				Crashlytics.logException(e);
				Log.e(LOG_TAG, "", e);
			} finally {
				// After a successful commit the transaction has already ended here.
				// inTransaction() prevents a second endTransaction(), which would throw. db is null
				// when getWritableDatabase threw.
				if (db != null && db.inTransaction()) {
					db.endTransaction();
				}
				if (db != null) {
					db.close();
				}
				dbHelper.close();
			}
		}
	}

	/**
	 * Löscht einen Eintrag.
	 * Wurde der Eintrag nur lokal erzeugt (noch keine Server-Id), wird er komplett gelöscht.
	 * Ist er auf dem Server vorhanden, bleibt er in der DB, wird aber als gelöscht markiert;
	 * die Übertragung des Löschens erfolgt bei der nächsten Sync.
	 */
	private void delete() {
		// Reached only in EDIT mode, through the menu or from save, so eintragId is set. The row
		// is removed only while id_server is null, and cntDeleted tells which of the two
		// documented cases applies.
		int cntDeleted = getContentResolver().delete(Eintrag.CONTENT_URI,
			String.format("%s=? and %s IS NULL", "_id", "id_server"),
			new String[] { Long.toString(eintragId) });
		Log.d(LOG_TAG, String.format("cntDeleted: %d", cntDeleted));

		//LÖSCHE MÖGLICHE (nicht gefeuerte) ALARME
		Intent intentToStop = new Intent(this.getApplicationContext(), NotificationService.class);
		// Uses the same request-code scheme as save, so any pending reminder for this entry is
		// removed in both branches.
		int notificationID = NotificationService
			.generateNotificationId(NotificationService.NOTIFICATION_TYPE_ENTRY,
				this.eintragId.intValue());
		PendingIntent pendingIntentToStop = PendingIntent.getBroadcast(this.getApplicationContext(),
			notificationID,
			intentToStop, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) this.getApplicationContext()
			.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntentToStop);
		if (cntDeleted == 0) {
			//Der Eintrag wird zunächst auf dirty bzw. deleted gesetzt. Ob er danach tatsächlich DB
			// gelöscht wird ist je nach Server-Sync-Erfolg abhängig.
			ContentValues cv = new ContentValues();
			AbstractSyncableEntity.setDirtyPropertiesOnDeleteLocal(cv, false);
			getContentResolver().update(Eintrag.CONTENT_URI, cv,
				String.format("%s=?", "_id"), new String[] {
					Long.toString(eintragId) });
		} else {
			//Lösche Referenz auf Medikamente
			MedikamentEinnahme.deleteByEintrag(getContentResolver(), eintragId);
		}

		//notifyChange auf ContentResolver
		getContentResolver().notifyChange(ViewTagebuch.CONTENT_URI, null);

		// Sync is started in both branches, so a deletion mark is sent as soon as a sync runs.
		doSync();

		closeMe();
	}

	private void doSync() {
		SyncService.startExplicit(getContext(), SyncService.SyncType.EINTRAEGE);
	}

	@Override
	public void onClick(View v) {
		// btn_save and btn_cancel belong to the note editor, not to the entry. Save stores the
		// edited note in the note row, and cancel only closes the editor, so its text is dropped
		// and reloaded from the row the next time.
		switch (v.getId()) {
			case R.id.area_datum:
				showDateTimeDialog();
				break;
			case R.id.img_quicknav_return:
				messwerteManager.hideQuickNav(null);
				break;
			case R.id.btn_cancel:
				hideAreaNotiz();
				//wenn QuickNav offen, schließen, ohne es anzuzeigen
				if (messwerteManager.getIsQuickNavShown()) {
					messwerteManager.hideQuickNav(null);
				}
				break;
			case R.id.btn_save:
				saveNotiz();
				break;
		}
	}

	@Override
	public void onMesswertChanged(AbstractMesswert messwert) {
		// Every row reports through here. The flag is never cleared, even if a value is changed
		// back.
		this.isDirty = true;
	}

	/**
	 * Note row that never edits inline. Tapping it opens the separate note area, and the text
	 * written there comes back through setNotiz.
	 */
	public class NotizMesswert extends AbstractMesswert implements MesswerteManager.IOnQuicknavHidden {
		private String notiz;
		private EditText editText;

		public NotizMesswert(LayoutInflater layoutInflater, Context context, MesswerteManager messwerteManager,
			IMesswertChangedListener messwertChangedListener, String notiz) {
			super(layoutInflater, context, messwerteManager, messwertChangedListener);

			this.notiz = notiz;
			setDrawable(R.drawable.entry_notiz);
			setLabel(EintragActivity.this.getString(R.string.notiz));
		}

		@Override
		protected void addInputViewTo(LinearLayout linearLayout) {
			//Eingabefeld gibt es nicht, da das immer durch das Anzeigefeld simuliert wird
		}

		@Override
		protected View getAndConfigureView() {
			LinearLayout viewMesswertAnzeige =
				(LinearLayout) layoutInflater.inflate(R.layout.messwert_anzeige, null);

			ImageView imageView = (ImageView) viewMesswertAnzeige.findViewById(R.id.img);
			imageView.setImageResource(drawable);

			editText = (EditText) viewMesswertAnzeige.findViewById(R.id.edittext);
			editText.setHint(getHint());
			editText.addTextChangedListener(new MesswertTextWatcher(this));
			editText.setTag(this);

			imageViewDelete = (ImageView) viewMesswertAnzeige.findViewById(R.id.img_delete);
			imageViewDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The delete icon clears the note and marks the entry as changed via setNotiz.
					setNotiz(null);
				}
			});

			// Taps on this overlay area are handled here instead of by the text field. The row
			// passes itself to hideQuickNav, and its onQuicknavHidden opens the note editor.
			View area = viewMesswertAnzeige.findViewById(R.id.show_messwert_on_intercept_area);
			area.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NotizMesswert.this.messwerteManager.hideQuickNav(NotizMesswert.this);
				}
			});

			return viewMesswertAnzeige;
		}

		@Override
		protected boolean hasInput() {
			// Decides both whether save writes the notizen column and whether the entry counts as
			// non-empty.
			return !Util.isEmpty(notiz);
		}

		@Override
		protected void showHint() {
			editText.setHint(getHint());
		}

		@Override
		protected void hideHint() {
			editText.setHint(null);
		}

		@Override
		protected void updateDisplayValue() {
			editText.setText(this.notiz);
		}

		@Override
		public void onQuicknavHidden(boolean wasShownBefore) {
			// wasShownBefore is ignored, so the editor opens in either case.
			EintragActivity.this.showAreaNotiz();
		}

		public String getNotiz() {
			return notiz;
		}

		/**
		 * Updates the shown text and then notifies the listener, which sets the activity's
		 * isDirty.
		 */
		public void setNotiz(String notiz) {
			this.notiz = notiz;
			updateDisplayValue();
			notifyMesswertChangedListener();
		}

	}

	/**
	 * Feeds QuickNav items to the ViewPager, one icon page per item. Each inflated view is cached
	 * by position, so a page that comes back reuses the same view and click listener.
	 */
	class CustomPagerAdapter extends PagerAdapter {

		private final List<QuickNavItem> listQuickNavItems;
		private final SparseArray<View> listViews;

		public CustomPagerAdapter(List<QuickNavItem> listQuickNavItems) {
			this.listQuickNavItems = listQuickNavItems;
			listViews = new SparseArray<View>();
		}

		@Override
		public int getCount() {
			return listQuickNavItems.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// A cached view is reused; a new one is inflated only the first time a position is
			// shown.
			View view = listViews.get(position);
			if (view == null) {
				LayoutInflater inflater =
					(LayoutInflater) container.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.quicknav_item, null);

				CustomClickableImageView imageView =
					(CustomClickableImageView) view.findViewById(R.id.img_icon);
				imageView.setImageResource(listQuickNavItems.get(position).getDrawable());
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// position is captured per view. This is valid because the item list is
						// not changed after the adapter is built.
						listQuickNavItems.get(position).onButtonPressed();
					}
				});

				listViews.put(position, view);
			}
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			// The view is only detached; it stays in listViews for reuse.
			collection.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public float getPageWidth(int position) {
			// Up to five items share the width equally; from six on, each takes a sixth and the
			// rest scroll. For example, 4 items give 0.25 each, and 9 items give about 0.167 each,
			// with three more reached by swiping.
			return listQuickNavItems.size() < 6 ? 1f / listQuickNavItems.size() : 1f / 6f;
		}
	}

	/**
	 * Prüft, ob für die Messwerte eine valide Eingabe vorhanden ist.
	 */
	boolean checkMesswerte() {
		// A new entry with no values yet is empty: it counts as valid only if some measurement,
		// the note, a marking or a medication amount is set. Blood pressure counts here only when
		// both values are set, as in save(). Sport counts, as in save(), only with a sport type.
		if ((messwertBlutdruck == null || messwertBlutdruck.getWertDiastolisch() == null
			|| messwertBlutdruck.getWertSystolisch() == null)
			&& messwertBlutzucker.getBlutzuckerWert() == null
			&& (messwertGewicht == null || messwertGewicht.getGewichtWert() == null)
			&& (messwertBasalInsulin == null || messwertBasalInsulin.getWert() == null)
			&& (messwertBolusInsulin == null || messwertBolusInsulin.getWert() == null)
			&& (messwertKorrekturInsulin == null || messwertKorrekturInsulin.getWert() == null)
			&& (messwertTempBasalrate == null || messwertTempBasalrate.isNullInput())
			&& (messwertMahlzeit == null || messwertMahlzeit.getMahlzeitWert() == null)
			&& (messwertPuls == null || messwertPuls.getPuls() == null)
			&& (messwertSporteinheit == null || messwertSporteinheit.isNullInput())
			&& !messwertNotiz.hasInput()
			&& messwertKennzeichnungen.getListSelectedKennzeichnungen().size() <= 0) {

			// Reached only when every other group is empty; one medication amount is then enough
			// to make the entry valid.
			for (MedikamentMesswert mm : listMesswertMedikamente) {
				if (mm.getWert() != null) {
					return true;
				}
			}
			// A selected reminder is not considered here, so a reminder with no value returns
			// false and save shows its error.
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean onEditTextBackPressed(TypefacedEditText editText) {
		// Returns true only when the note editor was open and has just been closed.
		boolean result = false;
		if (this.isAreaNotizShown) {
			this.hideAreaNotiz();
			result = true;
		}
		return result;
	}

	/**
	 * speichert die Eingabe
	 */
	private void saveNotiz() {
		// The text is trimmed, so whitespace-only input becomes an empty string. The row reports a
		// change even when the text is the same as before.
		this.messwertNotiz.setNotiz(this.editTextNotizEingabe.getText().toString().trim());
		this.hideAreaNotiz();
	}

	private void showAreaNotiz() {
		this.isAreaNotizShown = true;

		// The editor starts from the row's current note each time it opens, so text from an
		// earlier cancel is gone.
		this.editTextNotizEingabe.setText(this.messwertNotiz.getNotiz());
		// Slides the area in from one of its own heights above (-1.0) down to its place.
		TranslateAnimation anim = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		anim.setDuration(getResources().getInteger(R.integer.expandCollapseAnimation_duration));
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			// Focus and keyboard are requested only after the slide ends, once the field is in
			// place.
			@Override
			public void onAnimationEnd(Animation animation) {
				EintragActivity.this.editTextNotizEingabe.requestFocus();
				Util.getInstance().showKeyboard(EintragActivity.this.getContext(), editTextNotizEingabe);
			}
		});
		this.areaNotiz.setAnimation(anim);

		//Optionsmenü aktualisieren
		supportInvalidateOptionsMenu();

		// setAnimation plus VISIBLE lets the slide run when the view is next drawn.
		this.areaNotiz.setVisibility(View.VISIBLE);
	}

	private void hideAreaNotiz() {
		this.isAreaNotizShown = false;

		// Slides the area from its place up by its own height.
		TranslateAnimation anim = new TranslateAnimation(
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
		anim.setDuration(getResources().getInteger(R.integer.expandCollapseAnimation_duration));
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			// The keyboard is hidden only after the slide has ended.
			@Override
			public void onAnimationEnd(Animation animation) {
				Util.getInstance().hideKeyboard(EintragActivity.this.getContext(), EintragActivity.this.editTextNotizEingabe.getWindowToken());
			}
		});

		this.areaNotiz.setAnimation(anim);

		//Optionsmenü aktualisieren
		supportInvalidateOptionsMenu();

		// The area is set to GONE right after its animation is attached, and the menu refresh
		// above shows save and delete again.
		this.areaNotiz.setVisibility(View.GONE);
	}
	/**
	 * Gives outside callers access to the reminder row.
	 */
	public NotificationMesswert getNotificationMesswert() {
		return messwertNotification;
	}

}
