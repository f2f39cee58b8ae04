/*
 * Shows the diary as a list grouped by day, built from the ViewTagebuch content provider, with a
 * header row before each day's entries. Rows load in growing batches: scrolling near the end runs
 * FetchEintraegeTask, which queries again with a larger LIMIT and swaps in the new cursor, and
 * EintragAdapter then rebuilds its day-section maps. Each entry row holds a horizontal ViewPager
 * whose CustomPagerAdapter shows one small page per value type, in mDiaryOrder order, filtered by
 * the user's settings. Sync broadcasts, pull-to-refresh and a Kennzeichnung content observer keep
 * the data and label map current; taps open EintragActivity or TagesStatistikFragment.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.Constants;
import com.tordera.diabetesconnect.android.GoogleAnalyticsHelper;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.activities.EintragActivity;
import com.tordera.diabetesconnect.android.activities.ISlidingMenuOwner;
import com.tordera.diabetesconnect.android.enums.DiaryOrderEnum;
import com.tordera.diabetesconnect.android.preferences.BlutdruckVerwalten;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerEinheit;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerZielbereichBis;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerZielbereichVon;
import com.tordera.diabetesconnect.android.preferences.GewichtEinheit;
import com.tordera.diabetesconnect.android.preferences.GewichtVerwalten;
import com.tordera.diabetesconnect.android.preferences.LastSyncGetEintraege;
import com.tordera.diabetesconnect.android.preferences.MahlzeitEinheit;
import com.tordera.diabetesconnect.android.preferences.PulsVerwalten;
import com.tordera.diabetesconnect.android.provider.AbstractEntity;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.provider.DiaryOrder;
import com.tordera.diabetesconnect.android.provider.Eintrag;
import com.tordera.diabetesconnect.android.provider.Kennzeichnung;
import com.tordera.diabetesconnect.android.provider.ViewTagebuch;
import com.tordera.diabetesconnect.android.services.SyncService;
import com.tordera.diabetesconnect.android.subscription.SubscriptionHandler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * The fragment is its own list scroll listener, which drives batch loading. onCreate builds the
 * adapter and runs the first query before onCreateView has created any view, so view fields such
 * as viewKeineEintraege and pullToRefreshLayout can still be null when adapter code first runs.
 */
public class TagebuchFragment extends ListFragment implements
        AbsListView.OnScrollListener {

    /**
     * Bundle key under which a header click passes the clicked day, as epoch milliseconds, to
     * TagesStatistikFragment.
     */
    public static final String STAT_DATE = "STATISTIC_DATE";
    private PullToRefreshLayout pullToRefreshLayout;
    private final String LOG_TAG = getClass().getSimpleName();
    private ContentObserver contentObserver;
    private Context currentContext;
    /**
     * Maps a Kennzeichnung id to its type. Label pages look up their image through it. The content
     * observer replaces the whole map whenever Kennzeichnung rows change.
     */
    private HashMap<Long, Integer> mapKennzeichnungIdToKennzeichnungTyp;
    private View viewKeineEintraege;
    private EintragAdapter adapter;
    private Bundle dateBundle;
    /**
     * Batch size for paging. loadMore adds it to itemsToFetch before every query, so the very
     * first query already asks for 50 rows (25 + 25), the next for 75, and so on.
     */
    private static final int INCREMENT = 25;
    private int itemsToFetch = INCREMENT;
    /**
     * Set in onPreExecute and cleared in onPostExecute of FetchEintraegeTask. onScroll fires many
     * times during one fling, and this flag keeps it to one fetch in flight at a time.
     */
    private boolean isLoadingMore = false;
    private View viewProgressIndicator;
    /**
     * Becomes true once a query returns fewer rows than its LIMIT, for example 63 rows for LIMIT
     * 75. That means every row is loaded, and onScroll stops starting fetches.
     */
    private boolean isEndOfList = false;
    private BroadcastReceiver brSyncStarted;
    private BroadcastReceiver brSyncFinished;
    private boolean mNeedsUpdate;
    /**
     * Persisted type values of the pager pages, in display order. Every CustomPagerAdapter clones
     * it in createOrder, so a change reaches a row only the next time that row is bound.
     */
    private ArrayList<Integer> mDiaryOrder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        currentContext = getActivity().getApplicationContext();

        // The adapter is created here, before any view exists, from a query that loadMore runs on
        // the calling thread. When onCreate runs again on the same instance, the existing adapter
        // is kept and gets a new cursor in place of the one that onDestroy closed.
        if (adapter == null) {
            adapter = new EintragAdapter(getContext(), loadMore());
            setListAdapter(adapter);
        } else if (adapter.getCursor() != null && adapter.getCursor().isClosed()) {
            adapter.changeCursor(loadMore());
        }

        // The start receiver only logs. The finish receiver below ends the pull-to-refresh
        // animation, and it checks for null because a sync can finish before onCreateView has
        // assigned pullToRefreshLayout.
        if (brSyncStarted == null) {
            brSyncStarted = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(LOG_TAG,
                            String.format("intent.getAction(): %s",
                                    intent.getAction()));
                }
            };
        }

        if (brSyncFinished == null) {
            brSyncFinished = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(LOG_TAG,
                            String.format("intent.getAction(): %s",
                                    intent.getAction()));
                    if (pullToRefreshLayout != null) {
                        pullToRefreshLayout.setRefreshComplete();
                    }
                }
            };
        }

        // Both receivers stay registered from onCreate until onDestroy, so a sync that finishes
        // while the fragment has no view still reaches them.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(brSyncStarted, new IntentFilter("SYNC_STARTED"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(brSyncFinished, new IntentFilter("SYNC_FINISHED"));
        // Loaded once here so the map exists before the first label page is built. The observer
        // registered below keeps it current after that.
        initKennzeichnungen();

        // The observer is created with a null Handler, so onChange may arrive on another thread.
        // The reload is posted to the UI thread because pager pages read the map while they are
        // bound there.
        contentObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {

                super.onChange(selfChange);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initKennzeichnungen();
                    }
                });
            }
        };

        // notifyForDescendants is true, so a change to any URI below Kennzeichnung.CONTENT_URI,
        // such as a single label row, also reloads the map. onDestroy unregisters the observer.
        getContext().getContentResolver().registerContentObserver(
                Kennzeichnung.CONTENT_URI, true, contentObserver);

        // Starts the sync service only when it is not already running. Individual syncs are
        // requested later through startExplicit from onResume and pull-to-refresh.
        if (!SyncService.isStarted()) {
            SyncService.startService(getContext());
        }

        // Must be done by the first getView, because createOrder clones mDiaryOrder for every
        // entry row it binds.
        setDiaryOrder();
    }

    /**
     * A valid subscription uses the order and visibility stored in the DiaryOrder table. Without
     * one, every DiaryOrderEnum value is shown, in declaration order.
     */
    private void setDiaryOrder() {

        boolean isPremium = SubscriptionHandler.hasValidSubscription
                (currentContext);
        if (isPremium) {
            loadDiaryOrder();
        } else {
            loadDefaultDiaryOrder();
        }
    }

    /**
     * Reads only rows with is_on = 1, sorted by the ordering column, so switched-off types never
     * enter mDiaryOrder. With no such rows the list is empty. When no activity is attached,
     * mDiaryOrder keeps its previous value.
     */
    private void loadDiaryOrder() {
        Context currentContext = getContext();
        if (currentContext != null) {
            Cursor diaryOrderCursor = currentContext.getContentResolver()
                    .query(
                            DiaryOrder.CONTENT_URI,
                            new String[]{"_id", "type_as_int"},
                            String.format("%s=%s", "is_on", DatabaseHelper.DB_TRUE),
                            null,
                            "ordering"
                    );

            mDiaryOrder = new ArrayList<>();

            // moveToFirst returns false on an empty result, and that skips the do-while loop.
            // Without this check, getInt would read before the first row.
            if (diaryOrderCursor.moveToFirst()) {
                do {
                    mDiaryOrder.add(Integer.valueOf(diaryOrderCursor.getInt(
                            diaryOrderCursor.getColumnIndex("type_as_int")))
                    );
                } while (diaryOrderCursor.moveToNext());
            }
            diaryOrderCursor.close();
        }
    }

    /**
     * Stores getPersistValue of each constant. That is the same form that createOrder and
     * setTextViewValues compare against, and the same form loadDiaryOrder reads from type_as_int.
     */
    private void loadDefaultDiaryOrder() {
        DiaryOrderEnum[] diaryOrderEnum = DiaryOrderEnum.values();
        mDiaryOrder = new ArrayList<Integer>();
        for (DiaryOrderEnum item : diaryOrderEnum) {
            mDiaryOrder.add(item.getPersistValue());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {

        View view = inflater
                .inflate(R.layout.fragment_tagebuch, null);
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        viewKeineEintraege = view
                .findViewById(R.id.view_keine_eintraege);
        // Called here as well as in buildGroups because the first buildGroups ran during onCreate.
        // At that point the empty-state view did not exist yet, so that call did nothing.
        handleViewKeineEintraege();

        pullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
        // Every child of the layout can start the pull. A pull asks for an entry-only sync, and
        // brSyncFinished later calls setRefreshComplete to hide the header.
        ActionBarPullToRefresh.from(getActivity())
                .options(Options.create()
                        .headerLayout(R.layout.ptr_header)
                        .build())
                .allChildrenArePullable()
                .listener(new OnRefreshListener() {

                    @Override
                    public void onRefreshStarted(View view) {
                        SyncService.startExplicit(getContext(), SyncService.SyncType.EINTRAEGE);
                    }
                })
                .setup(pullToRefreshLayout);

        // The fragment registers itself as scroll listener on the real ListView, and onScroll uses
        // that to trigger the next batch.
        ListView actualListView = (ListView) view.findViewById(android.R.id.list);
        actualListView.setOnScrollListener(this);
        viewProgressIndicator = view.findViewById(R.id.progress_indicator);

        // The background is sized from the display height read above.
        Util.getInstance().setApplicationBackground(getContext(), view, display.getHeight());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        getSlidingMenuOwner().enableSlidingMenu();
        getSlidingMenuOwner().overrideTitle(R.string.tagebuch);

        // A full sync is requested on every resume, not only the first. Returning from
        // EintragActivity therefore triggers one too.
        SyncService.startExplicit(getContext(), SyncService.SyncType.FULL);

        GoogleAnalyticsHelper.trackScreen(
                getActivity().getApplicationContext(),
                getClass().getSimpleName());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(brSyncStarted);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(brSyncFinished);

        if (adapter != null && adapter.getCursor() != null) {
            adapter.getCursor().close();
        }

        // getContext returns the activity, which is null once the fragment is detached. The
        // observer is only unregistered when a context is still available.
        Context context = getContext();
        if(context != null) {
            Log.d(LOG_TAG, "unregister contentObserver");
            context.getContentResolver().unregisterContentObserver(contentObserver);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.hinzufuegen, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the add action while the sliding menu is open. The hosting activity must implement
        // ISlidingMenuOwner, because getSlidingMenuOwner casts to it.
        boolean drawerIsOpen = getSlidingMenuOwner().isSlidingMenuOpen();
        menu.findItem(R.id.action_add).setVisible(!drawerIsOpen);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The add action calls showEintrag with no id, which opens EintragActivity for a new
            // entry. Other items return false so other handlers can process them.
            case R.id.action_add:
                showEintrag(null);
                result = true;
                break;

            default:
                break;
        }
        return result;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        Log.d(LOG_TAG, String.format("position: %d", position));

        // List positions include header rows, so a tap on an entry is mapped to its cursor row
        // with getEffectivePosition first. For example, with headers at 0 and 3, position 4
        // becomes cursor row 2. Headers are disabled through isEnabled and have their own click
        // listener.
        int viewType = adapter.getItemViewType(position);
        if (viewType == EintragAdapter.TYPE_NORMAL) {
            Cursor cursor = (Cursor) l.getItemAtPosition(adapter.getEffectivePosition(position));
            Log.d(LOG_TAG, String.format("cursor.getCount(): %d", cursor.getCount()));
            showEintrag(AbstractEntity.getId(cursor));
        } else {
            Log.d(LOG_TAG, String.format("clicked on header"));
        }
    }

    private void initKennzeichnungen() {
        // Assigns a whole new map instead of changing the old one, so pages being bound always
        // read a complete map.
        mapKennzeichnungIdToKennzeichnungTyp = Kennzeichnung
                .getMapKennzeichnungIdToKennzeichnungTyp(currentContext);
    }

    /**
     * Shows the empty-state view only when the adapter counts neither rows nor headers. The null
     * check covers calls from buildGroups that run before onCreateView.
     */
    private void handleViewKeineEintraege() {
        if (viewKeineEintraege != null) {
            viewKeineEintraege.setVisibility(adapter.getCount() == 0 ? View.VISIBLE
                    : View.GONE);
        }
    }

    /**
     * Returns null when no activity is attached or when no sync time has been stored. Otherwise it
     * formats the stored millisecond time with abbreviated date and time.
     */
    private String getLastSyncLabel() {
        String result = null;
        Context context = getContext();
        if (context != null) {
            Long lastSync = LastSyncGetEintraege.getInstance().get(context);
            if (lastSync != null) {
                result = DateUtils.formatDateTime(getContext(), lastSync,
                        DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_ABBREV_ALL);
            }
        }
        return result;
    }

    private ISlidingMenuOwner getSlidingMenuOwner() {
        return (ISlidingMenuOwner) getActivity();
    }

    /**
     * A null id opens EintragActivity for a new entry. Otherwise the id is passed under the
     * extras_key_eintrag_id key. Both cases use request code 1.
     */
    private void showEintrag(Long id) {
        Intent intent = new Intent(getContext(), EintragActivity.class);
        if (id != null) {
            intent.putExtra(getString(R.string.extras_key_eintrag_id), id);
        }
        startActivityForResult(intent, 1);
    }

    /**
     * Grows a window instead of fetching a next page. Each call queries again from the start with
     * a larger LIMIT query parameter, so the returned cursor replaces the old one completely. Rows
     * with a client_deleted_utc_millis value are excluded. It runs on the UI thread from onCreate
     * and on a worker thread from FetchEintraegeTask.
     */
    private Cursor loadMore() {

        // Incremented before the query, so itemsToFetch always equals the LIMIT of the latest
        // query. onPostExecute compares the row count against that value.
        itemsToFetch += INCREMENT;

        Cursor cursor = currentContext.getContentResolver().query(
                ViewTagebuch.CONTENT_URI
                        .buildUpon()
                        .appendQueryParameter("LIMIT",
                                Integer.toString(itemsToFetch)).build(), null,
                String.format("%s IS NULL", "client_deleted_utc_millis"),
                null, null);

        return cursor;
    }

    /**
     * Returns the hosting activity, or null when detached. getLastSyncLabel, loadDiaryOrder and
     * onDestroy use that null to skip their work.
     */
    public Context getContext() {
        return getActivity();
    }

    /**
     * Starts a fetch when the last visible item reaches the second-to-last list position. Example:
     * 52 items (50 rows and 2 headers), first visible 40, 11 visible gives 51 >= 51.
     * totalItemCount > 0 keeps an empty list from fetching, isLoadingMore prevents overlapping
     * fetches, and isEndOfList stops fetching once everything is loaded.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1;
        if (!isEndOfList && !isLoadingMore && loadMore && totalItemCount > 0) {
            new FetchEintraegeTask().execute();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Runs loadMore off the UI thread. onPreExecute and onPostExecute run on the UI thread, so the
     * paging flags, the progress view and the adapter are only changed there.
     */
    class FetchEintraegeTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected void onPreExecute() {
            isLoadingMore = true;
            viewProgressIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            return loadMore();
        }

        @Override
        protected void onPostExecute(Cursor result) {
            Log.d(LOG_TAG, String.format(
                    "result.getCount(): %d, itemsToFetch: %d", result.getCount(), itemsToFetch));
            // A batch that exactly fills its limit leaves paging open. Example: with 75 rows
            // stored, LIMIT 75 returns 75, so one more fetch with LIMIT 100 runs, returns 75, and
            // only then sets isEndOfList.
            isEndOfList = result.getCount() < itemsToFetch;

            // changeCursor puts in the new cursor and, through the adapter's override, rebuilds
            // the day sections for its rows.
            adapter.changeCursor(result);
            isLoadingMore = false;
            viewProgressIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Inserts one header per day among the cursor rows. buildGroups records, for each day section,
     * how many headers come before it (sectionOffsets) and the cursor index of its first row
     * (sectionItems). A section's header sits at the sum of the two. An entry's cursor index is
     * its list position minus the headers up to and including its own section.
     */
    private class EintragAdapter extends SimpleCursorAdapter implements
            SectionIndexer {

        private final Context context;
        private final LayoutInflater layoutInflater;
        /**
         * Remembers the selected pager page for each entry id. A recycled row then shows the page
         * its own entry was scrolled to, and entries never scrolled start at page 0.
         */
        private final Map<Long, Integer> mapEintragIdToViewPagerCurrentPage;

        /**
         * Day number of the first cursor row: its epoch milliseconds divided by
         * DAY_IN_MILLISECONDS, rounded up. Section ids are day numbers relative to it, so rows
         * from earlier days get negative ids.
         */
        private long firstDay = 0;
        protected static final int TYPE_HEADER = 0;
        protected static final int TYPE_NORMAL = 1;
        /**
         * Section id to the number of sections that appear before it in cursor order. Together
         * with sectionItems it gives each header's list position, and getCount adds one row per
         * entry in sectionItems.
         */
        private Map<Integer, Integer> sectionOffsets;
        private Map<Integer, Integer> sectionItems;
        /**
         * Section ids in the order they first appear in the cursor. getSectionForPosition relies
         * on this order, in which header positions only increase.
         */
        private ArrayList<Integer> usedSections;
        /**
         * 86,400,000; the int product fits before it is widened to long.
         */
        public static final long DAY_IN_MILLISECONDS = 24 * 3600 * 1000;

        private NumberFormat nfBlutzuckerWert;
        private NumberFormat nfGewichtWert;
        private NumberFormat nfMahlzeitWert;
        private NumberFormat nfInsulinWert;
        private BigDecimal blutzuckerZielbereichVon;
        private BigDecimal blutzuckerZielbereichBis;
        /**
         * Widened bounds from initBlutzuckerEinstellungen: half the lower target bound and one and
         * a half times the upper bound. showBloodsugar uses them to separate the outer colour
         * bands.
         */
        private BigDecimal blutzuckerErweiterterZielbereichBis;
        private BigDecimal blutzuckerErweiterterZielbereichVon;

        /**
         * Unit codes compared against BlutzuckerEinheit values: 0 selects the whole-number scale
         * in showBloodsugar, 1 the one-decimal scale.
         */
        private int einheitMgDl;
        private int einheitMmolL;
        private boolean isUserPrefMgDl;

        private int roundingScale;

        /**
         * Parses the tag column in yyyy-MM-dd form in the default time zone, so every parsed date
         * is a local midnight.
         */
        @SuppressLint("SimpleDateFormat")
        public final SimpleDateFormat FORMAT_ISO8601_TAG = new SimpleDateFormat("yyyy-MM-dd");

        /**
         * getCount and getView depend on the formatters, target range and section maps, so all
         * three are built before the list first asks for rows. notifyDataSetChanged builds them
         * again later.
         */
        public EintragAdapter(Context context, Cursor cursor) {
            super(context, R.layout.fragment_tagebuch_listitem, cursor,
                    new String[]{"_id"},
                    new int[]{R.id.txt_date});

            this.context = context;
            layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mapEintragIdToViewPagerCurrentPage = new HashMap<Long, Integer>();

            initFormatter();
            initBlutzuckerEinstellungen();
            buildGroups();
        }

        /**
         * Each formatter is picked from the default locale and the user's unit preference. Because
         * notifyDataSetChanged calls this again, a unit change applies at the next redraw.
         */
        private void initFormatter() {
            nfBlutzuckerWert = Util.getBlutzuckerWertFormatter(
                    Locale.getDefault(), BlutzuckerEinheit.getInstance().get(
                            context));
            nfGewichtWert = Util.getGewichtWertFormatter(Locale.getDefault(),
                    GewichtEinheit.getInstance().get(context));
            nfMahlzeitWert = Util.getMahlzeitWertFormatter(Locale.getDefault(),
                    MahlzeitEinheit.getInstance().get(context));
            nfInsulinWert = Util.getInsulinWertFormatter(Locale.getDefault());
        }

        /**
         * Example with a scale of 0 and a target range of 80 to 140: the widened range becomes 40
         * (80 × 0.5) to 210 (140 × 1.5), and HALF_EVEN rounding only matters for odd bounds such
         * as 75 × 0.5 = 37.5, which becomes 38.
         */
        private void initBlutzuckerEinstellungen() {

            einheitMgDl = BlutzuckerEinheit.Values.MG_DL;
            einheitMmolL = BlutzuckerEinheit.Values.MMOL_L;
            isUserPrefMgDl = BlutzuckerEinheit.getInstance().isMgDl(context);
            roundingScale = Constants.Nachkommastellen.Blutzucker
                    .getByBlutzuckerEinheit(isUserPrefMgDl ? einheitMgDl : einheitMmolL);
            blutzuckerZielbereichVon = BlutzuckerZielbereichVon.getInstance()
                    .get(context);
            blutzuckerZielbereichBis = BlutzuckerZielbereichBis.getInstance()
                    .get(context);
            blutzuckerErweiterterZielbereichVon = blutzuckerZielbereichVon
                    .multiply(new BigDecimal("0.5")).setScale(roundingScale,
                            RoundingMode.HALF_EVEN);
            blutzuckerErweiterterZielbereichBis = blutzuckerZielbereichBis
                    .multiply(new BigDecimal("1.5")).setScale(roundingScale,
                            RoundingMode.HALF_EVEN);
        }

        /**
         * Subtracts the headers up to and including the position's own section. Example: day A
         * with rows 0–1 and day B with row 2 put headers at list positions 0 and 3. Position 4
         * lies in B, sectionOffsets gives 1, so 4 − 1 − 1 = 2. For a header position the result is
         * one less than its first row's index.
         */
        public int getEffectivePosition(int position) {
            return position
                    - sectionOffsets
                    .get(getSectionForPosition(position))
                    - 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row inflates the same layout, and setType switches between its header part and
            // its entry part, so a recycled view can serve either kind.
            int viewType = getItemViewType(position);

            Cursor currentItem = (Cursor) getItem(getEffectivePosition(position));
            ViewHolder viewHolder = null;

            // The pager adapter and both listeners are created once for each inflated row. The
            // listeners read viewHolder.currentId when an event arrives, so they follow whichever
            // entry the recycled row currently shows.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = layoutInflater.inflate(
                        R.layout.fragment_tagebuch_listitem, parent, false);
                viewHolder.convertView = convertView;

                viewHolder.viewHeader = convertView.findViewById(R.id.list_header);

                viewHolder.viewDatum = (TextView) convertView
                        .findViewById(R.id.txt_date);

                viewHolder.viewWochentag = (TextView) convertView
                        .findViewById(R.id.txt_day_of_week);

                viewHolder.viewUhrzeit = (TextView) convertView
                        .findViewById(R.id.txt_time);

                viewHolder.viewIconStatistik = (ImageView) convertView
                        .findViewById(R.id.ic_statistic_of_day);

                viewHolder.viewItem = convertView.findViewById(R.id.list_item);

                ViewPager viewPager = (ViewPager) viewHolder.viewItem.findViewById(R.id.viewpager);
                CustomPagerAdapter pagerAdapter = new CustomPagerAdapter(viewPager);

                initOnPageChangeListener(viewHolder, viewPager);
                initOnTouchListener(viewHolder, viewPager);
                viewHolder.viewPager = viewPager;
                viewHolder.pagerAdapter = pagerAdapter;

                viewPager.setAdapter(pagerAdapter);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.setType(viewType);

            if (viewType == TYPE_HEADER) {
                int sectionIndex = getSectionForPosition(position);
                // Turns the section id back into a timestamp: (firstDay + section) ×
                // DAY_IN_MILLISECONDS. Example: firstDay 101 and section −2 give day 99, which is
                // 99 × 86,400,000 ms.
                long currentDate = (firstDay + sectionIndex) * DAY_IN_MILLISECONDS;
                Date date = new Date(currentDate);
                viewHolder.viewDatum.setText(Util.getInstance()
                        .getFormatterDate(TagebuchFragment.this.getContext())
                        .format(date));
                viewHolder.viewWochentag.setText(DateFormat.format("EEEE", date));
                convertView.setBackgroundResource(android.R.color.transparent);
                // A new listener is attached on every bind. It recomputes the position from the
                // clicked view at click time, because the header can have moved after a reload.
                viewHolder.viewHeader.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        ListView lv = getListView();
                        int position = lv.getPositionForView(v);
                        int sectionIndex = getSectionForPosition(position);
                        long currentDate = (firstDay + sectionIndex) * DAY_IN_MILLISECONDS;
                        Date date = new Date(currentDate);

                        // The bundle is kept in the dateBundle field and also passed as the new
                        // fragment's arguments.
                        dateBundle = new Bundle();
                        dateBundle.putLong(STAT_DATE, date.getTime());

                        Fragment tagesStatFragment = new TagesStatistikFragment();
                        tagesStatFragment.setArguments(dateBundle);

                        Util.showFragment(getActivity().getSupportFragmentManager(), tagesStatFragment, true);
                    }
                });
            } else if (viewType == TYPE_NORMAL) {

                long datum = ViewTagebuch.CursorUtil
                        .getDatum(currentItem);
                String datumString = Util.getInstance()
                        .getFormatterHourMinute(TagebuchFragment.this.getContext())
                        .format(new Date(datum));

                // break string for displaying AM/PM in a new line
                Pattern pattern = Pattern.compile("(am|pm|AM|PM)");
                Matcher matcher = pattern.matcher(datumString);
                // Example: "9:05 PM" becomes "9:05" and "PM" on separate lines. substring(0, match
                // − 1) drops the single character before the marker, which is expected to be the
                // separating space. Formats without an am/pm marker stay unchanged.
                if (matcher.find()) {
                    int match = matcher.start();
                    datumString = datumString.substring(0, match - 1) + "\n" + datumString.substring(match);
                }

                viewHolder.viewUhrzeit.setText(datumString);

                // currentId is set before the pager is rebound, so page changes and taps on this
                // row are recorded for this entry.
                viewHolder.currentId = AbstractEntity.CursorUtil
                        .getId(currentItem);

                CustomPagerAdapter pagerAdapter = viewHolder.pagerAdapter;

                // Converts the stored Kennzeichnung string into a set of ids. The array's length
                // decides how many label pages createOrder adds, and its order decides which label
                // each page shows.
                Set<Long> listKzIds = Kennzeichnung.convertPersistenceStringToSelectedIds(Eintrag.CursorUtil
                        .getKennzeichnungen(currentItem));

                Long[] kennzeichnungIds = listKzIds.toArray(new Long[listKzIds.size()]);

                // createOrder must run before the show methods. It gives listViews a new, empty
                // array, so each setter finds no page view and only stores its value in the
                // matching initial field, which instantiateItem reads when it builds the pages.
                pagerAdapter.createOrder(kennzeichnungIds);

                // Every show method runs for every entry and passes null when its column is empty.
                // Values from the entry a recycled row showed before are therefore always
                // overwritten.
                showMeal(viewHolder, currentItem);
                showBloodsugar(viewHolder, currentItem);
                showBolus(viewHolder, currentItem);
                showCorrectional(viewHolder, currentItem);
                showBasal(viewHolder, currentItem);
                showBloodpressure(viewHolder, currentItem);
                showPulse(viewHolder, currentItem);
                showWeight(viewHolder, currentItem);
                showSport(viewHolder, currentItem);
                showMedication(viewHolder, currentItem);
                showNote(viewHolder, currentItem);

                // Setting null and then the same adapter makes the ViewPager discard its pages and
                // build them again from the values stored just above.
                viewHolder.viewPager.setAdapter(null);
                viewHolder.viewPager.setAdapter(pagerAdapter);

                // Restores the saved page without animation. The fallback to page 0 stops a
                // recycled row from keeping the previous entry's scroll offset.
                if (mapEintragIdToViewPagerCurrentPage.containsKey(viewHolder.currentId)) {
                    viewHolder.viewPager.setCurrentItem(mapEintragIdToViewPagerCurrentPage
                            .get(viewHolder.currentId), false
                    );
                } else {
                    viewHolder.viewPager.setCurrentItem(0, false);
                }
            }

            return convertView;
        }

        @Override
        protected void onContentChanged() {
            super.onContentChanged();
        }

        /**
         * Stores the selected page under the entry that is bound to the holder at the moment of
         * selection.
         */
        private void initOnPageChangeListener(final ViewHolder viewHolder, ViewPager viewPager) {

            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {

                    mapEintragIdToViewPagerCurrentPage.put(
                            viewHolder.currentId, position);
                }

                @Override
                public void onPageScrolled(int position,
                                           float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }

        /**
         * The ViewPager takes the row's touches, so this listener reproduces the row's pressed
         * feedback itself and feeds a GestureDetector whose confirmed single tap opens the entry.
         * It always returns false, which leaves swiping to the ViewPager.
         */
        private void initOnTouchListener(final ViewHolder viewHolder, final ViewPager viewPager) {
            final TapGestureListener tapGestureListener = new TapGestureListener();
            final GestureDetector tapGestureDetector = new GestureDetector(getContext(), tapGestureListener);

            viewPager.setOnTouchListener(new View.OnTouchListener() {

                private int moveCount = 0;
                private boolean prePressed = false;
                CheckForTap mPendingCheckForTap = null;
                UnsetPressedState mUnsetPressedState = null;

                private void removeTapCallback() {
                    if (mPendingCheckForTap != null) {
                        prePressed = false;
                        viewHolder.convertView.removeCallbacks(mPendingCheckForTap);
                    }
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    View view = viewHolder.convertView;

                    // On down, the row becomes pressed only after the tap timeout, through
                    // CheckForTap, so a quick swipe does not flash the pressed state.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        prePressed = true;
                        mPendingCheckForTap = new CheckForTap(viewHolder.convertView);
                        viewHolder.convertView.postDelayed(mPendingCheckForTap, ViewConfiguration.getTapTimeout());
                        moveCount = 0;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {

                        // prePressed stays true until a move or cancel clears it. A plain tap
                        // therefore shows the pressed state and clears it after the pressed-state
                        // duration. After a cancelled press it is cleared at once, and the
                        // runnable runs directly when the view cannot post it.
                        if (prePressed) {
                            viewHolder.convertView.setPressed(true);
                        }

                        if (mUnsetPressedState == null) {
                            mUnsetPressedState = new UnsetPressedState(
                                    viewHolder.convertView);
                        }

                        if (prePressed) {

                            view.postDelayed(mUnsetPressedState,
                                    ViewConfiguration
                                            .getPressedStateDuration());
                        } else if (!view.post(mUnsetPressedState)) {
                            mUnsetPressedState.run();
                        }

                        removeTapCallback();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Only the second move event cancels the pending press, so a single small
                        // jitter between down and up still counts as a tap.
                        moveCount++;
                        if (moveCount == 2) {
                            removeTapCallback();
                            view.setPressed(false);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        view.setPressed(false);
                        removeTapCallback();
                    }

                    // Updated on every event because the holder may have been rebound to another
                    // entry since this listener was created.
                    tapGestureListener
                            .setCurrentId(viewHolder.currentId);
                    tapGestureDetector.onTouchEvent(event);

                    return false;
                }
            });
        }

        private void showMedication(ViewHolder viewHolder, Cursor currentItem) {
            // A count of 0 is treated like an empty column, and the page shows the no-value text.
            if (!currentItem
                    .isNull(currentItem
                            .getColumnIndex("medication_count"))) {

                int medicationCount = currentItem
                        .getInt(currentItem
                                .getColumnIndex("medication_count"));

                if (medicationCount != 0) {
                    viewHolder.pagerAdapter.setMedicationCount(medicationCount);
                } else {
                    viewHolder.pagerAdapter.setMedicationCount(null);
                }
            } else {
                viewHolder.pagerAdapter.setMedicationCount(null);
            }
        }

        private void showNote(ViewHolder viewHolder, Cursor currentItem) {
            // The note text itself is passed on, but internalSetNote only shows whether a note
            // exists.
            if (!currentItem
                    .isNull(currentItem
                            .getColumnIndex("notizen"))) {

                String note = currentItem.getString(currentItem
                        .getColumnIndex("notizen"));

                if (note != null) {
                    viewHolder.pagerAdapter.setNote(note);
                } else {
                    viewHolder.pagerAdapter.setNote(null);
                }
            } else {
                viewHolder.pagerAdapter.setNote(null);
            }
        }

        private void showSport(ViewHolder viewHolder, Cursor currentItem) {
            // Minutes are passed as a boxed Integer. null, not 0, signals a missing value.
            if (!currentItem
                    .isNull(currentItem
                            .getColumnIndex("sporteinheit_minuten"))) {

                int sportMinuten = currentItem.getInt(currentItem
                        .getColumnIndex("sporteinheit_minuten"));
                viewHolder.pagerAdapter.setSportMinuten(sportMinuten);
            } else {
                viewHolder.pagerAdapter.setSportMinuten(null);
            }
        }

        private void showCorrectional(ViewHolder viewHolder, Cursor currentItem) {
            // The float is formatted with the shared insulin formatter, and the pager receives
            // only the finished string.
            if (!currentItem
                    .isNull(currentItem
                            .getColumnIndex("korrektur_insulin_wert"))) {


                float wert = currentItem.getFloat(currentItem
                        .getColumnIndex("korrektur_insulin_wert"));
                viewHolder.pagerAdapter.setKorrekturInsulinWert(nfInsulinWert
                        .format(wert));
            } else {
                viewHolder.pagerAdapter.setKorrekturInsulinWert(null);
            }
        }

        private void showBolus(ViewHolder viewHolder, Cursor currentItem) {
            // Same handling as showCorrectional, for the bolus_insulin_wert column.
            if (!currentItem
                    .isNull(currentItem
                            .getColumnIndex("bolus_insulin_wert"))) {


                float wert = currentItem.getFloat(currentItem
                        .getColumnIndex("bolus_insulin_wert"));
                viewHolder.pagerAdapter.setBolusInsulinWert(nfInsulinWert
                        .format(wert));
            } else {
                viewHolder.pagerAdapter.setBolusInsulinWert(null);
            }
        }

        private void showBasal(ViewHolder viewHolder, Cursor currentItem) {
            // Same handling as showCorrectional, for the basal_insulin_wert column.
            if (!currentItem
                    .isNull(currentItem
                            .getColumnIndex("basal_insulin_wert"))) {


                float wert = currentItem.getFloat(currentItem
                        .getColumnIndex("basal_insulin_wert"));
                viewHolder.pagerAdapter.setBasalInsulinWert(nfInsulinWert
                        .format(wert));
            } else {
                viewHolder.pagerAdapter.setBasalInsulinWert(null);
            }
        }

        private void showPulse(ViewHolder viewHolder, Cursor currentItem) {
            // Pulse is passed as a boxed Integer, so null selects the no-value text.
            if (!currentItem
                    .isNull(currentItem
                            .getColumnIndex("puls"))) {

                int puls = currentItem.getInt(currentItem
                        .getColumnIndex("puls"));
                viewHolder.pagerAdapter.setPuls(puls);
            } else {
                viewHolder.pagerAdapter.setPuls(null);
            }
        }

        private void showMeal(ViewHolder viewHolder, Cursor currentItem) {
            if (!currentItem
                    .isNull(currentItem
                            .getColumnIndex("mahlzeit_wert"))) {

                // stored value
                float mahlzeit = currentItem.getFloat(currentItem
                        .getColumnIndex("mahlzeit_wert"));
                // Each row stores the unit it was saved in. The value is converted from that unit
                // to the preferred unit before formatting, so rows saved in different units
                // display in one unit.
                int mahlzeitEinheitDatensatz = currentItem.getInt(currentItem
                        .getColumnIndex("mahlzeit_einheit"));

                // convert to the preferred unit
                float mahlzeitConverted = Util.getInstance()
                        .convertMahlzeit(TagebuchFragment.this.getContext(),
                                mahlzeit, mahlzeitEinheitDatensatz,
                                MahlzeitEinheit.getInstance().get(
                                        TagebuchFragment.this.getContext()));

                viewHolder.pagerAdapter.setMahlzeitWert(nfMahlzeitWert
                        .format(mahlzeitConverted));
            } else {
                viewHolder.pagerAdapter.setMahlzeitWert(null);
            }
        }

        private void showWeight(ViewHolder viewHolder, Cursor currentItem) {
            if (!currentItem
                    .isNull(currentItem
                            .getColumnIndex("gewicht_wert"))) {
                // stored value
                float gewicht = currentItem.getFloat(currentItem
                        .getColumnIndex("gewicht_wert"));
                // Uses the same per-row unit conversion as showMeal, here with gewicht_einheit and
                // the GewichtEinheit preference.
                int gewichtEinheitDatensatz = currentItem.getInt(currentItem
                        .getColumnIndex("gewicht_einheit"));

                // convert to the preferred unit
                float gewichtConverted = Util.getInstance()
                        .convertGewicht(TagebuchFragment.this.getContext(),
                                gewicht, gewichtEinheitDatensatz,
                                GewichtEinheit.getInstance().get(
                                        TagebuchFragment.this.getContext()));

                viewHolder.pagerAdapter.setGewichtWert(nfGewichtWert
                        .format(gewichtConverted));
            } else {
                viewHolder.pagerAdapter.setGewichtWert(null);
            }
        }

        private void showBloodsugar(ViewHolder viewHolder, Cursor currentItem) {
            // Displays the converted value and chooses a background colour by comparing a rounded
            // copy of it with the target and widened ranges.
            if (!currentItem
                    .isNull(currentItem
                            .getColumnIndex("blutzucker_wert"))) {

                // stored value
                float blutzucker = currentItem.getFloat(currentItem
                        .getColumnIndex("blutzucker_wert"));

                int blutzuckerEinheitDatensatz = currentItem.getInt(currentItem
                        .getColumnIndex("blutzucker_einheit"));

                // convert to the preferred unit
                float blutzuckerConverted = Util
                        .getInstance()
                        .convertBlutzucker(
                                TagebuchFragment.this.getContext(),
                                blutzucker,
                                blutzuckerEinheitDatensatz,
                                BlutzuckerEinheit.getInstance().get(
                                        TagebuchFragment.this.getContext()));

                // round the converted value
                BigDecimal bd = new BigDecimal(blutzuckerConverted);
                // The scale is 0 when the preferred unit equals einheitMgDl and 1 otherwise.
                // Example: 123.46 becomes 123 or 123.5 with HALF_EVEN. The rounded copy only
                // decides the colour; the displayed text formats the unrounded converted value.
                bd = bd.setScale(BlutzuckerEinheit.getInstance()
                        .get(TagebuchFragment.this.getContext()) == einheitMgDl ? 0
                        : 1, RoundingMode.HALF_EVEN);

                viewHolder.pagerAdapter
                        .setBlutzuckerWert(nfBlutzuckerWert
                                .format(blutzuckerConverted));
                // Colour bands with a target range of 80 to 140: below 40 red, 40 to below 80
                // orange, 80 to 140 green with both bounds included, above 140 up to 210 blue,
                // above 210 purple. compareTo == −1 means below, and != 1 means at or below.
                if (bd
                        .compareTo(blutzuckerErweiterterZielbereichVon) == -1) {
                    viewHolder.pagerAdapter
                            .setBlutzuckerColor(R.color.colored_indicator_red);
                } else if (bd.compareTo(blutzuckerZielbereichVon) == -1) {
                    viewHolder.pagerAdapter
                            .setBlutzuckerColor(R.color.colored_indicator_orange);
                } else if (bd.compareTo(blutzuckerZielbereichBis) != 1) {
                    viewHolder.pagerAdapter
                            .setBlutzuckerColor(R.color.colored_indicator_green);
                } else if (bd
                        .compareTo(blutzuckerErweiterterZielbereichBis) != 1) {
                    viewHolder.pagerAdapter
                            .setBlutzuckerColor(R.color.colored_indicator_blue);
                } else {
                    viewHolder.pagerAdapter
                            .setBlutzuckerColor(R.color.colored_indicator_purple);
                }
            } else {
                viewHolder.pagerAdapter
                        .setBlutzuckerWert(null);
                viewHolder.pagerAdapter.setBlutzuckerColor(null);
            }
        }

        private void showBloodpressure(ViewHolder viewHolder, Cursor currentItem) {
            // Blood pressure counts only when both columns are filled. Otherwise both values go on
            // as null and the page shows the no-value text.
            if (!currentItem
                    .isNull(currentItem
                            .getColumnIndex("blutdruck_diastolisch"))
                    && !currentItem
                    .isNull(currentItem
                            .getColumnIndex("blutdruck_systolisch"))) {

                int diastolisch = currentItem.getInt(currentItem
                        .getColumnIndex("blutdruck_diastolisch"));
                int systolisch = currentItem.getInt(currentItem
                        .getColumnIndex("blutdruck_systolisch"));
                viewHolder.pagerAdapter.setBlutdruck(diastolisch, systolisch);
            } else {
                viewHolder.pagerAdapter.setBlutdruck(null, null);
            }
        }

        @Override
        public int getCount() {
            // Cursor rows plus one header per day. For example, 3 rows spread over 2 days give 5
            // list items.
            return super.getCount() + sectionItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A position is a header exactly when it equals the header position of the section it
            // belongs to.
            int sectionPosition = getPositionForSection(getSectionForPosition(position));
            return (position == sectionPosition ? TYPE_HEADER : TYPE_NORMAL);
        }

        @Override
        public void notifyDataSetChanged() {
            // Reads preferences and diary order again on every data change, so changed units,
            // target range or subscription apply at the next redraw. buildGroups runs before
            // super, so getCount is already correct when the list asks.
            initFormatter();
            initBlutzuckerEinstellungen();
            buildGroups();
            setDiaryOrder();
            super.notifyDataSetChanged();
        }

        @Override
        public void changeCursor(Cursor c) {
            // The section maps describe one specific cursor, so they are rebuilt as soon as the
            // new cursor is in place.
            super.changeCursor(c);
            buildGroups();
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers are excluded from normal item clicks and selection. Their own click listener
            // opens the day statistics instead.
            return super.isEnabled(position) && getItemViewType(position) == TYPE_NORMAL;
        }


        /**
         * Walks the whole cursor once. Example: rows 0–1 on day 101 and row 2 on day 102 with
         * firstDay 101 give sectionOffsets {0:0, 1:1}, sectionItems {0:0, 1:2} and usedSections
         * [0, 1]. A section is recorded only at its first row, so each day's rows must be next to
         * each other in the cursor. A ParseException is logged and leaves the maps as far as they
         * were filled.
         */
        private void buildGroups() {
            try {
                sectionOffsets = new TreeMap<Integer, Integer>();
                sectionItems = new TreeMap<Integer, Integer>();
                usedSections = new ArrayList<Integer>();

                // there may be no entries at all
                if(getCursor().getCount() > 0) {

                    getCursor().moveToFirst();
                    Date date = FORMAT_ISO8601_TAG.parse(getCursor().getString(
                            getCursor().getColumnIndex("tag")));
                    // Rounds up to a whole day number. Example: a local midnight that is 100.96
                    // days after the epoch becomes day 101, while a value of exactly 101.0 stays
                    // 101.
                    firstDay = (long) Math.ceil(date.getTime()
                            / (double) DAY_IN_MILLISECONDS);
                    int i = 0;
                    do {
                        Date d = FORMAT_ISO8601_TAG
                                .parse(getCursor()
                                        .getString(
                                                getCursor()
                                                        .getColumnIndex(
                                                                "tag")));
                        long currentDay = (long) Math.ceil(d.getTime()
                                / (double) DAY_IN_MILLISECONDS);
                        int currentSection = (int) (currentDay - firstDay);
                        if (!sectionOffsets.containsKey(currentSection)) {

                            sectionOffsets.put(currentSection,
                                    sectionItems.size());
                            sectionItems.put(currentSection, i);
                            usedSections.add(currentSection);
                        }
                        i++;
                    } while (getCursor().moveToNext());
                }

            } catch (ParseException pe) {
                Log.e(LOG_TAG, "", pe);
            }

            handleViewKeineEintraege();
        }

        @Override
        public Object[] getSections() {
            return null;
        }

        /**
         * Header position = headers before the section + cursor index of its first row. Callers
         * only pass ids taken from usedSections; an unknown id has no map entry, and unboxing that
         * null fails.
         */
        @Override
        public int getPositionForSection(int section) {

            // get offset within section
            int offset = sectionItems.get(section);
            // position by section offset
            int positionBySection = sectionOffsets.get(section);
            // eventually return full offset
            return positionBySection + offset;
        }

        /**
         * Scans usedSections until it finds the first section whose header lies after the
         * position, then returns the section before it. This works because header positions rise
         * in usedSections order. Example: headers at 0 and 3, position 2 stops at the second
         * section (2 < 3) and returns the first. With no sections the result is 0.
         */
        @Override
        public int getSectionForPosition(int position) {
            int sectionId = 0;
            if (!usedSections.isEmpty()) {
                int nextId = 0;

                while (nextId < usedSections.size()) {
                    int section = usedSections.get(nextId);
                    // check if position is within boundary of current section
                    if (position < getPositionForSection(section)) {
                        break;
                    }
                    nextId++;
                }


                sectionId = usedSections.get(nextId - 1);
            }

            return sectionId;
        }


        /**
         * One instance per list row, showing one page per entry of mInternalDiaryOrder with
         * several pages side by side. The public setters update the page view directly when it
         * already exists. Otherwise they store the value in an initial field, and instantiateItem
         * reads that field when it builds the page.
         */
        class CustomPagerAdapter extends PagerAdapter {

            /**
             * Read once, when the row is first inflated. createOrder removes the page types whose
             * flag is false.
             */
            private boolean showBolus;
            private boolean showKorrektur;
            private boolean showBasal;
            private boolean showBlutdruck;
            private boolean showPuls;
            private boolean showGewicht;

            /**
             * Page views cached by pager position. createOrder replaces this array with an empty
             * one, and destroyItem leaves its entries in place.
             */
            private SparseArray<View> listViews;
            private int itemsDisplayed = 0;
            /**
             * Number of pages that fit side by side, from the diary_viewpager_items resource. It
             * is also the minimum page count.
             */
            private int maxItems;
            private boolean reload;

            private Integer initialBlutdruckDiastolisch;
            private Integer initialBlutdruckSystolisch;
            private Integer initialBlutzuckerColor;
            private String initialBlutzuckerWert;
            private String initialMahlzeitWert;
            private String initialBasalInsulinWert;
            private String initialBolusInsulinWert;
            private String initialKorrekturInsulinWert;
            private String initialGewichtWert;
            private Integer initialSportMinuten;
            private Integer initialMedicationCount;
            private String initialNote;
            private Integer initialPuls;
            private ViewPager viewPager;
            private ArrayList<Integer> mInternalDiaryOrder;

            private Long[] kennzeichnungIds;

            public CustomPagerAdapter(ViewPager viewPager) {

                this.viewPager = viewPager;
                showBolus = Util.getSelectedBolusOrPumpenInsulinId(getContext()) != null;
                showKorrektur = Util.getSelectedKorrekturInsulinId(getContext()) != null;
                showBasal = Util.getSelectedBasalInsulinId(getContext()) != null;
                showBlutdruck = BlutdruckVerwalten.getInstance().get(
                        getContext());
                showPuls = PulsVerwalten.getInstance().get(getContext());
                showGewicht = GewichtVerwalten.getInstance().get(getContext());
            }

            public void resetListViews() {
                listViews = null;
            }

            public void createOrder(Long[] kennzeichnungIds) {

                // Cloned so that removing types and inserting label pages leave the shared
                // mDiaryOrder unchanged.
                mInternalDiaryOrder = (ArrayList<Integer>) mDiaryOrder.clone();

                // An entry without labels gets no label page at all.
                if (kennzeichnungIds.length == 0) {
                    mInternalDiaryOrder.remove(Integer.valueOf(DiaryOrderEnum.KENNZEICHNUNGEN
                            .getPersistValue()));
                    reload = true;
                }


                if (!showBolus) {
                    // The value is boxed, so ArrayList.remove(Object) removes the matching value.
                    // A plain int argument would remove by index instead.
                    mInternalDiaryOrder.remove(Integer.valueOf(DiaryOrderEnum.BOLUS.getPersistValue()));
                }
                if (!showKorrektur) {
                    mInternalDiaryOrder.remove(Integer.valueOf(DiaryOrderEnum.KORREKTUR.getPersistValue()));
                }
                if (!showBasal) {
                    mInternalDiaryOrder.remove(Integer.valueOf(DiaryOrderEnum.BASAL.getPersistValue()));
                }
                if (!showBlutdruck) {
                    mInternalDiaryOrder.remove(Integer.valueOf(DiaryOrderEnum.BLUTDRUCK.getPersistValue()));
                }
                if (!showPuls) {
                    mInternalDiaryOrder.remove(Integer.valueOf(DiaryOrderEnum.PULS.getPersistValue()));
                }
                if (!showGewicht) {
                    mInternalDiaryOrder.remove(Integer.valueOf(DiaryOrderEnum.GEWICHT.getPersistValue()));
                }
                // handle kennzeichnungen after everything else,
                // so the indices don't become incorrect for other items
                if (mInternalDiaryOrder.contains(DiaryOrderEnum.KENNZEICHNUNGEN.getPersistValue())) {
                    // Example: the order [X, K, Y] with three label ids becomes [X, K, K, K, Y].
                    // Each extra K goes right after the first one, so all label pages are next to
                    // each other and getImageViewIndex can count from the first.
                    listViews = new SparseArray<View>(mDiaryOrder.size() + kennzeichnungIds.length - 1);
                    int indexOfLabel = mInternalDiaryOrder.indexOf(DiaryOrderEnum.KENNZEICHNUNGEN
                            .getPersistValue());
                    if (kennzeichnungIds.length > 1) {
                        for (int i = 1; i < kennzeichnungIds.length; i++) {
                            mInternalDiaryOrder.add((indexOfLabel + i),
                                    Integer.valueOf(DiaryOrderEnum.KENNZEICHNUNGEN.getPersistValue())
                            );
                        }
                    }
                } else {
                    listViews = new SparseArray<View>(mDiaryOrder.size());
                }

                // Number of real pages. getCount and instantiateItem use it to tell real pages
                // from blank filler pages.
                itemsDisplayed = mInternalDiaryOrder.size();

                // maxItems is read here, before notifyDataSetChanged tells the ViewPager that its
                // page count may have changed.
                maxItems = getContext().getResources().getInteger(R.integer.diary_viewpager_items);
                notifyDataSetChanged();

                // Label ids are stored after the notify. instantiateItem reads them only when
                // getView rebinds the adapter later.
                this.kennzeichnungIds = kennzeichnungIds;
            }

            @Override
            public int getCount() {
                // Never fewer pages than fit on the screen. Example: 3 real pages with maxItems 5
                // give 5 pages, and the last two are blank fillers.
                int cnt = itemsDisplayed;
                if (cnt < maxItems) {
                    cnt = maxItems;
                }
                return cnt;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            /**
             * Maps a label page to its index in kennzeichnungIds by its distance from the first label
             * page. Distances 0 to 4 map directly, and any other distance gives index 0.
             */
            private int getImageViewIndex(int position) {
                int firstLabelPosition = mInternalDiaryOrder.indexOf(DiaryOrderEnum
                        .KENNZEICHNUNGEN.getPersistValue());
                if (firstLabelPosition == position) {
                    return 0;
                } else if (firstLabelPosition + 1 == position) {
                    return 1;
                } else if (firstLabelPosition + 2 == position) {
                    return 2;
                }else if (firstLabelPosition + 3 == position) {
                    return 3;
                }
                if (firstLabelPosition + 4 == position) {
                    return 4;
                }
                return 0;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {

                // Positions at or after itemsDisplayed get a blank View as filler. For a real
                // page, a cached view is reused when its holder matches the page kind (image for
                // labels, text for everything else). Otherwise a new layout is inflated and
                // cached, and the stored values are applied in both cases.
                View view = listViews.get(position);
                if (position < itemsDisplayed) {
                    if (view == null) {
                        LayoutInflater layoutInflater = (LayoutInflater) container
                                .getContext().getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE);
                        ViewHolder viewHolder = new ViewHolder();
                        if (DiaryOrderEnum.fromInt(mInternalDiaryOrder.get(position)) ==
                                DiaryOrderEnum.KENNZEICHNUNGEN) {
                            view = layoutInflater
                                    .inflate(
                                            R.layout.fragment_tagebuch_listitem_viewpager_item_kennzeichnung,
                                            null);
                            ImageView imageView = (ImageView) view.findViewById(R.id.img);
                            internalSetKennzeichnung(Kennzeichnung.getImage(
                                    mapKennzeichnungIdToKennzeichnungTyp.get(kennzeichnungIds[getImageViewIndex(position)])),
                                    imageView
                            );
                            viewHolder.imgKennzeichnung = imageView;
                            viewHolder.completeView = view;
                        } else {
                            view = layoutInflater.inflate(R.layout.fragment_tagebuch_listitem_viewpager_item, null);

                            TextView txtValue = (TextView) view.findViewById(R.id.txt_value);
                            TextView txtUnitOrLabel = (TextView) view.findViewById(R.id.txt_unit_or_label);

                            setTextViewValues(position, view, txtValue, txtUnitOrLabel);

                            viewHolder.completeView = view;
                            viewHolder.txtValue = txtValue;
                            viewHolder.txtUnitOrLabel = txtUnitOrLabel;
                        }
                        view.setTag(viewHolder);
                        listViews.put(position, view);
                    } else {
                        ViewHolder viewHolder = (ViewHolder) view.getTag();
                        if (DiaryOrderEnum.fromInt(mInternalDiaryOrder.get(position)) == DiaryOrderEnum.KENNZEICHNUNGEN) {
                            if (viewHolder.imgKennzeichnung == null) {
                                viewHolder = new ViewHolder();
                                LayoutInflater layoutInflater = (LayoutInflater) container
                                        .getContext().getSystemService(
                                                Context.LAYOUT_INFLATER_SERVICE);
                                view = layoutInflater
                                        .inflate(
                                                R.layout.fragment_tagebuch_listitem_viewpager_item_kennzeichnung,
                                                null);
                                ImageView imageView = (ImageView) view.findViewById(R.id.img);
                                viewHolder.imgKennzeichnung = imageView;
                                viewHolder.completeView = view;
                            }
                            internalSetKennzeichnung(Kennzeichnung
                                            .getImage(mapKennzeichnungIdToKennzeichnungTyp
                                                    .get(kennzeichnungIds[getImageViewIndex(position)])
                                            ),
                                    viewHolder.imgKennzeichnung);
                            view.setTag(viewHolder);
                            listViews.put(position, view);
                        } else {
                            if (viewHolder.txtUnitOrLabel == null) {

                                viewHolder = new ViewHolder();
                                LayoutInflater layoutInflater = (LayoutInflater) container
                                        .getContext().getSystemService(
                                                Context.LAYOUT_INFLATER_SERVICE);
                                view = layoutInflater
                                        .inflate(
                                                R.layout.fragment_tagebuch_listitem_viewpager_item,
                                                null);
                                TextView txtValue = (TextView) view
                                        .findViewById(R.id.txt_value);
                                TextView txtUnitOrLabel = (TextView) view
                                        .findViewById(R.id.txt_unit_or_label);
                                viewHolder.completeView = view;
                                viewHolder.txtValue = txtValue;
                                viewHolder.txtUnitOrLabel = txtUnitOrLabel;
                            }
                            setTextViewValues(position, viewHolder.completeView, viewHolder.txtValue, viewHolder.txtUnitOrLabel);
                            view.setTag(viewHolder);
                            listViews.put(position, view);
                        }
                    }
                } else {
                    view = new View(getContext());
                }

                // A cached view may still be attached to a container from an earlier binding. It
                // is detached first, because addView rejects a view that already has a parent.
                if (view.getParent() != null) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    parent.removeView(view);
                }
                container.addView(view);
                return view;
            }

            /**
             * Finds the page's type by comparing the position with indexOf for each type. Only the
             * first occurrence of a type matches, and a position that matches no type leaves the
             * view unchanged. Only the BLUTZUCKER page gets a background, which is cleared when no
             * colour was stored.
             */
            private void setTextViewValues(int position, View view, TextView txtValue, TextView txtUnitOrLabel) {

                if (position == mInternalDiaryOrder.indexOf(DiaryOrderEnum.BLUTZUCKER.getPersistValue())) {
                    if (initialBlutzuckerColor == null) {
                        //noinspection deprecation,deprecation
                        view.setBackgroundDrawable(null);
                    } else {
                        //noinspection deprecation
                        view.setBackgroundResource(initialBlutzuckerColor);
                    }
                    internalSetBlutzuckerWert(initialBlutzuckerWert, txtValue,
                            txtUnitOrLabel);
                } else if (position == mInternalDiaryOrder.indexOf(DiaryOrderEnum.MAHLZEIT.getPersistValue())) {
                    internalSetMahlzeitWert(initialMahlzeitWert, txtValue,
                            txtUnitOrLabel);
                } else if (position == mInternalDiaryOrder.indexOf(DiaryOrderEnum.BOLUS.getPersistValue())) {
                    internalSetBolusInsulinWert(initialBolusInsulinWert, txtValue,
                            txtUnitOrLabel);
                } else if (position == mInternalDiaryOrder.indexOf(DiaryOrderEnum.KORREKTUR.getPersistValue())) {
                    internalSetKorrekturInsulinWert(initialKorrekturInsulinWert, txtValue,
                            txtUnitOrLabel);
                } else if (position == mInternalDiaryOrder.indexOf(DiaryOrderEnum.BASAL.getPersistValue())) {
                    internalSetBasalInsulinWert(initialBasalInsulinWert, txtValue,
                            txtUnitOrLabel);
                } else if (position == mInternalDiaryOrder.indexOf(DiaryOrderEnum.BLUTDRUCK.getPersistValue())) {
                    internalSetBlutdruck(initialBlutdruckDiastolisch,
                            initialBlutdruckSystolisch, txtValue, txtUnitOrLabel);
                } else if (position == mInternalDiaryOrder.indexOf(DiaryOrderEnum.PULS.getPersistValue())) {
                    internalSetPuls(initialPuls, txtValue,
                            txtUnitOrLabel);
                } else if (position == mInternalDiaryOrder.indexOf(DiaryOrderEnum.GEWICHT.getPersistValue())) {
                    internalSetGewichtWert(initialGewichtWert, txtValue,
                            txtUnitOrLabel);
                } else if (position == mInternalDiaryOrder.indexOf(DiaryOrderEnum.SPORT.getPersistValue())) {
                    internalSetSportMinuten(initialSportMinuten, txtValue,
                            txtUnitOrLabel);
                } else if (position == mInternalDiaryOrder.indexOf(DiaryOrderEnum.MEDIKAMENTE.getPersistValue())) {
                    internalSetMedicationCount(initialMedicationCount, txtValue,
                            txtUnitOrLabel);
                } else if (position == mInternalDiaryOrder.indexOf(DiaryOrderEnum.NOTIZ.getPersistValue())) {
                    internalSetNote(initialNote, txtValue,
                            txtUnitOrLabel);
                }
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only detaches the view. It stays in listViews, so instantiateItem can reuse it.
                container.removeView((View) object);
            }

            @Override
            public float getPageWidth(int position) {
                // Each page takes an equal share of the pager width. For example, maxItems 4 gives
                // each page a quarter.
                return 1f / maxItems;
            }

            /**
             * Holds the views of one pager page: either the text pair or the label image, together
             * with the page's root view.
             */
            class ViewHolder {
                View completeView;
                TextView txtValue;
                TextView txtUnitOrLabel;
                ImageView imgKennzeichnung;
                LinearLayout imgContainer;
            }

            /**
             * Returns false for −1, the position indexOf reports for a removed type, because that
             * key is never stored. The setters then only keep the value.
             */
            private boolean isAnyViewCreated(int position) {
                return listViews.size() > 0 && listViews.get(position) != null;
            }

            private boolean isTxtView(int position) {
                // Tells text pages from label pages by the root view's id.
                return listViews.get(position).getId() == R.id.tagebuch_listitem_text;
            }

            /**
             * Replaces the cached view at the position with a newly inflated text page that is not
             * attached to any container.
             */
            private void createTxtView(int position) {
                LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                ViewHolder viewHolder = new ViewHolder();
                View view = layoutInflater
                        .inflate(R.layout
                                        .fragment_tagebuch_listitem_viewpager_item,
                                null);
                TextView txtValue = (TextView) view
                        .findViewById(R.id.txt_value);
                TextView txtUnitOrLabel = (TextView) view
                        .findViewById(R.id.txt_unit_or_label);
                viewHolder.completeView = view;
                viewHolder.txtValue = txtValue;
                viewHolder.txtUnitOrLabel = txtUnitOrLabel;
                view.setTag(viewHolder);
                listViews.put(position, view);
            }

            /**
             * Label counterpart of createTxtView, caching a new image page under the position.
             */
            private void createImageView(int position) {
                LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                ViewHolder viewHolder = new ViewHolder();
                View view = layoutInflater
                        .inflate(R.layout
                                        .fragment_tagebuch_listitem_viewpager_item_kennzeichnung,
                                null);
                ImageView imageView = (ImageView) view
                        .findViewById(R.id.img);
                viewHolder.imgKennzeichnung = imageView;
                viewHolder.completeView = view;
                view.setTag(viewHolder);
                listViews.put(position, view);
            }

            /**
             * The pattern shared by all setters: look up the type's page position, update the
             * existing text page or replace a non-text page with one, and otherwise store the
             * value for instantiateItem.
             */
            public void setBlutdruck(Integer diastolisch, Integer systolisch) {
                int pos = mInternalDiaryOrder.indexOf(DiaryOrderEnum.BLUTDRUCK.getPersistValue());
                if (isAnyViewCreated(pos)) {
                    if (isTxtView(pos)) {
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetBlutdruck(diastolisch, systolisch, vh.txtValue, vh .txtUnitOrLabel);
                    } else {
                        createTxtView(pos);
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetBlutdruck(diastolisch, systolisch, vh.txtValue, vh .txtUnitOrLabel);
                    }
                } else {
                    initialBlutdruckDiastolisch = diastolisch;
                    initialBlutdruckSystolisch = systolisch;
                }
            }

            private void internalSetBlutdruck(Integer diastolisch, Integer systolisch,
                                              TextView txtValue, TextView txtUnitOrLabel) {

                // The no-value text is shown if either value is null. formatBlutdruck receives the
                // systolic value first, while this method takes the diastolic value first.
                txtValue.setText(diastolisch == null
                        || systolisch == null ? TagebuchFragment.this.getContext()
                        .getString(R.string.tagebuch_kein_wert) : Util
                        .getInstance()
                        .formatBlutdruck(
                                TagebuchFragment.this.getContext(),
                                systolisch, diastolisch));
                txtUnitOrLabel.setText(R.string.mm_hg);
            }

            public void setBlutzuckerWert(String wertFormatted) {
                int pos = mInternalDiaryOrder.indexOf(DiaryOrderEnum.BLUTZUCKER.getPersistValue());
                if (isAnyViewCreated(pos)) {
                    if (isTxtView(pos)) {
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetBlutzuckerWert(wertFormatted, vh.txtValue, vh  .txtUnitOrLabel);
                    } else {
                        createTxtView(pos);
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetBlutzuckerWert(wertFormatted, vh.txtValue, vh  .txtUnitOrLabel);
                    }
                } else {
                    initialBlutzuckerWert = wertFormatted;
                }
            }

            private void internalSetBlutzuckerWert(String wertFormatted, TextView txtValue,
                                                   TextView txtUnitOrLabel) {

                // Text and unit are white while a value is shown, because the page then has a
                // coloured background. With no value, both use dc_text.
                boolean isEmpty = Util.isEmpty(wertFormatted);
                txtValue.setText(isEmpty ? TagebuchFragment.this.getContext().getString(R.string.tagebuch_kein_wert) : wertFormatted);

                // for better readability: set text color to white (background color is colored)
                txtValue.setTextColor(getResources().getColor(isEmpty ? R.color.dc_text : android.R.color.white));
                txtUnitOrLabel.setText(BlutzuckerEinheit.getInstance().getEinheitString(getContext()));
                txtUnitOrLabel.setTextColor(getResources().getColor(!isEmpty ? android.R.color.white : R.color.dc_text));
            }

            /**
             * null removes the page background, and a resource id sets it. Both are done directly
             * or stored in initialBlutzuckerColor, like the other setters.
             */
            public void setBlutzuckerColor(Integer resid) {
                int pos = mInternalDiaryOrder.indexOf(DiaryOrderEnum.BLUTZUCKER.getPersistValue());
                if (isAnyViewCreated(pos)) {
                    if (isTxtView(pos)) {
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        if (resid == null) {
                            vh.completeView.setBackgroundDrawable(null);
                        } else {
                            vh.completeView.setBackgroundResource(resid);
                        }
                    } else {
                        createTxtView(pos);
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        if (resid == null) {
                            vh.completeView.setBackgroundDrawable(null);
                        } else {
                            vh.completeView.setBackgroundResource(resid);
                        }
                    }
                } else {
                    initialBlutzuckerColor = resid;
                }
            }

            public void setGewichtWert(String wertFormatted) {
                int pos = mInternalDiaryOrder.indexOf(DiaryOrderEnum.GEWICHT.getPersistValue());
                if (isAnyViewCreated(pos)) {
                    if (isTxtView(pos)) {
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetGewichtWert(wertFormatted, vh.txtValue, vh.txtUnitOrLabel);
                    } else {
                        createTxtView(pos);
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetGewichtWert(wertFormatted, vh.txtValue, vh.txtUnitOrLabel);
                    }
                } else {
                    initialGewichtWert = wertFormatted;
                }
            }

            private void internalSetGewichtWert(String wertFormatted, TextView txtValue,
                                                TextView txtUnitOrLabel) {

                boolean isEmpty = Util.isEmpty(wertFormatted);
                txtValue.setText(isEmpty ? TagebuchFragment.this.getContext().getString(R.string.tagebuch_kein_wert) : wertFormatted);
                txtUnitOrLabel.setText(GewichtEinheit.getInstance().getEinheitString(getContext()));
            }

            public void setMahlzeitWert(String wertFormatted) {
                int pos = mInternalDiaryOrder.indexOf(DiaryOrderEnum.MAHLZEIT.getPersistValue());
                if (isAnyViewCreated(pos)) {
                    if (isTxtView(pos)) {
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetMahlzeitWert(wertFormatted, vh.txtValue, vh.txtUnitOrLabel);
                    } else {
                        createTxtView(pos);
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetMahlzeitWert(wertFormatted, vh.txtValue, vh.txtUnitOrLabel);
                    }
                } else {
                    initialMahlzeitWert = wertFormatted;
                }
            }

            private void internalSetMahlzeitWert(String wertFormatted, TextView txtValue,
                                                 TextView txtUnitOrLabel) {

                boolean isEmpty = Util.isEmpty(wertFormatted);
                txtValue.setText(isEmpty ? TagebuchFragment.this
                        .getContext().getString(R.string.tagebuch_kein_wert) :
                        wertFormatted);
                txtUnitOrLabel.setText(MahlzeitEinheit.getInstance().getEinheitString(getContext()));
            }


            public void setBasalInsulinWert(String wertFormatted) {
                int pos = mInternalDiaryOrder.indexOf(DiaryOrderEnum.BASAL.getPersistValue());
                if (isAnyViewCreated(pos)) {
                    if (isTxtView(pos)) {
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetBasalInsulinWert(wertFormatted, vh.txtValue, vh.txtUnitOrLabel);
                    } else {
                        createTxtView(pos);
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetBasalInsulinWert(wertFormatted, vh.txtValue, vh.txtUnitOrLabel);
                    }
                } else {
                    initialBasalInsulinWert = wertFormatted;
                }
            }

            private void internalSetBasalInsulinWert(String wertFormatted, TextView txtValue,
                                                      TextView txtLabel) {
                boolean isEmpty = Util.isEmpty(wertFormatted);
                txtValue.setText(isEmpty ? TagebuchFragment.this
                        .getContext().getString(R.string.tagebuch_kein_wert) :
                        wertFormatted);
                // These insulin pages show a fixed label resource in the second text view instead
                // of a unit.
                txtLabel.setText(getString(R.string.basal));
            }

            public void setBolusInsulinWert(String wertFormatted) {
                int pos = mInternalDiaryOrder.indexOf(DiaryOrderEnum.BOLUS.getPersistValue());
                if (isAnyViewCreated(pos)) {
                    if (isTxtView(pos)) {
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetBolusInsulinWert(wertFormatted, vh.txtValue, vh.txtUnitOrLabel);
                    } else {
                        createTxtView(pos);
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetBolusInsulinWert(wertFormatted, vh.txtValue, vh.txtUnitOrLabel);
                    }
                } else {
                    initialBolusInsulinWert = wertFormatted;
                }
            }

            private void internalSetBolusInsulinWert(String wertFormatted, TextView txtValue,
                                                      TextView txtLabel) {
                boolean isEmpty = Util.isEmpty(wertFormatted);
                txtValue.setText(isEmpty ? TagebuchFragment.this
                        .getContext().getString(R.string.tagebuch_kein_wert) :
                        wertFormatted);
                txtLabel.setText(getString(R.string.bolus));
            }

            public void setKorrekturInsulinWert(String wertFormatted) {
                int pos = mInternalDiaryOrder.indexOf(DiaryOrderEnum.KORREKTUR.getPersistValue());
                if (isAnyViewCreated(pos)) {
                    if (isTxtView(pos)) {
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetKorrekturInsulinWert(wertFormatted, vh.txtValue, vh.txtUnitOrLabel);
                    } else {
                        createTxtView(pos);
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetKorrekturInsulinWert(wertFormatted, vh.txtValue, vh.txtUnitOrLabel);
                    }
                } else {
                    initialKorrekturInsulinWert = wertFormatted;
                }
            }

            private void internalSetKorrekturInsulinWert(String wertFormatted, TextView txtValue,
                                                     TextView txtLabel) {
                boolean isEmpty = Util.isEmpty(wertFormatted);
                txtValue.setText(isEmpty ? TagebuchFragment.this
                        .getContext().getString(R.string.tagebuch_kein_wert) :
                        wertFormatted);
                txtLabel.setText(getString(R.string.korrektur));
            }


            public void setPuls(Integer puls) {
                int pos = mInternalDiaryOrder.indexOf(DiaryOrderEnum.PULS.getPersistValue());
                if (isAnyViewCreated(pos)) {
                    if (isTxtView(pos)) {
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetPuls(puls, vh.txtValue, vh.txtUnitOrLabel);
                    } else {
                        createTxtView(pos);
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetPuls(puls, vh.txtValue, vh.txtUnitOrLabel);
                    }
                } else {
                    initialPuls = puls;
                }
            }

            private void internalSetPuls(Integer puls, TextView txtValue, TextView txtUnitOrLabel) {
                // Pulse is shown as a plain integer followed by the bpm label.
                txtValue.setText(puls == null ? TagebuchFragment.this
                        .getContext().getString(R.string.tagebuch_kein_wert) :
                        Integer.toString(puls));
                txtUnitOrLabel.setText(R.string.bpm);
            }

            public void setSportMinuten(Integer sportMinuten) {
                int pos = mInternalDiaryOrder.indexOf(DiaryOrderEnum.SPORT.getPersistValue());
                if (isAnyViewCreated(pos)) {
                    if (isTxtView(pos)) {
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetSportMinuten(sportMinuten, vh.txtValue, vh.txtUnitOrLabel);
                    } else {
                        createTxtView(pos);
                        ViewHolder vh = (ViewHolder) listViews.get(pos)
                                .getTag();
                        internalSetSportMinuten(sportMinuten, vh.txtValue, vh.txtUnitOrLabel);
                    }
                } else {
                    initialSportMinuten = sportMinuten;
                }
            }

            private void internalSetSportMinuten(Integer sportMinuten, TextView txtValue,
                                                 TextView txtUnitOrLabel) {

                // Sport minutes are shown as a plain integer with the sport label.
                txtValue.setText(sportMinuten == null ? TagebuchFragment
                        .this.getContext().getString(
                                R.string.tagebuch_kein_wert) : Integer
                        .toString(sportMinuten));
                txtUnitOrLabel.setText(R.string.sport);
            }

            public void setMedicationCount(Integer medicationCount) {
                int pos = mInternalDiaryOrder.indexOf(DiaryOrderEnum.MEDIKAMENTE.getPersistValue());
                if (isAnyViewCreated(pos)) {
                    if (isTxtView(pos)) {
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetMedicationCount(medicationCount, vh.txtValue, vh.txtUnitOrLabel);
                    } else {
                        createTxtView(pos);
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetMedicationCount(medicationCount, vh.txtValue, vh.txtUnitOrLabel);
                    }
                } else {
                    initialMedicationCount = medicationCount;
                }
            }

            public void setNote(String note) {
                int pos = mInternalDiaryOrder.indexOf(DiaryOrderEnum.NOTIZ.getPersistValue());
                if (isAnyViewCreated(pos)) {
                    if (isTxtView(pos)) {
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetNote(note, vh.txtValue, vh.txtUnitOrLabel);
                    } else {
                        createTxtView(pos);
                        ViewHolder vh = (ViewHolder) listViews.get(pos).getTag();
                        internalSetNote(note, vh.txtValue, vh.txtUnitOrLabel);
                    }
                } else {
                    initialNote = note;
                }
            }

            private void internalSetMedicationCount(Integer medicationCount, TextView txtValue,
                                                    TextView txtUnitOrLabel) {

                // Medication count is shown as a plain integer with the medication label.
                txtValue.setText(medicationCount == null ? TagebuchFragment.this
                        .getContext().getString(R.string.tagebuch_kein_wert) :
                        Integer.toString(medicationCount));
                txtUnitOrLabel.setText(R.string.medication);
            }

            private void internalSetNote(String note, TextView txtValue,
                                         TextView txtUnitOrLabel) {

                // The note text itself is never shown. A check mark only marks that a note exists.
                if (note == null) {
                    txtValue.setText(TagebuchFragment.this
                            .getContext().getString(R.string.tagebuch_kein_wert));
                } else {
                    txtValue.setText("\u2713");
                }
                txtUnitOrLabel.setText(R.string.notiz);
            }

            private void internalSetKennzeichnung(int resourceId, ImageView img) {

                img.setImageResource(resourceId);
            }

            public void setLabels(Long[] kennzeichnungIds) {
                int indexOfLabelsPosition = mInternalDiaryOrder.indexOf(DiaryOrderEnum
                        .KENNZEICHNUNGEN.getPersistValue());
                // Rebinding the same adapter makes the ViewPager build every page again. reload is
                // then cleared.
                viewPager.setAdapter(null);
                viewPager.setAdapter(this);

                reload = false;
            }
        }

    }

    /**
     * onSingleTapConfirmed fires only after the double-tap timeout has passed without a second
     * tap. It then opens the entry whose id the touch listener stored last.
     */
    class TapGestureListener extends
            GestureDetector.SimpleOnGestureListener {

        private Long currentId;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d(LOG_TAG, String.format(
                    "onSingleTapConfirmed on ListItem with id: %d", currentId));
            showEintrag(currentId);
            return true;
        }

        public void setCurrentId(Long currentId) {
            this.currentId = currentId;
        }
    }

    /**
     * Holds the views of one list row, which serves as header or entry depending on setType. It
     * also holds the row's pager adapter and the id of the entry currently bound.
     */
    class ViewHolder {
        private View convertView;
        private TextView viewDatum;
        private TextView viewWochentag;
        private TextView viewUhrzeit;
        private View viewHeader;
        private View viewItem;
        private Long currentId;
        private EintragAdapter.CustomPagerAdapter pagerAdapter;
        private ViewPager viewPager;
        private ImageView viewIconStatistik;

        /**
         * Shows exactly one of the two parts. Types other than header and normal change nothing.
         */
        public void setType(int type) {
            if (type == EintragAdapter.TYPE_HEADER) {
                viewHeader.setVisibility(View.VISIBLE);
                viewItem.setVisibility(View.GONE);
            } else if (type == EintragAdapter.TYPE_NORMAL) {
                viewHeader.setVisibility(View.GONE);
                viewItem.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Posted after the tap timeout on ACTION_DOWN to show the row as pressed. removeTapCallback
     * removes it when the touch turns into a move or cancel.
     */
    class CheckForTap implements Runnable {
        final View view;

        CheckForTap(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            view.setPressed(true);
        }
    }

    /**
     * Clears the pressed state. On ACTION_UP it is posted with or without the pressed-state delay,
     * or run directly when posting fails.
     */
    class UnsetPressedState implements Runnable {
        final View view;

        UnsetPressedState(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            view.setPressed(false);
        }
    }

}
