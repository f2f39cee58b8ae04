/*
 * Robolectric tests that fill the diary database directly and then open the graph, statistics and
 * day statistics screens through MainActivity's drawer and diary list. They check what the charts
 * draw by recording Canvas calls, and what the statistics lists show by the text next to each row
 * title. The entry, day and diary helpers build rows with local timestamps relative to today, so
 * every test sees the same layout of days. Loaders and tasks run off the main thread, so each
 * check first polls with waitFor. The last tests call StatisticService directly and compare the
 * full nested maps it returns.
 */
package com.tordera.diabetesconnect.android.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.activities.MainActivity;
import com.tordera.diabetesconnect.android.preferences.AbstractPreference;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerEinheit;
import com.tordera.diabetesconnect.android.preferences.GewichtEinheit;
import com.tordera.diabetesconnect.android.preferences.MahlzeitEinheit;
import com.tordera.diabetesconnect.android.provider.AbstractSyncableEntity;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.services.StatisticService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.achartengine.GraphicalView;
import org.achartengine.chart.CombinedXYChart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Graph, statistics and day statistics, reached from MainActivity as the user does, and StatisticService's figures. */
@RunWith(RobolectricTestRunner.class)
public class GraphStatisticsTest {

    /**
     * These colours identify series in the recorded draw calls: blood sugar points and line, meal
     * points, the translucent target-range band, and the overview's translucent overlay.
     */
    private static final int BZ_COLOR = Color.argb(255, 59, 139, 188);
    private static final int MEAL_COLOR = Color.argb(255, 253, 153, 0);
    private static final int RANGE_COLOR = Color.argb(128, 188, 234, 188);
    private static final int OVERLAY_COLOR = Color.argb(128, 0, 0, 0);

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Local time daysAgo days before today at the given hour. */
    private static long day(int daysAgo, int hour) {
        // Uses the default calendar and time zone, and add handles month and year boundaries. For
        // example, day(3, 10) is 10:00:00.000 three days ago.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Stores a new entry as EintragActivity.save does (values as the entry screen's Float/Integer getters give them). */
    private void entry(long datum, Object... columnsAndValues) {
        // Arguments come in column/value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException, and a value that is neither Float, Integer nor String
        // fails the String cast.
        ContentValues cv = new ContentValues();
        cv.put("datum", datum);
        // The time zone ID stored with each row matches the zone day() computed its timestamp in.
        cv.put("zeitzone", TimeZone.getDefault().getID());
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object v = columnsAndValues[i + 1];
            if (v instanceof Float) cv.put((String) columnsAndValues[i], (Float) v);
            else if (v instanceof Integer) cv.put((String) columnsAndValues[i], (Integer) v);
            else cv.put((String) columnsAndValues[i], (String) v);
        }
        // Marks the row as created locally before the insert, the same as a new entry on the entry
        // screen.
        AbstractSyncableEntity.setDirtyPropertiesOnCreateLocal(cv);
        SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
        // insertOrThrow makes a failed insert fail the test instead of silently returning -1.
        db.insertOrThrow("eintrag", null, cv);
        db.close();
    }

    /** Two days of blood sugar in both units, one meal. */
    private void bloodSugarDiary() {
        // Unit 0 is mg/dl and unit 1 is mmol/l. The readings are 120, 30, 9 mmol/l (about 162.2
        // mg/dl) and 250, which gives the overall mean of 140.5 mg/dl checked later.
        entry(day(3, 10), "blutzucker_wert", 120f, "blutzucker_einheit", 0, "mahlzeit_wert", 5f, "mahlzeit_einheit", 0);
        entry(day(3, 11), "blutzucker_wert", 30f, "blutzucker_einheit", 0);
        entry(day(1, 10), "blutzucker_wert", 9f, "blutzucker_einheit", 1);
        entry(day(1, 11), "blutzucker_wert", 250f, "blutzucker_einheit", 0);
    }

    private void subscribe() {
        // Stores the current time as the subscription start. The day statistics test shows that,
        // after this, the subscription dialog is no longer shown.
        AbstractPreference.getSharedPreferences(ctx).edit().putLong("subscription_start", System.currentTimeMillis()).commit();
    }

    private ActivityController<MainActivity> launchMain() {
        // The flags are committed before setup() so that MainActivity already reads them while it
        // is created.
        AbstractPreference.getSharedPreferences(ctx).edit().putBoolean("isRegistrationComplete", true)
                .putBoolean("isWizardComplete", true).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs any work posted to the main looper during creation before the test goes on.
        ShadowLooper.idleMainLooper();
        return c;
    }

    private MainActivity startMain() {
        return launchMain().get();
    }

    private static Fragment openFromDrawer(MainActivity a, int position) {
        // The position is the drawer row index; these tests use 1 for the graph and 2 for the
        // statistics.
        shadowOf((ListView) a.findViewById(R.id.list_menu)).performItemClick(position);
        // The fragment transaction started by the click only runs once the looper is idled, so the
        // lookup below would otherwise find the old fragment.
        ShadowLooper.idleMainLooper();
        return a.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Runs main-looper work until the condition holds (loaders and tasks work on background threads). */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 250 rounds of idling and 20 ms sleeps, about 5 seconds. A condition that never
        // holds fails on the final assertion.
        for (int i = 0; i < 250 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** The value shown beside the row titled key in a statistics list, null if there is no such row. */
    private static String shown(ViewGroup list, String key) {
        // Rows without an R.id.key view, such as section headers, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView k = (TextView) list.getChildAt(i).findViewById(R.id.key);
            if (k != null && k.getText().toString().equals(key)) {
                return ((TextView) list.getChildAt(i).findViewById(R.id.value)).getText().toString();
            }
        }
        return null;
    }

    /** What a view draws: strokes of points, paths and lines by colour, pie slices with their sweep. */
    private static List<String> drawn(View v) {
        // The anonymous Canvas subclass has no bitmap and only records calls. Only circles drawn
        // with a STROKE paint count as points, so filled circles are ignored. Lines also record
        // their start x, which window() reads back.
        final List<String> ops = new ArrayList<String>();
        v.draw(new Canvas() {
            @Override public void drawPath(Path path, Paint p) { ops.add("path " + p.getColor()); }
            @Override public void drawCircle(float x, float y, float r, Paint p) {
                if (p.getStyle() == Paint.Style.STROKE) ops.add("point " + p.getColor());
            }
            @Override public void drawLine(float x0, float y0, float x1, float y1, Paint p) { ops.add("line " + p.getColor() + " " + x0); }
            @Override public void drawArc(RectF oval, float start, float sweep, boolean center, Paint p) {
                ops.add("slice " + p.getColor() + " " + Math.round(sweep));
            }
        });
        return ops;
    }

    /** Left and right edge of the overview's window, in pixels. */
    private static float[] window(View overview) {
        List<Float> x = new ArrayList<Float>();
        for (String op : drawn(overview)) {
            // The first two overlay-coloured lines are taken as the left and right edges. Fewer
            // than two makes x.get throw.
            if (op.startsWith("line " + OVERLAY_COLOR + " ")) x.add(Float.parseFloat(op.split(" ")[2]));
        }
        return new float[] {x.get(0), x.get(1)};
    }

    /** A touch event with one pointer per x (all at y 50). */
    private static void touch(View v, int action, float... xs) {
        // Pointer ids run 0..n-1 in the order of xs, and both down time and event time are 0.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 50;
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Dragging from 200 to 100 moves the content to the left, which shows later times.
     */
    private static void drag(View v, float from, float to) {
        touch(v, MotionEvent.ACTION_DOWN, from);
        touch(v, MotionEvent.ACTION_MOVE, to);
        touch(v, MotionEvent.ACTION_UP, to);
    }

    @Test
    public void graphDrawsTheDiaryAndFollowsPanZoomAndOverviewDrag() throws Exception {
        bloodSugarDiary();
        ActivityController<MainActivity> c = launchMain();
        MainActivity a = c.get();
        final View v = openFromDrawer(a, 1).getView();
        final ViewGroup line = (ViewGroup) v.findViewById(R.id.chart_line);
        waitFor(() -> line.getChildCount() > 0);
        assertEquals(View.VISIBLE, v.findViewById(R.id.chart_line_container).getVisibility());
        GraphicalView base = (GraphicalView) line.getChildAt(0);
        View overview = ((ViewGroup) v.findViewById(R.id.chart_overview)).getChildAt(0);
        List<String> ops = drawn(base);
        // Four readings give four stroked points and one connecting path. The single meal gives
        // one point. The target-range band is drawn in the main chart only, not in the overview.
        assertEquals(4, Collections.frequency(ops, "point " + BZ_COLOR));
        assertEquals(1, Collections.frequency(ops, "path " + BZ_COLOR));
        assertEquals(1, Collections.frequency(ops, "point " + MEAL_COLOR));
        assertEquals(1, Collections.frequency(ops, "path " + RANGE_COLOR));
        assertEquals(0, Collections.frequency(drawn(overview), "path " + RANGE_COLOR));

        // panning to later times moves the overview's window along
        double shownFrom = ((CombinedXYChart) base.getChart()).getRenderer().getXAxisMin();
        float[] before = window(overview);
        drag(base, 200, 100);
        assertTrue(((CombinedXYChart) base.getChart()).getRenderer().getXAxisMin() > shownFrom);
        float[] panned = window(overview);
        assertTrue(panned[0] > before[0]);
        // pinching two fingers together shows two days, and the window widens to match
        touch(base, MotionEvent.ACTION_DOWN, 100);
        // The second finger goes down as pointer index 1, encoded into the action with
        // ACTION_POINTER_INDEX_SHIFT.
        touch(base, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200);
        // The fingers move from 100 and 200 to 125 and 175, halving their distance from 100 to 50.
        // So the visible span doubles, and so does the overview window's width, within 1 px.
        touch(base, MotionEvent.ACTION_MOVE, 125, 175);
        touch(base, MotionEvent.ACTION_UP, 125);
        float[] zoomed = window(overview);
        assertEquals(2 * (panned[1] - panned[0]), zoomed[1] - zoomed[0], 1);
        // dragging the window in the overview moves what the graph shows
        shownFrom = ((CombinedXYChart) base.getChart()).getRenderer().getXAxisMin();
        drag(overview, 150, 120);
        assertTrue(((CombinedXYChart) base.getChart()).getRenderer().getXAxisMin() < shownFrom);
        // The 30 px drag from 150 to 120 shifts the window's left edge by the same 30 px, within 1
        // px.
        assertEquals(zoomed[0] - 30, window(overview)[0], 1);

        // after a rotation the graph opened anew shows the same points
        c.recreate();
        ShadowLooper.idleMainLooper();
        final ViewGroup again = (ViewGroup) openFromDrawer(c.get(), 1).getView().findViewById(R.id.chart_line);
        waitFor(() -> again.getChildCount() > 0);
        assertEquals(ops, drawn(again.getChildAt(0)));
    }

    @Test
    public void mealsWithoutBloodSugarAreDrawnInGraphAndOverview() throws Exception {
        entry(day(2, 12), "mahlzeit_wert", 4f, "mahlzeit_einheit", 0);
        // Unit 2 is a meal in grams. Neither meal has a blood sugar value, yet both still get a
        // point in the graph and in the overview.
        entry(day(1, 12), "mahlzeit_wert", 36f, "mahlzeit_einheit", 2);
        MainActivity a = startMain();
        final View v = openFromDrawer(a, 1).getView();
        final ViewGroup line = (ViewGroup) v.findViewById(R.id.chart_line);
        waitFor(() -> line.getChildCount() > 0);
        assertEquals(2, Collections.frequency(drawn(line.getChildAt(0)), "point " + MEAL_COLOR));
        assertEquals(2, Collections.frequency(drawn(((ViewGroup) v.findViewById(R.id.chart_overview)).getChildAt(0)), "point " + MEAL_COLOR));
    }

    @Test
    public void targetRangePieCountsReadingsPerRangeAndTheLineChartShownAfterIsTheNewOne() throws Exception {
        bloodSugarDiary();
        MainActivity a = startMain();
        final View v = openFromDrawer(a, 1).getView();
        waitFor(() -> v.findViewById(R.id.chart_line_container).getVisibility() == View.VISIBLE);
        // Switching to the pie chart hides the line chart container.
        shadowOf(a).clickMenuItem(R.id.chart_piechart);
        final ViewGroup pie = (ViewGroup) v.findViewById(R.id.chart_pie);
        waitFor(() -> pie.getChildCount() > 0);
        assertEquals(View.GONE, v.findViewById(R.id.chart_line_container).getVisibility());
        // 30 very low (< 40), 120 in range (80-140), 9 mmol/l = 162 high, 250 very high (> 210): a quarter each
        List<String> slices = drawn(pie.getChildAt(0));
        assertEquals("[slice " + color(R.color.colored_indicator_red) + " 90, slice " + color(R.color.colored_indicator_orange)
                + " 0, slice " + color(R.color.colored_indicator_green) + " 90, slice " + color(R.color.colored_indicator_blue)
                + " 90, slice " + color(R.color.colored_indicator_purple) + " 90]", slices.toString());
        assertEquals("<40mg/dl", ((TextView) ((ViewGroup) v.findViewById(R.id.redL)).getChildAt(1)).getText().toString());

        // an entry arriving meanwhile is in the line chart shown on switching back (its first child fills the area)
        entry(day(2, 10), "blutzucker_wert", 100f, "blutzucker_einheit", 0);
        shadowOf(a).clickMenuItem(R.id.chart_linechart);
        waitFor(() -> v.findViewById(R.id.chart_line_container).getVisibility() == View.VISIBLE);
        View shown = ((ViewGroup) v.findViewById(R.id.chart_line)).getChildAt(0);
        assertEquals(5, Collections.frequency(drawn(shown), "point " + BZ_COLOR));
    }

    /** Picks a date in the date picker the text view opens, as the user does. */
    private static void pick(MainActivity a, View dateView, long date) {
        // The click opens a DialogFragment tagged "datePicker". The looper must be idled before it
        // can be looked up.
        dateView.performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Pressing the positive button commits the date to the text view.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void statisticsForAPickedPeriodAndAnInvertedOne() throws Exception {
        bloodSugarDiary();
        subscribe();
        ActivityController<MainActivity> c = launchMain();
        MainActivity a = c.get();
        final View v = openFromDrawer(a, 2).getView();
        final ViewGroup list = (ViewGroup) v.findViewById(R.id.statistics_container);
        final String count = ctx.getString(R.string.statistik_blutzucker_messwerte_anzahl);
        // Four readings over the whole diary.
        waitFor(() -> "4".equals(shown(list, count)));
        // (120 + 30 + 162.2 + 250) / 4 = 140.5.
        assertEquals("140.5 mg/dl", shown(list, ctx.getString(R.string.statistik_blutzucker_avg_alle)));

        shadowOf(a).clickMenuItem(R.id.statistics);
        assertEquals(View.VISIBLE, v.findViewById(R.id.area_time_interval_container_statistics).getVisibility());
        ((Spinner) v.findViewById(R.id.statistics_spinner)).setSelection(7);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, v.findViewById(R.id.statistics_custom_time_period_container).getVisibility());
        TextView from = (TextView) v.findViewById(R.id.datum_von), to = (TextView) v.findViewById(R.id.datum_bis);
        pick(a, from, day(3, 0));
        pick(a, to, day(2, 0));
        assertEquals(DateFormat.getDateInstance().format(day(3, 0)), from.getText().toString());
        v.findViewById(R.id.btn_save).performClick();
        // From three days ago to two days ago covers only the 120 and 30 readings, so the count is
        // 2 and the mean is 75.0. The HbA1c row is absent for this period.
        waitFor(() -> "2".equals(shown(list, count)));
        assertEquals("75.0 mg/dl", shown(list, ctx.getString(R.string.statistik_blutzucker_avg_alle)));
        assertNull(shown(list, ctx.getString(R.string.statistik_blutzucker_hba1c)));
        assertEquals(from.getText() + " - " + to.getText(), a.getSupportActionBar().getSubtitle().toString());

        // "from" after "to": the dates are refused and all values are shown again
        shadowOf(a).clickMenuItem(R.id.statistics);
        // The new "from" date is after the "to" date of two days ago. Saving then shows the
        // invalid-dates toast, resets the spinner to position 0 and brings back the figures for
        // all data.
        pick(a, from, day(1, 0));
        v.findViewById(R.id.btn_save).performClick();
        waitFor(() -> "4".equals(shown(list, count)));
        assertEquals(ctx.getString(R.string.export_dates_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((Spinner) v.findViewById(R.id.statistics_spinner)).getSelectedItemPosition());

        // the date dialog stays open through rotations and still takes a date
        shadowOf(a).clickMenuItem(R.id.statistics);
        from.performClick();
        ShadowLooper.idleMainLooper();
        // Two recreations in a row; the dialog fragment must survive both and still accept the
        // positive button.
        c.recreate();
        c.recreate();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) c.get().getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        assertTrue(picker.isShowing());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the day statistics of the newest diary day by tapping its header in the diary, MainActivity's start screen. */
    private Fragment openNewestDay(MainActivity a) throws Exception {
        final ListView diary = (ListView) a.findViewById(android.R.id.list);
        waitFor(() -> diary.getChildCount() > 0);
        // The diary list is newest first, so its first child's header belongs to the newest day,
        // one day ago.
        diary.getChildAt(0).findViewById(R.id.list_header).performClick();
        ShadowLooper.idleMainLooper();
        return a.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void dayStatisticsShowTheDayAndStayPremiumGated() throws Exception {
        bloodSugarDiary();
        ActivityController<MainActivity> c = launchMain();
        MainActivity a = c.get();
        final View v = openNewestDay(a).getView();
        // Without a subscription, the subscription dialog opens over the day statistics.
        DialogFragment gate = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("subscription_dialog_fragment");
        assertTrue(gate.getDialog().isShowing());
        final ViewGroup list = (ViewGroup) v.findViewById(R.id.statistics_container);
        final String average = ctx.getString(R.string.statistik_blutzucker_avg_day);
        // The figures are still filled in behind the dialog.
        waitFor(() -> shown(list, average) != null);
        // The newest day holds 9 mmol/l (about 162.2) and 250 mg/dl. Their mean is 206.1, and
        // their deviation, half the gap between the two values, is 43.9.
        assertEquals("206.1 mg/dl", shown(list, average));
        assertEquals("± 43.9 mg/dl", shown(list, ctx.getString(R.string.statistik_blutzucker_dev_day)));
        View chart = ((ViewGroup) v.findViewById(R.id.chart_container_bloodsugar)).getChildAt(0);
        assertEquals(2, Collections.frequency(drawn(chart), "point " + BZ_COLOR));
        assertEquals(1, Collections.frequency(drawn(chart), "path " + RANGE_COLOR));
        // A pause and resume must leave exactly one chart in the container, not a second one added
        // on resume.
        c.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ViewGroup) v.findViewById(R.id.chart_container_bloodsugar)).getChildCount());

        subscribe();
        // A fresh activity is started after subscribing, and this time no subscription dialog is
        // found.
        MainActivity b = startMain();
        final ViewGroup paidList = (ViewGroup) openNewestDay(b).getView().findViewById(R.id.statistics_container);
        waitFor(() -> shown(paidList, average) != null);
        assertNull(b.getSupportFragmentManager().findFragmentByTag("subscription_dialog_fragment"));
    }

    /** The blood sugar diary plus insulin, weight, blood pressure, two more meals (one in g) and a label. */
    private void fullDiary() {
        bloodSugarDiary();
        entry(day(3, 12), "basal_insulin_wert", 10f, "bolus_insulin_wert", 6f, "gewicht_wert", 80f, "gewicht_einheit", 0,
                "blutdruck_systolisch", 120, "blutdruck_diastolisch", 80);
        entry(day(3, 13), "bolus_insulin_wert", 2f, "korrektur_insulin_wert", 1f);
        entry(day(1, 12), "mahlzeit_wert", 30f, "mahlzeit_einheit", 2, "basal_insulin_wert", 12f, "bolus_insulin_wert", 4f,
                "gewicht_wert", 82f, "gewicht_einheit", 0, "blutdruck_systolisch", 131, "blutdruck_diastolisch", 91);
        // A label row is inserted into the kennzeichnung table, and the last entry refers to it
        // through its row id written as text.
        ContentValues label = new ContentValues();
        label.put("name", "Krank");
        label.put("is_user_defined", 0);
        label.put("typ", 20);
        AbstractSyncableEntity.setDirtyPropertiesOnCreateLocal(label);
        SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
        long labelId = db.insertOrThrow("kennzeichnung", null, label);
        db.close();
        entry(day(1, 13), "mahlzeit_wert", 1.5f, "mahlzeit_einheit", 0, "korrektur_insulin_wert", 3f, "kennzeichnungen", "" + labelId);
        // Turns on the insulin, weight, blood pressure and separate correction insulin settings.
        // With them on, the statistics show the Insulin, Gewicht and Blutdruck groups.
        AbstractPreference.getSharedPreferences(ctx).edit().putBoolean("insulinVerwalten", true).putBoolean("gewichtVerwalten", true)
                .putBoolean("blutdruckVerwalten", true).putBoolean("korrekturinsulinExtraVerwalten", true).commit();
    }

    @Test
    public void statisticServiceFiguresForAllDataAPeriodAndADay() {
        fullDiary();
        // Meals: 5 + 2.5 + 1.5 = 9 BE over 2 days gives 4.5 per day. Bolus doses 6, 2 and 4
        // average 4.0 per dose, and the daily sums 8 and 4 average 6.0. Blood pressure averages
        // 125.5/85.5, shown cut to 125/85, with a mean arterial pressure of (125.5 + 2 × 85.5) / 3
        // = 98.8.
        assertEquals("{Blutzucker={Anzahl Messwerte=4, Messungen pro Tag (Ø)=2.0, Ø letzte 2 Wochen=140.5 mg/dl, "
                + "Ø letzte 4 Wochen=140.5 mg/dl, Ø letzte 6 Wochen=140.5 mg/dl, Ø letzte 8 Wochen=140.5 mg/dl, "
                + "Ø aller Messwerte=140.5 mg/dl, Niedrigster Wert=30.0 mg/dl, Höchster Wert=250.0 mg/dl, HbA1c (geschätzt)=6.8}, "
                + "Mahlzeiten={Ø pro Tag=4.5 BE, Kleinste Mahlzeit=1.5 BE, Größte Mahlzeit=5.0 BE}, "
                + "Insulin={Ø Basal pro Gabe=11.0 IE, Ø Basal pro Tag=11.0 IE, Ø Bolus pro Gabe=4.0 IE, Ø Bolus pro Tag=6.0 IE, "
                + "Ø Korrektur pro Gabe=2.0 IE, Ø Korrektur pro Tag=2.0 IE, Verhältnis Basal/Bolus=1.4}, "
                + "Gewicht={Ø Gewicht=81.0 kg, Niedrigstes Gewicht=80.0 kg, Höchstes Gewicht=82.0 kg}, "
                + "Blutdruck={Ø Blutdruck=125/85 mmHg, Mittlerer arterieller Druck=98.8 mmHg}}",
                StatisticService.generateStatistics(null, null, ctx).toString());
        // Only the day three days ago: bolus 6 + 2 = 8 per day from two doses, and a mean arterial
        // pressure of (120 + 2 × 80) / 3 = 93.3. The per-period averages for 2 to 8 weeks and the
        // HbA1c are absent here.
        assertEquals("{Blutzucker={Anzahl Messwerte=2, Messungen pro Tag (Ø)=2.0, Ø aller Messwerte=75.0 mg/dl, "
                + "Niedrigster Wert=30.0 mg/dl, Höchster Wert=120.0 mg/dl}, "
                + "Mahlzeiten={Ø pro Tag=5.0 BE, Kleinste Mahlzeit=5.0 BE, Größte Mahlzeit=5.0 BE}, "
                + "Insulin={Ø Basal pro Gabe=10.0 IE, Ø Basal pro Tag=10.0 IE, Ø Bolus pro Gabe=4.0 IE, Ø Bolus pro Tag=8.0 IE, "
                + "Ø Korrektur pro Gabe=1.0 IE, Ø Korrektur pro Tag=1.0 IE, Verhältnis Basal/Bolus=1.1}, "
                + "Gewicht={Ø Gewicht=80.0 kg, Niedrigstes Gewicht=80.0 kg, Höchstes Gewicht=80.0 kg}, "
                + "Blutdruck={Ø Blutdruck=120/80 mmHg, Mittlerer arterieller Druck=93.3 mmHg}}",
                StatisticService.generateStatistics(day(3, 0), day(2, 0), ctx).toString());
        // the day's meals are 30 g (2.5 BE) and 1.5 BE
        assertEquals("{Blutzucker={Ø des Tages=206.1 mg/dl, Standardabweichung=± 43.9 mg/dl, Niedrigster Wert=162.2 mg/dl, "
                + "Höchster Wert=250.0 mg/dl}, Mahlzeiten={Gesamt=4.0 BE}, "
                + "Insulin={Basal gesamt=12.0 IE, Bolus gesamt=4.0 IE, Korrektur gesamt=3.0 IE}, Kennzeichnungen={Krank=1}, "
                + "Blutdruck={Ø Blutdruck=131/91 mmHg, Mittlerer arterieller Druck=104.3 mmHg}}",
                StatisticService.generateDayStatistics(day(1, 0), ctx).toString());
        // on a pump the basal figures are left out
        AbstractPreference.getSharedPreferences(ctx).edit().putInt("therapieform", 1).commit();
        assertEquals("{Ø Bolus pro Gabe=4.0 IE, Ø Bolus pro Tag=6.0 IE, Ø Korrektur pro Gabe=2.0 IE, Ø Korrektur pro Tag=2.0 IE}",
                StatisticService.generateStatistics(null, null, ctx).get("Insulin").toString());
    }

    @Test
    public void statisticServiceShowsZerosForAPeriodWithoutEntries() {
        fullDiary();
        // A period without entries still lists every group, with every figure 0.
        assertEquals("{Blutzucker={Anzahl Messwerte=0, Messungen pro Tag (Ø)=0.0, Ø aller Messwerte=0.0 mg/dl, "
                + "Niedrigster Wert=0.0 mg/dl, Höchster Wert=0.0 mg/dl}, "
                + "Mahlzeiten={Ø pro Tag=0.0 BE, Kleinste Mahlzeit=0.0 BE, Größte Mahlzeit=0.0 BE}, "
                + "Insulin={Ø Basal pro Gabe=0.0 IE, Ø Basal pro Tag=0.0 IE, Ø Bolus pro Gabe=0.0 IE, Ø Bolus pro Tag=0.0 IE, "
                + "Ø Korrektur pro Gabe=0.0 IE, Ø Korrektur pro Tag=0.0 IE, Verhältnis Basal/Bolus=0.0}, "
                + "Gewicht={Ø Gewicht=0.0 kg, Niedrigstes Gewicht=0.0 kg, Höchstes Gewicht=0.0 kg}, "
                + "Blutdruck={Ø Blutdruck=0/0 mmHg, Mittlerer arterieller Druck=0.0 mmHg}}",
                StatisticService.generateStatistics(day(10, 0), day(9, 0), ctx).toString());
    }

    @Test
    public void statisticServiceConvertsEveryEntryIntoTheChosenUnits() {
        fullDiary();
        // Set to 1, 2 and 1, these show blood sugar in mmol/l, meals in g KH and weight in lbs, as
        // the expected strings show.
        BlutzuckerEinheit.getInstance().set(ctx, 1);
        MahlzeitEinheit.getInstance().set(ctx, 2);
        GewichtEinheit.getInstance().set(ctx, 1);
        Map<String, HashMap<String, String>> all = StatisticService.generateStatistics(null, null, ctx);
        // mmol/l from mg/dl and mmol/l entries; the HbA1c is worked out in mg/dl, so it stays as before
        assertEquals("{Anzahl Messwerte=4, Messungen pro Tag (Ø)=2.0, Ø letzte 2 Wochen=7.8 mmol/l, Ø letzte 4 Wochen=7.8 mmol/l, "
                + "Ø letzte 6 Wochen=7.8 mmol/l, Ø letzte 8 Wochen=7.8 mmol/l, Ø aller Messwerte=7.8 mmol/l, "
                + "Niedrigster Wert=1.7 mmol/l, Höchster Wert=13.9 mmol/l, HbA1c (geschätzt)=6.8}", all.get("Blutzucker").toString());
        // At 12 g per BE, 4.5 BE becomes 54 g, 1.5 BE becomes 18 g and 5 BE becomes 60 g.
        assertEquals("{Ø pro Tag=54 g KH, Kleinste Mahlzeit=18 g KH, Größte Mahlzeit=60 g KH}", all.get("Mahlzeiten").toString());
        // 80 kg × 2.2046 ≈ 176.4 lbs, and 82 kg ≈ 180.8 lbs.
        assertEquals("{Ø Gewicht=178.6 lbs, Niedrigstes Gewicht=176.4 lbs, Höchstes Gewicht=180.8 lbs}", all.get("Gewicht").toString());
        Map<String, HashMap<String, String>> day = StatisticService.generateDayStatistics(day(1, 0), ctx);
        // The 250 mg/dl reading becomes 13.9 mmol/l, and the mmol/l entry keeps its own 9.0.
        assertEquals("{Ø des Tages=11.4 mmol/l, Standardabweichung=± 2.4 mmol/l, Niedrigster Wert=9.0 mmol/l, "
                + "Höchster Wert=13.9 mmol/l}", day.get("Blutzucker").toString());
        assertEquals("{Gesamt=48 g KH}", day.get("Mahlzeiten").toString());
    }

    private int color(int res) {
        // Resolves a colour resource to the int that the recorded pie slices carry.
        return ctx.getResources().getColor(res);
    }
}
