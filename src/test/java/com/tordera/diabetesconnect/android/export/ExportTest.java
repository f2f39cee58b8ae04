/*
 * Robolectric tests for exporting data out of the app, each run against a fresh StubServer on port
 * 8080. Most tests register an account, open the export screen from MainActivity's side menu and
 * wait until its template text is filled in. They then press send and check the chooser intent,
 * the error toasts, or that a late result after a rotation starts nothing. Two tests stand apart:
 * ShareActivity moving a shared PDF into the app's Downloads folder, and ExportDatabaseFileTask
 * copying the database file to external storage.
 */
package com.tordera.diabetesconnect.android.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.TestAccount;
import com.tordera.diabetesconnect.android.activities.MainActivity;
import com.tordera.diabetesconnect.android.activities.ShareActivity;
import com.tordera.diabetesconnect.android.preferences.IsRegistrationComplete;
import com.tordera.diabetesconnect.android.preferences.IsWizardComplete;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.tasks.ExportDatabaseFileTask;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * Robolectric's application; every helper and assertion in the class uses this one context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // A new server per test on a fixed port; stopServer must release it so the next test can
        // bind 8080 again.
        server = StubServer.start(8080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Registers through TestAccount, then sets both completion preferences to true, as the tests
     * that open MainActivity expect.
     */
    private void registerAndLogIn() throws Exception {
        TestAccount.register(app, "export@example.com", "geheim");
        IsRegistrationComplete.getInstance().set(app, true);
        IsWizardComplete.getInstance().set(app, true);
    }

    /**
     * Polls up to 800 times with a 25 ms sleep, so it waits about 20 seconds at most. Each round
     * idles the main looper so results posted from background work get delivered. The final assert
     * checks the condition once more, so a timeout fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * setup() drives MainActivity through create, start and resume, so its menu list is laid out
     * before a child is picked from it.
     */
    private ActivityController<MainActivity> openExport() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ListView menu = (ListView) activity.findViewById(R.id.list_menu);
        // Clicks row 3 of the side menu, passing the same value as both position and id;
        // getChildAt(3) needs at least four laid-out rows.
        menu.performItemClick(menu.getChildAt(3), 3, 3);
        ShadowLooper.idleMainLooper();
        TextView template = (TextView) activity.findViewById(R.id.template);
        // The template text arrives asynchronously, so non-empty text is the sign that the export
        // screen has finished loading.
        await(() -> template.getText().length() > 0);
        return controller;
    }

    @Test
    public void reportOfTheWholeTimeIsSavedAndHandedToTheSendChooser() throws Exception {
        registerAndLogIn();
        MainActivity activity = openExport().get();

        activity.findViewById(R.id.btn_send).performClick();
        // The send runs in the background, so the test waits until an activity start has been
        // recorded before reading it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The started intent is a chooser; the real ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        // The stream extra is a file Uri, so its path names the saved report directly.
        File report = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "DiabetesConnect"), report.getParentFile());
        // A non-empty file shows the report was actually written, not just created.
        assertTrue(FileUtils.readFileToString(report, StandardCharsets.UTF_8).length() > 0);
    }

    @Test
    public void invalidRangeAndServerErrorShowTheCodesMessages() throws Exception {
        registerAndLogIn();
        MainActivity activity = openExport().get();

        // a range whose start lies after its end is refused before any request
        activity.findViewById(R.id.btn_werte_bestimmte).performClick();
        ((TextView) activity.findViewById(R.id.datum_von)).setText(java.text.DateFormat.getDateInstance().format(new java.util.Date()));
        ((TextView) activity.findViewById(R.id.datum_bis)).setText(java.text.DateFormat.getDateInstance().format(new java.util.Date(0)));
        activity.findViewById(R.id.btn_send).performClick();
        // Checked without waiting, so the refusal must happen synchronously inside the click
        // handler.
        assertEquals(app.getString(R.string.export_dates_invalid), ShadowToast.getTextOfLatestToast());

        // the premium template is refused by the server (500): the fetch error shows, nothing is sent
        ((android.widget.RadioGroup) activity.findViewById(R.id.segment_werte)).check(R.id.btn_werte_alle);
        // Switches back to the whole time range so the invalid dates from the step above no longer
        // block the send.
        activity.findViewById(R.id.btn_werte_alle).performClick();
        activity.findViewById(R.id.template).performClick();
        ShadowLooper.idleMainLooper();
        // The template view's click shows a list dialog; the latest dialog is that picker.
        android.app.AlertDialog picker = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        // Picks the entry at position 1 of the picker.
        picker.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btn_send).performClick();
        await(() -> app.getString(R.string.export_fetch_error).equals(ShadowToast.getTextOfLatestToast()));
        // peek does not consume, so null means no activity was started at all.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void aReportArrivingAfterARotationIsDroppedWithoutACrash() throws Exception {
        registerAndLogIn();
        ActivityController<MainActivity> controller = openExport();
        List<Runnable> held = new ArrayList<>();
        // AsyncTask background work is collected into held instead of running, so the export
        // cannot finish before the rotation.
        ShadowPausedAsyncTask.overrideExecutor(held::add);

        controller.get().findViewById(R.id.btn_send).performClick();
        // Destroys the activity that started the task and builds a new one while the task is still
        // pending.
        controller.recreate();
        // size() is read on every round, so runnables added while earlier ones run are also
        // executed.
        for (int i = 0; i < held.size(); i++) {
            held.get(i).run();
        }
        ShadowLooper.idleMainLooper();

        // Reaching this line without an exception, with nothing started on the new activity, shows
        // the late report was discarded.
        assertEquals(null, shadowOf(controller.get()).peekNextStartedActivity());
    }

    @Test
    public void sharedPdfIsMovedIntoDownloadsUnderAFreeDatedName() throws Exception {
        File downloads = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "DiabetesConnect");
        // Waits until the second of the minute is at most 50, leaving about ten seconds. This
        // keeps all three shares in the same minute, so they compete for one dated name.
        while (java.util.Calendar.getInstance().get(java.util.Calendar.SECOND) > 50) {
            Thread.sleep(250);
        }
        for (int i = 0; i < 3; i++) {
            File shared = File.createTempFile("shared", ".pdf");
            Intent intent = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
            // setup() runs ShareActivity's whole start-up, which does the move.
            Robolectric.buildActivity(ShareActivity.class, intent).setup();
            // The source file must be gone, so the PDF was moved rather than copied.
            assertFalse(shared.exists());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.export_sdcard_succes)));
        }
        String[] names = downloads.list();
        // Sorted, "X-1.pdf" and "X-2.pdf" come before "X.pdf" because '-' sorts before '.'. So
        // names[2] is the plain dated name, and removing ".pdf" gives the base X.
        java.util.Arrays.sort(names);
        assertEquals(3, names.length);
        String first = names[2].substring(0, names[2].length() - ".pdf".length());
        assertTrue(first.startsWith("DiabetesConnect-"));
        // when the dated name is taken the next free number is appended (within one minute)
        assertEquals(java.util.Arrays.asList(first + "-1.pdf", first + "-2.pdf", first + ".pdf"),
                java.util.Arrays.asList(names));
    }

    @Test
    public void databaseFileIsCopiedToExternalStorage() throws Exception {
        // Opening and closing a writable database creates the file that the task then copies.
        new DatabaseHelper(app).getWritableDatabase().close();

        new ExportDatabaseFileTask(app).execute();
        File copy = new File(Environment.getExternalStorageDirectory(), "diabetesconnect.sqlite");
        // The task reports the copy's absolute path as its toast text.
        await(() -> copy.getAbsolutePath().equals(ShadowToast.getTextOfLatestToast()));
        // Equal byte length is the check that the whole database file was copied.
        assertEquals(app.getDatabasePath("diabetesconnect.sqlite").length(), copy.length());
    }
}
