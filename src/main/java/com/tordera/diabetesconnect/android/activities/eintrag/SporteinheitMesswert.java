/*
 * Builds a sport entry field that pairs a duration with one of the sports loaded from the Sportart
 * content provider, and shows the pair as text: the minutes, the minutes abbreviation and the
 * sport name. The constructor fills a fixed list of minute values, loads the sports, and remembers
 * the list position of a preselected sport id. The state is a minute count and a list index, and
 * getSelectedSportartId maps that index back to an id. addInputViewTo fills in missing defaults,
 * then builds two NumberPickers whose positions are list indices; their listeners write back to
 * the fields, refresh the text and notify the change listener. clearMesswert sets both fields to
 * null, and restartEdit fills the defaults in again.
 */
package com.tordera.diabetesconnect.android.activities.eintrag;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.provider.AbstractEntity;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.provider.Sportart;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

public class SporteinheitMesswert extends AbstractWertUndEinheitMesswert {

    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Step between selectable durations; it is also the default duration and the factor between a
     * picker index and its minutes.
     */
    private final int MINUTEN_INCREMENT = 15;

    /**
     * One loaded sport; its position in listSportarten is the value npSportart uses for it.
     */
    class VOSportart {
        long id;
        String name;

        public VOSportart(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private Integer minuten;
    /**
     * An index into listSportarten rather than a sport id; null means no sport is chosen, which
     * isNullInput reports as empty input.
     */
    private Integer sportartIndex;

    private NumberPicker npSportart;
    private NumberPicker npMinuten;

    private List<VOSportart> listSportarten;
    private final List<Integer> listMinuten;

    public SporteinheitMesswert(LayoutInflater layoutInflater, Context context, MesswerteManager messwerteManager, IMesswertChangedListener messwertChangedListener, Integer selectedMinuten, Long selectedSportartId) {
        super(layoutInflater, context, messwerteManager, messwertChangedListener);

        setDrawable(R.drawable.entry_sport);
        setLabel(context.getString(R.string.sport));

        this.minuten = selectedMinuten;

        this.listMinuten = new ArrayList<Integer>();
        // Builds 15, 30, … 420, which is 28 entries; list index i stands for (i+1)*15 minutes.
        for (int i=MINUTEN_INCREMENT;i<=420; i=i+MINUTEN_INCREMENT) {
            listMinuten.add(i);
        }

        initSportarten(selectedSportartId);
    }

    @Override
    protected void updateDisplayValue() {
        // The text needs both parts; if either is missing the field is emptied.
        if (sportartIndex != null && minuten != null) {
            editText.setText(String.format("%d %s %s", minuten, context.getString(R.string.minuten_kuerzel), listSportarten.get(sportartIndex).name));
        } else {
            editText.setText(null);
        }
    }

    private void initSportarten(Long selectedSportartId) {
        this.listSportarten = new ArrayList<VOSportart>();

        // Selects only rows whose is_selected equals DB_TRUE_STRING and whose
        // client_deleted_utc_millis is NULL, sorted by name with localized collation.
        Cursor c = context.getContentResolver().query(Sportart.CONTENT_URI, null,
                String.format("%s=? and %s IS NULL", "is_selected", "client_deleted_utc_millis"),
                new String[] {DatabaseHelper.DB_TRUE_STRING}, String.format("%s COLLATE LOCALIZED ASC", "name"));
        while (c.moveToNext()) {
            String name = c.getString(c.getColumnIndex("name"));
            Long id = AbstractEntity.CursorUtil.getId(c);

            // Records the index the matching sport will get before it is added. If the preselected
            // id is not among the loaded rows, sportartIndex stays null.
            if (selectedSportartId != null && selectedSportartId.longValue() == id.longValue()) {
                this.sportartIndex = listSportarten.size();
            }

            listSportarten.add(new VOSportart(id, name));
        }
        c.close();
        Log.d(LOG_TAG, String.format("initSportarten() -> count: %d", listSportarten.size()));
    }

    /**
     * Only the sport decides emptiness, so a duration without a sport still counts as no input.
     */
    public boolean isNullInput() {
        return (this.sportartIndex == null);
    }

    public Integer getSelectedMinuten() {
        return minuten;
    }

    public Long getSelectedSportartId() {
        // Maps the stored index back to the sport's database id.
        return (this.sportartIndex == null) ? null : listSportarten.get(sportartIndex).id;
    }

    private int getMinutenFromPicker() {
        // Converts the picker index back to minutes; for example, index 3 gives (3+1)*15 = 60.
        // Before the picker exists, it falls back to 15.
        return (npMinuten == null) ? MINUTEN_INCREMENT : (npMinuten.getValue()+1) * MINUTEN_INCREMENT;
    }

    @Override
    public View getAndConfigureView() {
        View res = super.getAndConfigureView();
        // The value is set only through the pickers, so the text cursor is hidden.
        editText.setCursorVisible(false);
        editText.setInputType(-32769);
        return res;
    }

    @Override
    protected void clearMesswert() {
        this.minuten = null;
        this.sportartIndex = null;
        updateDisplayValue();
    }

    @Override
    protected void addInputViewTo(LinearLayout linearLayout) {
        View v = layoutInflater.inflate(R.layout.messwert_eingabe_sport, null);

        boolean doNotify = false;
        // Defaults are filled in before the pickers are built; the sport default needs at least
        // one loaded sport. The listener is told once if either default was applied.
        if (sportartIndex == null && !listSportarten.isEmpty()) {
            this.sportartIndex = Integer.valueOf(0);
            doNotify = true;
        }
        if (minuten == null) {
            this.minuten = Integer.valueOf(MINUTEN_INCREMENT);
            doNotify = true;
        }

        if (doNotify)
            notifyMesswertChangedListener();

        npSportart = (NumberPicker) v.findViewById(R.id.np_sportart);

        List<String> listDisplayedValuesMinuten = new ArrayList<String>();
        for (Integer min : listMinuten) {
            listDisplayedValuesMinuten.add(String.format("  %3s %s          ", min, context.getString(R.string.minuten_kuerzel)));
        }

        this.npMinuten = (NumberPicker) v.findViewById(R.id.np_minuten);
        npMinuten.setMinValue(0);
        npMinuten.setMaxValue(listMinuten.size() - 1);
        // The inverse of getMinutenFromPicker: 60 minutes lands on index 60/15-1 = 3.
        npMinuten.setValue((minuten == null) ? 0 : minuten / MINUTEN_INCREMENT - 1);
        npMinuten.setFocusable(true);
        npMinuten.setFocusableInTouchMode(true);
        npMinuten.setDisplayedValues(listDisplayedValuesMinuten.toArray(new String[listDisplayedValuesMinuten.size()]));
        npMinuten.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // If the duration changes while no sport is set, the sport currently shown by
                // npSportart is taken too, so the display text has both parts.
                if (sportartIndex == null && !listSportarten.isEmpty())
                    sportartIndex = npSportart.getValue();
                minuten = getMinutenFromPicker();
                updateDisplayValue();
                notifyMesswertChangedListener();
            }
        });
        npMinuten.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        List<String> listDisplayedValuesSportarten = new ArrayList<String>();
        for (VOSportart vo : listSportarten) {
            listDisplayedValuesSportarten.add(String.format("  %s", vo.name));
        }

        npSportart.setMinValue(0);
        // Math.max keeps the range at 0..0 when no sport was loaded, instead of giving a negative
        // maximum.
        npSportart.setMaxValue(Math.max(0, listSportarten.size() - 1));
        // sportartIndex is null here only when no sport is loaded; the picker then stays at 0.
        npSportart.setValue((sportartIndex == null) ? 0 : sportartIndex);
        npSportart.setFocusable(true);
        npSportart.setFocusableInTouchMode(true);
        // With no sports loaded, the displayed values stay null, so the picker shows its bare
        // number.
        npSportart.setDisplayedValues(listSportarten.isEmpty() ? null : listDisplayedValuesSportarten.toArray(new String[listDisplayedValuesSportarten.size()]));
        npSportart.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // If the sport changes while the duration is unset, the duration is read from
                // npMinuten.
                if (minuten == null) {
                    minuten = getMinutenFromPicker();
                }
                sportartIndex = npSportart.getValue();
                updateDisplayValue();
                notifyMesswertChangedListener();
            }
        });
        npSportart.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		linearLayout.addView(v, lp);
    }

    @Override
    protected void restartEdit() {
        // Restores the same defaults as addInputViewTo after a clear, and moves existing pickers
        // to index 0, which matches 15 minutes and the first sport, when a sport is loaded.
        if (this.sportartIndex == null && !listSportarten.isEmpty()) {
            this.sportartIndex = Integer.valueOf(0);
            if (npSportart != null) {
                npSportart.setValue(0);
            }
        }
        if (this.minuten == null) {
            this.minuten = Integer.valueOf(MINUTEN_INCREMENT);
            if (npMinuten != null) {
                npMinuten.setValue(0);
            }
        }
        super.restartEdit();
    }
}
