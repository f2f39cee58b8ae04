/*
 * Hosts the app's main screens in a left navigation drawer and switches between them. onCreate
 * builds the drawer toggle, a list of five screen entries and a fragment cache. Tapping an entry
 * stores its label as the current title and calls showFragment, which creates each fragment once,
 * swaps it in and closes the drawer. The drawer's close callback then puts that title back on the
 * action bar. The ISlidingMenuOwner methods let screens open, lock or retitle the drawer, and
 * overrideTitle keeps the title that the close callback and the menu-key check read. onResume
 * shows a reminder dialog when the activity was launched from a notification, and Back is first
 * offered to the top fragment.
 */
package com.tordera.diabetesconnect.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.tordera.diabetesconnect.android.AlertDialogFactory;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.fragments.EinstellungenFragment;
import com.tordera.diabetesconnect.android.fragments.ExportFragment;
import com.tordera.diabetesconnect.android.fragments.GrafikFragment;
import com.tordera.diabetesconnect.android.fragments.IBackPressed;
import com.tordera.diabetesconnect.android.fragments.StatistikFragment;
import com.tordera.diabetesconnect.android.fragments.SubscriptionDialogFragment;
import com.tordera.diabetesconnect.android.fragments.TagebuchFragment;
import com.tordera.diabetesconnect.android.preferences.Password;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.provider.EntryNotification;
import com.tordera.diabetesconnect.android.provider.Notification;
import com.tordera.diabetesconnect.android.provider.ViewTagebuch;
import com.tordera.diabetesconnect.android.services.NotificationService;
import com.tordera.diabetesconnect.android.services.SyncService;
import com.tordera.diabetesconnect.android.subscription.SubscriptionHandler;
import com.tordera.diabetesconnect.android.tasks.ExportDatabaseFileTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements ISlidingMenuOwner {
    private final String LOG_TAG = getClass().getSimpleName();

    //Sliding menu
    private DrawerLayout mDrawerLayout;
    /**
     * Links the drawer to the action bar home icon; it only stays in step because onPostCreate,
     * onConfigurationChanged and onOptionsItemSelected below forward their events to it.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    //current fragment
    private FragmentType currentFragmentType;
    /**
     * Title for the screen shown while the drawer is closed; opening the drawer replaces the
     * visible title with the app name, so this copy is what onDrawerClosed puts back.
     */
    private String currentFragmentTitle;

    //Map for caching fragments
    private Map<FragmentType, Fragment> mapFragmentTypeToFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        //activate sliding menu
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close
        ) {
            // Restores the current screen's title once the drawer is shut; showFragment closes the
            // drawer after every menu choice, so this is also how a newly chosen screen gets its
            // label.
            public void onDrawerClosed(View view) {
                setTitle(currentFragmentTitle);
                // The cast holds because showFragment caches a StatistikFragment under STATISTIK
                // before it ever sets currentFragmentType to that value.
                if (currentFragmentType == FragmentType.STATISTIK) {
                    ((StatistikFragment)mapFragmentTypeToFragment.get(FragmentType.STATISTIK)).setSubtitle();
                }
                // Makes the support action bar rebuild its options menu, so action items can
                // follow the drawer state.
                supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                setTitle(R.string.app_name);
                // Clears any subtitle, such as the one the statistics screen sets, so only the app
                // name shows above the open drawer.
                getSupportActionBar().setSubtitle(null);
                supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow_left, Gravity.LEFT);
        // A transparent scrim keeps the content behind the open drawer from being dimmed.
        mDrawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));

        // enable ActionBar app icon to behave as action to toggle nav drawer
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Together with the line above, this lets the home icon report clicks to
        // onOptionsItemSelected, where the drawer toggle handles them.
        getSupportActionBar().setHomeButtonEnabled(true);

        // No current screen yet, so the first showFragment call below always performs a fragment
        // transaction.
        currentFragmentType = null;

        // Created before the first showFragment call, which reads and fills it.
        mapFragmentTypeToFragment = new HashMap<FragmentType, Fragment>();

        //load the menu-fragment
        final ListView listView = (ListView) findViewById(R.id.list_menu);
        List<MenuItem> listMenuItems = new ArrayList<MenuItem>();
        
        // List order is menu order; each entry carries the FragmentType that the click handler
        // passes to showFragment.
        listMenuItems.add(new MenuItem(getString(R.string.tagebuch),  R.drawable.menu_tagebuch, FragmentType.TAGEBUCH));
        listMenuItems.add(new MenuItem(getString(R.string.grafik), R.drawable.menu_grafik, FragmentType.GRAFIK));
        listMenuItems.add(new MenuItem(getString(R.string.statistik), R.drawable.menu_statistik, FragmentType.STATISTIK));
        listMenuItems.add(new MenuItem(getString(R.string.export), R.drawable.menu_export, FragmentType.EXPORT));
        listMenuItems.add(new MenuItem(getString(R.string.einstellungen), R.drawable.menu_einstellungen, FragmentType.EINSTELLUNGEN));

	    // debug menu items; they are not added to the menu list
	    MenuItem miExportDb                         = null;
	    MenuItem miStartService                     = null;
	    MenuItem miStopService                      = null;
	    MenuItem miClearDb                          = null;
	    MenuItem miFatalException                   = null;
	    MenuItem miShowBadCredentials               = null;
	    MenuItem miSetWrongPassword                 = null;

		    miExportDb = new MenuItem ("Export DB", R.drawable.platzhalter_60x60, null);
		    miStartService = new MenuItem ("START SyncService", R.drawable.platzhalter_60x60, null);
		    miStopService = new MenuItem ("STOP SyncService", R.drawable.platzhalter_60x60, null);
		    miClearDb = new MenuItem ("CLEAR DB", R.drawable.platzhalter_60x60, null);
		    miFatalException = new MenuItem ("Fatal Exception", R.drawable.platzhalter_60x60, null);
		    miShowBadCredentials = new MenuItem ("BadCredentials View", R.drawable.platzhalter_60x60, null);
		    miSetWrongPassword = new MenuItem ("Set wrong password", R.drawable.platzhalter_60x60, null);


        listView.setAdapter(new MenuAdapter(this, listMenuItems));
        final MenuItem final_miExportDB = miExportDb;
	    final MenuItem final_miStartService = miStartService;
	    final MenuItem final_miStopService = miStopService;
	    final MenuItem final_miClearDb = miClearDb;
	    final MenuItem final_miFatalException = miFatalException;
	    final MenuItem final_miShowBadCredentials = miShowBadCredentials;
	    final MenuItem final_miSetWrongPassword = miSetWrongPassword;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
	            //get item from position
                      MenuItem mi = (MenuItem) listView.getItemAtPosition(position);

	            if      (mi == final_miExportDB)  {
		            new ExportDatabaseFileTask(getContext()).execute();
	            }
	            else if (mi == final_miStartService) {
		            if (!SyncService.isStarted()) { SyncService.startService(getContext());   }
	            }
		        else if (mi == final_miStopService)  { SyncService.stopService(getContext());    }
		        else if (mi == final_miClearDb)      {
                    new DatabaseHelper(getContext()).clear();

                    getContentResolver().notifyChange(ViewTagebuch.CONTENT_URI, null);
		        }
		        else if (mi == final_miFatalException) throw new RuntimeException("'Test Crashlytics'-Exception");
	            else if (mi == final_miShowBadCredentials) {
                    NeueingabeZugangsdatenActivity.showActivity(getContext());
	            }
		        else if (mi == final_miSetWrongPassword) {
                    Password.getInstance().set(getContext(), "jhsdft83478ksdjbfisafz9a");
		        }
	            else {
		            Log.d(LOG_TAG, String.format("clicked on Menuitem: %s", mi.fragmentType.toString()));
		            // The title must be stored before showFragment runs: showFragment closes the
		            // drawer, and onDrawerClosed then displays this label.
		            currentFragmentTitle = mi.txt;
		            showFragment(mi.fragmentType);
	            }
            }
        });

        showFragment(FragmentType.TAGEBUCH);
        // Assigned after the initial showFragment and applied with setTitle at once, so the start
        // screen is labelled without waiting for a drawer close event.
        currentFragmentTitle = getString(R.string.tagebuch);
        setTitle(currentFragmentTitle);

        // The app-rate prompt, like Crashlytics in IntroActivity, is set up only for builds not
        // signed with the debug certificate.
        if (!Util.getInstance().isDebugCertificate(this)) {
            Util.buildAppRate(this).init();
        }

        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");

        // Requests a purchases sync each time this activity is created.
        SyncService.startExplicit(getContext(), SyncService.SyncType.PURCHASES);

        // Check for benefits through premium subscription and existing notifications
        if (!SubscriptionHandler.hasValidSubscription(this) && NotificationService.checkActiveNotifications(this)) {

            // Opens the subscription dialog fragment under a fixed tag.
            DialogInterface.OnClickListener pcl = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Util.showDialogFragment(getSupportFragmentManager(), new SubscriptionDialogFragment(), "subscription_dialog_fragment");
                }
            };

            // Turns off every notification, the alternative to subscribing.
            DialogInterface.OnClickListener ncl = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                NotificationService.disableAllNotifications(getContext());

                }
            };

            // Reached only when the user lacks a valid subscription but has active notifications.
            // The subscribe and disable listeners are passed in the same order as the premium and
            // disable button labels.
            AlertDialogFactory.getInstance().showCustomQuestion(getString(R.string.notification_disable_dialog_title),
                    getString(R.string.notification_disable_dialog_message), getContext(), pcl, ncl, R.string.notification_disable_dialog_premiumButton, R.string.notification_disable_dialog_disableNotifications);

        }

    }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Called after state restore, so the drawer indicator matches whether the drawer was left
		// open.
		mDrawerToggle.syncState();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Util.setCrashlyticsInfo(getContext());
        // Runs on every resume, not only on creation, so the check also applies when the user
        // returns to this activity.
        Util.getInstance().checkKillApplication(this);

        Intent intent = getIntent();
        if (intent.getBooleanExtra("FROM_NOTIFICATION", false)) {
            // Removing the flag from the activity's own intent means a later onResume with the
            // same intent, for example after coming back from another app, does not show the
            // dialog again.
            intent.removeExtra("FROM_NOTIFICATION");
            // A missing ID becomes -1, which is handed to getNotificationType as it is; the
            // subtype extra defaults to -1 in the same way.
            Integer notificationID = intent.getIntExtra("NOTIFICATION_ID", -1);
            // Entry notifications pick their dialog by subtype alone; repeating ones also pass the
            // text carried in the intent.
            if (NotificationService.getNotificationType(notificationID) == NotificationService.NOTIFICATION_TYPE_ENTRY) {
                Integer notificationSubType = getIntent().getIntExtra("NOTIFICATION_SUBTYPE", -1);
                EntryNotification.getNotificationDialog(notificationSubType, this).show();
            }
            else if (NotificationService.getNotificationType(notificationID) == NotificationService.NOTIFICATION_TYPE_REPEATING) {
                Integer notificationSubType = getIntent().getIntExtra("NOTIFICATION_SUBTYPE", -1);
                String notificationText = getIntent().getStringExtra("NOTIFICATION_TEXT");
                Notification.getNotificationDialog(notificationSubType, notificationText, this).show();
            }
        }


	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU :
                // In settings, a title other than the settings label means a sub-screen has called
                // overrideTitle, so the menu key falls through to default handling. With the plain
                // settings title, or on any other screen, it toggles the drawer and consumes the
                // key.
                if (currentFragmentType == FragmentType.EINSTELLUNGEN && !currentFragmentTitle.equals(getResources().getString(R.string.einstellungen)))
                    return super.onKeyDown(keyCode, event);
                toggleSlidingMenu();
                return true;
            default :
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onAttachedToWindow(){
        super.onAttachedToWindow();

        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;

        Log.d(LOG_TAG, String.format("getSupportFragmentManager().getBackStackEntryCount(): %d", getSupportFragmentManager().getBackStackEntryCount()));

        // Only the top back-stack entry is considered, and its name is used as a fragment tag, so
        // a fragment is found only if it was added under that same string.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            String fragmentname = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            Log.d(LOG_TAG, String.format("Fragment: %s", fragmentname));

            Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentname);
            Log.d(LOG_TAG, String.format("fragment == null: %b", fragment == null));
            // A null lookup fails instanceof, so Back gets default handling; a fragment
            // implementing IBackPressed keeps Back from going further by returning true.
            if (fragment instanceof IBackPressed) {
                handled = ((IBackPressed) fragment).onBackPressed();
            }
        }

        if (!handled) {
            super.onBackPressed();
        }
    }

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean result;
		// The toggle consumes only the home item, and only while its drawer indicator is enabled;
		// after disableSlidingMenu the home click reaches the switch below.
		if (mDrawerToggle.onOptionsItemSelected(item)) { result = true; }
        else {
            switch(item.getItemId()) {
                case android.R.id.home:
                    // Calls the superclass Back directly, so a home click skips the IBackPressed
                    // lookup in this class's onBackPressed.
                    super.onBackPressed();
                    result = true;
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
            }
        }

        return result;
	}

    @Override
    public void openSlidingMenu() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    @Override
    public void closeSlidingMenu() {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void toggleSlidingMenu() {
        if (isSlidingMenuOpen())
            closeSlidingMenu();
        else
            openSlidingMenu();
    }

    @Override
    public boolean isSlidingMenuOpen() {
        return mDrawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    @Override
    public void disableSlidingMenu() {
        // Locking the drawer closed stops swipe-opening, and turning off the indicator makes home
        // act as Back in onOptionsItemSelected; enableSlidingMenu undoes both.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerToggle.setDrawerIndicatorEnabled(false);
    }

    @Override
    public void enableSlidingMenu() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
    }

    @Override
    public void overrideTitle(String title) {
        // Stored so the title survives the next drawer open and close, and so the settings check
        // in onKeyDown sees it.
        currentFragmentTitle = title;
        setTitle(title);
    }

    @Override
    public void overrideTitle(int resId) {
        // Resolved to a string so the drawer-close restore and the onKeyDown comparison work the
        // same as for the String overload.
        currentFragmentTitle = getApplicationContext().getString(resId);
        setTitle(resId);
    }

    private Context getContext() {
        // Inside the anonymous listeners, "this" names the listener, so they call this method to
        // get the activity as a Context.
        return this;
    }

    /**
     * Shows the fragment of the given type, creating and caching it on first use
     */
    private void showFragment(FragmentType fragmentType) {
        Fragment f;
        // Cached instances are reused, so each screen is built once per activity instance and
        // keeps its fields between visits.
        if (mapFragmentTypeToFragment.containsKey(fragmentType)) {
            f = mapFragmentTypeToFragment.get(fragmentType);
        }
        else {
            switch (fragmentType) {
                case TAGEBUCH:
                    f = new TagebuchFragment();
                    break;
                case EINSTELLUNGEN:
                    f = new EinstellungenFragment();
                    break;
                case GRAFIK:
                    f = new GrafikFragment();
                    break;
                case STATISTIK:
                    f = new StatistikFragment();
                    break;
                case EXPORT:
                    f = new ExportFragment();
                    break;
                default:
                    // A type without a case returns before caching, leaving the current screen and
                    // the drawer as they were.
                    return;
            }

            mapFragmentTypeToFragment.put(fragmentType, f);
        }

        // Example: choosing Statistik twice. The first call creates, caches and swaps in a
        // StatistikFragment; the second finds it in the map, sees it is already current and only
        // closes the drawer.
        if (currentFragmentType != null && currentFragmentType == fragmentType)
            closeSlidingMenu();

        else {
            Util.showFragment(getSupportFragmentManager(), f, false);
            closeSlidingMenu();
            // Updated only after the swap, so the same-type path and the early return never change
            // it.
            currentFragmentType = fragmentType;
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Keys for the fragment cache and the current-screen marker; showFragment has cases for five
	 * of the six values.
	 */
	private enum FragmentType {
        TAGEBUCH,
        GRAFIK,
        BOLUSRECHNER,
        EINSTELLUNGEN,
        EXPORT,
        STATISTIK
    }

    // ViewHolder for the menu list items
    class ViewHolder {
        /**
         * Looked up once per inflated row and kept in the row's tag, so recycled rows skip
         * findViewById.
         */
        ImageView img;
        TextView txt;
    }

    // Item Definition
    class MenuItem {
        /**
         * One drawer entry: its label, its drawable ID and the screen type that the click handler
         * opens.
         */
        final FragmentType fragmentType;
        final String txt;
        final int imgResourceId;

        public MenuItem(String txt, int imgResourceId, FragmentType fragmentType) {
            this.fragmentType = fragmentType;
            this.txt = txt;
            this.imgResourceId = imgResourceId;
        }
    }

    // ArrayAdapter für das Item
    class MenuAdapter extends ArrayAdapter<MenuItem> {
        private final List<MenuItem> listItems;


        public MenuAdapter(Context context, List<MenuItem> listItems) {
            // Resource 0 is passed because getView below inflates its own row layout, so
            // ArrayAdapter never creates views from a resource ID.
            super(context, 0, listItems);
            this.listItems = listItems;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Only freshly inflated rows look up their child views; recycled rows reuse the
            // ViewHolder stored in their tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.navdrawer_listitem, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
                viewHolder.txt = (TextView) convertView.findViewById(R.id.txt);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Icon and label are bound on every call, because a recycled row still shows the item
            // it was last used for.
            viewHolder.img.setImageResource(listItems.get(position).imgResourceId);

            viewHolder.txt.setText(listItems.get(position).txt);

            return convertView;
        }

    }

	/**
	 * Turns on every StrictMode check for the calling thread and for the whole VM; violations are
	 * only written to the log and do not stop the app.
	 */
	public static void enableStrictMode()
	{
		// Set the StrictMode flags
		StrictMode.ThreadPolicy.Builder threadPolicyBuilder =
				new StrictMode.ThreadPolicy.Builder();
		threadPolicyBuilder.detectAll();
		threadPolicyBuilder.penaltyLog();
		StrictMode.setThreadPolicy(threadPolicyBuilder.build());

		StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder();
		vmPolicyBuilder.detectAll();
		vmPolicyBuilder.penaltyLog();
		StrictMode.setVmPolicy(vmPolicyBuilder.build());
	}
}
