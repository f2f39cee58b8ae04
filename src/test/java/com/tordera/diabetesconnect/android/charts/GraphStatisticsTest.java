package com.tordera.diabetesconnect.android.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Graph, statistics and day statistics, reached from MainActivity as the user does, and StatisticService's figures. */
@RunWith(RobolectricTestRunner.class)
public class GraphStatisticsTest {

    private static final int BZ_COLOR = Color.argb(255, 59, 139, 188);
    private static final int MEAL_COLOR = Color.argb(255, 253, 153, 0);
    private static final int RANGE_COLOR = Color.argb(128, 188, 234, 188);
    private static final int OVERLAY_COLOR = Color.argb(128, 0, 0, 0);

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Local time daysAgo days before today at the given hour. */
    private static long day(int daysAgo, int hour) {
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
        ContentValues cv = new ContentValues();
        cv.put("datum", datum);
        cv.put("zeitzone", TimeZone.getDefault().getID());
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object v = columnsAndValues[i + 1];
            if (v instanceof Float) cv.put((String) columnsAndValues[i], (Float) v);
            else if (v instanceof Integer) cv.put((String) columnsAndValues[i], (Integer) v);
            else cv.put((String) columnsAndValues[i], (String) v);
        }
        AbstractSyncableEntity.setDirtyPropertiesOnCreateLocal(cv);
        SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
        db.insertOrThrow("eintrag", null, cv);
        db.close();
    }

    /** Two days of blood sugar in both units, one meal. */
    private void bloodSugarDiary() {
        entry(day(3, 10), "blutzucker_wert", 120f, "blutzucker_einheit", 0, "mahlzeit_wert", 5f, "mahlzeit_einheit", 0);
        entry(day(3, 11), "blutzucker_wert", 30f, "blutzucker_einheit", 0);
        entry(day(1, 10), "blutzucker_wert", 10f, "blutzucker_einheit", 1);
        entry(day(1, 11), "blutzucker_wert", 250f, "blutzucker_einheit", 0);
    }

    private void subscribe() {
        AbstractPreference.getSharedPreferences(ctx).edit().putLong("subscription_start", System.currentTimeMillis()).commit();
    }

    private MainActivity startMain() {
        AbstractPreference.getSharedPreferences(ctx).edit().putBoolean("isRegistrationComplete", true)
                .putBoolean("isWizardComplete", true).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static Fragment openFromDrawer(MainActivity a, int position) {
        shadowOf((ListView) a.findViewById(R.id.list_menu)).performItemClick(position);
        ShadowLooper.idleMainLooper();
        return a.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Runs main-looper work until the condition holds (loaders and tasks work on background threads). */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /** The value shown beside the row titled key in a statistics list, null if there is no such row. */
    private static String shown(ViewGroup list, String key) {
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
            if (op.startsWith("line " + OVERLAY_COLOR + " ")) x.add(Float.parseFloat(op.split(" ")[2]));
        }
        return new float[] {x.get(0), x.get(1)};
    }

    /** A touch event with one pointer per x (all at y 50). */
    private static void touch(View v, int action, float... xs) {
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

    private static void drag(View v, float from, float to) {
        touch(v, MotionEvent.ACTION_DOWN, from);
        touch(v, MotionEvent.ACTION_MOVE, to);
        touch(v, MotionEvent.ACTION_UP, to);
    }

    @Test
    public void graphDrawsTheDiaryAndFollowsPanZoomAndOverviewDrag() throws Exception {
        bloodSugarDiary();
        MainActivity a = startMain();
        final View v = openFromDrawer(a, 1).getView();
        final ViewGroup line = (ViewGroup) v.findViewById(R.id.chart_line);
        waitFor(() -> line.getChildCount() > 0);
        assertEquals(View.VISIBLE, v.findViewById(R.id.chart_line_container).getVisibility());
        GraphicalView base = (GraphicalView) line.getChildAt(0);
        View overview = ((ViewGroup) v.findViewById(R.id.chart_overview)).getChildAt(0);
        List<String> ops = drawn(base);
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
        // pinching out shows two days, and the window widens to match
        touch(base, MotionEvent.ACTION_DOWN, 100);
        touch(base, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200);
        touch(base, MotionEvent.ACTION_MOVE, 125, 175);
        touch(base, MotionEvent.ACTION_UP, 125);
        float[] zoomed = window(overview);
        assertEquals(2 * (panned[1] - panned[0]), zoomed[1] - zoomed[0], 1);
        // dragging the window in the overview moves what the graph shows
        shownFrom = ((CombinedXYChart) base.getChart()).getRenderer().getXAxisMin();
        drag(overview, 150, 120);
        assertTrue(((CombinedXYChart) base.getChart()).getRenderer().getXAxisMin() < shownFrom);
        assertEquals(zoomed[0] - 30, window(overview)[0], 1);
    }

    @Test
    public void mealsWithoutBloodSugarAreDrawnInGraphAndOverview() throws Exception {
        entry(day(2, 12), "mahlzeit_wert", 4f, "mahlzeit_einheit", 0);
        entry(day(1, 12), "mahlzeit_wert", 36f, "mahlzeit_einheit", 2);
        MainActivity a = startMain();
        final View v = openFromDrawer(a, 1).getView();
        final ViewGroup line = (ViewGroup) v.findViewById(R.id.chart_line);
        waitFor(() -> line.getChildCount() > 0);
        assertEquals(2, Collections.frequency(drawn(line.getChildAt(0)), "point " + MEAL_COLOR));
        assertEquals(2, Collections.frequency(drawn(((ViewGroup) v.findViewById(R.id.chart_overview)).getChildAt(0)), "point " + MEAL_COLOR));
    }

    @Test
    public void targetRangePieCountsReadingsPerRangeAndLineChartComesBackAlone() throws Exception {
        bloodSugarDiary();
        MainActivity a = startMain();
        final View v = openFromDrawer(a, 1).getView();
        waitFor(() -> v.findViewById(R.id.chart_line_container).getVisibility() == View.VISIBLE);
        shadowOf(a).clickMenuItem(R.id.chart_piechart);
        final ViewGroup pie = (ViewGroup) v.findViewById(R.id.chart_pie);
        waitFor(() -> pie.getChildCount() > 0);
        assertEquals(View.GONE, v.findViewById(R.id.chart_line_container).getVisibility());
        // 30 very low (< 40), 120 in range (80-140), 10 mmol/l = 180 high, 250 very high (> 210): a quarter each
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

    private int color(int res) {
        return ctx.getResources().getColor(res);
    }
}
