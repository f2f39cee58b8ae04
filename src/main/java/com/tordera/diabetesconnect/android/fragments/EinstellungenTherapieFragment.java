/*
 * Shows the therapy settings screen: the therapy type, blood glucose unit and meal unit are picked
 * with segmented buttons, and the lower limit, target value and upper limit of blood glucose are
 * edited with a number picker that slides in below them. onCreateView reads the stored preferences
 * to check the buttons and fill the labels, and onClick writes each choice back at once. The field
 * blutzuckerEingabeModus ties things together: it names the limit the picker is editing, so the
 * picker's change listener saves to that preference, and the unit buttons and back handling read
 * it too. The picker works on indices that initNumberPickerValues, getNumberPickerValue and
 * setNumberPickerValue map to and from values in the current unit.
 */
package com.tordera.diabetesconnect.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.GoogleAnalyticsHelper;
import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerEinheit;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerZielbereichBis;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerZielbereichVon;
import com.tordera.diabetesconnect.android.preferences.BlutzuckerZielwert;
import com.tordera.diabetesconnect.android.preferences.MahlzeitEinheit;
import com.tordera.diabetesconnect.android.preferences.Therapieform;
import com.tordera.diabetesconnect.android.widgets.ExpandCollapseAnimation;
import com.tordera.diabetesconnect.android.widgets.TypefacedNumberPicker;
import com.tordera.diabetesconnect.android.widgets.segmentedradio.SegmentedRadioGroup;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;

public class EinstellungenTherapieFragment extends EinstellungenSubFragment implements IBackPressed, View.OnClickListener {

    /**
     * Picker scale for mg/dl: 0 to 399 in steps of 1 gives 400 entries, so an index equals the
     * mg/dl value.
     */
    private static final BigDecimal MG_DL_START_VALUE = new BigDecimal("0");
    private static final BigDecimal MG_DL_END_VALUE = new BigDecimal("399");
    private static final BigDecimal MG_DL_INCREMENT = new BigDecimal("1");

    /**
     * Picker scale for mmol/l: 0 to 22.1 in steps of 0.1 gives 222 entries, so index 55 means 5.5
     * mmol/l.
     */
    private static final BigDecimal MMOL_L_START_VALUE = new BigDecimal("0");
    private static final BigDecimal MMOL_L_END_VALUE = new BigDecimal("22.1");
    private static final BigDecimal MMOL_L_INCREMENT = new BigDecimal("0.1");

    private ScrollView scrollView;

    private TypefacedNumberPicker npBlutzucker;
    private TextView txtBlutzuckerUntereGrenze;
    private TextView txtBlutzuckerZielwert;
    private TextView txtBlutzuckerObereGrenze;
    private ViewGroup areaNumberPicker;
    private View keyboardPlaceholder;

    /**
     * HIDDEN means the picker area is closed; each other constant names the stored limit the
     * picker currently edits.
     */
    private enum BlutzuckerEingabeModus {
        HIDDEN, UNTERE_GRENZE, ZIELWERT, OBERE_GRENZE
    }

    /**
     * Read by the picker listener, the unit buttons and the back handling, so it must be set
     * before the picker is used for a limit.
     */
    private BlutzuckerEingabeModus blutzuckerEingabeModus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_einstellungen_therapie, null);
        scrollView = (ScrollView) view.findViewById(R.id.scrollview);

        ViewGroup viewTherapieform = (ViewGroup) view.findViewById(R.id.view_pref_therapieform);
        SegmentedRadioGroup rgTherapieform = (SegmentedRadioGroup) viewTherapieform.findViewById(R.id.segment_therapieform);
        // Checks the first form that matches; if the stored value matches none of the three, no
        // button is checked.
        if (Therapieform.getInstance().isIct(getContext())) {
            rgTherapieform.check(R.id.btn_therapieform_ict);
        } else if (Therapieform.getInstance().isPumpe(getContext())) {
            rgTherapieform.check(R.id.btn_therapieform_pumpe);
        } else if (Therapieform.getInstance().isMedikamente(getContext())) {
            rgTherapieform.check(R.id.btn_therapieform_medikamente);
        }
        viewTherapieform.findViewById(R.id.btn_therapieform_ict).setOnClickListener(this);
        viewTherapieform.findViewById(R.id.btn_therapieform_pumpe).setOnClickListener(this);
        viewTherapieform.findViewById(R.id.btn_therapieform_medikamente).setOnClickListener(this);

        ViewGroup viewBlutzuckerEinheit = (ViewGroup) view.findViewById(R.id.view_pref_blutzucker_einheit);
        SegmentedRadioGroup rgBlutzuckerEinheit = (SegmentedRadioGroup) viewBlutzuckerEinheit.findViewById(R.id.segment_blutzucker_einheit);
        rgBlutzuckerEinheit.check(BlutzuckerEinheit.getInstance().isMgDl(getContext()) ? R.id.btn_mg_dl : R.id.btn_mmol_l);
        viewBlutzuckerEinheit.findViewById(R.id.btn_mg_dl).setOnClickListener(this);
        viewBlutzuckerEinheit.findViewById(R.id.btn_mmol_l).setOnClickListener(this);

        ViewGroup viewMahlzeitEinheit = (ViewGroup) view.findViewById(R.id.view_pref_mahlzeit_einheit);
        SegmentedRadioGroup rgMahlzeitEinheit = (SegmentedRadioGroup) viewMahlzeitEinheit.findViewById(R.id.segment_mahlzeit_einheit);
        // Any meal unit other than BE or KE is shown as KH.
        if (MahlzeitEinheit.getInstance().isBe(getContext())) {
            rgMahlzeitEinheit.check(R.id.btn_mahlzeit_einheit_be);
        } else if (MahlzeitEinheit.getInstance().isKe(getContext())) {
            rgMahlzeitEinheit.check(R.id.btn_mahlzeit_einheit_ke);
        } else {
            rgMahlzeitEinheit.check(R.id.btn_mahlzeit_einheit_kh);
        }
        viewMahlzeitEinheit.findViewById(R.id.btn_mahlzeit_einheit_be).setOnClickListener(this);
        viewMahlzeitEinheit.findViewById(R.id.btn_mahlzeit_einheit_ke).setOnClickListener(this);
        viewMahlzeitEinheit.findViewById(R.id.btn_mahlzeit_einheit_kh).setOnClickListener(this);

        ViewGroup viewBlutzuckerUntereGrenze = (ViewGroup) view.findViewById(R.id.view_pref_blutzucker_untere_grenze);
        viewBlutzuckerUntereGrenze.setOnClickListener(this);
        txtBlutzuckerUntereGrenze = (TextView) view.findViewById(R.id.txt_blutzucker_untere_grenze);

        ViewGroup viewBlutzuckerZielwert = (ViewGroup) view.findViewById(R.id.view_pref_blutzucker_zielwert);
        viewBlutzuckerZielwert.setOnClickListener(this);
        txtBlutzuckerZielwert = (TextView) view.findViewById(R.id.txt_blutzucker_zielwert);

        ViewGroup viewBlutzuckerObereGrenze = (ViewGroup) view.findViewById(R.id.view_pref_blutzucker_obere_grenze);
        viewBlutzuckerObereGrenze.setOnClickListener(this);
        txtBlutzuckerObereGrenze = (TextView) view.findViewById(R.id.txt_blutzucker_obere_grenze);

        // The screen always starts with the picker closed, whatever mode an earlier view had.
        blutzuckerEingabeModus = BlutzuckerEingabeModus.HIDDEN;
        areaNumberPicker = (ViewGroup) view.findViewById(R.id.area_blutzucker_eingabe);
        keyboardPlaceholder = view.findViewById(R.id.keyboard_placeholder);

        npBlutzucker = (TypefacedNumberPicker) view.findViewById(R.id.np_blutzucker);
        // Entries are filled before the listener is attached, for the unit stored at this moment.
        initNumberPickerValues();
        npBlutzucker.setFocusable(true);
        npBlutzucker.setFocusableInTouchMode(true);
        npBlutzucker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Each scroll step saves at once to the preference of the open limit and then
                // refreshes all three labels.
                switch (blutzuckerEingabeModus) {
                    case UNTERE_GRENZE:
                        BlutzuckerZielbereichVon.getInstance().set(getContext(), getNumberPickerValue());
                        break;
                    case ZIELWERT:
                        BlutzuckerZielwert.getInstance().set(getContext(), getNumberPickerValue());
                        break;
                    case OBERE_GRENZE:
                        BlutzuckerZielbereichBis.getInstance().set(getContext(), getNumberPickerValue());
                        break;
                    default:
                        // With the picker closed, a change is neither saved nor shown.
                        return;
                }
                updateBlutzuckerDisplayValues();
            }
        });
        // Keeps the picker's child views from taking focus, so values are chosen by scrolling
        // rather than typed.
        npBlutzucker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // The background is fitted to the display height.
        Util.getInstance().setApplicationBackground(getContext(), view, display.getHeight());

        // Fills the three limit labels from the stored values before the view is shown.
        updateBlutzuckerDisplayValues();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.einstellungen_therapie);
        GoogleAnalyticsHelper.trackScreen(getActivity().getApplicationContext(), this.getClass().getSimpleName());
    }

    /**
     * Initialisiere Werte des Number Pickers neu bei Wechsel der Einheit
     */
    private void initNumberPickerValues() {
        // The range is shrunk to a single entry before new labels are set, so the old range (400
        // entries in mg/dl) never exceeds a shorter new list (222 in mmol/l) while it is swapped.
        npBlutzucker.setMinValue(0);
        npBlutzucker.setMaxValue(0);
        NumberFormat nf = getFormatter();
        List<String> listDisplayedValues = new ArrayList<>();
        if (BlutzuckerEinheit.getInstance().isMgDl(getContext())) {
            // BigDecimal steps keep 0.1 exact, so the inclusive end check reaches 22.1 without
            // floating-point drift.
            for (BigDecimal bd = MG_DL_START_VALUE; bd.compareTo(MG_DL_END_VALUE) <= 0; bd = bd.add(MG_DL_INCREMENT)) {
                listDisplayedValues.add(nf.format(bd));
            }
        } else {
            for (BigDecimal bd = MMOL_L_START_VALUE; bd.compareTo(MMOL_L_END_VALUE) <= 0; bd = bd.add(MMOL_L_INCREMENT)) {
                listDisplayedValues.add(nf.format(bd));
            }
        }
        npBlutzucker.setDisplayedValues(listDisplayedValues.toArray(new String[listDisplayedValues.size()]));
        // The highest index is the list size minus one: 399 for mg/dl, 221 for mmol/l.
        npBlutzucker.setMaxValue(listDisplayedValues.size() - 1);
    }

    /**
     * Number Picker Wert in die Einheit 'mg/dl' oder 'mmol/l' umrechnen.
     * @return Wert in 'mg/dl' oder 'mmol/l'
     */
    private BigDecimal getNumberPickerValue() {
        // Index i maps to start plus i times step: index 120 gives 120 mg/dl, index 73 gives 7.3
        // mmol/l.
        if (BlutzuckerEinheit.getInstance().isMgDl(getContext())) {
            return MG_DL_START_VALUE.add(MG_DL_INCREMENT.multiply(new BigDecimal(npBlutzucker.getValue())));
        } else {
            return MMOL_L_START_VALUE.add(MMOL_L_INCREMENT.multiply(new BigDecimal(npBlutzucker.getValue())));
        }
    }

    /**
     * Vorbelegung des Number Pickers mit dem zuletzt gesetzten Wert.
     * @param modus Eingabe modus (unterer Zielbereich, Zielwert oder oberer Zielbereich)
     */
    private void setNumberPickerValue(BlutzuckerEingabeModus modus) {
        BigDecimal value;
        switch (modus) {
            case UNTERE_GRENZE:
                value = BlutzuckerZielbereichVon.getInstance().get(getContext());
                break;
            case ZIELWERT:
                value = BlutzuckerZielwert.getInstance().get(getContext());
                break;
            case OBERE_GRENZE:
                value = BlutzuckerZielbereichBis.getInstance().get(getContext());
                break;
            default:
                return;
        }
        // With no stored value the picker stays at its current index.
        if (value != null) {
            if (BlutzuckerEinheit.getInstance().isMgDl(getContext())) {
                // The inverse of getNumberPickerValue: 7.3 mmol/l minus 0 divided by 0.1 gives
                // index 73; intValue drops any fraction, so 7.35 would land on 73.
                int x = value.subtract(MG_DL_START_VALUE)
                        .divide(MG_DL_INCREMENT)
                        .intValue();
                npBlutzucker.setValue(x);
            } else {
                int x = value.subtract(MMOL_L_START_VALUE)
                        .divide(MMOL_L_INCREMENT)
                        .intValue();
                npBlutzucker.setValue(x);
            }
        }
    }

    /**
     * Oberflächenelemente mit den zuletzt gesetzten Werten aktualisieren
     */
    private void updateBlutzuckerDisplayValues() {
        String einheit = BlutzuckerEinheit.getInstance().getEinheitString(getContext());
        NumberFormat nf = getFormatter();
        // Each label shows the stored value in the unit's number format followed by the unit text.
        txtBlutzuckerUntereGrenze.setText(String.format("%s %s", nf.format(BlutzuckerZielbereichVon.getInstance().get(getContext())), einheit));
        txtBlutzuckerZielwert.setText(String.format("%s %s", nf.format(BlutzuckerZielwert.getInstance().get(getContext())), einheit));
        txtBlutzuckerObereGrenze.setText(String.format("%s %s", nf.format(BlutzuckerZielbereichBis.getInstance().get(getContext())), einheit));
    }

    /**
     * Number Picker Steuerelemente ausblenden
     */
    private void hideBlutzuckerEingabe() {
        // The mode is cleared first, so later picker changes are no longer saved to a limit.
        blutzuckerEingabeModus = BlutzuckerEingabeModus.HIDDEN;
        // 1 = einklappen
        areaNumberPicker.startAnimation(new ExpandCollapseAnimation(areaNumberPicker, 250, 1));
        keyboardPlaceholder.startAnimation(new ExpandCollapseAnimation(keyboardPlaceholder, 250, 1));
    }

    /**
     * Number Picker Steuerelemente einblenden
     * @param modus Eingabe modus (unterer Zielbereich, Zielwert oder oberer Zielbereich)
     */
    private void showBlutzuckerEingabe(BlutzuckerEingabeModus modus) {
        // Captured before the mode is overwritten, since that decides whether the area must be
        // opened.
        boolean wasHidden = blutzuckerEingabeModus == BlutzuckerEingabeModus.HIDDEN;
        // The picker is preloaded with the stored value of the newly chosen limit before the mode
        // switches to it.
        setNumberPickerValue(modus);
        blutzuckerEingabeModus = modus;
        // Only a closed area is animated open; moving from one limit to another just reloads the
        // picker value.
        if (wasHidden) {
            // 0 = ausklappen
            ExpandCollapseAnimation eca = new ExpandCollapseAnimation(areaNumberPicker, 250, 0);
            eca.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Once expanded, the view is scrolled to the bottom so the picker is in sight.
                    scrollView.scrollTo(0, scrollView.getBottom());
                }
            });
            // The placeholder expands alongside the picker area with the same 250 ms timing.
            ExpandCollapseAnimation ecaPlaceholder = new ExpandCollapseAnimation(keyboardPlaceholder, 250, 0);
            areaNumberPicker.startAnimation(eca);
            keyboardPlaceholder.startAnimation(ecaPlaceholder);
        }
    }

    /**
     * Erzeuge einen Formatter, mit dem Zahlen abhängig von der gewählten Blutzuckereinheit korrekt formatiert werden.
     * @return Formatter mit Nachkommastellen passend zur aktuellen Einheit
     */
    private NumberFormat getFormatter() {
        // Uses the default locale, so separators follow the device settings; mg/dl shows whole
        // numbers, mmol/l exactly one decimal place, so 5 mmol/l is shown as 5.0.
        NumberFormat nf = NumberFormat.getInstance();
        if (BlutzuckerEinheit.getInstance().isMgDl(getContext())) {
            nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(0);
        } else {
            nf.setMinimumFractionDigits(1);
            nf.setMaximumFractionDigits(1);
        }
        return nf;
    }

    public Context getContext() {
        return getActivity();
    }

    @Override
    public boolean onBackPressed() {
        // Decided by the area's visibility rather than the mode; returns true when the press was
        // used to close the picker, false so the caller handles it otherwise.
        if (areaNumberPicker.getVisibility() != View.GONE) {
            hideBlutzuckerEingabe();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Therapieform
            case R.id.btn_therapieform_ict:
                // Codes 0, 1 and 2 follow the button order ICT, pump, medication.
                Therapieform.getInstance().set(getContext(), 0);
                break;
            case R.id.btn_therapieform_pumpe:
                Therapieform.getInstance().set(getContext(), 1);
                break;
            case R.id.btn_therapieform_medikamente:
                Therapieform.getInstance().set(getContext(), 2);
                break;
            // Blutzucker Einheiten
            case R.id.btn_mg_dl:
                // Acts only on a real unit change: the picker gets the new scale, an open limit is
                // reloaded in the new unit's index and the labels are redrawn.
                if (BlutzuckerEinheit.getInstance().isMmolL(getContext())) {
                    BlutzuckerEinheit.getInstance().set(getContext(), 0);
                    initNumberPickerValues();
                    if (blutzuckerEingabeModus != BlutzuckerEingabeModus.HIDDEN) {
                        setNumberPickerValue(blutzuckerEingabeModus);
                    }
                    updateBlutzuckerDisplayValues();
                }
                break;
            case R.id.btn_mmol_l:
                // Same sequence as for mg/dl, run only when switching from mg/dl.
                if (BlutzuckerEinheit.getInstance().isMgDl(getContext())) {
                    BlutzuckerEinheit.getInstance().set(getContext(), 1);
                    initNumberPickerValues();
                    if (blutzuckerEingabeModus != BlutzuckerEingabeModus.HIDDEN) {
                        setNumberPickerValue(blutzuckerEingabeModus);
                    }
                    updateBlutzuckerDisplayValues();
                }
                break;
            // Mahlzeit Einheiten
            case R.id.btn_mahlzeit_einheit_be:
                // Codes 0, 1 and 2 follow the button order BE, KE, KH.
                MahlzeitEinheit.getInstance().set(getContext(), 0);
                break;
            case R.id.btn_mahlzeit_einheit_ke:
                MahlzeitEinheit.getInstance().set(getContext(), 1);
                break;
            case R.id.btn_mahlzeit_einheit_kh:
                MahlzeitEinheit.getInstance().set(getContext(), 2);
                break;
            // Blutzucker Unterer Grenzwert
            case R.id.view_pref_blutzucker_untere_grenze:
                // Each limit row opens the picker, or switches it, to its own limit.
                showBlutzuckerEingabe(BlutzuckerEingabeModus.UNTERE_GRENZE);
                break;
            // Blutzucker Ziel
            case R.id.view_pref_blutzucker_zielwert:
                showBlutzuckerEingabe(BlutzuckerEingabeModus.ZIELWERT);
                break;
            // Blutzucker Oberer Grenzwert
            case R.id.view_pref_blutzucker_obere_grenze:
                showBlutzuckerEingabe(BlutzuckerEingabeModus.OBERE_GRENZE);
                break;
            default:
                break;
        }
    }

}
