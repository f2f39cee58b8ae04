/*
 * Keeps a list of PhotoTags parallel to its child views. addTag appends a text row with a close
 * icon together with its tag, and removeTag and removeAllTags drop both, so list index i is child
 * i. A click hands the tag and its current index to the listener, which can pass that index back
 * to removeTag.
 */
package com.tordera.diabetesconnect.android.widgets.phototag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags of a photo, one under the other, each with a delete mark; a click on a tag reports it
 * to the TagDeleteListener. Tags flagged deleted are not shown.
 */
public class TagView extends LinearLayout {

    public interface TagDeleteListener {
        void onTagDelete(TagView view, PhotoTag tag, int pos);
    }

    private final List<PhotoTag> tags = new ArrayList<>();
    private TagDeleteListener listener;

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnTagDeleteListener(TagDeleteListener listener) {
        this.listener = listener;
    }

    public void addTags(List<PhotoTag> newTags) {
        for (PhotoTag tag : newTags) {
            if (!tag.isDeleted()) {
                addTag(tag);
            }
        }
    }

    private void addTag(final PhotoTag tag) {
        TextView chip = new TextView(getContext());
        chip.setText(tag.getName());
        chip.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_close_clear_cancel, 0);
        chip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // indexOf goes by PhotoTag.equals, which compares names, so with two tags of
                    // the same name the first one's index is reported. The index is looked up at
                    // click time because earlier removals shift it.
                    listener.onTagDelete(TagView.this, tag, tags.indexOf(tag));
                }
            }
        });
        tags.add(tag);
        addView(chip);
    }

    public void removeTag(int pos) {
        tags.remove(pos);
        removeViewAt(pos);
    }

    public void removeAllTags() {
        tags.clear();
        removeAllViews();
    }
}
