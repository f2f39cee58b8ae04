/*
 * Synchronises locally stored records, such as insulins, medications, sports, entries, basal
 * profiles, purchases and notifications, through the communication package's post and get logic
 * objects. A sync is requested by an Intent that carries a sender type and a sync type, sent
 * either by a repeating alarm (startService) or directly (startExplicit). onHandleIntent maps the
 * sync type to one static sync method, and announces start and end with local broadcasts. For most
 * record kinds, the outgoing step sends local changes and must succeed before the incoming step
 * fetches. syncFull chains every kind in a fixed order and stops at the first failure.
 */
package com.tordera.diabetesconnect.android.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tordera.diabetesconnect.android.Constants;
import com.tordera.diabetesconnect.android.communication.AbstractGetLogic;
import com.tordera.diabetesconnect.android.communication.AbstractPostLogic;
import com.tordera.diabetesconnect.android.communication.AbstractResponse;
import com.tordera.diabetesconnect.android.communication.GetBasalprofileLogic;
import com.tordera.diabetesconnect.android.communication.GetEinstellungenLogic;
import com.tordera.diabetesconnect.android.communication.GetEintraegeLogic;
import com.tordera.diabetesconnect.android.communication.GetInsulineLogic;
import com.tordera.diabetesconnect.android.communication.GetKennzeichnungenLogic;
import com.tordera.diabetesconnect.android.communication.GetMedikamenteLogic;
import com.tordera.diabetesconnect.android.communication.GetNotificationsLogic;
import com.tordera.diabetesconnect.android.communication.GetSportartenLogic;
import com.tordera.diabetesconnect.android.communication.GetSubscriptionLogic;
import com.tordera.diabetesconnect.android.communication.PostBasalprofileLogic;
import com.tordera.diabetesconnect.android.communication.PostDeviceLogic;
import com.tordera.diabetesconnect.android.communication.PostDeviceResponse;
import com.tordera.diabetesconnect.android.communication.PostEinstellungenLogic;
import com.tordera.diabetesconnect.android.communication.PostEintraegeLogic;
import com.tordera.diabetesconnect.android.communication.PostInsulineLogic;
import com.tordera.diabetesconnect.android.communication.PostMedikamenteLogic;
import com.tordera.diabetesconnect.android.communication.PostNotificationsLogic;
import com.tordera.diabetesconnect.android.communication.PostSportartenLogic;
import com.tordera.diabetesconnect.android.communication.PostSubscriptionLogic;
import com.tordera.diabetesconnect.android.preferences.AbstractPreference;
import com.tordera.diabetesconnect.android.preferences.HasLocaleChanged;
import com.tordera.diabetesconnect.android.preferences.LastSyncGetInsuline;
import com.tordera.diabetesconnect.android.preferences.LastSyncGetKennzeichnungen;
import com.tordera.diabetesconnect.android.preferences.LastSyncGetMedikamente;
import com.tordera.diabetesconnect.android.preferences.LastSyncGetNotifications;
import com.tordera.diabetesconnect.android.preferences.LastSyncGetSportarten;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.Basalprofil;
import com.tordera.diabetesconnect.android.provider.Eintrag;
import com.tordera.diabetesconnect.android.provider.Insulin;
import com.tordera.diabetesconnect.android.provider.Medikament;
import com.tordera.diabetesconnect.android.provider.Notification;
import com.tordera.diabetesconnect.android.provider.Sportart;

public class SyncService extends IntentService {

  private final static String LOG_TAG = SyncService.class.getSimpleName();

  /**
   * Local broadcast actions sent by the service around each handled request, so in-process
   * listeners can show or hide sync progress.
   */
  public final static String BROADCAST_SYNC_STARTED = "SYNC_STARTED";
  public final static String BROADCAST_SYNC_FINISHED = "SYNC_FINISHED";

  /**
   * Only logged in onHandleIntent; it tells whether the alarm or an explicit call queued the
   * request and does not change which sync runs.
   */
  public static enum SenderType {
    PERIODICALLY,
    EXPLICIT
  }

  public static enum SyncType {
    FULL,
    EINSTELLUNGEN,
    SPORTARTEN,
    MEDIKAMENTE,
    INSULINE,
    EINTRAEGE,
    KENNZEICHNUNGEN,
    BASALPROFILE,
    PURCHASES,
    NOTIFICATIONS,
  }

  /**
   * Intent extra keys; both values are stored as enum names via toString() and parsed back with
   * valueOf().
   */
  public class Extras {

    public final static String SENDER_TYPE = "senderType";
    public final static String SYNC_TYPE = "syncType";
  }

  /**
   * Labels used only to build log lines for each sync step.
   */
  private final static String EINSTELLUNGEN = "Einstellungen";
  private final static String SPORTARTEN = "Sportarten";
  private final static String MEDIKAMENTE = "Medikamente";
  private final static String INSULINE = "Insuline";
  private final static String DEVICE = "Device";
  private final static String EINTRAEGE = "Einträge";
  private final static String KENNZEICHNUNGEN = "Kennzeichnungen";
  private final static String BASALPROFILE = "Basalprofile";
  private final static String PURCHASES = "Purchases";
  private final static String NOTIFICATIONS = "Notifications";

  /**
   * Set by startService and cleared by stopService within this process only; it starts false
   * whenever the class is loaded, whatever alarm the system still holds.
   */
  private static boolean isStarted = false;

  /**
   * Constructs an IntentService with a given name. Dies fuehrt dazu, dass man in onHandleIntent()
   * synchrone Aufrufe machen kann.
   */
  public SyncService() {
    // IntentService uses this name for its worker thread.
    super(SyncService.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    // Here is not the main Thread! A long running task can be placed here without breaking the
    // application
    // Note: Multiple calls to an IntentService don't multiply the computation, the requests are enqueued

    SenderType senderType = SenderType.valueOf(intent.getStringExtra(Extras.SENDER_TYPE));
    // Enum.valueOf throws NullPointerException if an extra is missing and IllegalArgumentException
    // for an unknown name, before the started broadcast is sent; startService and startExplicit
    // always set both extras.
    SyncType syncType = SyncType.valueOf(intent.getStringExtra(Extras.SYNC_TYPE));

    Log.d(LOG_TAG, String.format("onHandleIntent() START, senderType: %s, syncType: %s", senderType, syncType));

    // Sent outside the try, so a started broadcast is always paired with the finished one sent in
    // finally.
    sendSyncStartedBroadcast();
    try {
      switch (syncType) {
        case FULL:
          syncFull(getApplicationContext());
          break;
        case INSULINE:
          syncInsuline(getApplicationContext());
          break;
        case MEDIKAMENTE:
          syncMedikamente(getApplicationContext());
          break;
        case SPORTARTEN:
          syncSportarten(getApplicationContext());
          break;
        case KENNZEICHNUNGEN:
          syncKennzeichnungen(getApplicationContext());
          break;
        // EINTRAEGE runs the whole syncFull chain, so entries are only synced after every earlier
        // step in that chain succeeds.
        case EINTRAEGE:
          syncFull(getApplicationContext());
          break;
        case EINSTELLUNGEN:
          syncEinstellungen(getApplicationContext());
          break;
        case BASALPROFILE:
          syncBasalprofile(getApplicationContext());
          break;
        case PURCHASES:
          syncPurchases(getApplicationContext());
          break;
        case NOTIFICATIONS:
          syncNotifications(getApplicationContext());
          break;
        default:
          syncFull(getApplicationContext());
          break;
      }
    } finally {
      // In finally so listeners get the finished signal even if a sync step throws, for example
      // from a preference read in syncFull; the boolean results of the sync methods are discarded
      // here.
      sendSyncFinishedBroadcast();
    }

    Log.d(LOG_TAG, String.format("onHandleIntent() END  , senderType: %s, syncType: %s", senderType, syncType));
  }

  public static void startService(Context context) {
    Log.i(LOG_TAG, String.format("START SyncService"));
    Intent intent = new Intent(context, SyncService.class);
    intent.putExtra(Extras.SENDER_TYPE, SenderType.PERIODICALLY.toString());
    intent.putExtra(Extras.SYNC_TYPE, SyncType.FULL.toString());
    // Request code 0 and FLAG_UPDATE_CURRENT make repeated calls reuse one PendingIntent and
    // replace its extras, so only one alarm series exists.
    PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // RTC takes the first trigger as wall-clock milliseconds and does not wake a sleeping device;
    // 300000 ms repeats every 5 minutes.
    alarm.setRepeating(AlarmManager.RTC, Constants.SYNCSERVICE_INITIAL, 300000L, pendingIntent);
    isStarted = true;
  }

  public static void stopService(Context context) {
    Log.i(LOG_TAG, String.format("STOP  SyncService"));
    Intent intentToStop = new Intent(context, SyncService.class);
    // Intent matching ignores extras, so this extra-less intent with the same component and
    // request code 0 matches the PendingIntent built in startService, and cancel removes that
    // alarm.
    PendingIntent pendingIntentToStop = PendingIntent.getService(context, 0, intentToStop, 0);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(pendingIntentToStop);
    isStarted = false;
  }

  public static boolean isStarted() {
    return isStarted;
  }

  public static void startExplicit(Context context, SyncType syncType) {
    Intent intent = new Intent(context, SyncService.class);
    intent.putExtra(Extras.SENDER_TYPE, SenderType.EXPLICIT.toString());
    intent.putExtra(Extras.SYNC_TYPE, syncType.toString());
    // Requests queue on the single worker thread, so an explicit sync never runs at the same time
    // as an alarm-triggered one.
    context.startService(intent);
  }

  /**
   * Returns true only if every step succeeded; the caller in onHandleIntent ignores the result.
   */
  public static boolean syncFull(Context context) {
    boolean hasLocaleChanged = HasLocaleChanged.getInstance().get(context);
    Log.d(LOG_TAG, String.format("hasLocaleChanged: %b", hasLocaleChanged));
    if (hasLocaleChanged) {

      // On a locale change the device is posted first; on failure the method returns before
      // clearing the flag, so the next run tries the device post again.
      if (!syncDeviceOut(context)) {
        return false;
      }

      // RESET LAST_SYNC_ST if locale has changed
      HasLocaleChanged.getInstance().set(context, false);
      // Clearing these stored last-sync values means the next get for these five kinds runs
      // without a remembered point from the earlier locale.
      LastSyncGetInsuline.getInstance().clear(context);
      LastSyncGetKennzeichnungen.getInstance().clear(context);
      LastSyncGetMedikamente.getInstance().clear(context);
      LastSyncGetSportarten.getInstance().clear(context);
      LastSyncGetNotifications.getInstance().clear(context);
    }

    // The && chain short-circuits: if syncMedikamente returns false, the steps from Sportarten to
    // Notifications are skipped and false is returned; the next alarm run starts again from
    // Einstellungen.
    if (syncEinstellungen(context)
        && syncInsuline(context)
        && syncMedikamente(context)
        && syncSportarten(context)
        && syncKennzeichnungen(context)
        && syncBasalprofile(context)
        && syncEintraege(context)
        && syncPurchases(context)
        && syncNotifications(context)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Sends local changes for one kind of record, returning true when there is nothing to send or
   * the response passes checkErrors, and false on any exception.
   */
  private static boolean genericSyncOut(Context context, String name, Uri contentUri, AbstractPostLogic<?> logic) {

    Log.d(LOG_TAG, "  " + String.format("--- START SYNC %s OUT ---", name));
    try {
      // check inserts, updates, deletes (dirty)
      int cntDirty = AbstractSyncableEntity.getCountDirtyOrDirtyAndSyncInProgress(context, contentUri);
      Log.d(LOG_TAG, "    " + String.format("cnt dirty: %d", cntDirty));
      // With zero dirty rows no request is made and the step counts as success, so the paired
      // incoming step still runs.
      if (cntDirty == 0) {
        Log.d(LOG_TAG, "    " + String.format("SUCCESS (0 dirties)"));
      } else {
        AbstractResponse postResponse = logic.run();
        return AbstractResponse.checkErrors(postResponse, context, false, null);
      }
    } catch (Exception ex) {
      Log.e(LOG_TAG, "", ex);
      return false;
    }

    return true;
  }

  /**
   * Fetches one kind of record with no precondition; any exception from run() or checkErrors is
   * logged and turned into false so the sync chain stops cleanly.
   */
  private static boolean genericSyncIn(Context context, String name, AbstractGetLogic<?> logic) {

    Log.d(LOG_TAG, "  " + String.format("--- START SYNC %s IN ---", name));
    try {
      AbstractResponse getResponse = logic.run();
      return AbstractResponse.checkErrors(getResponse, context, false, null);
    } catch (Exception ex) {
      Log.e(LOG_TAG, "", ex);
      return false;
    }
  }

  private void sendSyncStartedBroadcast() {
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
    Intent intent = new Intent(SyncService.BROADCAST_SYNC_STARTED);
    lbm.sendBroadcast(intent);
  }

  private void sendSyncFinishedBroadcast() {
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
    Intent intent = new Intent(SyncService.BROADCAST_SYNC_FINISHED);
    lbm.sendBroadcast(intent);
  }

  // Einstellungen-Sync

  private static boolean syncEinstellungen(Context context) {
    Log.d(LOG_TAG, String.format("--- START SYNC %s ---", EINSTELLUNGEN));

    boolean res;

    res = syncEinstellungenOut(context);

    Log.d(LOG_TAG, String.format("--- END   SYNC %s ---", EINSTELLUNGEN));
    return res;
  }

  private static boolean syncEinstellungenOut(Context context) {
    Log.d(LOG_TAG, "  " + String.format("--- START SYNC %s OUT ---", EINSTELLUNGEN));
    try {
      // Unlike genericSyncOut there is no dirty-row count, so settings are posted on every sync.
      PostEinstellungenLogic logic = new PostEinstellungenLogic(context);
      AbstractResponse postResponse = logic.run();
      return AbstractResponse.checkErrors(postResponse, context, false, null);
    } catch (Exception ex) {
      Log.e(LOG_TAG, "", ex);
      return false;
    }
  }

  /**
   * Mirrors genericSyncIn for settings, creating the get logic inline.
   */
  private static boolean syncEinstellungenIn(Context context) {
    Log.d(LOG_TAG, "  " + String.format("--- START SYNC %s IN ---", EINSTELLUNGEN));
    try {
      GetEinstellungenLogic logic = new GetEinstellungenLogic(context);
      AbstractResponse getResponse = logic.run();
      return AbstractResponse.checkErrors(getResponse, context, false, null);
    } catch (Exception ex) {
      Log.e(LOG_TAG, "", ex);
      return false;
    }
  }

  // Insuline-Sync

  private static boolean syncInsuline(Context context) {
    Log.d(LOG_TAG, String.format("--- START SYNC %s ---", INSULINE));
    boolean insulineOut = syncInsulineOut(context);
    // Outgoing first, and incoming only if that succeeded, so local unsent changes are pushed
    // before server data is fetched; if the post fails the fetch is skipped.
    boolean res = insulineOut && syncInsulineIn(context);
    Log.d(LOG_TAG, String.format("--- END   SYNC %s ---", INSULINE));
    return res;
  }

  private static boolean syncInsulineOut(Context context) {
    return genericSyncOut(context, INSULINE, Insulin.CONTENT_URI, new PostInsulineLogic(context));
  }

  private static boolean syncInsulineIn(Context context) {
    return genericSyncIn(context, INSULINE, new GetInsulineLogic(context));
  }

  // Medikamente-Sync

  private static boolean syncMedikamente(Context context) {
    Log.d(LOG_TAG, String.format("--- START SYNC %s ---", MEDIKAMENTE));
    boolean medicamentOut = syncMedikamenteOut(context);
    // Same order as for insulins: the fetch runs only after the outgoing step returned true.
    boolean res = medicamentOut && syncMedikamenteIn(context);
    Log.d(LOG_TAG, String.format("--- END   SYNC %s ---", MEDIKAMENTE));
    return res;
  }

  private static boolean syncMedikamenteOut(Context context) {
    return genericSyncOut(context, MEDIKAMENTE, Medikament.CONTENT_URI, new PostMedikamenteLogic(context));
  }

  private static boolean syncMedikamenteIn(Context context) {
    return genericSyncIn(context, MEDIKAMENTE, new GetMedikamenteLogic(context));
  }

  // Sportarten-Sync

  private static boolean syncSportarten(Context context) {
    Log.d(LOG_TAG, String.format("--- START SYNC %s ---", SPORTARTEN));
    boolean sportartenOut = syncSportartenOut(context);
    // Same out-then-in order; a failed outgoing step returns false without fetching.
    boolean res = sportartenOut && syncSportartenIn(context);
    Log.d(LOG_TAG, String.format("--- END   SYNC %s ---", SPORTARTEN));
    return res;
  }

  private static boolean syncSportartenOut(Context context) {
    return genericSyncOut(context, SPORTARTEN, Sportart.CONTENT_URI, new PostSportartenLogic(context));
  }

  private static boolean syncSportartenIn(Context context) {
    return genericSyncIn(context, SPORTARTEN, new GetSportartenLogic(context));
  }

  // Kennzeichnungen-Sync

  private static boolean syncKennzeichnungen(Context context) {
    Log.d(LOG_TAG, String.format("--- START SYNC %s ---", KENNZEICHNUNGEN));
    boolean res = syncKennzeichnungenIn(context);
    Log.d(LOG_TAG, String.format("--- END   SYNC %s ---", KENNZEICHNUNGEN));
    return res;
  }

  private static boolean syncKennzeichnungenIn(Context context) {
    return genericSyncIn(context, KENNZEICHNUNGEN, new GetKennzeichnungenLogic(context));
  }

  // Device-Sync

  private static boolean syncDeviceOut(Context context) {
    Log.d(LOG_TAG, String.format("--- START SYNC %s ---", DEVICE));
    boolean res = false;
    try {
      PostDeviceLogic logic = new PostDeviceLogic(context);
      PostDeviceResponse postResponse = logic.run();
      // The typed PostDeviceResponse result is checked the same way as the generic responses.
      res = AbstractResponse.checkErrors(postResponse, context, false, null);
    } catch (Exception ex) {
      Log.e(LOG_TAG, "", ex);
      res = false;
    }
    Log.d(LOG_TAG, String.format("--- END   SYNC %s ---", DEVICE));
    return res;
  }

  // Eintraege-Sync

  private static boolean syncEintraege(Context context) {
    Log.d(LOG_TAG, String.format("--- START SYNC %s ---", EINTRAEGE));
    boolean eintraegeOut = syncEintraegeOut(context);
    // Entries go out before coming in, as with the other kinds; a failed post leaves local changes
    // dirty for the next run.
    boolean res = eintraegeOut && syncEintraegeIn(context);
    Log.d(LOG_TAG, String.format("--- END   SYNC %s ---", EINTRAEGE));
    return res;
  }

  private static boolean syncEintraegeOut(Context context) {
    return genericSyncOut(context, EINTRAEGE, Eintrag.CONTENT_URI, new PostEintraegeLogic(context));
  }

  private static boolean syncEintraegeIn(Context context) {
    return genericSyncIn(context, EINTRAEGE, new GetEintraegeLogic(context));
  }

  // Basalprofile-Sync

  private static boolean syncBasalprofile(Context context) {
    Log.d(LOG_TAG, String.format("--- START SYNC %s ---", BASALPROFILE));
    boolean basalprofileOut = syncBasalprofileOut(context);
    // Basal profiles follow the same out-then-in order, with the fetch skipped after a failed
    // post.
    boolean res = basalprofileOut && syncBasalprofileIn(context);
    Log.d(LOG_TAG, String.format("--- END   SYNC %s ---", BASALPROFILE));
    return res;
  }

  private static boolean syncBasalprofileOut(Context context) {
    return genericSyncOut(context, BASALPROFILE, Basalprofil.CONTENT_URI, new PostBasalprofileLogic(context));
  }

  private static boolean syncBasalprofileIn(Context context) {
    return genericSyncIn(context, BASALPROFILE, new GetBasalprofileLogic(context));
  }

  // Purchases-Sync

  private static boolean syncPurchases(Context context) {
    Log.d(LOG_TAG, String.format("--- START SYNC %s ---", PURCHASES));
    boolean purchasesOut = syncPurchasesOut(context);
    boolean res = purchasesOut && syncPurchasesIn(context);
    Log.d(LOG_TAG, String.format("--- END   SYNC %s ---", PURCHASES));
    return res;
  }

  private static boolean syncPurchasesOut(Context context) {
    Log.d(LOG_TAG, "  " + String.format("--- START SYNC PURCHASES OUT ---"));


    boolean return_value = false;

    try {
      int cntDirty = 1;
      Log.d(LOG_TAG, "    " + String.format("cnt dirty: %d", cntDirty));

      // An empty purchase_id preference means there is no purchase to report, so the step counts
      // as success without a request and the incoming step still runs.
      if (AbstractPreference.isEmpty(context, "purchase_id")) {
        // purchase has to be completed first
        Log.d(LOG_TAG, "    " + String.format("SUCCESS (0 dirties)"));
        return_value = true;
      } else {
        // With a stored purchase_id the subscription is posted and the result depends on
        // checkErrors.
        AbstractPostLogic<?> logic = new PostSubscriptionLogic(context);
        AbstractResponse postResponse = logic.run();
        return_value = AbstractResponse.checkErrors(postResponse, context, false, null);
      }

    } catch (Exception ex) {
      // return_value keeps its initial false here, so an exception makes the purchase step fail
      // and syncFull stops before Notifications.
      Log.e(LOG_TAG, "", ex);
    }

    return return_value;
  }

  private static boolean syncPurchasesIn(Context context) {

    // Starts false so an exception during the get leaves the step failed.
    boolean return_value = false;

    Log.d(LOG_TAG, "  " + String.format("--- START SYNC %s IN ---", PURCHASES));
    try {
      AbstractGetLogic<?> logic = new GetSubscriptionLogic(context);
      AbstractResponse getResponse = logic.run();
      return_value = AbstractResponse.checkErrors(getResponse, context, false, null);
    } catch (Exception ex) {
      Log.e(LOG_TAG, "", ex);
    }
    return return_value;
  }

  // Notifications-Sync

  private static boolean syncNotifications(Context context) {
    Log.d(LOG_TAG, String.format("--- START SYNC %s ---", NOTIFICATIONS));
    boolean notificationsOut = syncNotificationsOut(context);
    // Last step of syncFull; notifications are only fetched after local notification changes were
    // sent or none were dirty.
    boolean res = notificationsOut && syncNotificationsIn(context);
    Log.d(LOG_TAG, String.format("--- END   SYNC %s ---", NOTIFICATIONS));
    return res;
  }

  private static boolean syncNotificationsOut(Context context) {
    return genericSyncOut(context, NOTIFICATIONS, Notification.CONTENT_URI, new PostNotificationsLogic(context));
  }

  /**
   * Uses genericSyncIn, so its result decides the final return value of syncFull.
   */
  private static boolean syncNotificationsIn(Context context) {
    return genericSyncIn(context, NOTIFICATIONS, new GetNotificationsLogic(context));
  }
}
