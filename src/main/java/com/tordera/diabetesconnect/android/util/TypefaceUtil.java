/*
 * Loads typefaces from the app's assets once per asset name and keeps them in a static map. It
 * also wraps text in a span that applies such a typeface to the whole string, for both measuring
 * and drawing.
 */
package com.tordera.diabetesconnect.android.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

public class TypefaceUtil {

  /**
   * Keyed by asset path and never cleared, so each font stays loaded for the life of the process.
   */
  private static final Map<String, Typeface> cachedFonts = new HashMap<String, Typeface>();


  public static Typeface createFromAsset(Context context, String name) {
    Typeface typeface = cachedFonts.get(name);
    if (typeface == null) {
      typeface = Typeface.createFromAsset(context.getAssets(), name);
      cachedFonts.put(name, typeface);
    }
    return typeface;
  }

  private static class TypefaceSpan extends MetricAffectingSpan {
    private Typeface mTypeface;

    public TypefaceSpan(Context context, String typefaceName) {
      mTypeface = createFromAsset(context, typefaceName);
    }

    @Override
    public void updateMeasureState(TextPaint p) {
      p.setTypeface(mTypeface);
      // OR-ing in the subpixel flag keeps the paint's existing flags; measure and draw set the
      // same state, so text is measured as it is drawn.
      p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
      tp.setTypeface(mTypeface);
      tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
  }

  public static SpannableString getTypefacedSpan(CharSequence text, Context context, String typefaceName) {
    SpannableString s = new SpannableString(text);
    s.setSpan(new TypefaceSpan(context, typefaceName), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return s;
  }

}
