/*
 * Drives the account screens under Robolectric against a StubServer on port 8080, which is started
 * before each test and stopped after it. Tests click views and menu items, then poll the main
 * looper until a dialog or a next activity shows, because the app's server work finishes
 * asynchronously. Each outcome is checked in three places: the server's account JSON, the
 * preference singletons or raw shared preferences, and row counts from the Kennzeichnung provider.
 * The fields server and app are set in startServer before any helper uses them. The static
 * DiabetesConnectApplication.killApplication flag is reset after each test.
 */
package com.tordera.diabetesconnect.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.tordera.diabetesconnect.android.AppLauncher;
import com.tordera.diabetesconnect.android.DiabetesConnectApplication;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.activities.MainActivity;
import com.tordera.diabetesconnect.android.activities.NeueingabeZugangsdatenActivity;
import com.tordera.diabetesconnect.android.activities.WizardActivity;
import com.tordera.diabetesconnect.android.communication.RegisterLogic;
import com.tordera.diabetesconnect.android.fragments.WizardPage5Fragment;
import com.tordera.diabetesconnect.android.preferences.AbstractPreference;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerEinheit;
import com.tordera.diabetesconnect.android.preferences.DiabetesConnectDeviceId;
import com.tordera.diabetesconnect.android.preferences.Geschlecht;
import com.tordera.diabetesconnect.android.preferences.IsRegistrationComplete;
import com.tordera.diabetesconnect.android.preferences.IsWizardComplete;
import com.tordera.diabetesconnect.android.preferences.Password;
import com.tordera.diabetesconnect.android.preferences.Therapieform;
import com.tordera.diabetesconnect.android.preferences.Username;
import com.tordera.diabetesconnect.android.provider.Kennzeichnung;
import com.tordera.diabetesconnect.android.services.SyncService;

import java.util.function.BooleanSupplier;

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

/** Issue 3: registration, login, forgotten password, setup wizard and re-entered credentials against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {

    /**
     * The username typed into every form and the key for server.getAccount, so fillRegister,
     * registerOnServer and signIn all act on the same account.
     */
    private static final String USER = "anna@example.org";
    /**
     * Passes the app's password policy; the error test uses "geheim" to fail that policy instead.
     */
    private static final String PW = "Geheim123";

    private StubServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(8080);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
        // The logout test leaves this static flag true; resetting it stops it carrying into later
        // tests in the same JVM.
        DiabetesConnectApplication.killApplication = false;
    }

    // --- 1. register

    @Test
    public void registerCreatesAccountStoresCredentialsAndStartsWizard() throws Exception {
        Activity intro = openIntro(R.id.btn_registrieren);
        fillRegister(intro, "Anna", PW);

        // save asserts that no dialog appeared, so reaching WizardActivity here means registration
        // succeeded on the server and in the app.
        assertEquals(WizardActivity.class.getName(), save(intro).getComponent().getClassName());
        assertEquals("Anna", server.getAccount(USER).get("vorname").asText());
        assertEquals(PW, Password.getInstance().get(app));
        assertEquals(USER, Username.getInstance().get(app));
        assertTrue(IsRegistrationComplete.getInstance().get(app));
        // Registration also fills the local Kennzeichnung table, which this test expects to hold
        // 30 rows.
        assertEquals(30, countRows(Kennzeichnung.CONTENT_URI));
    }

    @Test
    public void registerShowsErrorOfEmptyOrInvalidFieldAndTakenUsername() throws Exception {
        Activity intro = openIntro(R.id.btn_registrieren);
        // fillRegister rewrites all five fields each time, so every step starts from a full form
        // that differs in one value only.
        fillRegister(intro, "", PW);
        assertEquals(app.getString(R.string.registrierung_pflichtfeld_vorname), saveForError(intro));
        fillRegister(intro, "Anna", "geheim");
        assertEquals(app.getString(R.string.registration_password_policy), saveForError(intro));
        // Only the password fields change: "Geheim124" and "Geheim124x" differ, so the mismatch
        // message is expected rather than the policy message.
        type(intro, R.id.edit_text_password_repeat, "Geheim124");
        type(intro, R.id.edit_text_password, "Geheim124x");
        assertEquals(app.getString(R.string.registrierung_passwort_keine_uebereinstimmung), saveForError(intro));

        // Creating the same account directly makes the next, otherwise valid, form hit a username
        // that is already taken.
        registerOnServer();
        fillRegister(intro, "Anna", PW);
        // The app shows this server message as it is, not a string resource.
        assertEquals("Diese E-Mail-Adresse ist bereits registriert.", saveForError(intro));
        // A failed registration stores no username.
        assertNull(Username.getInstance().get(app));
    }

    // --- 2. log in

    @Test
    public void loginRegistersDeviceFetchesDataAndOpensMain() throws Exception {
        registerOnServer();
        Activity intro = openIntro(R.id.btn_einloggen);
        type(intro, R.id.edit_text_username, USER);
        type(intro, R.id.edit_text_password, PW);

        assertEquals(MainActivity.class.getName(), save(intro).getComponent().getClassName());
        // The device id kept locally must be the one the server assigned to the account; the cast
        // makes both sides compare as long.
        assertEquals(server.getAccount(USER).get("deviceId").asLong(), (long) DiabetesConnectDeviceId.getInstance().get(app));
        // Read from raw shared preferences, this shows that login copied the account's last name
        // from the server ("Muster" from registerOnServer).
        assertEquals("Muster", AbstractPreference.getSharedPreferences(app).getString("nachname", null));
        assertEquals(30, countRows(Kennzeichnung.CONTENT_URI));
        assertTrue(IsWizardComplete.getInstance().get(app));
    }

    @Test
    public void loginWithWrongPasswordShowsError() throws Exception {
        registerOnServer();
        Activity intro = openIntro(R.id.btn_einloggen);
        type(intro, R.id.edit_text_username, USER);
        type(intro, R.id.edit_text_password, "Falsch123");

        assertEquals(app.getString(R.string.registrierung_zugangsdaten_ungueltig), saveForError(intro));
        // A rejected login leaves no password stored.
        assertNull(Password.getInstance().get(app));
    }

    // --- 3. forgotten password

    @Test
    public void forgottenPasswordRequestReachesServerAndIsConfirmed() throws Exception {
        Activity intro = openIntro(R.id.btn_einloggen);
        intro.findViewById(R.id.btn_passwort_vergessen).performClick();
        // With an empty username field the click shows the no-email dialog.
        assertEquals(app.getString(R.string.registrierung_passwort_vergessen_keine_email), waitForDialog());

        // Spaces around the address: the server's recorded request holds the trimmed address, so
        // the app trims before sending.
        type(intro, R.id.edit_text_username, " " + USER + " ");
        intro.findViewById(R.id.btn_passwort_vergessen).performClick();
        assertEquals(app.getString(R.string.registrierung_passwort_vergessen_success), waitForDialog());
        assertEquals(USER, server.getPasswortVergessenRequests().get(0).get("email").asText());
    }

    // --- 4. setup wizard

    @Test
    public void wizardStoresAndSendsChoicesThenCompletesAndNextStartOpensMain() throws Exception {
        signIn();
        // signIn marks registration complete but not the wizard, so launchedIntent expects the
        // intro screen to forward to WizardActivity.
        FragmentActivity wizard = (FragmentActivity) Robolectric.buildActivity(WizardActivity.class,
                launchedIntent(WizardActivity.class)).setup().get();
        click(wizard, R.id.btn_weiblich, R.id.btn_typ2, R.id.btn_pumpe, R.id.btn_next);
        click(wizard, R.id.btn_mmol_l, R.id.btn_mahlzeit_einheit_ke, R.id.btn_next);
        click(wizard, R.id.chk_insulin_verwalten, R.id.btn_next);
        click(wizard, R.id.chk_gewicht_verwalten, R.id.btn_lbs, R.id.btn_next);
        // The choices reach the server in the background; waiting until page 5's fragment is
        // present gives that work time before the server's account is checked.
        waitFor(() -> wizard.getSupportFragmentManager().findFragmentByTag(WizardPage5Fragment.class.getName()) != null);
        // After btn_weiblich and btn_typ2 the server holds 1 for both values.
        assertEquals(1, server.getAccount(USER).get("geschlecht").asInt());
        assertEquals(1, server.getAccount(USER).get("diabetesTyp").asInt());
        assertTrue(Geschlecht.getInstance().isFrau(app) && Therapieform.getInstance().isPumpe(app));
        assertFalse(BlutzuckerEinheit.getInstance().isMgDl(app));

        // The last next click opens MainActivity, finishes the wizard and sets IsWizardComplete.
        click(wizard, R.id.btn_next);
        assertEquals(MainActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
        assertTrue(IsWizardComplete.getInstance().get(app));

        // Settings are checked only after MainActivity has been opened and the syncs it queued
        // have been run through runStartedSyncs.
        openMain();
        runStartedSyncs();
        JsonNode settings = server.getAccount(USER).get("settings");
        assertEquals(1, settings.get("therapieTyp").asInt());
        assertEquals(1, settings.get("blutzuckerEinheit").asInt());
        assertEquals(1, settings.get("mahlzeitEinheit").asInt());
        assertEquals(1, settings.get("gewichtEinheit").asInt());
        assertTrue(settings.get("isInsulinVerwalten").asBoolean() && settings.get("isGewichtVerwalten").asBoolean());
    }

    // --- 5. re-enter credentials

    @Test
    public void unauthorizedSyncOpensCredentialsScreenWhoseNewPasswordIsUsed() throws Exception {
        signIn();
        // With the wizard marked complete, launchedIntent expects MainActivity; the stored
        // password differs from the server's, so the sync MainActivity starts is refused.
        IsWizardComplete.getInstance().set(app, true);
        Password.getInstance().set(app, "Alt12345");
        openMain();
        runStartedSyncs();

        // The refused sync starts the credentials screen from the application context, so it is
        // read from the app's shadow.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NeueingabeZugangsdatenActivity.class.getName(), next.getComponent().getClassName());
        Activity credentials = Robolectric.buildActivity(NeueingabeZugangsdatenActivity.class, next).setup().get();
        assertEquals(USER, ((TextView) credentials.findViewById(R.id.txt_text_username)).getText().toString());
        type(credentials, R.id.edit_text_password, PW);
        assertTrue(shadowOf(credentials).clickMenuItem(R.id.action_save));
        assertTrue(credentials.isFinishing());
        assertEquals(PW, Password.getInstance().get(app));

        // Clearing the queue means the null check below concerns only the second sync.
        shadowOf(app).clearNextStartedActivities();
        SyncService.startExplicit(app, SyncService.SyncType.FULL);
        runStartedSyncs();
        // With the re-entered password the second sync opens no credentials screen, and it fills
        // the 30 Kennzeichnung rows.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(30, countRows(Kennzeichnung.CONTENT_URI));
    }

    @Test
    public void logoutOnCredentialsScreenStopsSyncClearsDataAndClosesApp() throws Exception {
        signIn();
        // A full sync puts data in place, then startService schedules an alarm that logout is
        // expected to cancel.
        SyncService.startExplicit(app, SyncService.SyncType.FULL);
        runStartedSyncs();
        SyncService.startService(app);
        Activity credentials = Robolectric.buildActivity(NeueingabeZugangsdatenActivity.class).setup().get();

        assertTrue(shadowOf(credentials).clickMenuItem(R.id.action_logout));
        // The positive button confirms logout; the success dialog follows once the logout work has
        // run.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.abmelden_success), waitForDialog());
        assertEquals(0, countRows(Kennzeichnung.CONTENT_URI));
        assertTrue(AbstractPreference.getSharedPreferences(app).getAll().isEmpty());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());

        // The neutral button of the success dialog sets killApplication and finishes the screen.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(DiabetesConnectApplication.killApplication);
        assertTrue(credentials.isFinishing());
    }

    // --- helpers

    /** The app's start with a button of the intro choice clicked. */
    private static Activity openIntro(int buttonId) {
        // Idling the main looper runs the work the button click posted before the caller reads the
        // screen.
        Activity intro = AppLauncher.launch();
        intro.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        return intro;
    }

    /** Starts the app and returns the intent its IntroActivity passes on to. */
    private Intent launchedIntent(Class<?> expected) {
        // When stored state already decides the next screen, IntroActivity finishes at once and
        // forwards to it; this asserts both and returns the forwarding intent.
        Activity intro = AppLauncher.launch();
        assertTrue(intro.isFinishing());
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Starts the app as a user who has finished the wizard: its MainActivity opens. */
    private void openMain() {
        Robolectric.buildActivity(MainActivity.class, launchedIntent(MainActivity.class)).setup().get();
    }

    /**
     * Last name and username are fixed; both password fields get the same value, so a mismatch
     * needs a separate edit afterwards.
     */
    private static void fillRegister(Activity a, String vorname, String password) {
        type(a, R.id.edit_text_firstname, vorname);
        type(a, R.id.edit_text_lastname, "Muster");
        type(a, R.id.edit_text_username, USER);
        type(a, R.id.edit_text_password, password);
        type(a, R.id.edit_text_password_repeat, password);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Idles after each click so work posted by one click, such as switching wizard page, runs
     * before the next view id is looked up.
     */
    private static void click(Activity a, int... ids) {
        for (int id : ids) {
            a.findViewById(id).performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    /** Clicks the intro screen's save action and waits for the next screen. */
    private Intent save(Activity a) throws InterruptedException {
        clickSave(a);
        // Either a next activity or a dialog ends the wait; peek leaves the intent queued for the
        // return below.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || dialogMessage() != null);
        // A dialog here means the save failed, so the test stops with that rather than reading a
        // missing intent.
        assertNull(dialogMessage());
        return shadowOf(app).getNextStartedActivity();
    }

    private String saveForError(Activity a) throws InterruptedException {
        clickSave(a);
        String message = waitForDialog();
        // An error must leave no activity started.
        assertNull(shadowOf(app).peekNextStartedActivity());
        return message;
    }

    /** The save action, shown once the intro animation has ended. */
    private static void clickSave(Activity a) {
        // The save item must already be visible; clicking a hidden item would not show the screen
        // as a user sees it.
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.action_save).isVisible());
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_save));
    }

    private static String waitForDialog() throws InterruptedException {
        waitFor(() -> dialogMessage() != null);
        String message = dialogMessage();
        // Dismissing makes dialogMessage return null again until a new dialog shows, so the next
        // wait sees only a fresh dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return message;
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Message of the shown dialog other than a progress dialog, or null. */
    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is a subclass of AlertDialog shown while work runs, so it is skipped to
        // wait for the dialog that reports the result.
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    /** Idles the main looper until the background tasks' outcome shows (at most about 10 s). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s; each round idles the main looper so results
        // posted from background threads are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Fails the test if the condition is still false when the rounds run out.
        assertTrue(done.getAsBoolean());
    }

    /** Runs the sync requests started so far (SyncService.startExplicit) as the service does. */
    private void runStartedSyncs() {
        // Drains every queued service intent; intents for other services are discarded.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (SyncService.class.getName().equals(i.getComponent().getClassName())) {
                // handleIntent runs the service's work on this thread, so the sync has finished
                // when the call returns.
                Robolectric.buildIntentService(SyncService.class, i).create().handleIntent();
            }
        }
    }

    /** An account on the server, made with the app's RegisterLogic. */
    private void registerOnServer() throws Exception {
        // A status of 200 confirms the account was created; the cast unboxes the status for the
        // comparison.
        assertEquals(200, (int) new RegisterLogic(app, USER, PW, "Anna", "Muster", "DE").run().getStatus());
    }

    /** A registered account whose credentials and device the app stores as IntroRegisterFragment does. */
    private void signIn() throws Exception {
        registerOnServer();
        // Writes the raw keys that the preference classes read, so these key strings must match
        // theirs; commit stores them before the next line runs.
        AbstractPreference.getSharedPreferences(app).edit().putString("username", USER).putString("password", PW)
                .putLong("diabetesConnectDeviceId", server.getAccount(USER).get("deviceId").asLong())
                .putBoolean("isRegistrationComplete", true).commit();
    }

    private int countRows(android.net.Uri uri) {
        // try-with-resources closes the cursor after counting.
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }
}
