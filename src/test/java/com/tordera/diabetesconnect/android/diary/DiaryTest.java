package com.tordera.diabetesconnect.android.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import net.simonvt.numberpicker.NumberPicker;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.enums.DiaryOrderEnum;
import com.tordera.diabetesconnect.android.fragments.SettingsDiaryOrderFragment;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerEinheit;
import com.tordera.diabetesconnect.android.preferences.DiaryOrderModifiedUTC;
import com.tordera.diabetesconnect.android.preferences.GewichtEinheit;
import com.tordera.diabetesconnect.android.preferences.MahlzeitEinheit;
import com.tordera.diabetesconnect.android.preferences.Therapieform;
import com.tordera.diabetesconnect.android.provider.DataProvider;
import com.tordera.diabetesconnect.android.preferences.SubscriptionEndTime;
import com.tordera.diabetesconnect.android.preferences.SubscriptionStartTime;
import com.tordera.diabetesconnect.android.provider.DiaryOrder;
import com.tordera.diabetesconnect.android.services.SyncService;
import com.tordera.diabetesconnect.android.widgets.DragNDropListView;
import com.tordera.diabetesconnect.android.fragments.EinstellungenFragment;
import com.tordera.diabetesconnect.android.fragments.ExportFragment;
import com.tordera.diabetesconnect.android.fragments.GrafikFragment;
import com.tordera.diabetesconnect.android.fragments.StatistikFragment;
import com.tordera.diabetesconnect.android.fragments.TagebuchFragment;
import com.tordera.diabetesconnect.android.activities.EintragActivity;
import com.tordera.diabetesconnect.android.activities.IntroActivity;
import com.tordera.diabetesconnect.android.activities.MainActivity;
import com.tordera.diabetesconnect.android.activities.eintrag.AbstractMesswert;
import com.tordera.diabetesconnect.android.preferences.BlutdruckVerwalten;
import com.tordera.diabetesconnect.android.preferences.GewichtVerwalten;
import com.tordera.diabetesconnect.android.preferences.InsulinVerwalten;
import com.tordera.diabetesconnect.android.preferences.IsRegistrationComplete;
import com.tordera.diabetesconnect.android.preferences.IsWizardComplete;
import com.tordera.diabetesconnect.android.preferences.KorrekturinsulinExtraVerwalten;
import com.tordera.diabetesconnect.android.preferences.PulsVerwalten;
import com.tordera.diabetesconnect.android.provider.Eintrag;
import com.tordera.diabetesconnect.android.provider.Insulin;
import com.tordera.diabetesconnect.android.provider.Kennzeichnung;
import com.tordera.diabetesconnect.android.provider.Medikament;
import com.tordera.diabetesconnect.android.provider.MedikamentEinnahme;
import com.tordera.diabetesconnect.android.provider.Sportart;
import com.tordera.diabetesconnect.android.provider.ViewTagebuch;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

/** The main screen, the diary and its entries, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class DiaryTest {

    private Context ctx;

    @Before
    public void setUp() {
        Locale.setDefault(Locale.GERMANY);
        ctx = RuntimeEnvironment.getApplication();
        IsRegistrationComplete.getInstance().set(ctx, true);
        IsWizardComplete.getInstance().set(ctx, true);
    }

    // ---------------------------------------------------------------------------------------
    // jobs

    @Test
    public void drawerListsTheFiveTopScreensAndSwitchesBetweenThem() {
        MainActivity main = startMain();
        assertTrue(current(main) instanceof TagebuchFragment);
        assertEquals("Tagebuch", main.getTitle().toString());
        ListView menu = (ListView) main.findViewById(R.id.list_menu);
        assertEquals(5, menu.getAdapter().getCount());     // the debug entries are not listed
        String[] titles = {"Tagebuch", "Grafik", "Statistik", "Export", "Einstellungen"};
        Class<?>[] screens = {TagebuchFragment.class, GrafikFragment.class, StatistikFragment.class,
                ExportFragment.class, EinstellungenFragment.class};
        for (int k : new int[]{1, 2, 3, 4, 0}) {
            shadowOf(main).clickMenuItem(android.R.id.home);     // the drawer toggle
            frames(main);
            assertTrue(main.isSlidingMenuOpen());
            menu.performItemClick(null, k, k);
            frames(main);
            assertTrue(screens[k].isInstance(current(main)));
            assertEquals(titles[k], main.getTitle().toString());
            assertTrue(!main.isSlidingMenuOpen());
        }
    }

    @Test
    public void newEntryWithEveryKindOfValueIsSavedAndShownInTheDiary() {
        InsulinVerwalten.getInstance().set(ctx, true);
        KorrekturinsulinExtraVerwalten.getInstance().set(ctx, true);
        BlutdruckVerwalten.getInstance().set(ctx, true);
        PulsVerwalten.getInstance().set(ctx, true);
        GewichtVerwalten.getInstance().set(ctx, true);
        long bolus = insert(Insulin.CONTENT_URI, userDefinable("Novo", "insulin_typ", 0,
                "is_selected_bolus_insulin", 1, "is_selected_korrektur_insulin", 0,
                "is_selected_basal_insulin", 0, "is_selected_pumpen_insulin", 0));
        long korrektur = insert(Insulin.CONTENT_URI, userDefinable("Huma", "insulin_typ", 0,
                "is_selected_bolus_insulin", 0, "is_selected_korrektur_insulin", 1,
                "is_selected_basal_insulin", 0, "is_selected_pumpen_insulin", 0));
        long basal = insert(Insulin.CONTENT_URI, userDefinable("Lantus", "insulin_typ", 1,
                "is_selected_bolus_insulin", 0, "is_selected_korrektur_insulin", 0,
                "is_selected_basal_insulin", 1, "is_selected_pumpen_insulin", 0));
        long medikament = insert(Medikament.CONTENT_URI, userDefinable("Metformin",
                "is_active", 1, "is_selected", 1, "sort_order", 1, "typ", 0));
        long sport = insert(Sportart.CONTENT_URI, userDefinable("Laufen", "is_selected", 1));
        long kz = insert(Kennzeichnung.CONTENT_URI, userDefinable("-", "sort_order", 1, "typ", 4));

        MainActivity main = startMain();
        EintragActivity e = openNew(main);
        type(e, "Blutzucker", "123");
        type(e, "Mahlzeit", "4,5");
        type(e, "Bolusinsulin", "6,5");
        type(e, "Korrekturinsulin", "2");
        type(e, "Basalinsulin", "14");
        type(e, "Metformin", "1");
        type(e, "Puls", "72");
        type(e, "Gewicht", "80,5");
        spin(tap(e, "Sport"), R.id.np_minuten, 2);          // index 2 = 45 min
        spin(tap(e, "Blutdruck"), R.id.np_systolisch, 135);
        spin(e.findViewById(R.id.area_keyboard), R.id.np_diastolisch, 85);
        tap(e, "Kennzeichnung");
        idle();
        e.findViewById(R.id.area_keyboard).findViewById(R.id.area_0).performClick();
        tapRow(e, "Notiz");
        ((EditText) e.findViewById(R.id.edit_text_notiz)).setText("  nach dem Sport ");
        e.findViewById(R.id.btn_save).performClick();
        shadowOf(e).clickMenuItem(R.id.action_save);
        assertTrue(e.isFinishing());

        Cursor c = query(ViewTagebuch.CONTENT_URI, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(123f, f(c, "blutzucker_wert"), 0);
        assertEquals(0, i(c, "blutzucker_einheit"));
        assertEquals(4.5f, f(c, "mahlzeit_wert"), 0.001);
        assertEquals(6.5f, f(c, "bolus_insulin_wert"), 0.001);
        assertEquals(bolus, i(c, "bolus_insulin_id"));
        assertEquals(2f, f(c, "korrektur_insulin_wert"), 0);
        assertEquals(korrektur, i(c, "korrektur_insulin_id"));
        assertEquals(14f, f(c, "basal_insulin_wert"), 0);
        assertEquals(basal, i(c, "basal_insulin_id"));
        assertEquals(72, i(c, "puls"));
        assertEquals(80.5f, f(c, "gewicht_wert"), 0.001);
        assertEquals(45, i(c, "sporteinheit_minuten"));
        assertEquals(sport, i(c, "sporteinheit_sportart_id"));
        assertEquals(135, i(c, "blutdruck_systolisch"));
        assertEquals(85, i(c, "blutdruck_diastolisch"));
        assertEquals(Kennzeichnung.convertPersistenceStringToSelectedIds(
                c.getString(c.getColumnIndex("kennzeichnungen"))).iterator().next().longValue(), kz);
        assertEquals("nach dem Sport", c.getString(c.getColumnIndex("notizen")));
        assertEquals(1, i(c, "medication_count"));
        long id = i(c, "_id");
        c.close();
        Cursor me = query(MedikamentEinnahme.CONTENT_URI, "fk_eintrag=?", new String[]{"" + id});
        me.moveToFirst();
        assertEquals(medikament, i(me, "fk_medikament"));
        assertEquals(1f, f(me, "menge"), 0);
        me.close();

        List<String> diary = diaryTexts(main);
        assertTrue(diary.toString(), diary.contains("123"));
        assertTrue(diary.toString(), diary.contains("4,5"));
        assertTrue(diary.toString(), diary.contains("6,5"));
        assertTrue(diary.toString(), diary.contains("135 / 85"));
    }

    @Test
    public void tappingADiaryRowEditsThatEntryAndDeleteRemovesIt() {
        long day = 24 * 3600 * 1000L;
        long older = entry(System.currentTimeMillis() - 2 * day, "blutzucker_wert", 150f, "blutzucker_einheit", 0);
        long newer = entry(System.currentTimeMillis(), "blutzucker_wert", 111f, "blutzucker_einheit", 0);
        MainActivity main = startMain();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        assertEquals(4, list.getAdapter().getCount());            // a header for each day
        list.performItemClick(null, 3, 0);                        // the older day's entry

        EintragActivity e = startEintrag(main);
        assertEquals("Eintrag bearbeiten", e.getTitle().toString());
        assertEquals("150", ((EditText) rowView(e, "Blutzucker").findViewById(R.id.edittext)).getText().toString());
        type(e, "Blutzucker", "\u232b\u232b\u232b98");
        shadowOf(e).clickMenuItem(R.id.action_save);
        assertTrue(e.isFinishing());
        Cursor c = query(Eintrag.CONTENT_URI, null, null);
        assertEquals(2, c.getCount());
        c.close();
        c = query(Eintrag.CONTENT_URI, "_id=?", new String[]{"" + older});
        c.moveToFirst();
        assertEquals(98f, f(c, "blutzucker_wert"), 0);
        c.close();
        assertTrue(diaryTexts(main).contains("98"));

        list.performItemClick(null, 3, 0);
        e = startEintrag(main);
        shadowOf(e).clickMenuItem(R.id.action_delete);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.loeschen_nachfrage), shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(e.isFinishing());
        assertEquals(0, query(Eintrag.CONTENT_URI, "_id=?", new String[]{"" + older}).getCount());
        List<String> diary = diaryTexts(main);
        assertTrue(diary.contains("111"));
        assertTrue(!diary.contains("98"));
        assertEquals(2, list.getAdapter().getCount());

        // an entry the server knows is only marked deleted, to be synced, and leaves the diary
        ContentValues synced = new ContentValues();
        synced.put("id_server", 77L);
        ctx.getContentResolver().update(Eintrag.CONTENT_URI, synced, "_id=?", new String[]{"" + newer});
        list.performItemClick(null, 1, 0);
        e = startEintrag(main);
        shadowOf(e).clickMenuItem(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        c = query(Eintrag.CONTENT_URI, "_id=?", new String[]{"" + newer});
        c.moveToFirst();
        assertTrue(!c.isNull(c.getColumnIndex("client_deleted_utc_millis")));
        assertEquals(1, i(c, "dirty"));
        c.close();
        diaryTexts(main);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_keine_eintraege).getVisibility());
    }

    @Test
    public void diaryOrderIsSetInSettingsStoredAndFollowedByTheDiary() {
        diaryOrderRows();
        SubscriptionStartTime.getInstance().set(ctx, System.currentTimeMillis() - 1000);   // paid (test only)
        SubscriptionEndTime.getInstance().set(ctx, System.currentTimeMillis() + 3600 * 1000L);
        PulsVerwalten.getInstance().set(ctx, true);
        entry(System.currentTimeMillis(), "blutzucker_wert", 123f, "blutzucker_einheit", 0,
                "mahlzeit_wert", 4.5f, "mahlzeit_einheit", 0, "puls", 72);
        MainActivity main = startMain();
        List<String> diary = diaryTexts(main);
        assertTrue(diary.toString(), diary.indexOf("123") < diary.indexOf("4,5"));
        assertTrue(diary.toString(), diary.indexOf("4,5") < diary.indexOf("72"));

        openSettingsItem(main, "Tagebuch-Reihenfolge");
        assertTrue(current(main) instanceof SettingsDiaryOrderFragment);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("subscription_dialog_fragment"));
        DragNDropListView order = (DragNDropListView) current(main).getView().findViewById(android.R.id.list);
        assertEquals("Blutzucker", ((TextView) order.getChildAt(0).findViewById(
                R.id.fragment_diary_order_dragndrop_listitem_name)).getText().toString());
        // long press on the meal row, drag it above blood sugar, drop
        touch(order, MotionEvent.ACTION_DOWN, order.getChildAt(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(order, MotionEvent.ACTION_MOVE, order.getChildAt(0));
        touch(order, MotionEvent.ACTION_UP, order.getChildAt(0));
        frames(main);
        // switch blood sugar, now second, off
        ((CheckBox) order.getChildAt(1).findViewById(R.id.fragment_diary_order_dragndrop_listitem_toggle)).performClick();

        Cursor c = query(DiaryOrder.CONTENT_URI, null, null);
        while (c.moveToNext()) {
            int type = (int) i(c, "type_as_int");
            assertEquals(type == 0 ? 1 : type == 1 ? 0 : type, i(c, "ordering"));
            assertEquals(type == 0 ? 0 : 1, i(c, "is_on"));
        }
        c.close();
        assertNotNull(DiaryOrderModifiedUTC.getInstance().get(ctx));

        openDrawerItem(main, 0);
        diary = diaryTexts(main);
        assertTrue(diary.toString(), diary.indexOf("4,5") < diary.indexOf("72"));
        assertTrue(diary.toString(), !diary.contains("123"));
    }

    @Test
    public void pullOnTheDiaryAsksForAnEntrySyncAndItsEndStopsTheRefresh() {
        MainActivity main = startMain();
        PullToRefreshLayout ptr = (PullToRefreshLayout) main.findViewById(R.id.ptr_layout);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        touch(ptr, MotionEvent.ACTION_DOWN, 10);
        touch(ptr, MotionEvent.ACTION_MOVE, 400);
        touch(ptr, MotionEvent.ACTION_UP, 400);
        assertTrue(ptr.isRefreshing());
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals("EINTRAEGE", sync.getStringExtra(SyncService.Extras.SYNC_TYPE));
        // the sync service's broadcast when it is done
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(SyncService.BROADCAST_SYNC_FINISHED));
        idle();
        assertTrue(!ptr.isRefreshing());
    }

    // ---------------------------------------------------------------------------------------
    // rules the entry and the diary rest on

    @Test
    public void emptyEntriesAndValuesOutsideTheLimitsGetTheCodesMessages() {
        PulsVerwalten.getInstance().set(ctx, true);
        GewichtVerwalten.getInstance().set(ctx, true);
        MainActivity main = startMain();
        EintragActivity e = openNew(main);
        shadowOf(e).clickMenuItem(R.id.action_save);
        assertEquals(ctx.getString(R.string.speichern_keinedaten),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(!e.isFinishing());

        type(e, "Blutzucker", "16005");          // capped at 1500 mg/dl, a fifth digit is refused
        assertEquals("Bitte einen Wert zwischen 0 und 1500 eingeben.", ShadowToast.getTextOfLatestToast());
        assertEquals("1500", text(e, "Blutzucker"));
        type(e, "Puls", "999");
        assertEquals("Bitte einen Wert zwischen 0 und 500 eingeben.", ShadowToast.getTextOfLatestToast());
        assertEquals("500", text(e, "Puls"));
        type(e, "Gewicht", "1234");              // three digits before the comma
        assertEquals("123", text(e, "Gewicht"));
        type(e, "Mahlzeit", "4,55");             // one decimal for BE
        assertEquals("4,5", text(e, "Mahlzeit"));
        rowView(e, "Puls").findViewById(R.id.img_delete).performClick();
        assertEquals("", text(e, "Puls"));
        shadowOf(e).clickMenuItem(R.id.action_save);
        assertTrue(e.isFinishing());
        Cursor c = query(Eintrag.CONTENT_URI, null, null);
        c.moveToFirst();
        assertEquals(1500f, f(c, "blutzucker_wert"), 0);
        assertEquals(123f, f(c, "gewicht_wert"), 0);
        assertEquals(4.5f, f(c, "mahlzeit_wert"), 0.001);
        assertTrue(c.isNull(c.getColumnIndex("puls")));
        c.close();
    }

    @Test
    public void pumpUsersEnterATemporaryBasalRateAndTheirPumpInsulin() {
        Therapieform.getInstance().set(ctx, Therapieform.Values.PUMPE);
        InsulinVerwalten.getInstance().set(ctx, true);
        long pumpe = insert(Insulin.CONTENT_URI, userDefinable("Fiasp", "insulin_typ", 0,
                "is_selected_bolus_insulin", 0, "is_selected_korrektur_insulin", 0,
                "is_selected_basal_insulin", 1, "is_selected_pumpen_insulin", 1));
        EintragActivity e = openNew(startMain());
        ViewGroup area = tap(e, "Temporäre Basalrate");
        spin(area, R.id.np_minuten, 17);              // 90 minutes
        spin(area, R.id.np_prozent, 30);              // 150 %
        assertEquals("1:30 h 150 %", text(e, "Temporäre Basalrate"));
        type(e, "Bolusinsulin", "3");
        try {
            rowView(e, "Basalinsulin");
            throw new IllegalStateException("pump users have no basal insulin row");
        } catch (AssertionError expected) {
        }
        shadowOf(e).clickMenuItem(R.id.action_save);
        Cursor c = query(Eintrag.CONTENT_URI, null, null);
        c.moveToFirst();
        assertEquals(90, i(c, "temp_basalrate_minuten"));
        assertEquals(150, i(c, "temp_basalrate_prozent"));
        assertEquals(pumpe, i(c, "bolus_insulin_id"));
        assertTrue(c.isNull(c.getColumnIndex("basal_insulin_wert")));
        c.close();
    }

    @Test
    public void valuesAreShownAndEditedInTheUsersUnits() {
        long id = entry(System.currentTimeMillis(), "blutzucker_wert", 180f, "blutzucker_einheit", 0,
                "mahlzeit_wert", 2f, "mahlzeit_einheit", 0, "gewicht_wert", 80f, "gewicht_einheit", 0);
        BlutzuckerEinheit.getInstance().set(ctx, 1);      // mmol/l
        MahlzeitEinheit.getInstance().set(ctx, 2);        // KH
        GewichtEinheit.getInstance().set(ctx, 1);         // lbs
        GewichtVerwalten.getInstance().set(ctx, true);
        MainActivity main = startMain();
        List<String> diary = diaryTexts(main);
        assertTrue(diary.toString(), diary.containsAll(Arrays.asList("10,0", "mmol/l", "24", "g KH", "176,4", "lbs")));

        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 1, 0);
        EintragActivity e = startEintrag(main);
        assertEquals("10,0", text(e, "Blutzucker"));
        assertEquals("24", text(e, "Mahlzeit"));
        assertEquals("176,4", text(e, "Gewicht"));
        type(e, "Blutzucker", "\u232b\u232b\u232b\u232b5,5");
        type(e, "Gewicht", "\u232b\u232b\u232b\u232b\u232b150");
        shadowOf(e).clickMenuItem(R.id.action_save);
        Cursor c = query(Eintrag.CONTENT_URI, "_id=?", new String[]{"" + id});
        c.moveToFirst();
        assertEquals(5.5f, f(c, "blutzucker_wert"), 0.001);
        assertEquals(1, i(c, "blutzucker_einheit"));
        assertEquals(150f, f(c, "gewicht_wert"), 0);
        assertEquals(1, i(c, "gewicht_einheit"));
        assertEquals(24f, f(c, "mahlzeit_wert"), 0.01);       // the whole row is written in the user's units
        assertEquals(2, i(c, "mahlzeit_einheit"));
        c.close();
        BlutzuckerEinheit.getInstance().set(ctx, 0);
        GewichtEinheit.getInstance().set(ctx, 0);
        openDrawerItem(main, 4);
        openDrawerItem(main, 0);
        diary = diaryTexts(main);
        assertTrue(diary.toString(), diary.containsAll(Arrays.asList("99", "mg/dl", "68,0", "kg")));
    }

    @Test
    public void withoutSubscriptionTheDiaryKeepsItsDefaultOrderAndTheOrderScreenOffersTheSubscription() {
        diaryOrderRows();
        ContentValues off = new ContentValues();
        off.put("is_on", 0);
        ctx.getContentResolver().update(DiaryOrder.CONTENT_URI, off, "type_as_int=0", null);
        entry(System.currentTimeMillis(), "blutzucker_wert", 123f, "blutzucker_einheit", 0,
                "mahlzeit_wert", 4.5f, "mahlzeit_einheit", 0);
        MainActivity main = startMain();
        List<String> diary = diaryTexts(main);
        assertTrue(diary.toString(), diary.indexOf("123") >= 0 && diary.indexOf("123") < diary.indexOf("4,5"));
        openSettingsItem(main, "Tagebuch-Reihenfolge");
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("subscription_dialog_fragment"));
    }

    @Test
    public void dataProviderServesTablesViewsAndRowUris() {
        ContentResolver cr = ctx.getContentResolver();
        long day = 24 * 3600 * 1000L;
        long now = System.currentTimeMillis();
        long a = entry(now - 2 * day, "puls", 60);
        long b = entry(now - day, "puls", 70);
        long c3 = entry(now, "puls", 80);
        Uri uri = ContentUris.withAppendedId(Eintrag.CONTENT_URI, b);
        assertEquals(Eintrag.CONTENT_ITEM_TYPE, cr.getType(uri));
        Cursor c = cr.query(uri, null, "puls=?", new String[]{"60"}, null);   // the id wins over the selection
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(70, i(c, "puls"));
        c.close();
        for (Runnable refused : new Runnable[]{
                () -> cr.query(ContentUris.withAppendedId(ViewTagebuch.CONTENT_URI, b), null, null, null, null),
                () -> cr.delete(uri, null, null),
                () -> cr.insert(uri, new ContentValues()),
                () -> cr.update(uri, new ContentValues(), null, null),
                () -> cr.query(Uri.parse("content://" + DataProvider.AUTHORITY + "/nix"), null, null, null, null)}) {
            try {
                refused.run();
                throw new IllegalStateException("accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
        // the diary view: newest first, LIMIT and OFFSET from the URI, the local day
        c = cr.query(ViewTagebuch.CONTENT_URI.buildUpon().appendQueryParameter("LIMIT", "2").build(), null, null, null, null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(c3, i(c, "_id"));
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(now)),
                c.getString(c.getColumnIndex("tag")));
        c.close();
        c = cr.query(ViewTagebuch.CONTENT_URI.buildUpon().appendQueryParameter("LIMIT", "2")
                .appendQueryParameter("OFFSET", "2").build(), null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(a, i(c, "_id"));
        c.close();
        // medication_count counts the intakes of active medications only
        long active = insert(Medikament.CONTENT_URI, userDefinable("A", "is_active", 1, "is_selected", 1, "typ", 0));
        long inactive = insert(Medikament.CONTENT_URI, userDefinable("B", "is_active", 0, "is_selected", 1, "typ", 0));
        for (long med : new long[]{active, inactive}) {
            ContentValues cv = new ContentValues();
            cv.put("fk_eintrag", a);
            cv.put("fk_medikament", med);
            cv.put("menge", 1f);
            insert(MedikamentEinnahme.CONTENT_URI, cv);
        }
        c = cr.query(ViewTagebuch.CONTENT_URI, null, "_id=?", new String[]{"" + a}, null);
        c.moveToFirst();
        assertEquals(1, i(c, "medication_count"));
        c.close();
    }

    // ---------------------------------------------------------------------------------------
    // helpers

    private MainActivity startMain() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    private static void openDrawerItem(MainActivity main, int position) {
        shadowOf(main).clickMenuItem(android.R.id.home);
        frames(main);
        ((ListView) main.findViewById(R.id.list_menu)).performItemClick(null, position, position);
        frames(main);
    }

    /** Opens the settings from the drawer and taps the item with the given text. */
    private static void openSettingsItem(MainActivity main, String text) {
        openDrawerItem(main, 4);
        ListView list = (ListView) current(main).getView().findViewById(android.R.id.list);
        for (int k = 0; k < list.getAdapter().getCount(); k++) {
            List<TextView> texts = new ArrayList<>();
            collect(list.getAdapter().getView(k, null, list), TextView.class, texts);
            if (!texts.isEmpty() && texts.get(0).getText().toString().equals(text)) {
                list.performItemClick(null, k, k);
                frames(main);
                return;
            }
        }
        throw new AssertionError("no settings item " + text);
    }

    private static void touch(View v, int action, View at) {
        touch(v, action, at.getTop() + at.getHeight() / 2);
    }

    private static void touch(View v, int action, int y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(t, t, action, 20, y, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private EintragActivity openNew(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_add);
        return startEintrag(main);
    }

    private EintragActivity startEintrag(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(EintragActivity.class.getName(), intent.getComponent().getClassName());
        EintragActivity e = Robolectric.buildActivity(EintragActivity.class, intent).setup().get();
        idle();
        return e;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static String text(Activity e, String label) {
        return ((EditText) rowView(e, label).findViewById(R.id.edittext)).getText().toString();
    }

    /** Lets the screen draw for a second, so that animations (drawer, value areas) run. */
    private static void frames(Activity a) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int k = 0; k < 40; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    /** The value row with the given label (the marks row has its own layout). */
    private static View rowView(Activity e, String label) {
        ViewGroup list = (ViewGroup) e.findViewById(R.id.area_messwert_items);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            Object m = row.findViewById(R.id.edittext) == null ? null : row.findViewById(R.id.edittext).getTag();
            if (m instanceof AbstractMesswert ? label.equals(((AbstractMesswert) m).getLabel())
                    : label.equals("Kennzeichnung") && row.findViewById(R.id.messwert_anzeige_kennzeichnungen_row) != null) {
                return row;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static void tapRow(Activity e, String label) {
        View area = rowView(e, label).findViewById(R.id.show_messwert_on_intercept_area);
        area.performClick();
        idle();
    }

    /** Taps a row and returns the input area it opens. */
    private static ViewGroup tap(Activity e, String label) {
        if (label.equals("Kennzeichnung")) {
            View edit = rowView(e, label).findViewById(R.id.edittext);
            long t = android.os.SystemClock.uptimeMillis();
            edit.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
            edit.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
            idle();
        } else {
            tapRow(e, label);
        }
        return (ViewGroup) e.findViewById(R.id.area_keyboard);
    }

    /** Taps a row and types the text on its number pad. */
    private static void type(Activity e, String label, String text) {
        KeyboardView kv = (KeyboardView) tap(e, label).getChildAt(0);
        for (char ch : text.toCharArray()) {
            Keyboard.Key key = null;
            for (Keyboard.Key k : kv.getKeyboard().getKeys()) {
                if (k.label != null && k.label.toString().equals("" + ch)) {
                    key = k;
                }
            }
            assertNotNull("no key " + ch, key);
            ReflectionHelpers.<KeyboardView.OnKeyboardActionListener>getField(kv, "mKeyboardActionListener")
                    .onKey(key.codes[0], key.codes);
        }
    }

    private static <T> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** Turns a picker to a value as a fling does (the change listener hears it). */
    private static void spin(View area, int pickerId, int value) {
        NumberPicker np = area.findViewById(pickerId);
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, np, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    /** Texts of the diary list's rows as laid out. */
    private static List<String> diaryTexts(MainActivity main) {
        idle();
        ListView list = (ListView) main.findViewById(android.R.id.list);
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

    /** An entry as the entry screen or the sync writes it. */
    private long entry(long datum, Object... pairs) {
        ContentValues cv = new ContentValues();
        cv.put("datum", datum);
        cv.put("zeitzone", "Europe/Berlin");
        cv.put("client_modified_utc_millis", datum);
        cv.put("dirty", 1);
        cv.put("dirty_and_sync_in_progress", 0);
        for (int k = 0; k < pairs.length; k += 2) {
            if (pairs[k + 1] instanceof Float) {
                cv.put((String) pairs[k], (Float) pairs[k + 1]);
            } else {
                cv.put((String) pairs[k], (Integer) pairs[k + 1]);
            }
        }
        return insert(Eintrag.CONTENT_URI, cv);
    }

    /** The diary order rows as the settings sync stores them: every type on, in enum order. */
    private void diaryOrderRows() {
        for (DiaryOrderEnum type : DiaryOrderEnum.values()) {
            ContentValues cv = new ContentValues();
            cv.put("type_as_int", type.getPersistValue());
            cv.put("ordering", type.getPersistValue());
            cv.put("is_on", 1);
            insert(DiaryOrder.CONTENT_URI, cv);
        }
    }

    private ContentValues userDefinable(String name, Object... pairs) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("is_user_defined", 0);
        cv.put("client_modified_utc_millis", 1L);
        cv.put("dirty", 0);
        cv.put("dirty_and_sync_in_progress", 0);
        for (int k = 0; k < pairs.length; k += 2) {
            cv.put((String) pairs[k], (Integer) pairs[k + 1]);
        }
        return cv;
    }

    private long insert(android.net.Uri uri, ContentValues cv) {
        return Long.parseLong(ctx.getContentResolver().insert(uri, cv).getLastPathSegment());
    }

    private Cursor query(android.net.Uri uri, String where, String[] args) {
        return ctx.getContentResolver().query(uri, null, where, args, null);
    }

    private static float f(Cursor c, String col) {
        return c.getFloat(c.getColumnIndex(col));
    }

    private static long i(Cursor c, String col) {
        return c.getLong(c.getColumnIndex(col));
    }
}
