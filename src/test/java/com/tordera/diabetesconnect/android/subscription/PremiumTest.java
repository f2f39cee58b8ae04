/*
 * Tests the subscription rules and the screens behind them under Robolectric: the validity check
 * in SubscriptionHandler, the account screen and its subscription dialog, and the purchases sync
 * against a local StubServer. Each test sets paid or unpaid state by writing the start time, end
 * time and purchase preferences directly. It then starts MainActivity the way the launcher does
 * and drives the views with clicks. After each click the main looper is idled, so posted work has
 * run before the asserts. A started server is stopped after every test.
 */
package com.tordera.diabetesconnect.android.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.tordera.diabetesconnect.android.TestAccount;
import com.tordera.diabetesconnect.android.AppLauncher;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.activities.MainActivity;
import com.tordera.diabetesconnect.android.fragments.SubscriptionDialogFragment;
import com.tordera.diabetesconnect.android.preferences.AbstractPreference;
import com.tordera.diabetesconnect.android.preferences.IsRegistrationComplete;
import com.tordera.diabetesconnect.android.preferences.IsWizardComplete;
import com.tordera.diabetesconnect.android.preferences.PurchaseId;
import com.tordera.diabetesconnect.android.preferences.PurchaseToken;
import com.tordera.diabetesconnect.android.preferences.SubscriptionEndTime;
import com.tordera.diabetesconnect.android.preferences.SubscriptionStartTime;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.Notification;
import com.tordera.diabetesconnect.android.services.NotificationService;
import com.tordera.diabetesconnect.android.services.SyncService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.StubServer;

/**
 * Issue 10: the subscription dialog, the subscription state from the server and the premium gates.
 * Only these tests set the subscription to paid, by writing the preferences the handler reads.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * One day in milliseconds (24 * 60 * 60 * 1000 = 86,400,000), used to place subscription
     * windows around the current time.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the sync test starts a server; the others leave this null, which is why stopServer
     * checks it.
     */
    private StubServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private boolean valid() {
        return SubscriptionHandler.hasValidSubscription(app);
    }

    /** Paid (or not) by test code alone: the subscription times as GetSubscriptionLogic stores them. */
    private void setTimes(long start, long end) {
        SubscriptionStartTime.getInstance().set(app, start);
        SubscriptionEndTime.getInstance().set(app, end);
    }

    /**
     * Both completion flags are set first so the launcher moves on past setup. The intent it
     * started is then used to build MainActivity, so its extras reach it. setup() runs create
     * through resume, and idling the looper runs posted start-up work, such as queuing the
     * purchases sync.
     */
    private MainActivity startMain() {
        IsRegistrationComplete.getInstance().set(app, true);
        IsWizardComplete.getInstance().set(app, true);
        Activity intro = AppLauncher.launch();
        Intent next = shadowOf(intro).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static void clickRow(Activity activity, int listId, int pos) {
        ListView list = (ListView) activity.findViewById(listId);
        // performItemClick needs a row view, so one is built from the adapter with no convertView.
        // The row id also comes from the adapter, so listeners get the same arguments a real tap
        // would give.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
        ShadowLooper.idleMainLooper();
    }

    /** Drawer: settings, then its first row: the account screen. */
    private static void openAccount(MainActivity main) {
        // Row 4 of the drawer menu opens settings; row 0 of the settings list then opens the
        // account screen.
        clickRow(main, R.id.list_menu, 4);
        clickRow(main, android.R.id.list, 0);
    }

    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String latestDialogMessage() {
        // Reads the newest AlertDialog Robolectric has recorded; if none was shown,
        // getLatestAlertDialog gives null and this call fails.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Depth-first walk that adds the text of every visible TextView. Visibility is checked on the
     * view itself only, not on its parents. A set is used, so text repeated on several pages is
     * stored once.
     */
    private static void collectTexts(View view, Set<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void accountScreenOpensSubscriptionDialogWhoseOffersSellNothing() {
        MainActivity main = startMain();
        openAccount(main);
        // Unpaid account: the status line is hidden and the no-subscription button is shown
        // instead.
        assertEquals(View.GONE, main.findViewById(R.id.txt_subscriptionStatus).getVisibility());
        click(main.findViewById(R.id.no_subscription_button));

        SubscriptionDialogFragment fragment = (SubscriptionDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("subscription_dialog_fragment");
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.subscription_dialog_title_text),
                ((TextView) dialog.findViewById(android.R.id.title)).getText().toString());

        // six feature pages, the first with the headline
        ViewPager pager = (ViewPager) dialog.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        Set<String> texts = new HashSet<String>();
        for (int page = 0; page < 6; page++) {
            // Jumping without smooth scrolling and idling lets the adapter instantiate the page
            // before its texts are collected; neighbouring pages kept by the pager are collected
            // too.
            pager.setCurrentItem(page, false);
            ShadowLooper.idleMainLooper();
            collectTexts(pager, texts);
        }
        for (int id : new int[] {R.string.subscription_become_premium, R.string.subscription_become_premium_content,
                R.string.subscription_reminder, R.string.subscription_statistics_time, R.string.subscription_diary_order,
                R.string.subscription_daily_stats, R.string.subscription_premium_support}) {
            assertTrue(main.getString(id), texts.contains(main.getString(id)));
        }

        // three offers; Play services are not there under Robolectric, so no prices were fetched
        // and a purchase click ends in the fragment's general error
        assertEquals("1 Monat", ((TextView) dialog.findViewById(R.id.subscription_one_month)).getText().toString());
        assertEquals("1 Jahr", ((TextView) dialog.findViewById(R.id.subscription_one_year)).getText().toString());
        assertEquals("Unbegrenzt", ((TextView) dialog.findViewById(R.id.subscription_lifetime)).getText().toString());
        click(dialog.findViewById(R.id.subscription_lifetime));
        assertEquals(main.getString(R.string.kommunikation_allgemeiner_fehler), latestDialogMessage());

        // the billing stand-in ends a purchase flow in its failure, which the fragment reports
        new IabHelper(app, "key").launchPurchaseFlow(main, "sku", SubscriptionDialogFragment.PURCHASE_FLOW_REQUEST_CODE, fragment);
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.subscriptionFailureText), latestDialogMessage());
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button only closes the info dialog: no purchase id is stored and the
        // subscription stays invalid.
        click(info.getButton(DialogInterface.BUTTON_NEUTRAL));
        assertFalse(info.isShowing());
        assertNull(PurchaseId.getInstance().get(app));
        assertFalse(valid());

        // closing the dialog without a subscription leaves the gated screen
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        // After the dismissal the account screen is gone: its button no longer exists, and a
        // ListView is shown under android.R.id.list.
        assertNull(main.findViewById(R.id.no_subscription_button));
        assertTrue(main.findViewById(android.R.id.list) instanceof ListView);
    }

    /**
     * Drains the recorded started services until one carries the wanted sync type. Each
     * non-matching intent read before it is discarded, so a later call only sees intents started
     * afterwards. If none matches, it throws AssertionError.
     */
    private Intent startedSync(SyncService.SyncType type) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (type.toString().equals(intent.getStringExtra(SyncService.Extras.SYNC_TYPE))) {
                return intent;
            }
        }
        throw new AssertionError("no " + type + " sync started");
    }

    @Test
    public void serverKeepsAccountUnpaidAndOnlyAStoredPurchaseIsPosted() throws Exception {
        server = StubServer.start(8080);
        String user = "premium@example.com";
        TestAccount.register(app, user, "pw-md5");
        // a daily reminder, stored but armed only for a valid subscription
        ContentValues reminder = new ContentValues();
        reminder.put("notification_text", "Messen");
        reminder.put("type", Notification.Type.BLUTZUCKER);
        reminder.put("time", System.currentTimeMillis());
        reminder.put("timezone", "Europe/Berlin");
        reminder.put("interval", Notification.Interval.TAEGLICH);
        reminder.put("notificationUniqueIdentifier", "r1");
        // Marks the new row with the dirty flags of a local create, like rows the app creates
        // itself.
        AbstractSyncableEntity.setDirtyPropertiesOnCreateLocal(reminder);
        app.getContentResolver().insert(Notification.CONTENT_URI, reminder);

        // the main screen syncs the purchases at its start
        startMain();
        Intent purchasesSync = startedSync(SyncService.SyncType.PURCHASES);
        // handleIntent runs the sync synchronously on the test thread, so its results can be
        // asserted right away.
        Robolectric.buildIntentService(SyncService.class, purchasesSync).create().handleIntent();
        // -1 for both times is what the server sends for an account without a subscription.
        assertEquals(Long.valueOf(-1), SubscriptionStartTime.getInstance().get(app));
        assertEquals(Long.valueOf(-1), SubscriptionEndTime.getInstance().get(app));
        assertFalse(valid());
        assertTrue(server.getPurchases(user).isEmpty());
        // With no valid subscription the stored daily reminder is not armed.
        assertFalse(NotificationService.checkActiveNotifications(app));

        // a purchase stored as the fragment stores it (set here only) is posted; the stand-in
        // grants nothing, so it stays stored and alone makes the subscription valid
        PurchaseId.getInstance().set(app, "com.tordera.diabetesconnect.premium.lifetime");
        PurchaseToken.getInstance().set(app, "token-1");
        // The same sync intent is run again, now with a stored purchase id and token to post.
        Robolectric.buildIntentService(SyncService.class, purchasesSync).create().handleIntent();
        List<JsonNode> posted = server.getPurchases(user);
        assertEquals(1, posted.size());
        assertEquals("com.tordera.diabetesconnect.premium.lifetime", posted.get(0).path("subscriptionId").asText());
        assertEquals("token-1", posted.get(0).path("token").asText());
        assertEquals("token-1", PurchaseToken.getInstance().get(app));
        // The times are still -1, so validity here comes from the stored purchase id alone, as the
        // last step of validSubscriptionBranches also shows.
        assertTrue(valid());
        assertTrue(NotificationService.checkActiveNotifications(app));
    }

    @Test
    public void validSubscriptionBranches() {
        // Nothing is stored yet, so the subscription is invalid.
        assertFalse(valid());
        setTimes(-1, -1); // the server's "no subscription"
        assertFalse(valid());
        long now = System.currentTimeMillis();
        // A window from yesterday to tomorrow contains now, so it is valid.
        setTimes(now - DAY, now + DAY);
        assertTrue(valid());
        setTimes(now - 2 * DAY, now - DAY); // ended
        assertFalse(valid());
        // An end of -1 with a past start counts as open-ended, so it is valid.
        setTimes(now - DAY, -1); // start without end
        assertTrue(valid());
        // Removing the end key entirely is treated the same as -1: still valid.
        AbstractPreference.clear(app, SubscriptionEndTime.KEY);
        assertTrue(valid());
        // A start of -1 makes it invalid even with a future end.
        setTimes(-1, now + DAY); // end without start
        assertFalse(valid());
        // A stored purchase id makes it valid even when the times alone do not.
        PurchaseId.getInstance().set(app, "sku");
        assertTrue(valid());
    }

    @Test
    public void paidAccountScreenShowsStatusAndPromotionSaysAlreadyPremium() {
        // Starts yesterday and ends 30 days from now, so the account is paid while the screen is
        // shown.
        long end = System.currentTimeMillis() + 30 * DAY;
        setTimes(System.currentTimeMillis() - DAY, end);
        MainActivity main = startMain();
        openAccount(main);

        assertEquals(View.GONE, main.findViewById(R.id.no_subscription_button).getVisibility());
        String status = ((TextView) main.findViewById(R.id.txt_subscriptionStatus)).getText().toString();
        // The status is haveSubText, a space, then the end time in the device's short date format.
        assertEquals(main.getString(R.string.haveSubText) + " "
                + android.text.format.DateFormat.getDateFormat(app).format(new java.util.Date(end)), status);
        click(main.findViewById(R.id.btn_promotion));
        // For a paid account, the promotion button answers with the already-premium message
        // instead of asking for a code.
        assertEquals(main.getString(R.string.promotionCode_alreadyPremium), latestDialogMessage());
    }
}
