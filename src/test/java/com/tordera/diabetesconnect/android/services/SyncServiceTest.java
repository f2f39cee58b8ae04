/*
 * Robolectric tests of syncing diary entries, lists and settings through SyncService, normally
 * against a StubServer on port 8080. Rows are written through the ContentResolver with the dirty
 * markers the activities set. A sync is then started the way the app starts it: by the repeating
 * alarm, by startExplicit, by pull-to-refresh, by a settings screen, or by a locale change. The
 * service is run by hand on the test thread with runSync. Results are checked as server ids, the
 * stored last-sync time, what the server holds, or what a cleared second install downloads. The
 * helpers simulate logging out, logging in and a new install, and expect register or keepLogin to
 * have run before any sync.
 */
package com.tordera.diabetesconnect.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.tordera.diabetesconnect.android.TestAccount;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.activities.IntroActivity;
import com.tordera.diabetesconnect.android.activities.MainActivity;
import com.tordera.diabetesconnect.android.activities.NeueingabeZugangsdatenActivity;
import com.tordera.diabetesconnect.android.communication.*;
import com.tordera.diabetesconnect.android.preferences.*;
import com.tordera.diabetesconnect.android.provider.*;
import com.tordera.diabetesconnect.android.receiver.ConfigChangedReceiver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;
import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

/** Sync with the server stand-in (issue 5), run through SyncService as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    /**
     * One password for register, keepLogin and LoginLogic, so every later login matches the
     * registered account.
     */
    private static final String PASSWORD = "geheim123";
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(8080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void entryAndListsMadeOnOneInstallAppearOnASecondInstallAndADeletionFollows() throws Exception {
        register("eins@example.org");
        // Catalog rows go in as user-definable, so they are marked with the user-definable variant
        // of the dirty properties.
        long insulin = insert(Insulin.CONTENT_URI, true, "name", "Humalog", "insulin_typ", 0,
                "is_selected_basal_insulin", 0, "is_selected_bolus_insulin", 1, "is_selected_korrektur_insulin", 0,
                "is_selected_pumpen_insulin", 0);
        long medikament = insert(Medikament.CONTENT_URI, true, "name", "Metformin", "is_active", 1,
                "is_selected", 1, "typ", 0);
        long sportart = insert(Sportart.CONTENT_URI, true, "name", "Radfahren", "is_selected", 1);
        // The profile is built by hand because it needs all 24 hour columns, each set here to
        // "0.5", before it is marked dirty and inserted.
        ContentValues basal = values("name", "Nacht", "insulinmenge", 12.0);
        for (int h = 0; h < 24; h++) {
            basal.put(Basalprofil.getHourColumn(h), "0.5");
        }
        AbstractSyncableEntity.setDirtyPropertiesOnCreateLocal(basal);
        app.getContentResolver().insert(Basalprofil.CONTENT_URI, basal);
        // A notification row with plain syncable dirty marks; the second install later finds it by
        // its text.
        insert(Notification.CONTENT_URI, false, "notification_text", "Blutzucker messen", "type", 0,
                "time", 28800000L, "timezone", "Europe/Berlin", "interval", 0, "weekday", 0, "day_of_month", 0,
                "notificationUniqueIdentifier", "n-1");
        // A setting value of 1 that must survive the trip to the server and back to the second
        // install.
        GewichtEinheit.getInstance().set(app, 1);

        SyncService.startService(app); // as the diary does: the repeating alarm, first due at once
        // Runs the intent saved in the alarm's PendingIntent, which is the first sync an install
        // performs.
        runSync(alarmIntent());
        assertTrue(SyncService.isStarted()); // the alarm stays registered after the service ran
        assertNotNull(idServer(Insulin.CONTENT_URI, insulin)); // the server's id is kept for the local row
        // After the sync, no insulin row is still dirty or waiting on a sync in progress.
        assertEquals(0, AbstractSyncableEntity.getCountDirtyOrDirtyAndSyncInProgress(app, Insulin.CONTENT_URI));
        // Kept so the explicit entry sync below can be shown to move the last-sync time forward.
        Long lastSyncAfterFirst = LastSyncGetEintraege.getInstance().get(app);
        assertNotNull(lastSyncAfterFirst);

        // This Kennzeichnung row exists only after the first sync; idOf fails the test if it is
        // missing.
        long kennzeichnung = idOf(Kennzeichnung.CONTENT_URI, "typ=3");
        // The entry points at local row ids. The second install has different ids, so the checks
        // below compare names instead.
        long eintrag = entry("blutzucker_einheit", 0, "blutzucker_wert", 123.0, "bolus_insulin_id", insulin,
                "bolus_insulin_wert", 4.5, "sporteinheit_minuten", 30, "sporteinheit_sportart_id", sportart,
                "notizen", "nach dem Essen",
                "kennzeichnungen", Kennzeichnung.convertSelectedIdsToPersistenceString(Arrays.asList(kennzeichnung)));
        app.getContentResolver().insert(MedikamentEinnahme.CONTENT_URI,
                values("fk_eintrag", eintrag, "fk_medikament", medikament, "menge", 2.0));
        sync(SyncService.SyncType.EINTRAEGE); // as EintragActivity does after saving
        // Strictly greater, so the explicit sync must have run a fetch and stored a new time.
        assertTrue(LastSyncGetEintraege.getInstance().get(app) > lastSyncAfterFirst);

        secondInstall("eins@example.org");
        try (Cursor c = query(Eintrag.CONTENT_URI, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(123.0, c.getDouble(c.getColumnIndex("blutzucker_wert")), 0.001);
            assertEquals(4.5, c.getDouble(c.getColumnIndex("bolus_insulin_wert")), 0.001);
            // The foreign key is resolved to a name because local ids on the new install need not
            // match the first install's.
            assertEquals("Humalog", nameOf(Insulin.CONTENT_URI, c.getLong(c.getColumnIndex("bolus_insulin_id"))));
            assertEquals(30, c.getInt(c.getColumnIndex("sporteinheit_minuten")));
            assertEquals("Radfahren", nameOf(Sportart.CONTENT_URI,
                    c.getLong(c.getColumnIndex("sporteinheit_sportart_id"))));
            assertEquals("nach dem Essen", c.getString(c.getColumnIndex("notizen")));
            assertEquals(Kennzeichnung.convertSelectedIdsToPersistenceString(Arrays.asList(
                    idOf(Kennzeichnung.CONTENT_URI, "typ=3"))), c.getString(c.getColumnIndex("kennzeichnungen")));
            // Remembers the entry's id on the second install for the intake query and the deletion
            // below.
            eintrag = c.getLong(c.getColumnIndex("_id"));
        }
        try (Cursor c = query(MedikamentEinnahme.CONTENT_URI, "fk_eintrag=" + eintrag)) {
            assertTrue(c.moveToFirst());
            assertEquals(2.0, c.getDouble(c.getColumnIndex("menge")), 0.001);
            assertEquals("Metformin", nameOf(Medikament.CONTENT_URI, c.getLong(c.getColumnIndex("fk_medikament"))));
        }
        try (Cursor c = query(Basalprofil.CONTENT_URI, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Nacht", c.getString(c.getColumnIndex("name")));
            // Hour 23 is the last of the 24 columns filled in above.
            assertEquals("0.5", Basalprofil.CursorUtil.getWert(c, 23).toPlainString());
        }
        assertEquals(1, query(Notification.CONTENT_URI, "notification_text='Blutzucker messen'").getCount());
        assertEquals(Integer.valueOf(1), GewichtEinheit.getInstance().get(app));

        ContentValues deleted = new ContentValues(); // deleted on the second install as EintragActivity does
        AbstractSyncableEntity.setDirtyPropertiesOnDeleteLocal(deleted, false);
        app.getContentResolver().update(Eintrag.CONTENT_URI, deleted, "_id=" + eintrag, null);
        sync(SyncService.SyncType.EINTRAEGE);
        // After the sync, the locally deleted row no longer appears in the entry query.
        assertEquals(0, query(Eintrag.CONTENT_URI, null).getCount());

        secondInstall("eins@example.org");
        // A third clean install gets no entry back, so the deletion reached the server; the
        // insulin catalog row remains.
        assertEquals(0, query(Eintrag.CONTENT_URI, null).getCount());
        assertEquals(1, query(Insulin.CONTENT_URI, "name='Humalog'").getCount());
    }

    @Test
    public void afterLoggingInOnANewInstallTheDiaryShowsTheAccountsServerData() throws Exception {
        register("zwei@example.org");
        entry("blutzucker_einheit", 0, "blutzucker_wert", 145.0);
        sync(SyncService.SyncType.EINTRAEGE);
        // The entry is on the server before the local database and preferences are wiped.
        logOut();

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.btn_einloggen).performClick();
        ShadowLooper.idleMainLooper();
        // The login form is the fragment that the button put into R.id.content.
        View login = intro.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        ((EditText) login.findViewById(R.id.edit_text_username)).setText("zwei@example.org");
        ((EditText) login.findViewById(R.id.edit_text_password)).setText(PASSWORD);
        shadowOf(intro).clickMenuItem(R.id.action_save);
        Intent next = null;
        // Polls for up to 20 seconds, idling the main looper every 20 ms. If nothing starts in
        // time, next stays null and the assertion below fails on it.
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20); // login, account and initial sync run as AsyncTasks against the stand-in
            ShadowLooper.idleMainLooper();
            next = shadowOf(intro).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The diary is started with the exact intent the login produced.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // Gathers every text in the diary list, so the synced value 145 can be searched for as
        // plain text.
        String diary = texts(main.findViewById(android.R.id.list));
        assertTrue(diary, diary.contains("145"));
    }

    @Test
    public void pullToRefreshInTheDiaryStartsASyncAndEndsWhenItEnds() throws Exception {
        register("drei@example.org");
        loginComplete();
        long eintrag = entry("puls", 72);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The empty loop drains the services queued while the diary started, so the next started
        // service is the pull's sync.
        while (shadowOf(app).getNextStartedService() != null) {
            // the syncs the start asked for
        }
        PullToRefreshLayout ptr = (PullToRefreshLayout) main.findViewById(R.id.ptr_layout);
        long t = SystemClock.uptimeMillis();
        // Down at y=100, move to y=500, up at y=500: a 400-pixel pull over 100 ms, long enough to
        // trigger a refresh.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 500, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 500, 0));
        assertTrue(ptr.isRefreshing());

        // Running the service started by the pull must end the refreshing state.
        runSync(shadowOf(app).getNextStartedService());
        assertFalse(ptr.isRefreshing());
        assertNotNull(idServer(Eintrag.CONTENT_URI, eintrag));
    }

    @Test
    public void a401AsksForTheCredentialsAgainAndAnUnreachableServerLeavesTheDataAsItIs() throws Exception {
        register("vier@example.org");
        // A wrong stored password makes the server refuse the next request.
        Password.getInstance().set(app, "falsch"); // as MainActivity's "Set wrong password"
        long eintrag = entry("puls", 80);
        sync(SyncService.SyncType.FULL);
        Intent started = shadowOf(app).getNextStartedActivity();
        // The refused sync opens the screen for entering credentials again.
        assertEquals(NeueingabeZugangsdatenActivity.class.getName(), started.getComponent().getClassName());
        // Nothing was uploaded, so the entry still has no server id.
        assertNull(idServer(Eintrag.CONTENT_URI, eintrag));

        NeueingabeZugangsdatenActivity neu = Robolectric.buildActivity(NeueingabeZugangsdatenActivity.class, started)
                .setup().get();
        ((EditText) neu.findViewById(R.id.edit_text_password)).setText(PASSWORD);
        shadowOf(neu).clickMenuItem(R.id.action_save);
        // Saving the correct password closes the screen.
        assertTrue(neu.isFinishing());
        sync(SyncService.SyncType.EINTRAEGE);
        assertNotNull(idServer(Eintrag.CONTENT_URI, eintrag));
        Long lastSync = LastSyncGetEintraege.getInstance().get(app);

        server.stop();
        long offline = entry("puls", 90);
        sync(SyncService.SyncType.EINTRAEGE);
        // An unreachable server must not ask for credentials again.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(idServer(Eintrag.CONTENT_URI, offline));
        // The failed sync kept the pending entry and deleted nothing.
        assertEquals(2, query(Eintrag.CONTENT_URI, null).getCount());
        // The last-sync time is unchanged because no fetch succeeded.
        assertEquals(lastSync, LastSyncGetEintraege.getInstance().get(app));

        server = StubServer.start(8080); // reachable again (a new stand-in: the account registered anew)
        register("vier@example.org");
        sync(SyncService.SyncType.EINTRAEGE);
        // Once the server is back, the entry left pending offline is uploaded.
        assertNotNull(idServer(Eintrag.CONTENT_URI, offline));
    }

    @Test
    public void aSettingChangedInTheAppReachesTheServerAndIsReadBack() throws Exception {
        register("fuenf@example.org");
        loginComplete();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.list_menu)).performItemClick(null, 4, 0); // Einstellungen
        ShadowLooper.idleMainLooper();
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 3, 0); // Werte
        ShadowLooper.idleMainLooper();
        // Chooses the lbs unit, and leaving the screen triggers a settings sync.
        main.findViewById(R.id.btn_lbs).performClick();
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        Intent sync = null;
        // Several services may be queued; only the last one is the settings sync.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            sync = i; // the last one: EinstellungenFragment resumed
        }
        assertEquals("EINSTELLUNGEN", sync.getStringExtra(SyncService.Extras.SYNC_TYPE));
        runSync(sync);

        logOut();
        // Logs in again without the UI, using device id 0.
        keepLogin("fuenf@example.org", 0);
        assertEquals(Integer.valueOf(200), new GetEinstellungenLogic(app).run().getStatus());
        // logOut cleared the preferences, so the 1 was written back by GetEinstellungenLogic from
        // the server's copy.
        assertEquals(Integer.valueOf(1), GewichtEinheit.getInstance().get(app));
    }

    @Test
    public void aStoredLastSyncFetchesOnlyNewerChangesAndALocaleChangeFetchesTheNamedListsAgain() throws Exception {
        register("sieben@example.org");
        long insulin = insert(Insulin.CONTENT_URI, true, "name", "Lantus", "insulin_typ", 1,
                "is_selected_basal_insulin", 1, "is_selected_bolus_insulin", 0, "is_selected_korrektur_insulin", 0,
                "is_selected_pumpen_insulin", 0);
        long eintrag = entry("puls", 60);
        sync(SyncService.SyncType.FULL);
        // changed behind the sync's back (not dirty): only a fetch without lastSync brings the server's values back
        app.getContentResolver().update(Insulin.CONTENT_URI, values("name", "x"), "_id=" + insulin, null);
        app.getContentResolver().update(Eintrag.CONTENT_URI, values("puls", 99), "_id=" + eintrag, null);
        // A second full sync runs with a stored last-sync time, so the server sends nothing older
        // and "x" stays.
        sync(SyncService.SyncType.FULL);
        assertEquals("x", nameOf(Insulin.CONTENT_URI, insulin));

        // Handing the receiver a locale change must queue a sync service.
        new ConfigChangedReceiver().onReceive(app, new Intent(Intent.ACTION_LOCALE_CHANGED));
        runSync(shadowOf(app).getNextStartedService());
        // After that sync the locale-changed flag is reset.
        assertFalse(HasLocaleChanged.getInstance().get(app));
        // The named lists were fetched again in full, which restored the server's name.
        assertEquals("Lantus", nameOf(Insulin.CONTENT_URI, insulin));
        assertEquals(1, query(Eintrag.CONTENT_URI, "puls=99").getCount()); // entries keep their lastSync
    }

    @Test
    public void a500WithAnErrorResponseIsReadAndLeavesPendingChangesAndLastSync() throws Exception {
        // Frees port 8080 so a plain HttpServer can take its place.
        server.stop();
        byte[] error = "{\"errorMessage\":\"Wartungsarbeiten\",\"mapErrors\":{\"isMaintenance\":\"true\"}}"
                .getBytes(StandardCharsets.UTF_8);
        // Every path on the loopback port answers 500 with the same JSON error body.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        failing.createContext("/", ex -> {
            // The request body is read completely before the response is sent.
            ex.getRequestBody().readAllBytes();
            // The exact byte length is given, so the response has a fixed length.
            ex.sendResponseHeaders(500, error.length);
            ex.getResponseBody().write(error);
            ex.close();
        });
        failing.start();
        try {
            // No account can be registered on this server, so credentials and device id 8 are
            // stored directly.
            keepLogin("acht@example.org", 8);
            // A known last-sync value; it must still be 42 after the failing sync.
            LastSyncGetEintraege.getInstance().set(app, 42L);
            // Inserted as already synced: server id 5 and not dirty, so the deletion below becomes
            // a pending upload.
            Uri synced = app.getContentResolver().insert(Eintrag.CONTENT_URI, values("datum", 1L, "zeitzone",
                    "Europe/Berlin", "puls", 70, "id_server", 5L, "revision", 0, "client_modified_utc_millis", 1L,
                    "dirty", 0, "dirty_and_sync_in_progress", 0));
            long eintrag = Long.parseLong(synced.getLastPathSegment());
            ContentValues deleted = new ContentValues(); // a synced entry, deleted as EintragActivity does
            AbstractSyncableEntity.setDirtyPropertiesOnDeleteLocal(deleted, false);
            app.getContentResolver().update(Eintrag.CONTENT_URI, deleted, "_id=" + eintrag, null);

            sync(SyncService.SyncType.EINTRAEGE);
            // Both logics are run directly so their parsed error responses can be inspected.
            GetEintraegeResponse get = new GetEintraegeLogic(app).run();
            PostEintraegeResponse post = new PostEintraegeLogic(app).run();
            assertEquals(Integer.valueOf(500), get.getStatus());
            assertEquals("Wartungsarbeiten", post.getErrorMessage());
            assertEquals("true", get.getMapErrors().get("isMaintenance"));
            assertEquals(Long.valueOf(42L), LastSyncGetEintraege.getInstance().get(app));
            // The deletion is still pending, not applied, after the 500.
            assertEquals(1, query(Eintrag.CONTENT_URI, "client_deleted_utc_millis IS NOT NULL").getCount());
            assertNull(shadowOf(app).getNextStartedActivity());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // checkErrors returns false and shows the server's errorMessage in an alert on the
            // given activity.
            assertFalse(AbstractResponse.checkErrors(post, activity, true, null));
            assertEquals("Wartungsarbeiten", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        } finally {
            // Stops with no delay, so the port is free for the next test's StubServer.
            failing.stop(0);
        }
    }

    @Test
    public void decimalValuesReachTheServerAsEntered() throws Exception {
        register("neun@example.org");
        long insulin = insert(Insulin.CONTENT_URI, true, "name", "Humalog", "insulin_typ", 0,
                "is_selected_basal_insulin", 0, "is_selected_bolus_insulin", 1, "is_selected_korrektur_insulin", 0,
                "is_selected_pumpen_insulin", 0);
        long medikament = insert(Medikament.CONTENT_URI, true, "name", "Metformin", "is_active", 1,
                "is_selected", 1, "typ", 0);
        // Floats are stored on purpose. Widened to double, 0.1f is 0.10000000149011612, so the
        // checks below show the upload keeps the digits as entered.
        long eintrag = entry("blutzucker_einheit", 1, "blutzucker_wert", 5.1f, "bolus_insulin_id", insulin,
                "bolus_insulin_wert", 0.1f);
        app.getContentResolver().insert(MedikamentEinnahme.CONTENT_URI,
                values("fk_eintrag", eintrag, "fk_medikament", medikament, "menge", 0.1f));
        sync(SyncService.SyncType.EINTRAEGE);

        // Reads the account's entries straight from the server and takes the first one.
        JsonNode onServer = TestAccount.fromServer("eintraege", "neun@example.org", PASSWORD).get("list").get(0);
        assertEquals("5.1", onServer.at("/fkBlutzucker/wert").asText());
        assertEquals("0.1", onServer.at("/fkBolusInsulinEinnahme/menge").asText());
        assertEquals("0.1", onServer.at("/listMedikamentEinnahmen/0/menge").asText());
    }

    @Test
    public void anIncomingEntryOlderThanTheLocalOneLeavesItsMedicationIntakesAsTheyAre() throws Exception {
        register("zehn@example.org");
        long medikament = insert(Medikament.CONTENT_URI, true, "name", "Metformin", "is_active", 1,
                "is_selected", 1, "typ", 0);
        long eintrag = entry("puls", 70);
        app.getContentResolver().insert(MedikamentEinnahme.CONTENT_URI,
                values("fk_eintrag", eintrag, "fk_medikament", medikament, "menge", 2.0f));
        sync(SyncService.SyncType.EINTRAEGE);
        // newer than the server's copy, but not dirty; a fetch without lastSync sends the server's copy again
        app.getContentResolver().update(Eintrag.CONTENT_URI,
                values("client_modified_utc_millis", System.currentTimeMillis() + 60000), "_id=" + eintrag, null);
        // Clearing the last-sync time makes the next fetch resend the server's copy of every
        // entry.
        LastSyncGetEintraege.getInstance().clear(app);
        sync(SyncService.SyncType.EINTRAEGE);
        // The older incoming copy must not touch the entry's one medication intake.
        assertEquals(1, query(MedikamentEinnahme.CONTENT_URI, "fk_eintrag=" + eintrag).getCount());
    }

    // --- helpers

    private void register(String username) throws Exception {
        TestAccount.register(app, username, PASSWORD);
    }

    /**
     * Stores the credentials and device id without any server call; the next sync uses them.
     */
    private void keepLogin(String username, long deviceId) {
        DiabetesConnectDeviceId.getInstance().set(app, deviceId);
        Username.getInstance().set(app, username);
        Password.getInstance().set(app, PASSWORD);
    }

    /** Cleared as log-out (NeueingabeZugangsdatenActivity) does. */
    private void logOut() {
        SyncService.stopService(app);
        // clear() must report success, otherwise the simulated log-out fails the test.
        assertTrue(new DatabaseHelper(app).clear());
        AbstractPreference.clearAll(app);
    }

    /** Marks registration and wizard done, as the login does after its first sync. */
    private void loginComplete() {
        // Writes both flags directly under their preference keys; commit() is synchronous, so the
        // values are set before the next line.
        AbstractPreference.getSharedPreferences(app).edit().putBoolean("isRegistrationComplete", true)
                .putBoolean("isWizardComplete", true).commit();
    }

    /** A new install of the same account: cleared as log-out does, logged in (LoginLogic), then the first sync. */
    private void secondInstall(String username) throws Exception {
        logOut();
        // LoginLogic runs against the server and returns the device id stored for the new install.
        keepLogin(username, new LoginLogic(app, username, PASSWORD).run().getVoDevice().getDeviceId());
        SyncService.startService(app);
        // Runs the alarm's sync, as after the first login.
        runSync(alarmIntent());
    }

    /** The intent of the repeating sync alarm SyncService.startService set. */
    private Intent alarmIntent() {
        // Takes the PendingIntent of the next scheduled alarm and returns the intent saved in it;
        // this throws if no alarm is scheduled.
        return shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation)
                .getSavedIntent();
    }

    /**
     * Runs whichever service is queued first, so any service queued earlier must be drained before
     * calling this.
     */
    private void sync(SyncService.SyncType type) {
        SyncService.startExplicit(app, type);
        runSync(shadowOf(app).getNextStartedService());
    }

    /** Runs the SyncService for an intent the app built, as Android would. */
    private static void runSync(Intent intent) {
        // create() brings up the IntentService; onHandleIntent is then called directly, so the
        // whole sync runs synchronously on the test thread.
        SyncService service = Robolectric.buildIntentService(SyncService.class, intent).create().get();
        service.onHandleIntent(intent);
        // Delivers work the sync posted to the main thread, such as UI callbacks.
        ShadowLooper.idleMainLooper();
    }

    /** A new diary entry, marked as EintragActivity marks it. */
    private long entry(Object... keyValues) {
        // Adds the current time and a fixed time zone to every entry, then marks it dirty as newly
        // created.
        ContentValues cv = values(keyValues);
        cv.put("datum", System.currentTimeMillis());
        cv.put("zeitzone", "Europe/Berlin");
        AbstractSyncableEntity.setDirtyPropertiesOnCreateLocal(cv);
        return Long.parseLong(app.getContentResolver().insert(Eintrag.CONTENT_URI, cv).getLastPathSegment());
    }

    /**
     * The flag chooses which class's dirty marks are set, user-definable or plain syncable.
     */
    private long insert(Uri uri, boolean userDefinable, Object... keyValues) {
        ContentValues cv = values(keyValues);
        if (userDefinable) {
            AbstractSyncableUserDefinableEntity.setDirtyPropertiesOnCreateLocal(cv);
        } else {
            AbstractSyncableEntity.setDirtyPropertiesOnCreateLocal(cv);
        }
        return Long.parseLong(app.getContentResolver().insert(uri, cv).getLastPathSegment());
    }

    /**
     * Takes alternating key and value arguments; for example values("puls", 72) puts the Integer
     * 72 under "puls". An odd count throws an index error, and an unsupported type such as Boolean
     * fails the String cast.
     */
    private static ContentValues values(Object... keyValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            String k = (String) keyValues[i];
            if (v instanceof Integer) cv.put(k, (Integer) v);
            else if (v instanceof Long) cv.put(k, (Long) v);
            else if (v instanceof Double) cv.put(k, (Double) v);
            else if (v instanceof Float) cv.put(k, (Float) v);
            else cv.put(k, (String) v);
        }
        return cv;
    }

    /**
     * No projection or sort, so every column comes back in the provider's default order.
     */
    private Cursor query(Uri uri, String selection) {
        return app.getContentResolver().query(uri, null, selection, null, null);
    }

    /**
     * Returns the first matching row's _id and fails the test when nothing matches.
     */
    private long idOf(Uri uri, String selection) {
        try (Cursor c = query(uri, selection)) {
            assertTrue(c.moveToFirst());
            return c.getLong(c.getColumnIndex("_id"));
        }
    }

    /**
     * Null means the row has not been uploaded yet.
     */
    private Long idServer(Uri uri, long id) {
        try (Cursor c = query(uri, "_id=" + id)) {
            assertTrue(c.moveToFirst());
            return AbstractSyncableEntity.CursorUtil.getIdServer(c);
        }
    }

    private String nameOf(Uri uri, long id) {
        try (Cursor c = query(uri, "_id=" + id)) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndex("name"));
        }
    }

    /**
     * Walks the view tree depth first and ends each TextView's text with "|". Views that are
     * neither a TextView nor a ViewGroup contribute nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }
}
