/*
 * Lists every ISO country code as a spinner entry, sorted by the country's name in the default
 * locale, and shows each row with that localized name and a flag image. The constructor hands the
 * sorted code list to ArrayAdapter, so getItem returns a two-letter code. getDisplayCountry builds
 * a region-only Locale from that code, and getIcon turns it into a lowercase asset path. The
 * collapsed spinner and the drop-down use the same row layout, because getView delegates to
 * getDropDownView.
 */
package com.tordera.diabetesconnect.android.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.Constants;
import com.tordera.diabetesconnect.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the countries dropdown-select
 */
public class CountryAdapter extends ArrayAdapter<String> {

    /**
     * Used to reach the inflater service and the asset manager; it is assigned only after super
     * returns.
     */
    private Context context = null;

    public CountryAdapter(Context context) {
        // getISOCountries is static so it can run in the super call, before any instance field
        // exists.
        super(context, android.R.layout.simple_spinner_item, getISOCountries(new DisplayCountryComparator()));
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A recycled row already carries its ViewHolder in the tag, so findViewById runs only once
        // per inflated row.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.country_spinner_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.viewName = (TextView) convertView.findViewById(R.id.country_name);
            viewHolder.viewIcon = (ImageView) convertView.findViewById(R.id.country_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Name and icon are set on every call because a recycled row may still show another
        // country.
        viewHolder.setName(getDisplayCountry(position));
        viewHolder.setIcon(getIcon(position));
        return convertView;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getDropDownView(position, convertView, parent);
    }

    /**
     * Returns the localized name, not the ISO code; for example, "DE" under an English default
     * locale gives "Germany".
     */
    public String getCountry(int position) {
        return getDisplayCountry(position);
    }

    /**
     * Looks up a flag asset named after the lowercased code, so "DE" reads flags/de.png. Any
     * exception, such as a missing asset, is swallowed and leaves the result null. decodeStream
     * also returns null for data it cannot decode, and ViewHolder.setIcon then hides the icon.
     */
    public Bitmap getIcon(int position) {
        String currentRegion = getItem(position);
        Bitmap bitmap = null;
        InputStream stream = null;
        try {
            AssetManager assetManager = context.getAssets();
            stream = assetManager.open("flags/" + currentRegion.toLowerCase(Constants.NEUTRAL_LOCALE) + ".png");
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            /* do nothing */
        } finally {
            // The stream is closed on success and on failure alike; a failing close is ignored
            // because the bitmap is already decoded or null.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    /* do nothing */
                }
            }
        }
        return bitmap;
    }

    private Locale getLocale(int position) {
        String currentRegion = getItem(position);
        // The empty language and the code as country give a locale that is used only for its
        // region name.
        return new Locale("", currentRegion);
    }

    private String getDisplayCountry(int position) {
        Locale defaultLocale = Locale.getDefault();
        Locale currentLocale = getLocale(position);
        // The name follows Locale.getDefault() at call time, while the sort order was fixed in the
        // constructor.
        return currentLocale.getDisplayCountry(defaultLocale);
    }

    private static List<String> getISOCountries(Comparator<String> comparator) {
        // Arrays.asList wraps the array in a fixed-size list, so sorting works in place, but add
        // or remove on this adapter throws UnsupportedOperationException.
        List<String> resultList = Arrays.asList(Locale.getISOCountries());
        Collections.sort(resultList, comparator);
        return resultList;
    }

    // private inner class for data management
    private class ViewHolder {
        private TextView viewName;
        private ImageView viewIcon;

        /**
         * INVISIBLE rather than GONE keeps the icon's space, so names stay aligned whether or not
         * a flag exists.
         */
        public void setIcon(Bitmap icon) {
            if (icon == null) {
                viewIcon.setVisibility(View.INVISIBLE);
            } else {
                viewIcon.setVisibility(View.VISIBLE);
                viewIcon.setImageBitmap(icon);
            }
        }

        public void setName(CharSequence name) {
            viewName.setText(name);
        }
    }

    private static class DisplayCountryComparator implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            // String.compareTo orders by char value rather than locale-aware collation, so a name
            // starting with "Ö" sorts after one starting with "Z". Each comparison creates two
            // Locales and looks up both names.
            return new Locale("", o1).getDisplayCountry(Locale.getDefault()).compareTo(new Locale("", o2).getDisplayCountry(Locale.getDefault()));
        }
    }
}
