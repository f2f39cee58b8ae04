/*
 * Lets the user pick one of three reminder types and a delay of up to four hours, then schedules a
 * broadcast alarm for a saved entry. getAndConfigureView builds the summary row, and
 * addInputViewTo builds the seek bar and the three type tiles. Each seek-bar move or tile tap
 * changes timeNotification or typeNotification and calls updateDisplayValue to rewrite the summary
 * text. A reminder counts as set only when both type and time are non-null. The view holder is
 * filled in two stages, so the methods that paint tile backgrounds need the input view to exist.
 * The dialog button handler hides the quicknav and may save or finish the entry screen.
 */
package com.tordera.diabetesconnect.android.activities.eintrag;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.activities.BaseActivity;
import com.tordera.diabetesconnect.android.activities.EintragActivity;
import com.tordera.diabetesconnect.android.fragments.SubscriptionDialogFragment;
import com.tordera.diabetesconnect.android.provider.EntryNotification;
import com.tordera.diabetesconnect.android.services.NotificationService;
import com.tordera.diabetesconnect.android.subscription.SubscriptionHandler;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class NotificationMesswert extends AbstractMesswert implements DialogInterface.OnClickListener {

    private ViewHolder viewHolder;

    /**
     * Index of the chosen type, 0 to 2, used directly as an index into selectedNotification and
     * the tile containers; null means no type chosen.
     */
    private Integer typeNotification;
    /**
     * Absolute alarm time in epoch milliseconds, later passed to AlarmManager; null means no time
     * chosen.
     */
    private Long timeNotification;
    /**
     * One flag per type tile; setIsSelected clears them all before marking one, so at most one is
     * true.
     */
    private boolean[] selectedNotification;
    private MesswerteManager messwerteManager;

    public static final long MINUTE_IN_MILLISECONDS = 60 * 1000;
    /**
     * Seek-bar steps per hour: four steps of 15 minutes make one hour.
     */
    private static final int SEEKBAR_HOUR_VALUE = 4;
    private static final int SEEKBAR_STEP_VALUE = 15;
    /**
     * Sixteen steps of 15 minutes give a range of 0 to 4 hours.
     */
    private static final int SEEKBAR_MAX_VALUE = 16;
    private static final long HOUR_MINUTES = 60;


    class ViewHolder {
        private RelativeLayout containerNotification0;
        private RelativeLayout containerNotification1;
        private RelativeLayout containerNotification2;
        private TextView textSeekBarValueHours;
        private TextView textSeekBarValueMinutes;
        private LinearLayout containerShowHours;
        private LinearLayout containerShowMinutes;
        private TextView textNotificationTime;
        private EditText editText;
        private SeekBar seekBar;
    }

    private BaseActivity context;

    public NotificationMesswert(LayoutInflater layoutInflater, BaseActivity context,
                                MesswerteManager messwerteManager, IMesswertChangedListener messwertChangedListener,
                                Integer notificationType, Long notificationTime) {

        super(layoutInflater, context, messwerteManager, messwertChangedListener);

        this.context = context;
        this.selectedNotification = new boolean[] {false , false , false};
        this.messwerteManager = messwerteManager;
        this.typeNotification = notificationType;
        this.timeNotification = notificationTime;
        // Preselects the stored type's flag; the tile background is only painted later, in
        // addInputViewTo, once the tiles exist.
        if (typeNotification != null)
            this.selectedNotification[typeNotification] = true;
        setDrawable(R.drawable.entry_reminder);
        setLabel(context.getString(R.string.notification));


    }

    @Override
    protected View getAndConfigureView() {
        // A new holder is created each time the row is built, and the input views added later are
        // stored in this same holder.
        viewHolder = new ViewHolder();
        LinearLayout view = (LinearLayout)layoutInflater.inflate(R.layout.messwert_anzeige_notification, null);
        viewHolder.textNotificationTime = (TextView)view.findViewById(R.id.notification_time);

        ImageView imageView = (ImageView)view.findViewById(R.id.img);
        imageView.setImageResource(drawable);
        viewHolder.editText = (EditText)view.findViewById(R.id.edittext);
        viewHolder.editText.setHint(getHint());

        imageViewDelete = (ImageView) view.findViewById(R.id.img_delete);

        // The delete icon clears type and time, so the refreshed summary shows no text, and then
        // notifies listeners.
        imageViewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationMesswert.this.clear();
                NotificationMesswert.this.updateDisplayValue();
                NotificationMesswert.this.notifyMesswertChangedListener();
            }
        });

        View area = view.findViewById(R.id.show_messwert_on_intercept_area);
        // Tapping the row asks the manager to start editing this value, which first stops the
        // value currently being edited.
        area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messwerteManager.handleEdit(NotificationMesswert.this, MesswerteManager.HandleEditMode.START);
            }
        });

        return view;
    }

    @Override
    protected void addInputViewTo(LinearLayout linearLayout) {

        View v = layoutInflater.inflate(R.layout.messwert_eingabe_notification, null);

        viewHolder.containerShowHours = (LinearLayout) v.findViewById(R.id.container_show_hours);
        viewHolder.containerShowMinutes = (LinearLayout) v.findViewById(R.id.container_show_minutes);
        viewHolder.seekBar = (SeekBar) v.findViewById(R.id.seek_notification);
        // Text, der die Werte der Stunden enthält
        viewHolder.textSeekBarValueHours = (TextView) v.findViewById(R.id.text_seekbar_value_hours);
        // Text, der die Werte der Minuten enthält
        viewHolder.textSeekBarValueMinutes = (TextView) v.findViewById(R.id.text_seekbar_value_minutes);

        // Progress p stands for p × 15 minutes, e.g. progress 6 is 90 minutes.
        viewHolder.seekBar.setMax(SEEKBAR_MAX_VALUE);

        // Die Stundenanzeige wird erst ab einer Stunde gezeigt.
        viewHolder.containerShowHours.setVisibility(View.GONE);
        viewHolder.textSeekBarValueMinutes.setText("0");

        viewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Below four steps only the minutes are shown, e.g. progress 3 shows 45.
                if (progress < SEEKBAR_HOUR_VALUE) {
                    viewHolder.containerShowHours.setVisibility(View.GONE);
                    viewHolder.containerShowMinutes.setVisibility(View.VISIBLE);
                    viewHolder.textSeekBarValueMinutes.setText(String.valueOf(progress * SEEKBAR_STEP_VALUE));
                }

                if (progress >= SEEKBAR_HOUR_VALUE) {
                    // Whole hours show only the hour field, e.g. progress 8 shows 2; other values
                    // show both, e.g. progress 9 shows 2 and 15.
                    if (progress % SEEKBAR_HOUR_VALUE == 0) {
                        viewHolder.containerShowMinutes.setVisibility(View.GONE);
                        viewHolder.containerShowHours.setVisibility(View.VISIBLE);
                        viewHolder.textSeekBarValueHours.setText(String.valueOf(progress / SEEKBAR_HOUR_VALUE));
                    }
                    if (progress % SEEKBAR_HOUR_VALUE != 0) {
                        viewHolder.containerShowHours.setVisibility(View.VISIBLE);
                        viewHolder.containerShowMinutes.setVisibility(View.VISIBLE);
                        viewHolder.textSeekBarValueHours.setText(String.valueOf(progress / SEEKBAR_HOUR_VALUE));
                        viewHolder.textSeekBarValueMinutes.setText(String.valueOf((progress % SEEKBAR_HOUR_VALUE) * SEEKBAR_STEP_VALUE));
                    }
                }

                // Aktuelle Zeit ermitteln, Sekunden und Millisekunden auf 0 setzen
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);

                // Zeitpunkt der Benachrichtigung: aktuelle Zeit plus gewählte Viertelstunden
                timeNotification = calendar.getTimeInMillis() + progress * SEEKBAR_STEP_VALUE * MINUTE_IN_MILLISECONDS;

                // The time is rebuilt from the current clock on every change, so a reminder is
                // measured from now, rounded down to the minute.
                updateDisplayValue();
            }
        });

        viewHolder.containerNotification0 = (RelativeLayout) v.findViewById(R.id.area_0);
        final ImageView imageNotification = (ImageView) v.findViewById(R.id.img_0);
        final TextView textNotification = (TextView) v.findViewById(R.id.txt_0);
        viewHolder.containerNotification0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Selecting a tile sets typeNotification, but the time is set only once the seek
                // bar changes, so hasInput can still be false after a tap.
                NotificationMesswert.this.setIsSelected(EntryNotification.NotificationTyp.Blutzucker, true);

                updateDisplayValue();
                notifyMesswertChangedListener();
            }
        });
        imageNotification.setImageResource(EntryNotification.getImage(EntryNotification.NotificationTyp.Blutzucker));
        textNotification.setText(EntryNotification.getName(EntryNotification.NotificationTyp.Blutzucker, context));


        viewHolder.containerNotification1 = (RelativeLayout) v.findViewById(R.id.area_1);
        viewHolder.containerNotification1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                NotificationMesswert.this.setIsSelected(EntryNotification.NotificationTyp.Insulin, true);

                updateDisplayValue();
                notifyMesswertChangedListener();
            }
        });

        final ImageView imageNotification1 = (ImageView) v.findViewById(R.id.img_1);
        final TextView textNotification1 = (TextView) v.findViewById(R.id.txt_1);

        imageNotification1.setImageResource(EntryNotification.getImage(EntryNotification.NotificationTyp.Insulin));
        textNotification1.setText(EntryNotification.getName(EntryNotification.NotificationTyp.Insulin, context));


        viewHolder.containerNotification2 = (RelativeLayout) v.findViewById(R.id.area_2);
        viewHolder.containerNotification2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                NotificationMesswert.this.setIsSelected(EntryNotification.NotificationTyp.Allgemein, true);

                updateDisplayValue();
                notifyMesswertChangedListener();
            }
        });

        final ImageView imageNotification2 = (ImageView) v.findViewById(R.id.img_2);
        final TextView textNotification2 = (TextView) v.findViewById(R.id.txt_2);

        imageNotification2.setImageResource(EntryNotification.getImage(EntryNotification.NotificationTyp.Allgemein));
        textNotification2.setText(EntryNotification.getName(EntryNotification.NotificationTyp.Allgemein, context));

        // For an existing reminder the remaining time is turned back into steps by integer
        // division: 50 minutes ahead gives 3000000 / 900000 = 3, so progress 3, shown as 45
        // minutes. Negative or oversized results are clamped by the seek bar to 0 or 16.
        if (typeNotification != null && timeNotification != null) {
            Date curDate = new Date();
            long differenceToActualTime = timeNotification - curDate.getTime();
            long differenceInQuaters = Math.round(differenceToActualTime / (SEEKBAR_STEP_VALUE * MINUTE_IN_MILLISECONDS));
            viewHolder.seekBar.setProgress((int) differenceInQuaters);
            // Repaints the stored type's tile, which the constructor could not do before the tiles
            // existed.
            setIsSelected(typeNotification, true);
        }

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The subscription is checked every time the input view is built, and without a valid one
        // the subscription dialog is shown; the input view is still added.
        checkSubscription(v);
        linearLayout.addView(v, lp);

    }

    @Override
    protected boolean hasInput() {
        return typeNotification != null && timeNotification != null;
    }

    @Override
    protected void showHint() {
        viewHolder.editText.setHint( getHint());

    }

    @Override
    protected void hideHint() {
        viewHolder.editText.setHint(null);

    }

    @Override
    protected void updateDisplayValue() {
        if (typeNotification != null && timeNotification != null) {

            // Minutes left are measured from now with seconds and milliseconds zeroed, as the seek
            // bar does, so a freshly chosen 90 minutes reads back as exactly 90.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, 0);
            Long diff;

            diff = timeNotification - cal.getTimeInMillis();
            diff = TimeUnit.MILLISECONDS.toMinutes(diff);

            String text = "";

            // Under an hour uses the minutes text; whole hours use the hour text, e.g. 120 gives
            // 2; anything else uses the hour-and-minutes text, e.g. 135 gives 2 and 15.
            if (diff < HOUR_MINUTES)
                text = String.format(context.getString(R.string.notification_text_minutes), EntryNotification.getName(typeNotification, context), diff);
            if(diff >= HOUR_MINUTES) {
                if(diff % HOUR_MINUTES == 0)
                    text = String.format(context.getString(R.string.notification_text_hour), EntryNotification.getName(typeNotification, context), (diff / HOUR_MINUTES));
                if(diff % HOUR_MINUTES != 0)
                    text = String.format(context.getString(R.string.notification_text_hourminutes), EntryNotification.getName(typeNotification, context), (diff / HOUR_MINUTES), (diff % HOUR_MINUTES));
            }
            viewHolder.textNotificationTime.setText(text);

        }
        else {
            viewHolder.textNotificationTime.setText(null);
        }

        // Runs on both branches so the base-class row state follows the new value.
        configureMesswertUI();

    }

    /**
     * Resets only type and time; the flags and tile backgrounds are left as they are.
     */
    public void clear() {
        this.typeNotification = null;
        this.timeNotification = null;
    }

    public void clearIsSelected() {
        for( int i = 0; i < this.selectedNotification.length; i++ ) {
            this.selectedNotification[i] = false;
            setNotificationBackgroundSelected(i, false);
        }
    }

    /**
     * Clears every flag and tile first, then marks the given one and stores it as
     * typeNotification. The index must be 0 to 2, or the array access throws.
     */
    public void setIsSelected(int notificationType, boolean selected) {
        this.clearIsSelected();
        this.selectedNotification[notificationType] = selected;
        this.setNotificationBackgroundSelected(notificationType, true);
        this.typeNotification = notificationType;
    }

    public boolean getIsSelected(int notificationType) {
        return this.selectedNotification[notificationType];
    }

    public boolean isNotificationSelected() {
        return this.typeNotification != null && this.timeNotification != null;
    }

    public Integer getNotificationType() {
        return this.typeNotification;
    }

    public Long getNotificationTime() {
        return this.timeNotification;
    }
    /**
     * Selektiert das virtuelle Viewobjekt tap
     *
     * @param tap
     * @param b
     */
    public void setNotificationBackgroundSelected(int tap, boolean b) {
        // Each branch handles one tile; any value other than 0, 1 or 2 changes nothing.
        if (tap == 0) {
            if (b) {
                viewHolder.containerNotification0.setBackgroundResource(R.drawable.shape_listitem_overlay_pressed);
            } else {
                viewHolder.containerNotification0.setBackgroundDrawable(null);
            }
        }
        if (tap == 1) {
            if (b) {
                viewHolder.containerNotification1.setBackgroundResource(R.drawable.shape_listitem_overlay_pressed);
            } else {
                viewHolder.containerNotification1.setBackgroundDrawable(null);
            }
        }
        if (tap == 2) {
            if (b) {
                viewHolder.containerNotification2.setBackgroundResource(R.drawable.shape_listitem_overlay_pressed);
            } else {
                viewHolder.containerNotification2.setBackgroundDrawable(null);
            }
        }

    }


    public void createScheduledNotification(Long eintragId) {

        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent is keyed by this request code and the intent; with FLAG_UPDATE_CURRENT
        // a matching existing one gets the new extras instead of a second one being created.
        int notificationID = NotificationService.generateNotificationId(NotificationService.NOTIFICATION_TYPE_ENTRY, eintragId.intValue());
        Intent notifyIntent = new Intent(context.getApplicationContext(), NotificationService.class);
        notifyIntent.putExtra("NOTIFICATION_ID", notificationID);
        notifyIntent.putExtra("NOTIFICATION_SUBTYPE", this.typeNotification);
        notifyIntent.putExtra("ENTRY_ID", eintragId.intValue());
        PendingIntent pendingNotifyIntent = PendingIntent.getBroadcast(context.getApplicationContext(), notificationID, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC takes wall-clock epoch time, matching timeNotification, and does not wake the
        // device. Type, time and eintragId must all be set, since the time and id are unboxed
        // here.
        alarmManager.set(AlarmManager.RTC, this.timeNotification, pendingNotifyIntent);

    }

    /**
     * Zeigt den Abo-Dialog an, wenn kein gültiges Abo vorliegt.
     */
    private void checkSubscription(View view) {
        boolean isPremium = SubscriptionHandler.hasValidSubscription(context);

        if(!isPremium) {
            Util.showDialogFragment(context.getSupportFragmentManager(), new SubscriptionDialogFragment(), "subscription_dialog_fragment");
        }
    }

    public void hideQuickNav() {
        messwerteManager.hideQuickNav(null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Both buttons hide the quicknav; only the positive one also closes the dialog and ends
        // the screen.
        if (DialogInterface.BUTTON_NEGATIVE == which) {
            messwerteManager.hideQuickNav(null);
        }
        else if (DialogInterface.BUTTON_POSITIVE == which) {
            messwerteManager.hideQuickNav(null);
            // The context must be an EintragActivity here, or the cast throws.
            EintragActivity eintragActivity = (EintragActivity) context;
            dialog.dismiss();

            // The result code is set before save or finish so the calling screen receives it, and
            // save runs only when the activity reports unsaved changes.
            eintragActivity.setResult(Activity.RESULT_FIRST_USER);
            if(eintragActivity.isDirty){
                eintragActivity.save();
            } else {
                eintragActivity.finish();
            }
        }
    }

}
