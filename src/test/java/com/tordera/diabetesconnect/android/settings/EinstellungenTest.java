/*
 * Drives the app's settings screens under Robolectric with the same taps a user makes. Each test
 * starts a stub server on port 8080, registers an account, stores a finished profile, creates
 * MainActivity and opens the settings list from the drawer. Helpers click settings rows by
 * position, press action-bar items and dialog buttons, and read whatever fragment the content
 * container holds at that moment. Background tasks post their results, so waitFor sleeps and idles
 * the main looper until a condition holds. Assertions compare preferences, content-provider rows,
 * the texts the entry screen offers, and the JSON the stub server returns for this account.
 */
package com.tordera.diabetesconnect.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.tordera.diabetesconnect.android.TestAccount;
import com.tordera.diabetesconnect.android.AppLauncher;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.activities.EintragActivity;
import com.tordera.diabetesconnect.android.activities.IntroActivity;
import com.tordera.diabetesconnect.android.activities.MainActivity;
import com.tordera.diabetesconnect.android.communication.*;
import com.tordera.diabetesconnect.android.communication.vo.VOUserAccount;
import com.tordera.diabetesconnect.android.fragments.*;
import com.tordera.diabetesconnect.android.preferences.*;
import com.tordera.diabetesconnect.android.provider.*;
import com.tordera.diabetesconnect.android.services.NotificationService;
import com.tordera.diabetesconnect.android.services.SyncService;
import com.tordera.diabetesconnect.android.subscription.SubscriptionHandler;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The settings screens, opened from MainActivity's drawer as the user does. */
@RunWith(RobolectricTestRunner.class)
public class EinstellungenTest {
    /**
     * Credentials registered in setUp and used for direct logins against the stub server; PW is
     * also the old password the password test must type.
     */
    private static final String USER = "anna@example.de";
    private static final String PW = "geheim1";

    /**
     * Started fresh for every test and stopped in tearDown; some tests stop it mid-test to reach
     * the offline branch of a screen.
     */
    private StubServer server;
    private Context ctx;
    /**
     * Created once per test in setUp; every view and fragment lookup goes through its fragment
     * manager.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Must run before registration, because TestAccount.register and the later logins reach
        // the account on this server.
        server = StubServer.start(8080);
        ctx = RuntimeEnvironment.getApplication();
        // The account has to exist before the profile preferences are stored, since several tests
        // later log in with USER and PW and expect status 200.
        TestAccount.register(ctx, USER, PW);
        // Profile values the account screen displays; the gender is later asserted as the female
        // label and the diabetes type as type 1 before any edit.
        Vorname.getInstance().set(ctx, "Anna");
        Nachname.getInstance().set(ctx, "Berg");
        Geschlecht.getInstance().set(ctx, Geschlecht.Values.FRAU);
        DiabetesTyp.getInstance().set(ctx, DiabetesTyp.Values.TYP1);
        // Both completion flags are set so the app sees a finished onboarding; the logout test
        // later expects every preference, these included, to be cleared.
        IsRegistrationComplete.getInstance().set(ctx, true);
        IsWizardComplete.getInstance().set(ctx, true);
        // setup() runs the activity through create, start and resume, so its drawer list exists
        // when it is clicked below.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) activity.findViewById(R.id.list_menu)).performItemClick(null, 4, 4);
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // --- helpers

    private static void idle() {
        // Runs every task posted to the main looper that is due now, including fragment
        // transactions and results that background tasks post back.
        ShadowLooper.idleMainLooper();
    }

    /** Runs posted work until the condition holds (background tasks post their results). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 20 ms, about ten seconds; each round idles the looper so posted
        // results can land. A condition that becomes true after three rounds returns after roughly
        // 60 ms.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Checked once more after the loop, so a condition that never holds fails with "timed out"
        // instead of letting the test go on.
        assertTrue("timed out", condition.call());
    }

    /** Clicks a row of the settings list. */
    private Fragment openSetting(int position) {
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, position, position);
        idle();
        return shown();
    }

    private Fragment shown() {
        // The settings screens replace each other in this container; the result is null when no
        // fragment has been added there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void menu(int id) {
        // The shadow dispatches the options-item selection to the activity, which forwards it to
        // the shown fragment; idle runs what that posts.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private <T extends View> T view(int id) {
        // Searches the fragment shown right now, so after any navigation it finds views of the new
        // screen; the unchecked cast lets callers assign straight to the type they expect.
        return (T) shown().getView().findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was ever created or the latest one has been dismissed, which lets a
        // test assert that a long click showed nothing.
        return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    private static void pressDialog(int which) {
        // Always acts on the most recently created dialog; the idle runs the button's handler and
        // whatever it posts, which may be a new dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Appends text and hint of every TextView, each followed by '|'; a missing hint prints as
        // "null". A label with text "Sport" and no hint yields "Sport|null|", which is why the FAQ
        // test splits on '|' and takes the first part.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|').append(((TextView) v).getHint()).append('|');
        // Depth-first over all children, so the result lists every text in the tree in layout
        // order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The texts (and hints) the entry screen shows when the diary opens it for a new entry. */
    private static String entryScreen() {
        // Builds a new EintragActivity on each call, so the result reflects the preferences and
        // rows as they stand at that moment.
        return texts(Robolectric.buildActivity(EintragActivity.class).setup().get().getWindow().getDecorView());
    }

    private void click(int position) {
        // Unlike openSetting this passes the adapter's id for the row, which for cursor-backed
        // lists is the row's database id that click handlers use.
        list().performItemClick(null, position, list().getItemIdAtPosition(position));
        idle();
    }

    private void longClick(int position) {
        // Calls the long-click listener directly without an idle; any dialog it opens is read
        // afterwards through getLatestAlertDialog.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, list().getItemIdAtPosition(position));
    }

    private String str(int id) {
        // Resolves a string resource with the app context, so assertions compare against the same
        // text the screens load.
        return ctx.getString(id);
    }

    // --- 1. account

    @Test
    public void accountChangesUsernameOnServerAndInPreferencesUnlessRefused() throws Exception {
        // Row 0 is the account screen; the no-subscription button shows because setUp stores no
        // subscription times.
        openSetting(0);
        assertEquals(USER, ((TextView) view(R.id.txt_nutzername)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.no_subscription_button).getVisibility());

        menu(R.id.action_change_username);
        // Saving with an empty new username is refused locally with the required-field message,
        // before any request.
        menu(R.id.action_save);
        assertEquals(str(R.string.nutzernamenAendern_pflichtfeld_nutzernameNeu), dialogMessage());
        // A second account is registered directly so the wanted name already exists and the server
        // must refuse the change.
        new RegisterLogic(ctx, "ben@example.de", "pw2", "Ben", "Kurz", "DE").run();
        type(R.id.edit_text_username_new, "ben@example.de");
        menu(R.id.action_save);
        // The refusal text is compared as a literal, not a resource, and the stored username must
        // stay unchanged after it.
        waitFor(() -> "Diese E-Mail-Adresse ist bereits registriert.".equals(dialogMessage()));
        assertEquals(USER, Username.getInstance().get(ctx));

        type(R.id.edit_text_username_new, "anna.neu@example.de");
        menu(R.id.action_save);
        waitFor(() -> str(R.string.nutzernamenAendern_success).equals(dialogMessage()));

        // Only after the server accepts does the stored username change; the server then
        // authenticates the new name and answers 401 for the old one.
        assertEquals("anna.neu@example.de", Username.getInstance().get(ctx));
        assertEquals(200, (int) new LoginLogic(ctx, "anna.neu@example.de", PW).run().getStatus());
        assertEquals(401, (int) new LoginLogic(ctx, USER, PW).run().getStatus());
    }

    @Test
    public void accountChangesPasswordAfterCheckingTheFields() throws Exception {
        openSetting(0);
        menu(R.id.action_change_password);
        menu(R.id.action_save);
        // With every field empty the old-password requirement is the first check that fires.
        assertEquals(str(R.string.passwortAendern_pflichtfeld_passwortAlt), dialogMessage());
        type(R.id.edit_text_password_old, "falsch");
        type(R.id.edit_text_password_new, "neu123");
        type(R.id.edit_text_password_new_repeat, "neu124");
        menu(R.id.action_save);
        // The old password typed here is also wrong, yet the mismatch message wins, so the repeat
        // check runs before the old password is compared.
        assertEquals(str(R.string.registrierung_passwort_keine_uebereinstimmung), dialogMessage());
        type(R.id.edit_text_password_new_repeat, "neu123");
        menu(R.id.action_save);
        // This message appears without waitFor, so the wrong old password is caught synchronously,
        // without waiting on a server answer.
        assertEquals(str(R.string.passwortAendern_altesPasswortNichtKorrekt), dialogMessage());

        type(R.id.edit_text_password_old, PW);
        menu(R.id.action_save);
        waitFor(() -> str(R.string.passwortAendern_success).equals(dialogMessage()));

        // The stored password changes only after the server confirms, and the server then accepts
        // only the new one.
        assertEquals("neu123", Password.getInstance().get(ctx));
        assertEquals(200, (int) new LoginLogic(ctx, USER, "neu123").run().getStatus());
        assertEquals(401, (int) new LoginLogic(ctx, USER, PW).run().getStatus());

        // The success dialog is closed before the server is stopped, so the later dialog read is
        // the error dialog.
        pressDialog(DialogInterface.BUTTON_NEUTRAL);    // without the server nothing changes
        server.stop();
        menu(R.id.action_change_password);
        type(R.id.edit_text_password_old, "neu123");
        type(R.id.edit_text_password_new, "neu456");
        type(R.id.edit_text_password_new_repeat, "neu456");
        menu(R.id.action_save);
        // With the server gone the general communication error appears and the stored password
        // keeps its previous value.
        waitFor(() -> str(R.string.kommunikation_allgemeiner_fehler).equals(dialogMessage()));
        assertEquals("neu123", Password.getInstance().get(ctx));
    }

    @Test
    public void accountChangesMasterDataAndRefusesThePromotionCode() throws Exception {
        openSetting(0);
        // Shown as the female label because setUp stored FRAU.
        assertEquals(str(R.string.geschlecht_weiblich), ((TextView) view(R.id.txt_geschlecht)).getText().toString());
        menu(R.id.action_edit_userdata);
        // Clearing the first name is refused locally with the first-name required message.
        type(R.id.edit_text_vorname, "");
        menu(R.id.action_save);
        assertEquals(str(R.string.registrierung_pflichtfeld_vorname), dialogMessage());
        type(R.id.edit_text_vorname, "Hanna");
        view(R.id.btn_maennlich).performClick();
        view(R.id.btn_typ2).performClick();
        menu(R.id.action_save);
        waitFor(() -> str(R.string.stammdatenAendern_success).equals(dialogMessage()));
        // Closing the success dialog returns to the account screen, which is checked below for the
        // new first name.
        pressDialog(DialogInterface.BUTTON_NEUTRAL);

        assertEquals("Hanna", Vorname.getInstance().get(ctx));
        assertEquals(Geschlecht.Values.MANN, (int) Geschlecht.getInstance().get(ctx));
        assertEquals(DiabetesTyp.Values.TYP2, (int) DiabetesTyp.getInstance().get(ctx));
        // The server copy is read back so both the preferences and the server are shown to hold
        // the same three values.
        VOUserAccount onServer = new GetUserAccountLogic(ctx).run().getVoUserAccount();
        assertEquals("Hanna", onServer.getVorname());
        assertEquals(Geschlecht.Values.MANN, (int) onServer.getGeschlecht());
        assertEquals(DiabetesTyp.Values.TYP2, (int) onServer.getDiabetesTyp());
        // back on the account screen, which shows the new data
        assertEquals("Hanna", ((TextView) view(R.id.txt_vorname)).getText().toString());

        view(R.id.btn_promotion).performClick();
        idle();
        // Confirming the promotion dialog with no code gives the missing-code message without
        // contacting the server.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(str(R.string.missingPromotioncode), dialogMessage());
        pressDialog(DialogInterface.BUTTON_NEUTRAL);
        view(R.id.btn_promotion).performClick();
        idle();
        // The reopened code dialog is the latest one created, so its text field can be filled
        // before confirming.
        AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) codeDialog.findViewById(R.id.editText)).setText("FREI2024");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        // The server refuses the code, and the subscription check still reports no valid
        // subscription.
        waitFor(() -> str(R.string.codeinvalid).equals(dialogMessage()));
        assertFalse(SubscriptionHandler.hasValidSubscription(ctx));
    }

    @Test
    public void masterDataOpensWithoutStoredGenderOrDiabetesType() {
        // With gender and diabetes type removed from the preferences, the master-data screen must
        // still open and fall back to the female and type 2 buttons.
        AbstractPreference.clear(ctx, Geschlecht.KEY);
        AbstractPreference.clear(ctx, DiabetesTyp.KEY);
        openSetting(0);
        menu(R.id.action_edit_userdata);
        assertTrue(shown() instanceof EinstellungenAccountStammdatenAendernFragment);
        assertTrue(((RadioButton) view(R.id.btn_weiblich)).isChecked());
        assertTrue(((RadioButton) view(R.id.btn_typ2)).isChecked());
    }

    @Test
    public void accountLogoutClearsEverythingAndTheNextStartShowsTheIntroChoice() throws Exception {
        // A sport row inserted as a local create, so the provider holds data that logout has to
        // remove.
        ContentValues cv = new ContentValues();
        cv.put("name", "Klettern");
        cv.put("is_selected", 1);
        AbstractSyncableUserDefinableEntity.setDirtyPropertiesOnCreateLocal(cv);
        ctx.getContentResolver().insert(Sportart.CONTENT_URI, cv);
        // A notification row; enabling notifications and starting the sync then give the two
        // scheduled alarms asserted below, the baseline logout must cancel.
        cv = new ContentValues();
        cv.put("notification_text", "Messen");
        cv.put("type", 0);
        cv.put("time", System.currentTimeMillis());
        cv.put("timezone", "Europe/Berlin");
        cv.put("interval", 0);
        cv.put("notificationUniqueIdentifier", "n1");
        AbstractSyncableEntity.setDirtyPropertiesOnCreateLocal(cv);
        ctx.getContentResolver().insert(Notification.CONTENT_URI, cv);
        NotificationService.enableAllNotifications(ctx);
        SyncService.startService(ctx);
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        openSetting(0);
        menu(R.id.action_logout);
        // Logout first asks for confirmation; only the positive button proceeds to the success
        // dialog.
        assertEquals(str(R.string.abmelden_warning), dialogMessage());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(str(R.string.abmelden_success), dialogMessage());
        pressDialog(DialogInterface.BUTTON_NEUTRAL);

        // After logout the activity finishes, no alarm remains, all preferences are empty, the
        // sport table is empty, and the next launch opens the intro screen.
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(AbstractPreference.getSharedPreferences(ctx).getAll().isEmpty());
        try (Cursor c = ctx.getContentResolver().query(Sportart.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertTrue(AppLauncher.launch() instanceof IntroActivity);
    }

    // --- 2. therapy and values

    @Test
    public void therapyAndValuesChangeWhatTheEntryScreenOffers() throws Exception {
        // Row 3 holds the value toggles; blood pressure and weight are turned on and weight
        // switched to lbs, while pulse stays off.
        openSetting(3);
        view(R.id.view_pref_blutdruck_verwalten).performClick();
        view(R.id.view_pref_gewicht_verwalten).performClick();
        view(R.id.btn_lbs).performClick();
        // Back returns to the settings list so row 1, the therapy screen, can be opened next.
        activity.onBackPressed();
        idle();
        openSetting(1);
        // Pump therapy, mmol/l and the second meal unit are chosen; the preference checks below
        // read back what these buttons stored.
        view(R.id.btn_therapieform_pumpe).performClick();
        view(R.id.btn_mmol_l).performClick();
        view(R.id.btn_mahlzeit_einheit_ke).performClick();

        assertTrue(BlutdruckVerwalten.getInstance().get(ctx));
        assertTrue(GewichtVerwalten.getInstance().get(ctx));
        assertFalse(PulsVerwalten.getInstance().get(ctx));
        assertEquals(1, (int) GewichtEinheit.getInstance().get(ctx));
        assertTrue(Therapieform.getInstance().isPumpe(ctx));
        assertEquals(1, (int) MahlzeitEinheit.getInstance().get(ctx));
        // the target range follows the unit: 80 and 140 mg/dl are 4.4 and 7.8 mmol/l
        assertEquals(new BigDecimal("4.4"), BlutzuckerZielbereichVon.getInstance().get(ctx));
        // The upper bound is shown in the new unit with one decimal and the unit suffix.
        assertEquals("7.8 mmol/l", ((TextView) view(R.id.txt_blutzucker_obere_grenze)).getText().toString());
        activity.onBackPressed();               // the settings list now shows the pump for insulin
        idle();
        // Child 2 is the third row of the settings list, the insulin row opened elsewhere with
        // openSetting(2); its icon resource must now be the pump image.
        ImageView insulinIcon = (ImageView) list().getChildAt(2).findViewById(R.id.img);
        assertEquals(R.drawable.settings_pumpe, shadowOf(insulinIcon.getDrawable()).getCreatedFromResId());

        // Built after every change, so the entry screen should list blood pressure, weight in lbs,
        // mmol/l and the temporary basal rate, but not pulse.
        String entry = entryScreen();
        assertTrue(entry, entry.contains(str(R.string.blutdruck)));
        assertTrue(entry.contains(str(R.string.gewicht)));
        assertTrue(entry.contains(str(R.string.lbs)));
        assertTrue(entry.contains(str(R.string.mmol_l)));
        assertTrue(entry.contains(str(R.string.temp_basalrate)));
        assertFalse(entry.contains(str(R.string.puls)));
    }

    // --- 3. colour legend

    @Test
    public void colourLegendShowsTheDiaryColours() {
        // Row 9 is the colour legend; the five ranges from lowest to highest pair with red,
        // orange, green, blue and purple, and with no unit change every label ends in mg/dl.
        openSetting(9);
        int[] ids = {R.id.txt_lowlow, R.id.txt_low, R.id.txt_good, R.id.txt_high, R.id.txt_highhigh};
        int[] colours = {R.color.colored_indicator_red, R.color.colored_indicator_orange,
                R.color.colored_indicator_green, R.color.colored_indicator_blue, R.color.colored_indicator_purple};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ctx.getResources().getColor(colours[i]), ((ColorDrawable) view(ids[i]).getBackground()).getColor());
            assertTrue(((TextView) view(ids[i])).getText().toString().endsWith(str(R.string.mg_dl)));
        }
    }

    // --- 4. insulin

    private ListView list() {
        // Settings sub-screens are either ListFragments or fragments whose layout holds a list
        // with android.R.id.list; both shapes are handled here.
        return shown() instanceof ListFragment ? ((ListFragment) shown()).getListView()
                : (ListView) shown().getView().findViewById(android.R.id.list);
    }

    @Test
    public void insulinIsAddedSelectedOfferedAndDeleted() throws Exception {
        openSetting(2);
        // Turns insulin management on, then opens the basal-insulin picker; the idle lets the
        // picker fragment be added.
        view(R.id.view_pref_insulin_verwalten).performClick();
        view(R.id.view_pref_basalinsulin).performClick();
        idle();
        menu(R.id.action_add);
        // Typed with surrounding spaces; the name shown and offered later has none, so the name is
        // trimmed on save.
        type(R.id.edit_text_insulin, " Lantus ");
        view(R.id.btn_save).performClick();
        waitFor(() -> list().getCount() == 1);
        // Clicking the only row selects it and returns to the insulin screen, whose basal entry
        // then shows the selected name.
        click(0);

        assertTrue(shown() instanceof EinstellungenInsulinFragment);
        assertTrue(InsulinVerwalten.getInstance().get(ctx));
        assertEquals("Lantus", ((TextView) view(R.id.view_pref_basalinsulin).findViewById(R.id.txt_selected_subitem)).getText().toString());
        String entry = entryScreen();
        assertTrue(entry, entry.contains("Lantus"));

        view(R.id.view_pref_basalinsulin).performClick();
        idle();
        waitFor(() -> list().getCount() == 1);
        // Deleting the selected insulin shows the variant of the warning meant for a selected
        // entry.
        longClick(0);
        assertEquals(str(R.string.delete_insulin_dialog_title_selected), dialogMessage());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list().getCount() == 0);
        // Deletion is soft: the row stays with a deletion timestamp and its basal selection
        // cleared.
        try (Cursor c = ctx.getContentResolver().query(Insulin.CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            assertFalse(c.isNull(c.getColumnIndex("client_deleted_utc_millis")));
            assertEquals(0, c.getInt(c.getColumnIndex("is_selected_basal_insulin")));
        }
        // back to the settings list; the insulin sync then still runs (it notifies the insulin table)
        activity.onBackPressed();
        // Two backs: picker to insulin screen, insulin screen to settings list.
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof EinstellungenFragment);
        // The server still answers the insulin fetch with 200 after that sync.
        assertEquals(200, (int) new GetInsulineLogic(ctx).run().getStatus());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void basalProfileIsEditedDrawnRenamedAndDeleted() throws Exception {
        Therapieform.getInstance().set(ctx, 1);
        openSetting(2);
        view(R.id.view_pref_basalprofile).performClick();
        idle();
        menu(R.id.action_add);
        type(R.id.txt_name, "Werktag");
        // At hour 0 one major and one minor step give 1.01; after moving to hour 1, three major
        // steps give 3.00, so a major step is 1 unit and a minor step 0.01.
        view(R.id.btn_increment_einheit_major).performClick();
        view(R.id.btn_increment_einheit_minor).performClick();
        view(R.id.btn_increment_hour).performClick();
        for (int i = 0; i < 3; i++) view(R.id.btn_increment_einheit_major).performClick();
        assertTrue(((TextView) view(R.id.txt_einheiten)).getText().toString().endsWith(" 3.00"));

        // The chart is the first child of its area; it is measured and laid out to a fixed 400 by
        // 300 so drawing has a size, and NATIVE graphics mode makes the canvas hold real pixels.
        ViewGroup chartArea = view(R.id.subarea_chart);
        View chart = chartArea.getChildAt(0);
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 300);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int red = 0;
        // Counts exactly red pixels; more than 200 is taken as the profile line having been drawn.
        for (int x = 0; x < 400; x++) for (int y = 0; y < 300; y++) if (bitmap.getPixel(x, y) == Color.RED) red++;
        assertTrue("line drawn: " + red, red > 200);

        menu(R.id.action_save);
        waitFor(() -> list().getCount() == 1);
        try (Cursor c = ctx.getContentResolver().query(Basalprofil.CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("Werktag", Basalprofil.CursorUtil.getName(c));
            // BigDecimal.equals compares scale too, so the stored hour 1 value is "3", not "3.00";
            // untouched hours hold zero and the total is 1.01 plus 3, that is 4.01.
            assertEquals(new BigDecimal("1.01"), Basalprofil.CursorUtil.getWert(c, 0));
            assertEquals(new BigDecimal("3"), Basalprofil.CursorUtil.getWert(c, 1));
            assertEquals(BigDecimal.ZERO, Basalprofil.CursorUtil.getWert(c, 23));
            assertEquals(4.01f, Basalprofil.CursorUtil.getInsulinmenge(c), 0.001f);
        }

        // Opening the saved profile, renaming it and saving keeps one row, so the rename updates
        // the row instead of adding one.
        click(0);
        assertEquals("Werktag", ((TextView) view(R.id.txt_name)).getText().toString());
        type(R.id.txt_name, "Wochenende");
        menu(R.id.action_save);
        waitFor(() -> list().getCount() == 1
                && texts(list()).contains("Wochenende"));

        // Long click asks for confirmation; the positive button deletes and the list empties.
        longClick(0);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list().getCount() == 0);
    }

    // --- 5. medications and sports

    private Cursor row(android.net.Uri uri, String name) {
        // Finds the row by exact name and asserts it exists; the returned cursor sits on the first
        // match and the caller must close it.
        Cursor c = ctx.getContentResolver().query(uri, null, "name=?", new String[]{name}, null);
        assertTrue(name, c.moveToFirst());
        return c;
    }

    private static boolean flag(Cursor c, String column) {
        // Flags are stored as 0 or 1; any other value reads as false.
        return c.getInt(c.getColumnIndex(column)) == 1;
    }

    @Test
    public void medicationsAreAddedChosenEditedHiddenAndDeleted() throws Exception {
        ContentValues cv = new ContentValues();   // one of the server's own medications
        cv.put("name", "Metformin");
        cv.put("typ", 0);
        cv.put("is_active", 0);
        cv.put("is_selected", 0);
        // is_user_defined is put after the dirty-properties call, so 0 is the value inserted
        // whatever that call wrote.
        AbstractSyncableUserDefinableEntity.setDirtyPropertiesOnCreateLocal(cv);
        cv.put("is_user_defined", 0);
        ctx.getContentResolver().insert(Medikament.CONTENT_URI, cv);

        openSetting(4);
        menu(R.id.action_add);
        // The custom path creates an own medication; the liquid button chosen here leaves typ at
        // 1, as checked after the edit.
        view(R.id.btn_create_custom_medikament).performClick();
        type(R.id.edit_text_medikament, "Aspirin");
        view(R.id.btn_saft).performClick();
        view(R.id.btn_save).performClick();
        waitFor(() -> list().getCount() == 1);
        menu(R.id.action_add);
        // The default list offers only the server medication not yet chosen; clicking it adds it,
        // and the own list then has two rows.
        view(R.id.btn_select_default_medikament).performClick();
        idle();
        waitFor(() -> list().getCount() == 1);
        click(0);
        waitFor(() -> list().getCount() == 2);
        String entry = entryScreen();
        assertTrue(entry, entry.contains("Aspirin") && entry.contains("Metformin"));

        // edit the own one: new name, hidden (inactive)
        Cursor first = (Cursor) list().getItemAtPosition(0);
        int aspirin = "Aspirin".equals(first.getString(first.getColumnIndex("name"))) ? 0 : 1;
        click(aspirin);
        type(R.id.edit_medication_name, "Aspirin C");
        // The checkbox switches the medication inactive, which hides it from the entry screen
        // while the row stays.
        view(R.id.edit_medication_activ_checkbox).performClick();
        view(R.id.edit_medication_btn_save).performClick();
        try (Cursor c = row(Medikament.CONTENT_URI, "Aspirin C")) {
            assertFalse(flag(c, "is_active"));
            assertEquals(1, c.getInt(c.getColumnIndex("typ")));
        }
        // delete the server's one: only switched off, not deleted
        int metformin = 1 - aspirin;
        click(metformin);
        // For a medication that is not user-defined, delete only clears selected and active and
        // sets no deletion timestamp.
        view(R.id.edit_medication_btn_delete).performClick();
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        try (Cursor c = row(Medikament.CONTENT_URI, "Metformin")) {
            assertFalse(flag(c, "is_selected") || flag(c, "is_active"));
            assertTrue(c.isNull(c.getColumnIndex("client_deleted_utc_millis")));
        }
        // Neither medication is offered any more: one is inactive, the other deselected.
        entry = entryScreen();
        assertFalse(entry, entry.contains("Aspirin") || entry.contains("Metformin"));
    }

    @Test
    public void standardBasalInsulinAndMedicationArePickedAndReachTheServer() throws Exception {
        // A full sync first, so the server's standard insulins and medications exist locally; the
        // picker then lists two basal insulins.
        assertTrue(SyncService.syncFull(ctx));
        openSetting(2);
        view(R.id.view_pref_insulin_verwalten).performClick();
        view(R.id.view_pref_basalinsulin).performClick();
        idle();
        waitFor(() -> list().getCount() == 2);
        click(1);
        // Runs the sync the selection started, on this thread, before the local row and then the
        // server record are checked.
        runLastSync();
        try (Cursor c = row(Insulin.CONTENT_URI, "Basalinsulin B")) {
            assertTrue(flag(c, "is_selected_basal_insulin"));
        }
        waitFor(() -> onServer("insuline", "Basalinsulin B").get("isSelectedBasalInsulin").asBoolean());

        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        openSetting(4);
        menu(R.id.action_add);
        view(R.id.btn_select_default_medikament).performClick();
        idle();
        // Four standard medications are listed; row 1 is expected to be the one checked by name
        // below.
        waitFor(() -> list().getCount() == 4);
        click(1);
        runLastSync();
        try (Cursor c = row(Medikament.CONTENT_URI, "Hustensaft")) {
            assertTrue(flag(c, "is_selected") && flag(c, "is_active"));
        }
        waitFor(() -> onServer("medikamente", "Hustensaft").get("isSelected").asBoolean());
        // Both selected and active have reached the server's copy.
        assertTrue(onServer("medikamente", "Hustensaft").get("isActive").asBoolean());
    }

    @Test
    public void sportsAreAddedToggledAndDeleted() throws Exception {
        openSetting(5);
        menu(R.id.action_add);
        type(R.id.edit_text_sportart, "Klettern");
        view(R.id.btn_save).performClick();
        waitFor(() -> list().getCount() == 1);
        String entry = entryScreen();
        // A selected sport exists, so the entry screen offers the sport section.
        assertTrue(entry, entry.contains(str(R.string.sport)));

        // Clicking the row toggles its selection off and the entry screen drops the sport section;
        // the select action turns it back on.
        click(0);
        try (Cursor c = row(Sportart.CONTENT_URI, "Klettern")) {
            assertFalse(flag(c, "is_selected"));
        }
        entry = entryScreen();
        assertFalse(entry.contains(str(R.string.sport)));
        menu(R.id.action_select);
        try (Cursor c = row(Sportart.CONTENT_URI, "Klettern")) {
            assertTrue(flag(c, "is_selected"));
        }

        // Deletion is soft: the row remains with a deletion timestamp.
        longClick(0);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list().getCount() == 0);
        try (Cursor c = row(Sportart.CONTENT_URI, "Klettern")) {
            assertFalse(c.isNull(c.getColumnIndex("client_deleted_utc_millis")));
        }
    }

    // --- 6. FAQ

    @Test
    public void faqShowsTheServersQuestionsWithTheirAnswers() throws Exception {
        openSetting(10);
        ExpandableListView faq = view(R.id.faq_list);
        // The stub server's FAQ has four questions; waitFor covers the background load.
        waitFor(() -> faq.getExpandableListAdapter().getGroupCount() == 4);
        ExpandableListAdapter adapter = faq.getExpandableListAdapter();
        assertEquals("Wie werden meine Daten gesichert?", texts(adapter.getGroupView(0, false, null, faq)).split("\\|")[0]);
        faq.expandGroup(0);
        // With group 0 expanded the flat adapter counts 4 groups plus 1 answer, that is 5.
        assertEquals(5, faq.getAdapter().getCount());
        assertTrue(texts(adapter.getChildView(0, 0, true, null, faq)).startsWith("Alle Einträge und Einstellungen"));

        // without the server the note stands in for the list
        activity.onBackPressed();
        idle();
        // The server is stopped before the screen is reopened, so the load fails and the progress
        // container is hidden once it has.
        server.stop();
        openSetting(10);
        waitFor(() -> view(R.id.faq_progressbar_container).getVisibility() == View.GONE);
        ExpandableListView empty = view(R.id.faq_list);
        assertEquals(0, empty.getExpandableListAdapter().getGroupCount());
        // The list has no groups and its empty view, the note, is visible.
        assertEquals(view(R.id.empty), empty.getEmptyView());
        assertEquals(View.VISIBLE, view(R.id.empty).getVisibility());
    }

    // --- 7. imprint and feedback

    @Test
    @Config(qualifiers = "de-rDE")
    public void imprintOffersTheGermanLinkInGermany() {
        // Row 12 is the imprint under a German locale; tapping the link asks for confirmation and
        // the positive button starts a VIEW intent for the URL resource.
        openSetting(12);
        assertEquals(str(R.string.mail_feedback_to), ((TextView) view(R.id.txt_email)).getText().toString());
        view(R.id.txt_msd).performClick();
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(str(R.string.impressum_msd_url), web.getDataString());
    }

    @Test
    public void feedbackMailGoesToThePremiumAddressOnlyWithASubscription() {
        openSetting(11);
        // Row 11 starts a chooser; the wrapped intent in EXTRA_INTENT is a SENDTO mailto whose
        // scheme-specific part is the address.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(str(R.string.mail_feedback_to), mail.getData().getSchemeSpecificPart());
        assertEquals(str(R.string.mail_feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // paid, as the purchase sync would store it (test code only)
        SubscriptionStartTime.getInstance().set(ctx, System.currentTimeMillis() - 1000);
        // Start one second back and end 86,400,000 ms, one day, ahead, so now lies inside the
        // subscription.
        SubscriptionEndTime.getInstance().set(ctx, System.currentTimeMillis() + 86400000L);
        openSetting(11);
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(str(R.string.mail_feedback_premium), mail.getData().getSchemeSpecificPart());

        // Rows 6 and 7 open the diary-order and reminders screens.
        assertTrue(openSetting(6) instanceof SettingsDiaryOrderFragment);
        activity.onBackPressed();
        idle();
        assertTrue(openSetting(7) instanceof EinstellungenErinnerungenFragment);
        activity.onBackPressed();
        idle();
        openSetting(0);
        // With a subscription the account screen hides the no-subscription button and the status
        // text starts with the subscribed text.
        assertEquals(View.GONE, view(R.id.no_subscription_button).getVisibility());
        assertTrue(((TextView) view(R.id.txt_subscriptionStatus)).getText().toString().startsWith(str(R.string.haveSubText)));
    }

    // --- 8. settings posted on resume

    @Test
    public void settingsArePostedWhenTheSettingsScreenResumes() throws Exception {
        openSetting(3);
        // Toggling pulse on the values screen changes it locally only; the server still reports
        // false until the sync runs.
        view(R.id.view_pref_puls_verwalten).performClick();
        activity.onBackPressed();
        idle();
        assertFalse(fromServer("settings").get("isPulsVerwalten").asBoolean());
        // Returning to the settings list resumes it and starts a settings sync, which runLastSync
        // runs here.
        assertEquals(SyncService.SyncType.EINSTELLUNGEN.toString(), runLastSync().getStringExtra(SyncService.Extras.SYNC_TYPE));
        waitFor(() -> fromServer("settings").get("isPulsVerwalten").asBoolean());
    }

    /** Runs the sync the app started last, as the service does (on this thread); it answers that sync's intent. */
    private static Intent runLastSync() {
        Intent sync = null;
        // Drains the queue of started services and keeps the last one, so earlier services are
        // dropped unrun.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            sync = i;
        }
        // handleIntent runs the service's intent handling synchronously on the test thread.
        Robolectric.buildIntentService(SyncService.class, sync).create().handleIntent();
        return sync;
    }

    private static JsonNode fromServer(String path) throws Exception {
        // Fetches the server's JSON for this path with the test account's credentials.
        return TestAccount.fromServer(path, USER, PW);
    }

    /** The server's record of that name, as its sync answers it. */
    private static JsonNode onServer(String kind, String name) throws Exception {
        // Walks the "list" array and returns the first record with that name, or null when none
        // matches.
        for (JsonNode n : fromServer(kind).get("list")) {
            if (name.equals(n.get("name").asText())) return n;
        }
        return null;
    }

    // --- rules the screens rest on

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void targetRangeIsConvertedOncePerUnitChange() {
        openSetting(1);
        // The first switch converts the target value and records its modification time.
        view(R.id.btn_mmol_l).performClick();
        long converted = BlutzuckerZielwert.getInstance().getModifiedUTC(ctx);
        view(R.id.btn_mmol_l).performClick();   // the same unit again converts nothing
        // The target shows as 6.7 and its time is unchanged, proving the second click did not
        // convert again.
        assertEquals(new BigDecimal("6.7"), BlutzuckerZielwert.getInstance().get(ctx));
        assertEquals(converted, (long) BlutzuckerZielwert.getInstance().getModifiedUTC(ctx));
        view(R.id.view_pref_blutzucker_zielwert).performClick();
        NumberPicker picker = view(R.id.np_blutzucker);
        // The picker works in tenths: value 67 shows "6.7".
        assertEquals(67, picker.getValue());
        assertEquals("6.7", picker.getDisplayedValues()[picker.getValue()]);

        view(R.id.btn_mg_dl).performClick();    // back: 4.4, 7.8 and 6.7 mmol/l in whole mg/dl
        // The round trip gives 79 and 141, not the 80 and 140 the range started from, since each
        // direction rounds.
        assertEquals("79 mg/dl", text(R.id.txt_blutzucker_untere_grenze));
        assertEquals("141 mg/dl", text(R.id.txt_blutzucker_obere_grenze));
        assertEquals("121 mg/dl", text(R.id.txt_blutzucker_zielwert));
        // In mg/dl the picker's value is the whole number itself.
        assertEquals(121, picker.getValue());
        assertTrue(((EinstellungenTherapieFragment) shown()).onBackPressed());
    }

    @Test
    public void basalProfileValuesStayWithinTheirBoundsAndNeedAName() throws Exception {
        Therapieform.getInstance().set(ctx, 1);
        openSetting(2);
        view(R.id.view_pref_basalprofile).performClick();
        idle();
        menu(R.id.action_add);
        String midnight = text(R.id.txt_uhrzeit);
        // At midnight with zero units, stepping the hour and the units down changes nothing: the
        // hour stays at midnight and the units at 0.00.
        view(R.id.btn_decrement_hour).performClick();
        view(R.id.btn_decrement_einheit_minor).performClick();
        assertEquals(midnight, text(R.id.txt_uhrzeit));
        assertTrue(text(R.id.txt_einheiten).endsWith(" 0.00"));
        menu(R.id.action_save);                 // nothing changed: nothing to save
        assertTrue(shown() instanceof EinstellungenInsulinBasalprofilFragment);

        // 24 hour steps reach the last hour; a decrement then changes the time, so it stopped at
        // the end rather than wrapping.
        for (int i = 0; i < 24; i++) view(R.id.btn_increment_hour).performClick();
        String lastHour = text(R.id.txt_uhrzeit);
        view(R.id.btn_decrement_hour).performClick();
        assertFalse(lastHour.equals(text(R.id.txt_uhrzeit)));
        view(R.id.btn_increment_hour).performClick();
        // Eleven major steps overshoot; the minor step up and down leaves 9.99, the value later
        // stored for hour 23.
        for (int i = 0; i < 11; i++) view(R.id.btn_increment_einheit_major).performClick();
        view(R.id.btn_increment_einheit_minor).performClick();
        view(R.id.btn_decrement_einheit_minor).performClick();
        assertTrue(text(R.id.txt_einheiten).endsWith(" 9.99"));

        menu(R.id.action_save);                 // no name
        // Saving without a name shows a toast and leaves the editor open.
        assertEquals(str(R.string.basalprofil_name_fehlt), ShadowToast.getTextOfLatestToast());
        type(R.id.txt_name, "Nacht");
        // Back with unsaved changes warns; the positive button saves and returns to the list.
        activity.onBackPressed();
        assertEquals(str(R.string.aenderungen_warning), dialogMessage());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shown() instanceof ListFragment && list().getCount() == 1);
        try (Cursor c = row(Basalprofil.CONTENT_URI, "Nacht")) {
            // Only hour 23 is set, so the total equals that hour's 9.99.
            assertEquals(new BigDecimal("9.99"), Basalprofil.CursorUtil.getWert(c, 23));
            assertEquals(9.99f, Basalprofil.CursorUtil.getInsulinmenge(c), 0.001f);
        }
    }

    @Test
    public void onlyUserDefinedEntriesCanBeRenamedOrDeleted() throws Exception {
        ContentValues sport = new ContentValues();      // the server's own entries
        sport.put("name", "Laufen");
        sport.put("is_selected", 1);
        AbstractSyncableUserDefinableEntity.setDirtyPropertiesOnCreateLocal(sport);
        sport.put("is_user_defined", 0);
        ctx.getContentResolver().insert(Sportart.CONTENT_URI, sport);
        // The insulin and medication rows copy the sport values, including is_user_defined 0, then
        // adjust columns per table; insulin drops is_selected and uses its four per-kind selection
        // flags instead.
        ContentValues insulin = new ContentValues(sport);
        insulin.remove("is_selected");
        insulin.put("name", "Humalog");
        insulin.put("insulin_typ", 1);
        for (String f : new String[]{"basal", "bolus", "korrektur", "pumpen"}) insulin.put("is_selected_" + f + "_insulin", 0);
        ctx.getContentResolver().insert(Insulin.CONTENT_URI, insulin);
        ContentValues medication = new ContentValues(sport);
        medication.put("name", "Metformin");
        medication.put("is_active", 1);
        medication.put("typ", 0);
        ctx.getContentResolver().insert(Medikament.CONTENT_URI, medication);

        openSetting(5);
        waitFor(() -> list().getCount() == 1);
        longClick(0);
        // Long-clicking a row that is not user-defined shows no dialog.
        assertNull(dialogMessage());
        activity.onBackPressed();
        idle();
        openSetting(2);
        view(R.id.view_pref_insulin_verwalten).performClick();
        view(R.id.view_pref_bolusinsulin).performClick();
        idle();
        waitFor(() -> list().getCount() == 1);
        longClick(0);
        assertNull(dialogMessage());
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        openSetting(4);
        waitFor(() -> list().getCount() == 1);
        click(0);
        // For a server medication the name field and the liquid button are disabled.
        assertFalse(view(R.id.edit_medication_name).isEnabled());
        assertFalse(view(R.id.edit_medication_btn_liquid).isEnabled());
        type(R.id.edit_medication_name, "Umbenannt");   // even if the field took text
        view(R.id.edit_medication_btn_save).performClick();
        // The row still has its old name, so saving did not rename it; the cursor is closed at
        // once since only its existence matters.
        row(Medikament.CONTENT_URI, "Metformin").close();
    }
}
