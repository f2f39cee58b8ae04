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
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.AppLauncher;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.activities.EintragActivity;
import com.tordera.diabetesconnect.android.activities.IntroActivity;
import com.tordera.diabetesconnect.android.activities.MainActivity;
import com.tordera.diabetesconnect.android.communication.GetUserAccountLogic;
import com.tordera.diabetesconnect.android.communication.LoginLogic;
import com.tordera.diabetesconnect.android.communication.RegisterLogic;
import com.tordera.diabetesconnect.android.communication.RegisterResponse;
import com.tordera.diabetesconnect.android.communication.vo.VOUserAccount;
import com.tordera.diabetesconnect.android.preferences.AbstractPreference;
import com.tordera.diabetesconnect.android.preferences.BlutdruckVerwalten;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerZielbereichVon;
import com.tordera.diabetesconnect.android.preferences.GewichtEinheit;
import com.tordera.diabetesconnect.android.preferences.GewichtVerwalten;
import com.tordera.diabetesconnect.android.preferences.MahlzeitEinheit;
import com.tordera.diabetesconnect.android.preferences.PulsVerwalten;
import com.tordera.diabetesconnect.android.preferences.Therapieform;
import com.tordera.diabetesconnect.android.preferences.DiabetesConnectDeviceId;
import com.tordera.diabetesconnect.android.preferences.DiabetesTyp;
import com.tordera.diabetesconnect.android.preferences.Geschlecht;
import com.tordera.diabetesconnect.android.preferences.IsRegistrationComplete;
import com.tordera.diabetesconnect.android.preferences.IsWizardComplete;
import com.tordera.diabetesconnect.android.preferences.Nachname;
import com.tordera.diabetesconnect.android.preferences.Password;
import com.tordera.diabetesconnect.android.preferences.Username;
import com.tordera.diabetesconnect.android.preferences.Vorname;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableUserDefinableEntity;
import com.tordera.diabetesconnect.android.provider.Notification;
import com.tordera.diabetesconnect.android.provider.Sportart;
import com.tordera.diabetesconnect.android.services.NotificationService;
import com.tordera.diabetesconnect.android.services.SyncService;
import com.tordera.diabetesconnect.android.subscription.SubscriptionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.net.BindException;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The settings screens, opened from MainActivity's drawer as the user does. */
@RunWith(RobolectricTestRunner.class)
public class EinstellungenTest {
    private static final String USER = "anna@example.de";
    private static final String PW = "geheim1";

    private StubServer server;
    private Context ctx;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Other runs on this machine may hold the fixed port for a while.
        for (int i = 0; server == null; i++) {
            try {
                server = StubServer.start(8080);
            } catch (BindException e) {
                if (i > 600) throw e;
                Thread.sleep(500);
            }
        }
        ctx = RuntimeEnvironment.getApplication();
        RegisterResponse registered = new RegisterLogic(ctx, USER, PW, "Anna", "Berg", "DE").run();
        DiabetesConnectDeviceId.getInstance().set(ctx, registered.getVoCreateUserAccount().getVoDevice().getDeviceId());
        Username.getInstance().set(ctx, USER);
        Password.getInstance().set(ctx, PW);
        Vorname.getInstance().set(ctx, "Anna");
        Nachname.getInstance().set(ctx, "Berg");
        Geschlecht.getInstance().set(ctx, Geschlecht.Values.FRAU);
        DiabetesTyp.getInstance().set(ctx, DiabetesTyp.Values.TYP1);
        IsRegistrationComplete.getInstance().set(ctx, true);
        IsWizardComplete.getInstance().set(ctx, true);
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
        ShadowLooper.idleMainLooper();
    }

    /** Runs posted work until the condition holds (background tasks post their results). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", condition.call());
    }

    /** Clicks a row of the settings list. */
    private Fragment openSetting(int position) {
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, position, position);
        idle();
        return shown();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private <T extends View> T view(int id) {
        return (T) shown().getView().findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    private static void pressDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|').append(((TextView) v).getHint()).append('|');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private String str(int id) {
        return ctx.getString(id);
    }

    // --- 1. account

    @Test
    public void accountChangesUsernameOnServerAndInPreferences() throws Exception {
        openSetting(0);
        assertEquals(USER, ((TextView) view(R.id.txt_nutzername)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.no_subscription_button).getVisibility());

        menu(R.id.action_change_username);
        type(R.id.edit_text_username_new, "anna.neu@example.de");
        menu(R.id.action_save);
        waitFor(() -> str(R.string.nutzernamenAendern_success).equals(dialogMessage()));

        assertEquals("anna.neu@example.de", Username.getInstance().get(ctx));
        assertEquals(200, (int) new LoginLogic(ctx, "anna.neu@example.de", PW).run().getStatus());
        assertEquals(401, (int) new LoginLogic(ctx, USER, PW).run().getStatus());
    }

    @Test
    public void accountChangesPasswordAfterCheckingTheFields() throws Exception {
        openSetting(0);
        menu(R.id.action_change_password);
        menu(R.id.action_save);
        assertEquals(str(R.string.passwortAendern_pflichtfeld_passwortAlt), dialogMessage());
        type(R.id.edit_text_password_old, "falsch");
        type(R.id.edit_text_password_new, "neu123");
        type(R.id.edit_text_password_new_repeat, "neu124");
        menu(R.id.action_save);
        assertEquals(str(R.string.registrierung_passwort_keine_uebereinstimmung), dialogMessage());
        type(R.id.edit_text_password_new_repeat, "neu123");
        menu(R.id.action_save);
        assertEquals(str(R.string.passwortAendern_altesPasswortNichtKorrekt), dialogMessage());

        type(R.id.edit_text_password_old, PW);
        menu(R.id.action_save);
        waitFor(() -> str(R.string.passwortAendern_success).equals(dialogMessage()));

        assertEquals("neu123", Password.getInstance().get(ctx));
        assertEquals(200, (int) new LoginLogic(ctx, USER, "neu123").run().getStatus());
        assertEquals(401, (int) new LoginLogic(ctx, USER, PW).run().getStatus());
    }

    @Test
    public void accountChangesMasterDataAndRefusesThePromotionCode() throws Exception {
        openSetting(0);
        assertEquals(str(R.string.geschlecht_weiblich), ((TextView) view(R.id.txt_geschlecht)).getText().toString());
        menu(R.id.action_edit_userdata);
        type(R.id.edit_text_vorname, "");
        menu(R.id.action_save);
        assertEquals(str(R.string.registrierung_pflichtfeld_vorname), dialogMessage());
        type(R.id.edit_text_vorname, "Hanna");
        view(R.id.btn_maennlich).performClick();
        view(R.id.btn_typ2).performClick();
        menu(R.id.action_save);
        waitFor(() -> str(R.string.stammdatenAendern_success).equals(dialogMessage()));
        pressDialog(DialogInterface.BUTTON_NEUTRAL);

        assertEquals("Hanna", Vorname.getInstance().get(ctx));
        assertEquals(Geschlecht.Values.MANN, (int) Geschlecht.getInstance().get(ctx));
        assertEquals(DiabetesTyp.Values.TYP2, (int) DiabetesTyp.getInstance().get(ctx));
        VOUserAccount onServer = new GetUserAccountLogic(ctx).run().getVoUserAccount();
        assertEquals("Hanna", onServer.getVorname());
        assertEquals(Geschlecht.Values.MANN, (int) onServer.getGeschlecht());
        assertEquals(DiabetesTyp.Values.TYP2, (int) onServer.getDiabetesTyp());
        // back on the account screen, which shows the new data
        assertEquals("Hanna", ((TextView) view(R.id.txt_vorname)).getText().toString());

        view(R.id.btn_promotion).performClick();
        idle();
        AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) codeDialog.findViewById(R.id.editText)).setText("FREI2024");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> str(R.string.codeinvalid).equals(dialogMessage()));
        assertFalse(SubscriptionHandler.hasValidSubscription(ctx));
    }

    @Test
    public void accountLogoutClearsEverythingAndTheNextStartShowsTheIntroChoice() throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("name", "Klettern");
        cv.put("is_selected", 1);
        AbstractSyncableUserDefinableEntity.setDirtyPropertiesOnCreateLocal(cv);
        ctx.getContentResolver().insert(Sportart.CONTENT_URI, cv);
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
        assertEquals(str(R.string.abmelden_warning), dialogMessage());
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(str(R.string.abmelden_success), dialogMessage());
        pressDialog(DialogInterface.BUTTON_NEUTRAL);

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
        openSetting(3);
        view(R.id.view_pref_blutdruck_verwalten).performClick();
        view(R.id.view_pref_gewicht_verwalten).performClick();
        view(R.id.btn_lbs).performClick();
        activity.onBackPressed();
        idle();
        openSetting(1);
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
        assertEquals("7.8 mmol/l", ((TextView) view(R.id.txt_blutzucker_obere_grenze)).getText().toString());

        String entry = texts(Robolectric.buildActivity(EintragActivity.class).setup().get().getWindow().getDecorView());
        assertTrue(entry, entry.contains(str(R.string.blutdruck)));
        assertTrue(entry.contains(str(R.string.gewicht)));
        assertTrue(entry.contains(str(R.string.lbs)));
        assertTrue(entry.contains(str(R.string.mmol_l)));
        assertTrue(entry.contains(str(R.string.temp_basalrate)));
        assertFalse(entry.contains(str(R.string.puls)));
    }
}
