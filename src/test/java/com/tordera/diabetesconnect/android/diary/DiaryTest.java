/*
 * Robolectric tests that start the app as it starts itself: the intro screen, then the main
 * screen, then the entry screen. They act through simulated taps, menu clicks, number-pad keys and
 * picker changes, then check the content provider rows and the texts of the laid-out diary list.
 * Each test first seeds rows through the ContentResolver, using helpers that also fill the sync
 * bookkeeping columns. Then it opens screens with startMain, openNew or startEintrag, which must
 * follow the click that starts each activity. The idle and frames helpers run the main looper so
 * that loaders and animations finish before views are read.
 */
package com.tordera.diabetesconnect.android.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.activities.EintragActivity;
import com.tordera.diabetesconnect.android.activities.IntroActivity;
import com.tordera.diabetesconnect.android.activities.MainActivity;
import com.tordera.diabetesconnect.android.activities.eintrag.AbstractMesswert;
import com.tordera.diabetesconnect.android.enums.DiaryOrderEnum;
import com.tordera.diabetesconnect.android.fragments.*;
import com.tordera.diabetesconnect.android.preferences.*;
import com.tordera.diabetesconnect.android.provider.*;
import com.tordera.diabetesconnect.android.services.SyncService;
import com.tordera.diabetesconnect.android.widgets.DragNDropListView;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

/** The main screen, the diary and its entries, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class DiaryTest {

    /**
     * One day in milliseconds, 86,400,000, used to put entries on separate days so that the diary
     * gives each its own day header.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * The type helper finds keys by their label, so this character must equal the delete key's
     * label exactly.
     */
    private static final String DEL = "\u232b";           // the number pad's delete key
    /**
     * Set in setUp and shared by every helper that reads or writes provider rows.
     */
    private Context ctx;
    private ContentResolver cr;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        cr = ctx.getContentResolver();
        // Both flags are stored before any screen starts, because startMain expects the intro to
        // hand straight over to MainActivity.
        IsRegistrationComplete.getInstance().set(ctx, true);
        IsWizardComplete.getInstance().set(ctx, true);
    }

    // ---- jobs ------------------------------------------------------------------------------

    @Test
    public void drawerListsTheFiveTopScreensAndSwitchesBetweenThem() {
        MainActivity main = startMain();
        assertTrue(current(main) instanceof TagebuchFragment);
        assertEquals("Tagebuch", main.getTitle().toString());
        ListView menu = (ListView) main.findViewById(R.id.list_menu);
        assertEquals(5, menu.getAdapter().getCount());            // the debug entries are not listed
        String[] titles = {"Tagebuch", "Grafik", "Statistik", "Export", "Einstellungen"};
        Class<?>[] screens = {TagebuchFragment.class, GrafikFragment.class, StatistikFragment.class,
                ExportFragment.class, EinstellungenFragment.class};
        // Visits the four other screens and ends on the diary (position 0), so switching back to
        // the start screen is checked too.
        for (int k : new int[]{1, 2, 3, 4, 0}) {
            shadowOf(main).clickMenuItem(android.R.id.home);     // the drawer toggle
            // The drawer opens with an animation, so frames must run before isSlidingMenuOpen can
            // report it open.
            frames(main);
            assertTrue(main.isSlidingMenuOpen());
            // Position and id are passed as the same value; the test relies on both being the menu
            // index.
            menu.performItemClick(null, k, k);
            frames(main);
            assertTrue(screens[k].isInstance(current(main)));
            assertEquals(titles[k], main.getTitle().toString());
            assertTrue(!main.isSlidingMenuOpen());
        }
    }

    @Test
    public void newEntryWithEveryKindOfValueIsSavedAndShownInTheDiary() {
        // Switches on the optional rows so that the entry screen offers an input for each kind of
        // value.
        InsulinVerwalten.getInstance().set(ctx, true);
        KorrekturinsulinExtraVerwalten.getInstance().set(ctx, true);
        BlutdruckVerwalten.getInstance().set(ctx, true);
        PulsVerwalten.getInstance().set(ctx, true);
        GewichtVerwalten.getInstance().set(ctx, true);
        // The four flags of insulin are bolus, correction, basal and pump selection, so this row
        // becomes the selected bolus insulin and its id is expected in bolus_insulin_id.
        long bolus = insulin("Novo", 1, 0, 0, 0);
        long korrektur = insulin("Huma", 0, 1, 0, 0);
        long basal = insulin("Lantus", 0, 0, 1, 0);
        long med = insert(Medikament.CONTENT_URI, named("Metformin", "is_active", 1, "is_selected", 1, "typ", 0));
        long sport = insert(Sportart.CONTENT_URI, named("Laufen", "is_selected", 1));
        // The only mark row; the first area of the marks input picks it, and its id is checked
        // after saving.
        long kz = insert(Kennzeichnung.CONTENT_URI, named("-", "sort_order", 1, "typ", 4));

        MainActivity main = startMain();
        EintragActivity e = openNew(main);
        // Each type call taps the row and presses one key per character. Once a value is present,
        // the row's delete icon shows.
        type(e, "Blutzucker", "123");
        assertEquals(View.VISIBLE, rowView(e, "Blutzucker").findViewById(R.id.img_delete).getVisibility());
        type(e, "Mahlzeit", "4,5");
        type(e, "Bolusinsulin", "6,5");
        type(e, "Korrekturinsulin", "2");
        type(e, "Basalinsulin", "14");
        type(e, "Metformin", "1");
        type(e, "Puls", "72");
        type(e, "Gewicht", "80,5");
        spin(tap(e, "Sport"), R.id.np_minuten, 2);                // 45 min
        spin(tap(e, "Blutdruck"), R.id.np_systolisch, 135);
        // The blood pressure input stays open after the systolic picker, so the diastolic picker
        // is reached through the current keyboard area instead of a second tap.
        spin(e.findViewById(R.id.area_keyboard), R.id.np_diastolisch, 85);
        tap(e, "Kennzeichnung").findViewById(R.id.area_0).performClick();
        tap(e, "Notiz");
        frames(e);                                                // the note editor slides in
        assertEquals(View.VISIBLE, e.findViewById(R.id.area_notiz).getVisibility());
        ((EditText) e.findViewById(R.id.edit_text_notiz)).setText("  nach dem Sport ");
        // The note editor's own save button only closes the editor. The menu action on the next
        // line stores the whole entry and finishes the screen.
        e.findViewById(R.id.btn_save).performClick();
        shadowOf(e).clickMenuItem(R.id.action_save);
        assertTrue(e.isFinishing());

        // The commas typed on the German pad come back as stored decimals with a dot. The units
        // are 0, and medication_count is 1 for the single intake of the active medication.
        assertEquals("123 0 4.5 0 6.5 " + bolus + " 2 " + korrektur + " 14 " + basal
                        + " 72 80.5 45 " + sport + " 135 85 nach dem Sport 1",
                values(ViewTagebuch.CONTENT_URI, null, "blutzucker_wert", "blutzucker_einheit",
                        "mahlzeit_wert", "mahlzeit_einheit", "bolus_insulin_wert", "bolus_insulin_id",
                        "korrektur_insulin_wert", "korrektur_insulin_id", "basal_insulin_wert", "basal_insulin_id",
                        "puls", "gewicht_wert", "sporteinheit_minuten", "sporteinheit_sportart_id",
                        "blutdruck_systolisch", "blutdruck_diastolisch", "notizen", "medication_count"));
        // The first column of the only row is the entry's _id, used to find its medication intake.
        String id = values(Eintrag.CONTENT_URI, null, "_id", "kennzeichnungen").split(" ")[0];
        // Marks are stored as one persistence string; converting it back must yield exactly the
        // one selected mark id.
        assertEquals(kz, (long) Kennzeichnung.convertPersistenceStringToSelectedIds(
                values(Eintrag.CONTENT_URI, null, "kennzeichnungen")).iterator().next());
        assertEquals(med + " 1", values(MedikamentEinnahme.CONTENT_URI, "fk_eintrag=" + id, "fk_medikament", "menge"));
        List<String> diary = diaryTexts(main);
        // The diary shows German decimals and blood pressure as systolic and diastolic joined by "
        // / ".
        assertTrue(diary.toString(), diary.containsAll(Arrays.asList("123", "mg/dl", "4,5", "6,5", "135 / 85")));
    }

    @Test
    public void tappingADiaryRowEditsThatEntryAndDeleteRemovesIt() {
        // Two days apart, so each entry sits under its own day header.
        long older = entry(System.currentTimeMillis() - 2 * DAY, "blutzucker_wert", 150f, "blutzucker_einheit", 0);
        long newer = entry(System.currentTimeMillis(), "blutzucker_wert", 111f, "blutzucker_einheit", 0);
        MainActivity main = startMain();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Newest first: position 0 is today's header, 1 today's entry, 2 the older header and 3
        // the older entry.
        assertEquals(4, list.getAdapter().getCount());            // a header for each day
        list.performItemClick(null, 3, 0);                        // the older day's entry
        EintragActivity e = startEintrag(main);
        assertEquals("Eintrag bearbeiten", e.getTitle().toString());
        assertEquals("150", text(e, "Blutzucker"));
        // Three deletes remove the three digits of "150" before the new value is typed.
        type(e, "Blutzucker", DEL + DEL + DEL + "98");
        shadowOf(e).clickMenuItem(R.id.action_save);
        assertTrue(e.isFinishing());
        // Still two rows, so editing updated the entry in place instead of inserting a copy.
        assertEquals(2, count(Eintrag.CONTENT_URI, null));
        assertEquals("98", values(Eintrag.CONTENT_URI, "_id=" + older, "blutzucker_wert"));
        assertTrue(diaryTexts(main).contains("98"));

        list.performItemClick(null, 3, 0);
        e = startEintrag(main);
        shadowOf(e).clickMenuItem(R.id.action_delete);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // Delete first asks for confirmation; nothing is removed until the positive button is
        // clicked.
        assertEquals(ctx.getString(R.string.loeschen_nachfrage), shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the deletion and the diary reload run before the assertions read them.
        idle();
        assertTrue(e.isFinishing());
        // An entry without a server id is removed from the table, not only marked.
        assertEquals(0, count(Eintrag.CONTENT_URI, "_id=" + older));
        List<String> diary = diaryTexts(main);
        assertTrue(diary.contains("111") && !diary.contains("98"));
        // One header and one entry remain.
        assertEquals(2, list.getAdapter().getCount());

        // an entry the server knows is only marked deleted (for the sync) and leaves the diary
        ContentValues synced = new ContentValues();
        // Giving the newer entry a server id changes how delete treats it below.
        synced.put("id_server", 77L);
        cr.update(Eintrag.CONTENT_URI, synced, "_id=" + newer, null);
        list.performItemClick(null, 1, 0);
        e = startEintrag(main);
        shadowOf(e).clickMenuItem(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The row stays in the table with a deletion time and dirty=1, so the sync can report the
        // deletion.
        assertEquals(1, count(Eintrag.CONTENT_URI, "client_deleted_utc_millis IS NOT NULL AND dirty=1"));
        diaryTexts(main);
        // The marked row no longer counts as a diary item: the list is empty and the empty-diary
        // view shows.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_keine_eintraege).getVisibility());
    }

    @Test
    public void diaryOrderIsSetInSettingsStoredAndFollowedByTheDiary() {
        // Every diary type is stored, switched on, with ordering equal to its persisted value.
        diaryOrderRows();
        SubscriptionStartTime.getInstance().set(ctx, System.currentTimeMillis() - 1000);   // paid, by the test
        // The subscription window runs from one second ago to one day ahead, which makes the order
        // screen usable without the subscription dialog.
        SubscriptionEndTime.getInstance().set(ctx, System.currentTimeMillis() + DAY);
        PulsVerwalten.getInstance().set(ctx, true);
        entry(System.currentTimeMillis(), "blutzucker_wert", 123f, "blutzucker_einheit", 0,
                "mahlzeit_wert", 4.5f, "mahlzeit_einheit", 0, "puls", 72);
        MainActivity main = startMain();
        List<String> diary = diaryTexts(main);
        // With the default order the diary shows blood sugar, then meal, then pulse.
        assertTrue(diary.toString(), diary.indexOf("123") < diary.indexOf("4,5") && diary.indexOf("4,5") < diary.indexOf("72"));

        openSettingsItem(main, "Tagebuch-Reihenfolge");
        assertTrue(current(main) instanceof SettingsDiaryOrderFragment);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("subscription_dialog_fragment"));
        // The settings fragment's list of diary types, which is dragged in the following steps.
        DragNDropListView order = (DragNDropListView) current(main).getView().findViewById(android.R.id.list);
        // long press on the meal row, drag it above blood sugar, drop
        touch(order, MotionEvent.ACTION_DOWN, order.getChildAt(1));
        // Holding for a second makes the press a long press, which starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(order, MotionEvent.ACTION_MOVE, order.getChildAt(0));
        // Dropping on row 0 moves the meal row to the top, so blood sugar becomes the second row.
        touch(order, MotionEvent.ACTION_UP, order.getChildAt(0));
        frames(main);
        // switch blood sugar, now second, off
        ((CheckBox) order.getChildAt(1).findViewById(R.id.fragment_diary_order_dragndrop_listitem_toggle)).performClick();

        Cursor c = cr.query(DiaryOrder.CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) {
            int type = c.getInt(c.getColumnIndex("type_as_int"));
            // Only types 0 and 1 trade places: type 0 now has ordering 1, type 1 has ordering 0,
            // and every other type keeps its ordering.
            assertEquals(type == 0 ? 1 : type == 1 ? 0 : type, c.getInt(c.getColumnIndex("ordering")));
            // Only type 0, the row switched off at position 1, has is_on 0.
            assertEquals(type == 0 ? 0 : 1, c.getInt(c.getColumnIndex("is_on")));
        }
        c.close();
        // Changing the order stores a modification time.
        assertNotNull(DiaryOrderModifiedUTC.getInstance().get(ctx));

        // Returning to the diary reloads it with the stored order.
        openDrawerItem(main, 0);
        diary = diaryTexts(main);
        // The meal now comes before the pulse, and the switched-off blood sugar is not shown at
        // all.
        assertTrue(diary.toString(), diary.indexOf("4,5") < diary.indexOf("72") && !diary.contains("123"));
    }

    @Test
    public void pullOnTheDiaryAsksForAnEntrySyncAndItsEndStopsTheRefresh() {
        MainActivity main = startMain();
        PullToRefreshLayout ptr = (PullToRefreshLayout) main.findViewById(R.id.ptr_layout);
        // Drains services started while the main screen opened, so that the next service read
        // belongs to the pull.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        // A vertical drag from y 10 to y 400 pulls the list down far enough to trigger a refresh.
        touch(ptr, MotionEvent.ACTION_DOWN, 10);
        touch(ptr, MotionEvent.ACTION_MOVE, 400);
        touch(ptr, MotionEvent.ACTION_UP, 400);
        assertTrue(ptr.isRefreshing());
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        // The pull asks only for an entry sync, named by the SYNC_TYPE extra.
        assertEquals("EINTRAEGE", sync.getStringExtra(SyncService.Extras.SYNC_TYPE));
        // what the sync service broadcasts when it is done
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(SyncService.BROADCAST_SYNC_FINISHED));
        // Lets the local broadcast reach its receiver, which stops the refresh indicator.
        idle();
        assertTrue(!ptr.isRefreshing());
    }

    // ---- rules the entry and the diary rest on ---------------------------------------------

    @Test
    public void emptyEntriesAndValuesOutsideTheLimitsGetTheCodesMessages() {
        PulsVerwalten.getInstance().set(ctx, true);
        GewichtVerwalten.getInstance().set(ctx, true);
        InsulinVerwalten.getInstance().set(ctx, true);
        insulin("Novo", 1, 0, 0, 0);
        insert(Medikament.CONTENT_URI, named("Metformin", "is_active", 1, "is_selected", 1, "typ", 0));
        EintragActivity e = openNew(startMain());
        // Saving with nothing entered shows the no-data message and keeps the screen open.
        shadowOf(e).clickMenuItem(R.id.action_save);
        assertEquals(ctx.getString(R.string.speichern_keinedaten),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(!e.isFinishing());

        type(e, "Blutzucker", "16005");                  // capped at 1500 mg/dl, a fifth digit is refused
        assertEquals("Bitte einen Wert zwischen 0 und 1500 eingeben.", ShadowToast.getTextOfLatestToast());
        assertEquals("1500", text(e, "Blutzucker"));
        // 999 is above the pulse limit, so the field holds 500 and the toast names the 0 to 500
        // range.
        type(e, "Puls", "999");
        assertEquals("Bitte einen Wert zwischen 0 und 500 eingeben.", ShadowToast.getTextOfLatestToast());
        assertEquals("500", text(e, "Puls"));
        type(e, "Gewicht", "1234");                      // three digits before the comma
        assertEquals("123", text(e, "Gewicht"));
        type(e, "Mahlzeit", "4,55");                     // one decimal for BE
        assertEquals("4,5", text(e, "Mahlzeit"));
        // Traced: "123" is taken, the fourth digit is dropped, the comma and first 5 give "123,5",
        // and the last 5 is dropped.
        type(e, "Bolusinsulin", "1234,55");             // three digits, one decimal
        assertEquals("123,5", text(e, "Bolusinsulin"));
        type(e, "Metformin", "2500");
        assertEquals("Bitte einen Wert zwischen 0 und 2000 eingeben.", ShadowToast.getTextOfLatestToast());
        // The medication field shows one decimal, while the stored amount below is written as
        // 2000.
        assertEquals("2000,0", text(e, "Metformin"));
        // The delete icon clears the pulse, so it is saved as null.
        rowView(e, "Puls").findViewById(R.id.img_delete).performClick();
        assertEquals("", text(e, "Puls"));
        shadowOf(e).clickMenuItem(R.id.action_save);
        assertTrue(e.isFinishing());
        // Saved values: 1500 blood sugar, 123 weight, 4.5 meal, no pulse and 123.5 bolus.
        assertEquals("1500 123 4.5 null 123.5", values(Eintrag.CONTENT_URI, null,
                "blutzucker_wert", "gewicht_wert", "mahlzeit_wert", "puls", "bolus_insulin_wert"));
        assertEquals("2000", values(MedikamentEinnahme.CONTENT_URI, null, "menge"));
    }

    @Test
    public void anEntryLeftWithOnlySportOfANoLongerSelectedTypeIsNotDeletedOnSave() {
        // This sport type is not selected, which is what the entry's sport data refers to.
        long schwimmen = insert(Sportart.CONTENT_URI, named("Schwimmen", "is_selected", 0));
        insert(Sportart.CONTENT_URI, named("Laufen", "is_selected", 1));
        long id = entry(System.currentTimeMillis(), "blutzucker_wert", 120f, "blutzucker_einheit", 0,
                "sporteinheit_minuten", 30, "sporteinheit_sportart_id", schwimmen);
        MainActivity main = startMain();
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 1, 0);
        EintragActivity e = startEintrag(main);
        // The entry's sport is of an unselected type, so the sport row shows no text.
        assertEquals("", text(e, "Sport"));
        // Clearing blood sugar leaves the sport data as the entry's only content.
        rowView(e, "Blutzucker").findViewById(R.id.img_delete).performClick();
        shadowOf(e).clickMenuItem(R.id.action_save);
        // The entry is neither removed nor marked deleted, and its sport minutes and type stay as
        // they were.
        assertEquals(1, count(Eintrag.CONTENT_URI, "_id=" + id + " AND client_deleted_utc_millis IS NULL"));
        assertEquals("30 " + schwimmen, values(Eintrag.CONTENT_URI, "_id=" + id,
                "sporteinheit_minuten", "sporteinheit_sportart_id"));
    }

    @Test
    public void theSportInputOpensWhenTheOnlySelectedSportIsDeletedLocally() {
        // The only selected sport carries a local deletion time.
        insert(Sportart.CONTENT_URI, named("Laufen", "is_selected", 1, "client_deleted_utc_millis", 1));
        EintragActivity e = openNew(startMain());
        tap(e, "Sport");
        tap(e, "Sport");
        // After two taps on the sport row, it still has no text, so no sport was filled in.
        assertEquals("", text(e, "Sport"));
    }

    @Test
    public void pumpUsersEnterATemporaryBasalRateAndTheirPumpInsulin() {
        // Pump therapy changes which rows the entry screen offers.
        Therapieform.getInstance().set(ctx, Therapieform.Values.PUMPE);
        InsulinVerwalten.getInstance().set(ctx, true);
        // Marked as a basal insulin (insulin_typ follows the basal flag) and as the selected pump
        // insulin.
        long pumpe = insulin("Fiasp", 0, 0, 1, 1);
        EintragActivity e = openNew(startMain());
        ViewGroup area = tap(e, "Temporäre Basalrate");
        spin(area, R.id.np_minuten, 17);                 // 90 minutes
        spin(area, R.id.np_prozent, 30);                 // 150 %
        // 90 minutes are shown as hours and minutes, followed by the percentage.
        assertEquals("1:30 h 150 %", text(e, "Temporäre Basalrate"));
        type(e, "Bolusinsulin", "3");
        try {
            // rowView throws IllegalArgumentException when no row carries the label, which this
            // check expects.
            rowView(e, "Basalinsulin");
            fail("pump users have no basal insulin row");
        } catch (IllegalArgumentException expected) {
        }
        shadowOf(e).clickMenuItem(R.id.action_save);
        // The bolus is stored against the pump insulin, and no basal insulin value is written.
        assertEquals("90 150 " + pumpe + " 3 null", values(Eintrag.CONTENT_URI, null, "temp_basalrate_minuten",
                "temp_basalrate_prozent", "bolus_insulin_id", "bolus_insulin_wert", "basal_insulin_wert"));
    }

    @Test
    public void valuesAreShownAndEditedInTheUsersUnits() {
        // Stored in units 0 for blood sugar, meal and weight, before the unit settings change.
        long id = entry(System.currentTimeMillis(), "blutzucker_wert", 180f, "blutzucker_einheit", 0,
                "mahlzeit_wert", 2f, "mahlzeit_einheit", 0, "gewicht_wert", 80f, "gewicht_einheit", 0);
        BlutzuckerEinheit.getInstance().set(ctx, 1);      // mmol/l
        MahlzeitEinheit.getInstance().set(ctx, 2);        // g KH
        GewichtEinheit.getInstance().set(ctx, 1);         // lbs
        GewichtVerwalten.getInstance().set(ctx, true);
        MainActivity main = startMain();
        List<String> diary = diaryTexts(main);
        // The stored values appear converted: 180 as 10,0 mmol/l, 2 as 24 g KH and 80 as 176,4
        // lbs.
        assertTrue(diary.toString(), diary.containsAll(Arrays.asList("10,0", "mmol/l", "24", "g KH", "176,4", "lbs")));

        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 1, 0);
        EintragActivity e = startEintrag(main);
        assertEquals("10,0 24 176,4", text(e, "Blutzucker") + " " + text(e, "Mahlzeit") + " " + text(e, "Gewicht"));
        // Four deletes clear the four characters of "10,0".
        type(e, "Blutzucker", DEL + DEL + DEL + DEL + "5,5");
        // Five deletes clear the five characters of "176,4".
        type(e, "Gewicht", DEL + DEL + DEL + DEL + DEL + "150");
        shadowOf(e).clickMenuItem(R.id.action_save);
        // the whole row is written in the user's units
        assertEquals("5.5 1 150 1 24 2", values(Eintrag.CONTENT_URI, "_id=" + id, "blutzucker_wert",
                "blutzucker_einheit", "gewicht_wert", "gewicht_einheit", "mahlzeit_wert", "mahlzeit_einheit"));
        BlutzuckerEinheit.getInstance().set(ctx, 0);
        GewichtEinheit.getInstance().set(ctx, 0);
        // Leaving for the settings and coming back makes the diary reload with the restored units.
        openDrawerItem(main, 4);
        openDrawerItem(main, 0);
        diary = diaryTexts(main);
        // The stored 5.5 mmol/l shows as 99 mg/dl, and 150 lbs shows as 68,0 kg.
        assertTrue(diary.toString(), diary.containsAll(Arrays.asList("99", "mg/dl", "68,0", "kg")));
    }

    @Test
    public void withoutSubscriptionTheDiaryKeepsItsDefaultOrderAndTheOrderScreenOffersTheSubscription() {
        diaryOrderRows();
        ContentValues off = new ContentValues();
        off.put("is_on", 0);
        // Switches type 0 off in the stored order, which the diary ignores without a subscription.
        cr.update(DiaryOrder.CONTENT_URI, off, "type_as_int=0", null);
        entry(System.currentTimeMillis(), "blutzucker_wert", 123f, "blutzucker_einheit", 0,
                "mahlzeit_wert", 4.5f, "mahlzeit_einheit", 0);
        MainActivity main = startMain();
        List<String> diary = diaryTexts(main);
        // Blood sugar is still shown, and it comes before the meal as in the default order.
        assertTrue(diary.toString(), diary.indexOf("123") >= 0 && diary.indexOf("123") < diary.indexOf("4,5"));
        openSettingsItem(main, "Tagebuch-Reihenfolge");
        // Without a subscription, the order screen shows the subscription dialog.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("subscription_dialog_fragment"));
    }

    @Test
    public void dataProviderServesTablesViewsAndRowUris() {
        long now = System.currentTimeMillis();
        // Three entries one day apart, newest last, with distinct pulse values to tell them apart.
        long a = entry(now - 2 * DAY, "puls", 60);
        long b = entry(now - DAY, "puls", 70);
        long c = entry(now, "puls", 80);
        Uri uri = ContentUris.withAppendedId(Eintrag.CONTENT_URI, b);
        // A row URI of the entry table reports the single-item MIME type.
        assertEquals(Eintrag.CONTENT_ITEM_TYPE, cr.getType(uri));
        Cursor cursor = cr.query(uri, null, "puls=?", new String[]{"60"}, null);   // the id wins
        assertTrue(cursor.moveToFirst() && cursor.getCount() == 1 && cursor.getInt(cursor.getColumnIndex("puls")) == 70);
        cursor.close();
        // Each of these must throw IllegalArgumentException: a row URI on the diary view, delete,
        // insert or update on a row URI, and an unknown path.
        for (Runnable refused : new Runnable[]{
                () -> cr.query(ContentUris.withAppendedId(ViewTagebuch.CONTENT_URI, b), null, null, null, null),
                () -> cr.delete(uri, null, null),
                () -> cr.insert(uri, new ContentValues()),
                () -> cr.update(uri, new ContentValues(), null, null),
                () -> cr.query(Uri.parse("content://" + DataProvider.AUTHORITY + "/nix"), null, null, null, null)}) {
            try {
                refused.run();
                fail("accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
        // the diary view: newest first, LIMIT and OFFSET from the URI, the local day
        Uri limit2 = ViewTagebuch.CONTENT_URI.buildUpon().appendQueryParameter("LIMIT", "2").build();
        // With LIMIT 2 the first row is the newest entry, and its tag column is the local date of
        // its time.
        assertEquals(c + " " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(now)), values(limit2, null, "_id", "tag"));
        assertEquals(2, count(limit2, null));
        // OFFSET 2 skips the two newest entries, leaving the oldest one.
        assertEquals("" + a, values(limit2.buildUpon().appendQueryParameter("OFFSET", "2").build(), null, "_id"));
        // medication_count counts the intakes of active medications only
        for (int active = 0; active <= 1; active++) {
            ContentValues cv = new ContentValues();
            cv.put("fk_eintrag", a);
            cv.put("fk_medikament", insert(Medikament.CONTENT_URI, named("M", "is_active", active, "is_selected", 1, "typ", 0)));
            cv.put("menge", 1f);
            insert(MedikamentEinnahme.CONTENT_URI, cv);
        }
        // Only the intake of the active medication is counted.
        assertEquals("1", values(ViewTagebuch.CONTENT_URI, "_id=" + a, "medication_count"));
    }

    // ---- helpers ---------------------------------------------------------------------------

    private MainActivity startMain() {
        // The intro must start MainActivity at once, which depends on the flags set in setUp.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is built from the intro's own intent, as the app would start it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Lets the diary's loaders deliver before the caller reads any views.
        idle();
        return main;
    }

    private static EintragActivity openNew(MainActivity main) {
        // The add action starts the entry screen, which startEintrag then builds from the queued
        // intent.
        shadowOf(main).clickMenuItem(R.id.action_add);
        return startEintrag(main);
    }

    private static EintragActivity startEintrag(Activity from) {
        // Takes the next activity intent queued on the given activity, so it must be called after
        // the click that starts the entry screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(EintragActivity.class.getName(), intent.getComponent().getClassName());
        EintragActivity e = Robolectric.buildActivity(EintragActivity.class, intent).setup().get();
        idle();
        return e;
    }

    private static Fragment current(MainActivity main) {
        // The fragment currently held by the main screen's content container.
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static void openDrawerItem(MainActivity main, int position) {
        shadowOf(main).clickMenuItem(android.R.id.home);
        // The drawer animates open, so frames run before its list is clicked and again while the
        // new screen settles.
        frames(main);
        ((ListView) main.findViewById(R.id.list_menu)).performItemClick(null, position, position);
        frames(main);
    }

    /** Opens the settings from the drawer and taps the item with the given text. */
    private static void openSettingsItem(MainActivity main, String text) {
        // Drawer position 4 is the settings screen.
        openDrawerItem(main, 4);
        ListView list = (ListView) current(main).getView().findViewById(android.R.id.list);
        for (int k = 0; k < list.getAdapter().getCount(); k++) {
            List<TextView> texts = new ArrayList<>();
            // Builds each row's view fresh from the adapter and treats its first TextView as the
            // item's title.
            collect(list.getAdapter().getView(k, null, list), TextView.class, texts);
            if (!texts.isEmpty() && texts.get(0).getText().toString().equals(text)) {
                list.performItemClick(null, k, k);
                frames(main);
                return;
            }
        }
        // Reached only when no row's first text equals the given text.
        fail("no settings item " + text);
    }

    private static void idle() {
        // 50 ms of main-looper time, enough for posted work and loader results in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets the screen draw for a second, so that animations (drawer, value areas) run. */
    private static void frames(Activity a) {
        // A 1x1 bitmap is enough to draw into; drawing drives the animations that advance on each
        // frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 40 steps of 25 ms give one second of looper time.
        for (int k = 0; k < 40; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    private static void touch(View v, int action, View at) {
        // Aims at the vertical middle of the target view; getTop is relative to its parent, which
        // here is the view receiving the event.
        touch(v, action, at.getTop() + at.getHeight() / 2);
    }

    private static void touch(View v, int action, int y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal; x is fixed at 20 and the meta state is 0.
        MotionEvent ev = MotionEvent.obtain(t, t, action, 20, y, 0);
        v.dispatchTouchEvent(ev);
        // The event was obtained from the pool, so it is recycled once it has been dispatched.
        ev.recycle();
    }

    /** The entry screen's row with the given label (the marks row has a layout of its own). */
    private static View rowView(Activity e, String label) {
        ViewGroup list = (ViewGroup) e.findViewById(R.id.area_messwert_items);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Value rows keep their AbstractMesswert as the tag of their edit text; rows without
            // an edit text give null.
            Object m = row.findViewById(R.id.edittext) == null ? null : row.findViewById(R.id.edittext).getTag();
            // A value row matches its label; the marks row matches only "Kennzeichnung" through
            // its own layout id.
            if (m instanceof AbstractMesswert ? label.equals(((AbstractMesswert) m).getLabel())
                    : label.equals("Kennzeichnung") && row.findViewById(R.id.messwert_anzeige_kennzeichnungen_row) != null) {
                return row;
            }
        }
        // Callers such as the pump test rely on this exception when a row is absent.
        throw new IllegalArgumentException("no row " + label);
    }

    private static String text(Activity e, String label) {
        return ((EditText) rowView(e, label).findViewById(R.id.edittext)).getText().toString();
    }

    /** Taps a row (as a finger does) and returns the input area it opens. */
    private static ViewGroup tap(Activity e, String label) {
        View row = rowView(e, label);
        // The marks row opens on a touch of its edit text, so a down and an up at y 1 are sent
        // instead of a click.
        if (label.equals("Kennzeichnung")) {
            View edit = row.findViewById(R.id.edittext);
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                touch(edit, action, 1);
            }
        } else {
            // Other rows open through a click on their intercept area.
            row.findViewById(R.id.show_messwert_on_intercept_area).performClick();
        }
        idle();
        // Whichever row was tapped, its input opens in this one shared area.
        return (ViewGroup) e.findViewById(R.id.area_keyboard);
    }

    /** Taps a row and types the text on its number pad. */
    private static void type(Activity e, String label, String text) {
        // The number pad is the first child of the keyboard area.
        KeyboardView kv = (KeyboardView) tap(e, label).getChildAt(0);
        // The pad's action listener is read from the view's field, so keys can be pressed without
        // touch coordinates.
        KeyboardView.OnKeyboardActionListener keys = ReflectionHelpers.getField(kv, "mKeyboardActionListener");
        for (char ch : text.toCharArray()) {
            Keyboard.Key key = null;
            for (Keyboard.Key k : kv.getKeyboard().getKeys()) {
                // Keeps the last key whose label equals the character; keys without a label never
                // match.
                key = k.label != null && k.label.toString().equals("" + ch) ? k : key;
            }
            assertNotNull("no key " + ch, key);
            // Sends the key's primary code with all its codes, as a real key press on the pad
            // would.
            keys.onKey(key.codes[0], key.codes);
        }
    }

    /** Turns a picker to a value as a fling does (its change listener hears it). */
    private static void spin(View area, int pickerId, int value) {
        // Passing true makes the picker notify its change listener, as a user fling would.
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, area.findViewById(pickerId), "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    /**
     * Depth-first search that collects matching views; a view that matches is not searched
     * further.
     */
    private static <T> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** Texts of the diary list's rows as laid out. */
    private static List<String> diaryTexts(MainActivity main) {
        // Lets any pending reload finish before the list is measured.
        idle();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // An exact size of 1080 by 4000 pixels lets the list create rows for the items that fit,
        // so their texts can be collected.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<TextView> views = new ArrayList<>();
        collect(list, TextView.class, views);
        List<String> texts = new ArrayList<>();
        for (TextView t : views) {
            texts.add(t.getText().toString());
        }
        return texts;
    }

    /** The columns of the first row, as text (whole numbers without ".0"), joined by blanks. */
    private String values(Uri uri, String where, String... columns) {
        // The where clause has no arguments, so callers write values directly into it.
        Cursor c = cr.query(uri, null, where, null, null);
        // Fails the test when no row matches, instead of reading an empty cursor.
        assertTrue(c.moveToFirst());
        StringBuilder sb = new StringBuilder();
        for (String col : columns) {
            // getColumnIndexOrThrow fails loudly on a column name the query does not return.
            sb.append(sb.length() > 0 ? " " : "").append(c.getString(c.getColumnIndexOrThrow(col)));
        }
        c.close();
        return sb.toString();
    }

    private int count(Uri uri, String where) {
        Cursor c = cr.query(uri, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private long insert(Uri uri, ContentValues cv) {
        // The id is taken from the last path segment of the URI that insert returns.
        return ContentUris.parseId(cr.insert(uri, cv));
    }

    /** An entry as the entry screen or the sync writes it. */
    private long entry(long datum, Object... pairs) {
        ContentValues cv = new ContentValues();
        // The entry's time also becomes its modification time, and dirty=1 makes it a locally
        // changed row.
        cv.put("datum", datum);
        cv.put("zeitzone", "Europe/Berlin");
        cv.put("client_modified_utc_millis", datum);
        cv.put("dirty", 1);
        cv.put("dirty_and_sync_in_progress", 0);
        for (int k = 0; k < pairs.length; k += 2) {
            // Each value is put as its toString text, leaving conversion to the column's type to
            // the storage.
            cv.put((String) pairs[k], pairs[k + 1].toString());
        }
        return insert(Eintrag.CONTENT_URI, cv);
    }

    /** A synced row of a user-definable table (insulin, medication, sport, mark). */
    private ContentValues named(String name, Object... pairs) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        // Marked not user-defined, clean and already synced, with a fixed modification time of 1.
        cv.put("is_user_defined", 0);
        cv.put("client_modified_utc_millis", 1L);
        cv.put("dirty", 0);
        cv.put("dirty_and_sync_in_progress", 0);
        for (int k = 0; k < pairs.length; k += 2) {
            // Every extra value must be an Integer; any other type throws ClassCastException here.
            cv.put((String) pairs[k], (Integer) pairs[k + 1]);
        }
        return cv;
    }

    private long insulin(String name, int bolus, int korrektur, int basal, int pumpe) {
        // insulin_typ takes the basal flag, so only an insulin selected as basal gets insulin_typ
        // 1.
        return insert(Insulin.CONTENT_URI, named(name, "insulin_typ", basal, "is_selected_bolus_insulin", bolus,
                "is_selected_korrektur_insulin", korrektur, "is_selected_basal_insulin", basal,
                "is_selected_pumpen_insulin", pumpe));
    }

    /** The diary order rows as the settings sync stores them: every type on, in enum order. */
    private void diaryOrderRows() {
        // One row per enum constant; both ordering and type come from its persisted value, and
        // every type is switched on.
        for (DiaryOrderEnum type : DiaryOrderEnum.values()) {
            ContentValues cv = new ContentValues();
            cv.put("type_as_int", type.getPersistValue());
            cv.put("ordering", type.getPersistValue());
            cv.put("is_on", 1);
            insert(DiaryOrder.CONTENT_URI, cv);
        }
    }
}
