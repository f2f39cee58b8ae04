package com.tordera.diabetesconnect.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.tordera.diabetesconnect.android.communication.vo.VODevice;
import com.tordera.diabetesconnect.android.preferences.DiabetesConnectDeviceId;
import com.tordera.diabetesconnect.android.preferences.InsulinVerwalten;
import com.tordera.diabetesconnect.android.preferences.KorrekturinsulinExtraVerwalten;
import com.tordera.diabetesconnect.android.preferences.Therapieform;
import com.tordera.diabetesconnect.android.preferences.Username;
import com.tordera.diabetesconnect.android.provider.AbstractEntity;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.provider.Insulin;
import com.tjeannin.apprate.AppRate;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.io.IOUtils;

/**
 * Utility Klasse.
 */
public class Util {

    //------------
    // Constants
    //------------
    public static final float MGDL_TO_MMOLL_FACTOR = 0.0555f;
    /**
     * Not the exact reciprocal of MGDL_TO_MMOLL_FACTOR (1 / 18.0182 is about 0.05550), so a round
     * trip drifts slightly: 100 mg/dl -> 5.55 mmol/l -> 100.001 mg/dl.
     */
    public static final float MMOLL_TO_MGDL_FACTOR = 18.0182f;

    /**
     * The three minimums below are the thresholds checkPassword compares against: at least one
     * letter, at least one digit and at least six characters in total.
     */
    private static final int MIN_NUM_LETTERS = 1;
    private static final int MIN_NUM_DIGITS = 1;
    private static final int MIN_NUM_CHARACTERS = 6;

    /**
     * Used as multiplier for kg -> lbs and as divisor for lbs -> kg, so both directions share one
     * constant and a round trip returns the input up to float rounding.
     */
    private static final float ONE_KG_IN_POUNDS = 2.2046225f;

    //------------
    // Singleton
    //------------
    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Private so that instances are obtained only through getInstance().
     */
    private Util() {
    }

    /**
     * Created on the first getInstance() call and then reused for the life of the process.
     */
    private static Util instance = null;

    /**
     * Lazily creates the single instance on first use; later calls return the same object.
     */
    public static Util getInstance() {
        if (instance == null) {
            instance = new Util();
        }
        return instance;
    }

    // ===========================================================
    // Blutzucker
    // ===========================================================

    /**
     * Diese Methode berechnet den geschaetzten HbA1c Wert.
     *
     * @param avgBlutzucker
     * @return geschaetzter HbA1c Wert
     */
    public float getHbA1c(float avgBlutzucker) {
        // Linear estimate from the average glucose value; for example an average of 154 gives (86
        // + 154) / 33.3 = 240 / 33.3, about 7.2.
        return (86.0f + avgBlutzucker) / 33.3f;
    }

    /**
     * Formatiert den HbA1c-Wert
     *
     * @param hbA1c
     * @return formatierter HbA1c-Wert
     */
    public String formatHbA1c(float hbA1c) {
        // Uses the device locale, so the decimal separator follows it: 7.2 prints as "7.2" or
        // "7,2".
        return String.format(Locale.getDefault(),"%.1f", hbA1c);
    }

    /**
     * @param locale
     * @param einheit 0: mg/dl, 1: mmol/l
     * @return Formatter
     */
    public static NumberFormat getBlutzuckerWertFormatter(final Locale locale, final int einheit) {
        // Unit 1 gets one fraction digit and every other unit code gets none; minimum equals
        // maximum so values are padded, e.g. 5.5 mmol/l -> "5.5" and 100 mg/dl -> "100" (never
        // "100.0"). Grouping is off so 1000 prints without a thousands separator.
        final NumberFormat nf = NumberFormat.getNumberInstance(locale);
        nf.setMaximumFractionDigits(einheit == 1 ? 1 : 0);
        nf.setMinimumFractionDigits(nf.getMaximumFractionDigits());
        nf.setGroupingUsed(false);
        return nf;
    }

    public static NumberFormat getBlutzuckerWertAverageFormatter(final Locale locale, final int einheit) {
        // Unlike the single-value formatter, averages always get exactly one fraction digit
        // regardless of the unit code, e.g. an average of 123.45 mg/dl prints as "123.5"
        // (half-even rounding in NumberFormat).
        final NumberFormat nf = NumberFormat.getNumberInstance(locale);
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(nf.getMaximumFractionDigits());
        nf.setGroupingUsed(false);
        return nf;
    }

    /**
     * Konvertiert den uebergebenen Blutzuckerwert vom <ansicht> ins <verwenden> Format.
     *
     * @param context Context
     * @param wert
     * @param ansicht 0: mg/dl, 1: mmol/l
     * @param verwenden 0: mg/dl, 1: mmol/l
     * @return
     */
    public float convertBlutzucker(Context context, float wert, int ansicht, int verwenden) {
        // Returns the input unchanged when both unit codes are equal; otherwise a source code of 0
        // is treated as mg/dl and any other source code as mmol/l.
        float result = wert;

        if (ansicht != verwenden) {
            // Examples: 100 mg/dl -> 100 * 0.0555 = 5.55 mmol/l; 5.5 mmol/l -> 5.5 * 18.0182 =
            // 99.1 mg/dl.
            if (ansicht == 0) {
                // mg/dl -> mmol/l
                result = convertMgdlToMmoll(wert);
            } else {
                // mmol/l -> mg/dl
                result = convertMmollToMgdl(wert);
            }
        }

        return result;
    }

    public float convertMgdlToMmoll(float wert) {
        return wert * MGDL_TO_MMOLL_FACTOR;
    }

    public float convertMmollToMgdl(float wert) {
        return wert * MMOLL_TO_MGDL_FACTOR;
    }

    // ===========================================================
    // Gewicht
    // ===========================================================

    /**
     * Formatiert das Gewicht
     *
     * @param locale Locale
     * @param gewichtEinheit 0: kg, 1: lbs
     * @return Formatter
     */
    public static NumberFormat getGewichtWertFormatter(final Locale locale, final int gewichtEinheit) {
        // Always one fixed fraction digit, for either weight unit: 70 prints as "70.0" and 154.32
        // as "154.3".
        final NumberFormat nf = NumberFormat.getNumberInstance(locale);
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(nf.getMaximumFractionDigits());
        nf.setGroupingUsed(false);
        return nf;
    }

    /**
     * Konvertiert das uebergebene Gewicht vom <ansicht> Format in das <verwenden> Format.
     *
     * @param wert
     * @param ansicht 0: kg, 1: lbs
     * @param verwenden 0: kg, 1: lbs
     * @return converted wert
     */
    public float convertGewicht(Context context, float wert, int ansicht, int verwenden) {
        // Same rule as the glucose conversion: no change when the codes match, otherwise source
        // code 0 is read as kg and anything else as lbs. Example: 70 kg -> 154.32 lbs, 154.32 lbs
        // -> 70 kg.
        float result = wert;

        if (ansicht != verwenden) {
            if (ansicht == 0) {
                // kg -> lbs
                result = convertKgToLbs(wert);
            } else {
                // lbs -> kg
                result = convertLbsToKg(wert);
            }
        }

        return result;
    }

    public float convertKgToLbs(float kg) {
        return kg * ONE_KG_IN_POUNDS;
    }

    public float convertLbsToKg(float lbs) {
        return lbs / ONE_KG_IN_POUNDS;
    }

    // ===========================================================
    // Mahlzeit (Kohlenhydrate)
    // ===========================================================

    /**
     * @param locale
     * @param mahlzeitEinheit 0: BE, 1: KE, 2: KH
     * @return Formatter
     */
    public static NumberFormat getMahlzeitWertFormatter(final Locale locale, final int mahlzeitEinheit) {
        // BE and KE get one fraction digit, KH none; for an unknown unit code no case matches and
        // the number instance keeps its default maximum of 3 fraction digits, which then also
        // becomes the minimum.
        final NumberFormat nf = NumberFormat.getNumberInstance(locale);
        switch (mahlzeitEinheit) {
            case 0: // BE
                nf.setMaximumFractionDigits(1);
                break;
            case 1: // KE
                nf.setMaximumFractionDigits(1);
                break;
            case 2: // KH
                nf.setMaximumFractionDigits(0);
                break;
        }
        nf.setMinimumFractionDigits(nf.getMaximumFractionDigits());
        nf.setGroupingUsed(false);
        return nf;
    }

    /**
     * Konvertiert <mahlzeitWert> vom <mahlzeitEinheit1> Format in das <mahlzeitEinheit2> Format.
     *
     * @param mahlzeitWert
     * @param mahlzeitEinheit1 0: BE, 1: KE, 2: KH
     * @param mahlzeitEinheit2 0: BE, 1: KE, 2: KH
     * @return converted mahlzeitWert
     */
    public float convertMahlzeit(Context context, float mahlzeitWert, int mahlzeitEinheit1, int mahlzeitEinheit2) {
        // Dispatches on the target unit first and then on the source unit; a target other than 0
        // or 1 is treated as KH, and a source other than 0 or 1 is treated as KH. Equal units
        // return the value unchanged.
        float result;

        if (mahlzeitEinheit2 == 0) {
            if (mahlzeitEinheit1 == 0) {
                result = mahlzeitWert;
            } else if (mahlzeitEinheit1 == 1) {
                // Each cross-unit case delegates to one of the pairwise helpers below, which chain
                // through KE, so BE -> KH is 1.2 * 10 = 12 and KH -> BE divides by 12.
                result = getInstance().convertKEtoBE(mahlzeitWert);
            } else {
                result = getInstance().convertKHtoBE(mahlzeitWert);
            }
        } else if (mahlzeitEinheit2 == 1) {
            if (mahlzeitEinheit1 == 0) {
                result = getInstance().convertBEtoKE(mahlzeitWert);
            } else if (mahlzeitEinheit1 == 1) {
                result = mahlzeitWert;
            } else {
                result = getInstance().convertKHtoKE(mahlzeitWert);
            }
        } else {
            if (mahlzeitEinheit1 == 0) {
                // Example: 2 BE -> 2 * 1.2 = 2.4 KE -> 2.4 * 10 = 24 KH.
                result = getInstance().convertBEtoKH(mahlzeitWert);
            } else if (mahlzeitEinheit1 == 1) {
                result = getInstance().convertKEtoKH(mahlzeitWert);
            } else {
                result = mahlzeitWert;
            }
        }

        return result;
    }

    public float convertBEtoKE(float mahlzeitWert) {
        // 1 BE equals 1.2 KE, so 2.5 BE -> 3.0 KE.
        return mahlzeitWert * 1.2f;
    }

    public float convertKEtoBE(float mahlzeitWert) {
        return mahlzeitWert / 1.2f;
    }

    public float convertKEtoKH(float mahlzeitWert) {
        // 1 KE equals 10 KH, so 1.5 KE -> 15 KH.
        return mahlzeitWert * 10f;
    }

    public float convertKHtoKE(float mahlzeitWert) {
        return mahlzeitWert / 10f;
    }

    public float convertBEtoKH(float mahlzeitWert) {
        // Goes via KE: 3 BE -> 3.6 KE -> 36 KH.
        return convertKEtoKH(convertBEtoKE(mahlzeitWert));
    }

    public float convertKHtoBE(float mahlzeitWert) {
        // Reverse path via KE: 36 KH -> 3.6 KE -> 3.0 BE.
        return convertKEtoBE(convertKHtoKE(mahlzeitWert));
    }

    // ===========================================================
    // Medikament
    // ===========================================================

    /**
     *
     * @param locale
     * @param typ kann 0 oder 1 sein. Zur Zeit spielt der Typ keine Rolle.
     * @return Formatter
     */
    public static NumberFormat getMedikamentEinnahmeWertFormatter(final Locale locale, final int typ) {
        // The type argument is not consulted; every medication dose is shown with exactly one
        // fraction digit, e.g. 2 -> "2.0".
        final NumberFormat nf = NumberFormat.getNumberInstance(locale);
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(nf.getMaximumFractionDigits());
        nf.setGroupingUsed(false);
        return nf;
    }

    // ===========================================================
    // Insulin
    // ===========================================================

    /**
     * Liefert ein Cursor Objekt zurueck das auf einem der Eintraege der Tabelle <Insulin> liegt
     * (dieser ist auch geselected). Dieser Tabelleneintrag entspricht dem Langzeitinsulin
     * (Basalinsulin) das verwendet werden kann.
     * Es darf nur ein Langzeitinsulin ausgewaehlt sein.
     * DAS ZURUECKGELIEFERTE CURSOR OBJEKT MUSS GESCHLOSSEN WERDEN.
     *
     * @param context
     * @return selected langzeitinsulin cursor object
     */
    public static Cursor getSelectedBasalInsulin(Context context) {
        // Stays null, with no query issued, when insulin management is switched off or the therapy
        // form is pump, so callers must check for null before using or closing the cursor.
        Cursor result = null;

        if (InsulinVerwalten.getInstance().get(context)
                && !Therapieform.getInstance().isPumpe(context)) {
            // Matches rows flagged as the selected basal insulin (compared against the database's
            // true string) and not soft-deleted; all columns are returned and no sort order is
            // given, so with several flagged rows the order is up to the provider.
            result = context.getContentResolver().query(
                    Insulin.CONTENT_URI,
                    null,
                    String.format(
                            "%s=? AND %s is null",
                            "is_selected_basal_insulin",
                            "client_deleted_utc_millis"),
                    new String[]{DatabaseHelper.DB_TRUE_STRING},
                    null);
        }

        return result;
    }

    /**
     * Liefert die ID des selektierten Langzeitinsulin zurueck.
     * Es darf nur ein Langzeitinsulin ausgewaehlt sein.
     *
     * @param context
     * @return aktiv ausgewaehltes langzeitinsulin
     */
    public static Long getSelectedBasalInsulinId(Context context) {
        // Null when the lookup is skipped, or when the query finds no matching row.
        Long result = null;

        Cursor cursor = getSelectedBasalInsulin(context);
        if (cursor != null) {
            // Only the first row is read, so if more than one insulin were flagged the ID depends
            // on the provider's row order.
            if (cursor.moveToFirst()) {
                result = AbstractEntity.CursorUtil.getId(cursor);
            }

            // Closed here because getSelectedBasalInsulin hands ownership of the cursor to its
            // caller.
            cursor.close();
        }

        return result;
    }

    /**
     * Liefert ein Cursor Objekt zurueck das auf dem ausgewaehlten Bolus- bzw. Pumpeninsulin liegt.
     * Es darf nur ein Bolusinsulin ausgewaehlt sein.
     * DAS ZURUECKGELIEFERTE CURSOR OBJEKT MUSS GESCHLOSSEN WERDEN.
     *
     * @param context
     * @return selected bolus- bzw. pumpenInsulin cursor object, or null
     */
    public static Cursor getSelectedBolusOrPumpenInsulin(Context context) {
        // Null when insulin management is off; otherwise the therapy form picks the column: pump
        // users get the selected pump insulin, everyone else the selected bolus insulin.
        Cursor result = null;

        if (InsulinVerwalten.getInstance().get(context)) {
            if (Therapieform.getInstance().isPumpe(context)) {
                // Both branches use the same query shape and differ only in the selection flag;
                // soft-deleted rows are excluded through the deleted-timestamp null check.
                result = context.getContentResolver().query(
                        Insulin.CONTENT_URI,
                        null,
                        String.format(
                                "%s=? AND %s is null",
                                "is_selected_pumpen_insulin",
                                "client_deleted_utc_millis"),
                        new String[]{DatabaseHelper.DB_TRUE_STRING},
                        null);
            } else {
                result = context.getContentResolver().query(
                        Insulin.CONTENT_URI,
                        null,
                        String.format(
                                "%s=? AND %s is null",
                                "is_selected_bolus_insulin",
                                "client_deleted_utc_millis"),
                        new String[]{DatabaseHelper.DB_TRUE_STRING},
                        null);
            }
        }

        return result;
    }

    /**
     * Liefert die ID des aktiv ausgewaehlten Bolus- bzw. Pumpeninsulin zurueck.
     * Es darf nur ein Bolusinsulin ausgewaehlt sein.
     *
     * @param context
     * @return selected bolus- bzw. pumpenInsulin id, or null
     */
    public static Long getSelectedBolusOrPumpenInsulinId(Context context) {
        // Same pattern as the basal ID lookup: null if no cursor or no row, otherwise the ID of
        // the first row, and the cursor is always closed when one was returned.
        Long result = null;

        Cursor cursor = getSelectedBolusOrPumpenInsulin(context);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = AbstractEntity.CursorUtil.getId(cursor);
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Liefert ein Cursor Objekt zurueck das auf dem aktiv ausgewaehlten Korrekturinsulin liegt.
     * Es darf nur ein Korrekturinsulin ausgewaehlt sein.
     * DAS ZURUECKGELIEFERTE CURSOR OBJEKT MUSS GESCHLOSSEN WERDEN.
     *
     * @param context
     * @return selected korrekturinsulin cursor object
     */
    public static Cursor getSelectedKorrekturInsulin(Context context) {
        // Queries only when both insulin management and the extra correction insulin preference
        // are on; otherwise the result stays null.
        Cursor result = null;

        if (InsulinVerwalten.getInstance().get(context)
                && KorrekturinsulinExtraVerwalten.getInstance().get(context)) {
            if (Therapieform.getInstance().isPumpe(context)) {
                // 1. Fall: Pumpenbenutzer --> Korrekturinsulin = Pumpeninsulin
                result = context.getContentResolver().query(
                        Insulin.CONTENT_URI,
                        null,
                        String.format(
                                "%s=? AND %s is null",
                                "is_selected_pumpen_insulin",
                                "client_deleted_utc_millis"),
                        new String[]{DatabaseHelper.DB_TRUE_STRING},
                        null);
            } else {
                // 2. Fall: Nicht-Pumpenbenutzer
                result = context.getContentResolver().query(
                        Insulin.CONTENT_URI,
                        null,
                        String.format(
                                "%s=? AND %s is null",
                                "is_selected_korrektur_insulin",
                                "client_deleted_utc_millis"),
                        new String[]{DatabaseHelper.DB_TRUE_STRING},
                        null);
            }
        }

        return result;
    }

    /**
     * Liefert die ID des aktiv ausgewaehlten Korrekturinsulin zurueck.
     * Es darf nur ein Korrekturinsulin ausgewaehlt sein.
     *
     * @param context
     * @return
     */
    public static Long getSelectedKorrekturInsulinId(Context context) {
        // Null when the correction-insulin preference is off, insulin management is off, or no row
        // matches; the cursor is closed after reading the first row.
        Long result = null;

        Cursor cursor = getSelectedKorrekturInsulin(context);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = AbstractEntity.CursorUtil.getId(cursor);
            }

            cursor.close();
        }

        return result;
    }

    /**
     * @param locale
     * @return Formatter
     */
    public static NumberFormat getInsulinWertFormatter(final Locale locale) {
        // Insulin doses are shown with exactly one fraction digit and no grouping, e.g. 4 ->
        // "4.0", 12.25 -> "12.2" (half-even rounding).
        final NumberFormat nf = NumberFormat.getNumberInstance(locale);
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(nf.getMaximumFractionDigits());
        nf.setGroupingUsed(false);
        return nf;
    }

    // ===========================================================
    // Blutdruck
    // ===========================================================

    /**
     * Diese Methode formatiert einen Blutdruckwert systolisch/diastlisch
     * systolisch: 1-3 Stellen + Trennzeichen + diastolisch: 1-3 Stellen
     *
     * @param context
     * @param blutdruckSystolisch sollten nur 3 Stellen lang sein
     * @param blutdruckDiastolisch sollten nur 3 Stellen lang sein
     * @return formatierter Blutdruck systolisch/diastlisch
     */
    public String formatBlutdruck(Context context, int blutdruckSystolisch, int blutdruckDiastolisch) {
        // The separator comes from a string resource and is placed between single spaces, e.g. 120
        // and 80 become "120 <separator> 80"; no length check is done on the values.
        return String.format(
                Locale.getDefault(),
                "%d %s %d",
                blutdruckSystolisch,
                context.getString(R.string.blutdruck_trennzeichen),
                blutdruckDiastolisch);
    }

    // ===========================================================
    // Puls
    // ===========================================================

    /**
     * Formatiert den Puls
     *
     * @param puls
     * @param context
     * @return
     */
    public String formatPuls(int puls, Context context) {
        // Appends the localized unit string after a space, e.g. 72 becomes "72 <bpm string>".
        return String.format(
                Locale.getDefault(),
                "%d %s",
                puls,
                context.getString(R.string.bpm));
    }

    // ===========================================================
    // Basalprofil
    // ===========================================================

    /**
     * @param locale
     * @return Formatter
     */
    public static NumberFormat getBasalprofilInsulinmengeFormatter(final Locale locale) {
        // Basal rates get exactly two fraction digits, e.g. 0.5 -> "0.50" and 1.125 -> "1.12"
        // (half-even rounding).
        final NumberFormat nf = NumberFormat.getNumberInstance(locale);
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(nf.getMaximumFractionDigits());
        nf.setGroupingUsed(false);
        return nf;
    }

    /**
     * @param locale
     * @return Formatter mit einer Nachkommastelle
     */
    public static NumberFormat getFormatterOneFractionDigit(final Locale locale) {
        // Identical configuration to the insulin and medication formatters: exactly one fraction
        // digit, no grouping.
        final NumberFormat nf = NumberFormat.getNumberInstance(locale);
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(nf.getMaximumFractionDigits());
        nf.setGroupingUsed(false);
        return nf;
    }

    /**
     * Wird in onResume aufgerufen. Wenn die Flag DiabetesConnectApplication.killApplication auf true steht,
     * wird die Activity beendet.
     */
    public void checkKillApplication(Activity activity) {
        // Reads a static flag on DiabetesConnectApplication that is shared by all activities, so
        // once it is true every activity that calls this in onResume finishes itself.
        Log.d(LOG_TAG, String.format("%s -> onResume() -> killApplication: %b", activity.getClass().getSimpleName(), DiabetesConnectApplication.killApplication));
        if (DiabetesConnectApplication.killApplication) {
            activity.finish();
        }
    }

    /**
     * Gibt die Zeitzone aus
     */
    public void printTimeZone() {
        // Debug-only output: lists every time zone ID known to the runtime, then the default
        // zone's names in English, with and without daylight time, in short and long form.
        Log.d(LOG_TAG, String.format("--- available ids ---"));
        for (String id : TimeZone.getAvailableIDs()) {
            Log.d(LOG_TAG, String.format("%s", id));
        }
        Log.d(LOG_TAG, String.format("---------------------"));

        TimeZone tz = TimeZone.getDefault();
        Log.d(LOG_TAG, String.format("tz.getDisplayName(): %s", tz.getDisplayName()));
        Log.d(LOG_TAG, String.format("tz.getDisplayName(false, TimeZone.SHORT): %s", tz.getDisplayName(false, TimeZone.SHORT, Locale.ENGLISH)));
        Log.d(LOG_TAG, String.format("tz.getDisplayName(false, TimeZone.LONG): %s", tz.getDisplayName(false, TimeZone.LONG, Locale.ENGLISH)));
        Log.d(LOG_TAG, String.format("tz.getDisplayName(true, TimeZone.SHORT): %s", tz.getDisplayName(true, TimeZone.SHORT, Locale.ENGLISH)));
        Log.d(LOG_TAG, String.format("tz.getDisplayName(true, TimeZone.LONG): %s", tz.getDisplayName(true, TimeZone.LONG, Locale.ENGLISH)));
        Log.d(LOG_TAG, String.format("tz.getDisplayName(false, TimeZone.LONG): %s", tz.getDisplayName(false, TimeZone.LONG, Locale.ENGLISH)));
        Log.d(LOG_TAG, String.format("tz.getID(): %s", tz.getID()));
        Log.d(LOG_TAG, String.format("tz.toString(): %s", tz.toString()));
    }

    public static void setCrashlyticsInfo(Context context) {
        // crashlytics (userName + deviceId)
        Crashlytics.setUserEmail(Username.getInstance().get(context));
        // The device ID is formatted with %d, so it must be an integral number; the neutral locale
        // keeps digits independent of the user's locale.
        Crashlytics.setUserIdentifier(String.format(Constants.NEUTRAL_LOCALE, "deviceId: %d", DiabetesConnectDeviceId.getInstance().get(context)));
    }

    public static AppRate buildAppRate(Activity activity) {
        // All three buttons are registered without listeners; the builder is handed to AppRate,
        // which uses it as its prompt dialog.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                .setTitle(R.string.apprate_title)
                .setMessage(R.string.apprate_message)
                .setPositiveButton(R.string.apprate_btn_rate, null)
                .setNegativeButton(R.string.apprate_btn_dismiss, null)
                .setNeutralButton(R.string.apprate_btn_later, null);

        AppRate appRate = new AppRate(activity)
                .setCustomDialog(dialogBuilder)
                .setMinDaysUntilPrompt(7L) // fruehestens nach 7 Tagen
                .setMinLaunchesUntilPrompt(20L); // und fruehestens nach 20 Starts

        return appRate;
    }

    public static void addUnderlineFlag(TextView textView) {
        // ORs the underline bit into the existing paint flags so other flags set on the TextView
        // are kept.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Versteckt das Kalender-Widget eines DatePickers (erst ab Android 3.0 moeglich)
     *
     * @param datePicker
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void disableCalendarViewShown(DatePicker datePicker) {
        // diese Methode kann nur verwendet werden, wenn ab Android 3.0 (level 11) ist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The runtime check keeps this call from running below API 11, where the method does
            // not exist; the TargetApi annotation by itself only affects lint.
            datePicker.setCalendarViewShown(false);
        }
    }

    /**
     * Liefert die Anzahl der Vorkommastellen.
     * Gibt es kein Trennzeichen, wird die Laenge des Texts zurueckgeliefert.
     *
     * @param text
     * @param separator
     * @return
     */
    public int getAnzahlVorkommastellen(String text, char separator) {
        // Index of the first separator equals the number of characters before it: "12,5" with ','
        // gives 2. The text must not be null.
        int idx = text.indexOf(separator);

        Log.d(LOG_TAG, String.format("getAnzahlVorkommastellen --> s: %s, idx: %d, length: %d", text, idx, text.length()));

        // Without a separator the whole text counts as integer digits, so "125" gives 3 and ""
        // gives 0.
        if (idx == -1) {
            // es gibt keine Nachkommastellen
            idx = text.length();
        }

        return idx;
    }

    /**
     * Liest die Anzahl der Nachkommastellen.
     *
     * @param text
     * @param separator
     * @return
     */
    public int getAnzahlNachkommastellen(String text, char separator) {
        int idx = text.indexOf(separator);

        Log.d(LOG_TAG, String.format("getAnzahlNachkommastellen --> s: %s, idx: %d, length: %d", text, idx, text.length()));

        // Counts characters after the first separator: "12,50" with ',' gives 5 - 2 - 1 = 2, "12,"
        // gives 0, and text without a separator gives 0.
        return idx != -1 ? text.length() - idx - 1 : 0;
    }

    /**
     * Liefert die Display Density Dpi
     */
    public static int getDisplayDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Returns the density bucket in dpi (e.g. 160 for mdpi, 240 for hdpi), not the scaling
        // factor used by dpToPx.
        return metrics.densityDpi;
    }

    /**
     * Gibt Informationen zum Display aus
     */
    public void printDisplayInfos(Context context) {
        // check dpi
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10,
                context.getResources().getDisplayMetrics()
        );
        // Converts 10 dp using the current density, so on a device with density 2.0 this logs 20
        // pixels.
        Log.d(LOG_TAG, String.format("10dp -> %d pixel", px));

        // Only the four listed buckets are named; xxhdpi, tvdpi and any other value fall through
        // to "other density".
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                Log.d(LOG_TAG, String.format("ldpi"));
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                Log.d(LOG_TAG, String.format("mdpi"));
                break;
            case DisplayMetrics.DENSITY_HIGH:
                Log.d(LOG_TAG, String.format("hdpi"));
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                Log.d(LOG_TAG, String.format("xhdpi"));
                break;
            default:
                Log.d(LOG_TAG, String.format("other density"));
                break;
        }
    }

    /**
     * Zeigt ein Fragment an (ersetzt dieses im Hauptlayout; R.id.content)
     *
     * @param fm
     * @param fragment
     * @param addToBackStack Gibt an, ob das Fragment auf den BackStack gelegt werden soll
     */
    public static void showFragment(FragmentManager fm, Fragment fragment, boolean addToBackStack) {
        // zeigt dieses Fragment statt dem aktuellen Inhalt an
        final FragmentTransaction transaction = fm.beginTransaction().replace(R.id.content, fragment, fragment.getClass().getName());
        // Tag and back-stack entry name are both the fragment's class name, so the fragment can
        // later be found by tag or popped by name using that class name.
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getName());
        }
        // commit() schedules the transaction rather than running it at once, and committing after
        // the activity has saved its state throws an IllegalStateException.
        transaction.commit();
    }

    /**
     * Zeigt ein Fragment an (ersetzt dieses im Hauptlayout; R.id.content)
     *
     * @param fm
     * @param fragment
     */
    public static void showFragment(FragmentManager fm, Fragment fragment) {
        // Convenience overload that always adds the transaction to the back stack, so pressing
        // back returns to the previous content.
        showFragment(fm, fragment, true);
    }

    /**
     * Zeigt ein Fragment an
     *
     * @param fm
     * @param fragment
     * @param idToReplace ID des des Container Layouts, das ersetzt werden soll
     * @param addToBackStack Gibt an, ob das Fragment auf den BackStack gelegt werden soll
     */
    public static void showFragment(FragmentManager fm, Fragment fragment, int idToReplace, boolean addToBackStack) {
        // zeigt dieses Fragment statt dem aktuellen Inhalt an
        final FragmentTransaction transaction = fm.beginTransaction().replace(idToReplace, fragment, fragment.getClass().getName());
        // Same tagging as the R.id.content variant, but the container is chosen by the caller.
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getName());
        }
        transaction.commit();
    }

    /**
     * Zeigt einen DialogFragment an
     *
     * @param fm
     * @param dialogFragment
     * @param className
     */
    public static void showDialogFragment(FragmentManager fm, DialogFragment dialogFragment, String className) {
        // The class name argument becomes the fragment tag, so passing the same name lets callers
        // find or dismiss the dialog by tag.
        dialogFragment.show(fm, className);
    }

    /**
     * Ueberprueft ob der Inhalt des uebergebenen EditText Elements leer ist
     *
     * @param editText
     * @return true: leer, false: nicht leer
     */
    public static boolean isEmpty(EditText editText) {
        final Editable editable = editText.getText();
        // Delegates to the string overload, so a field holding only whitespace also counts as
        // empty.
        return isEmpty(editable.toString());
    }

    public static boolean isEmpty(String text) {
        // Null, "" and whitespace-only text such as "   " all count as empty; "0" does not.
        if ((text == null) || (text.trim().length() == 0)) {
            return true;
        }

        return false;
    }

    public void showKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may ignore the
        // request, for example when the view has no focus.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token identifies which window's keyboard to hide; flags 0 means no special
        // hide behavior.
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Depth-first dump of a view tree to standard output; call with level 0 to get the separator
     * line before the root.
     */
    public static void printViewHierarchy(View v, int level) {
        if (level == 0) {
            System.out.println("-----------------------------------------------------");
        }
        // Eintraege ausgeben
        StringBuilder sb = new StringBuilder();
        // Indentation is two spaces per level plus one, so a child at level 2 is printed after
        // five spaces, following the two-digit level number.
        for (int i = 0; i < level * 2; ++i) {
            sb.append(" ");
        }
        sb.append(" ");
        sb.append(v.getClass().toString());
        sb.append(" ");
        sb.append(v.getId());
        System.out.println(String.format("%2d %s", level, sb.toString()));
        // Recurses into every child of a ViewGroup in index order, raising the level by one per
        // nesting step.
        if (v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                View child = viewGroup.getChildAt(i);
                printViewHierarchy(child, level + 1);
            }
        }
    }

    public static VODevice getVoDevice(Context context) {
        // Describes this installation: platform code 0, the default locale's string form (e.g.
        // "de_DE") and the stored device ID.
        VODevice device = new VODevice();
        // 0: Android
        device.setDeviceType(0);
        device.setLocale(Locale.getDefault().toString());
        device.setDeviceId(DiabetesConnectDeviceId.getInstance().get(context));
        return device;
    }

    public static String formatHttpStatus(int httpStatus) {
        // Produces e.g. "HTTP Status: 404 - Not Found" using the reason phrase from the
        // commons-httpclient status table.
        return String.format(
                Constants.NEUTRAL_LOCALE,
                "HTTP Status: %d - %s",
                httpStatus,
                HttpStatus.getStatusText(httpStatus));
    }

    public static <T> List<T> createList(T... elements) {
        // Returns a resizable ArrayList, unlike Arrays.asList, so callers may add or remove
        // elements afterwards.
        List<T> list = new ArrayList<>();
        Collections.addAll(list, elements);
        return list;
    }

    public void setApplicationBackground(Context context, View view, int radius) {
        // Start and end colors come from resources and are drawn as a radial gradient centered in
        // the view.
        int[] rawArray = new int[]{
                context.getResources().getInteger(R.color.application_background_start),
                context.getResources().getInteger(R.color.application_background_end)
        };
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                rawArray);
        // With a radial gradient the TOP_BOTTOM orientation has no effect on the result; the
        // radius set next decides the circle size in pixels.
        gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // circle size
        gd.setGradientRadius(radius);

        view.setBackgroundDrawable(gd);
    }

    public static int dpToPx(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * scale + 0.5);
    }

    public static int pxToDp(Context context, int px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in the other direction: 5 px at density 1.5 gives 3.33 + 0.5 = 3.83,
        // truncated to 3 dp.
        return (int) (px / scale + 0.5);
    }

    /**
     * Stellt fest ob eine Debug Zertifikat verwendet wurde um die App zu signieren
     */
    public boolean isDebugCertificate(Context context) {
        // Reads the first signing certificate of this package, parses it as X.509 and checks
        // whether its subject contains "CN=Android Debug", the subject used by the Android SDK's
        // default debug keystore.
        try {
            PackageManager packageManager = context.getPackageManager();
            String currentPackageName = context.getPackageName();
            PackageInfo currentPackageInfo = null;
            try {
                currentPackageInfo = packageManager.getPackageInfo(currentPackageName, PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException nnfe) {
                Log.e(LOG_TAG, "", nnfe);
            }
            byte[] sigs = currentPackageInfo.signatures[0].toByteArray();
            InputStream is = new ByteArrayInputStream(sigs);
            CertificateFactory cf = null;
            try {
                cf = CertificateFactory.getInstance("X509");
            } catch (CertificateException e) {
                Log.e(LOG_TAG, "", e);
            }

            X509Certificate cert = null;
            try {
                cert = (X509Certificate) cf.generateCertificate(is);
            } catch (CertificateException e) {
                Log.e(LOG_TAG, "", e);
            }

            // Any exception escaping the steps above reaches the outer catch, so the method
            // returns false rather than throwing when the certificate cannot be read.
            return cert.getSubjectDN().getName().contains("CN=Android Debug");
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        }

        return false;
    }

    public String md5(String param) {
        // Stays at its initial value if the MD5 algorithm is not available, because that exception
        // is caught without any other action.
        String password = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The string is encoded with the platform default charset, so the hash of non-ASCII
            // input depends on that charset.
            md.update(param.getBytes());
            byte[] output = md.digest();

            StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < output.length; i++) {
                // Masking with 0xFF avoids sign extension for negative bytes; the loop pads single
                // digits, so byte 0x0a becomes "0a" and the result is always 32 lowercase hex
                // characters.
                String hex = Integer.toHexString(output[i] & 0xFF);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                buffer.append(hex);
            }
            password = buffer.toString();
        } catch (NoSuchAlgorithmException nsae) {
        }

        return password;
    }

    public String byteArrayToString(byte[] data, boolean gzip) throws Exception {
        String response;

        // When gzip is set the bytes are decompressed fully in memory before decoding; data that
        // is not valid gzip throws an IOException, which propagates to the caller.
        if (gzip) {
            final ByteArrayOutputStream dest = new ByteArrayOutputStream();
            final GZIPInputStream gzipIn = new GZIPInputStream(new ByteArrayInputStream(data));
            try {
                IOUtils.copy(gzipIn, dest);
            } finally {
                // Closing in finally releases the gzip stream even if copying fails halfway.
                gzipIn.close();
            }
            response = new String(dest.toByteArray(), "UTF-8");
        } else {
            // Both paths decode as UTF-8, independent of the platform default charset.
            response = new String(data, "UTF-8");
        }

        return response;
    }

    /**
     * Liest ein Text File aus dem Assets Verzeichnis
     */
    public String readAsset(Context context, String filename) {
        // Readers are declared outside the try so the finally block can close whichever of them
        // were opened before a failure.
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            final AssetManager am = context.getAssets();
            inputStream = am.open(filename);
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);

            final StringBuilder text = new StringBuilder();

            String line;
            // readLine strips line endings and the loop appends '\n' after each line, so "\r\n"
            // endings become "\n" and the result always ends with a newline unless the file is
            // empty.
            while ((line = bufferedReader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            return text.toString();
        } catch (Exception e) {
            // Any failure, including a missing asset, is logged and the method falls through to
            // return null.
            Log.e(LOG_TAG, "", e);
        } finally {
            // Each stream is closed separately in its own try so that one failing close does not
            // skip the others.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ioe) {
                    Log.e(LOG_TAG, "", ioe);
                }
            }

            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException ioe) {
                    Log.e(LOG_TAG, "", ioe);
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    Log.e(LOG_TAG, "", ioe);
                }
            }
        }

        return null;
    }

    /**
     * Derzeit ohne Funktion.
     *
     * @param exception
     * @param context
     */
    public static void showStacktraceActivity(Exception exception, Context context) {
    }

    public String formatDateTime(Context context, long utcMillis) {
        final Date date = new Date(utcMillis);
        // Date and time use the user's system format settings (date order, 12/24-hour clock) and
        // are joined by one space.
        final String timestamp = String.format("%s %s", getFormatterDate(context).format(date), getFormatterHourMinute(context).format(date));
        return timestamp;
    }

    public String formatWeekdayDateTime(Context context, Calendar calendar) {
        final Date date = new Date(calendar.getTimeInMillis());

        // "EE" gives the abbreviated weekday name in the default locale, so the result starts with
        // e.g. "Mon" or "Mo." before the date and time.
        SimpleDateFormat sdf = new SimpleDateFormat("EE");
        final String timestamp = String.format("%s %s %s", sdf.format(date), getFormatterDate(context).format(date), getFormatterHourMinute(context).format(date));
        return timestamp;
    }

    public DateFormat getFormatterDate(Context context) {
        // Returns a java.text.DateFormat that follows the device's date format settings.
        return android.text.format.DateFormat.getDateFormat(context);
    }

    public DateFormat getFormatterHourMinute(Context context) {
        // Follows the device's 12/24-hour setting, e.g. "14:30" or "2:30 PM".
        return android.text.format.DateFormat.getTimeFormat(context);
    }

    public String typeToDiaryOrderName(Context context, int type) {
        final String name;

        // Maps diary entry type codes 0 to 11 to their localized names; any other code yields
        // null, so callers must handle a null name.
        switch (type) {
            case 0:
                name = context.getResources().getString(R.string.diary_order_glucose);
                break;
            case 1:
                name = context.getResources().getString(R.string.diary_order_meal);
                break;
            case 2:
                name = context.getResources().getString(R.string.diary_order_bolus_insulin);
                break;
            case 3:
                name = context.getResources().getString(R.string.diary_order_correctional_insulin);
                break;
            case 4:
                name = context.getResources().getString(R.string.diary_order_basal_insulin);
                break;
            case 5:
                name = context.getResources().getString(R.string.diary_order_blood_pressure);
                break;
            case 6:
                name = context.getResources().getString(R.string.diary_order_pulse);
                break;
            case 7:
                name = context.getResources().getString(R.string.diary_order_weight);
                break;
            case 8:
                name = context.getResources().getString(R.string.diary_order_sports);
                break;
            case 9:
                name = context.getResources().getString(R.string.diary_order_medication);
                break;
            case 10:
                name = context.getResources().getString(R.string.diary_order_label);
                break;
            case 11:
                name = context.getResources().getString(R.string.diary_order_note);
                break;
            default:
                name = null;
        }

        return name;
    }

    // ===========================================================
    // Password criteria
    // ===========================================================

    /**
     * Validates the password criteria. The password has to consist of:
     * - 6 characters
     * - 1 digit
     * - 1 letter
     * @param userPassword The user password string
     * @return True if the password criteria is valid, false otherwise
     */
    public boolean checkPassword(String userPassword) {
        boolean result = false;

        // All three conditions must hold: "abc123" passes, "abcdef" fails (no digit), "abc12"
        // fails (only 5 characters). The password must not be null.
        if (userPassword.length() >= MIN_NUM_CHARACTERS &&
                getNumberOfChars(userPassword) >= MIN_NUM_LETTERS &&
                getNumberOfDigits(userPassword) >= MIN_NUM_DIGITS) {
            result = true;
        }

        return result;
    }

    public int getNumberOfDigits(String textString) {
        int numberDigits = 0;
        int stringLength = textString.length();

        for (int i = 0; i < stringLength; i++) {
            char c = textString.charAt(i);

            // Character.isDigit also counts digits from other scripts, not only 0-9.
            if (Character.isDigit(c)) {
                numberDigits++;
            }
        }

        return numberDigits;
    }

    public int getNumberOfChars(String textString) {
        int numberChars = 0;
        int stringLength = textString.length();

        for (int i = 0; i < stringLength; i++) {
            char c = textString.charAt(i);

            // Character.isLetter accepts letters from any script, so "ä" or "ß" counts as a
            // letter.
            if (Character.isLetter(c)) {
                numberChars++;
            }
        }

        return numberChars;
    }
}
