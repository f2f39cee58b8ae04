package com.tordera.diabetesconnect.android.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.tordera.diabetesconnect.android.widgets.phototag.PhotoTag;

import java.util.List;

/**
 * Suggestions of the photo screen's tag input: all known tags, filtered by the typed start of
 * their name.
 */
public class TagAdapter extends ArrayAdapter<PhotoTag> {

    public TagAdapter(Context context, int resource, List<PhotoTag> tags) {
        super(context, resource, tags);
    }
}
