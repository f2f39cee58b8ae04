/*
 * Backs the drag-and-drop diary-order list with in-memory items, each holding a name, a numeric
 * type and an on/off flag. mIdMap records each item's index at construction and keeps it however
 * the items are later reordered, which gives the list stable ids while rows move. getView binds
 * the name and the checkbox, tags the checkbox with the item's type and routes its changes to the
 * fragment. setChecked lets the fragment change an item's flag by type without touching any view.
 */
package com.tordera.diabetesconnect.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.fragments.SettingsDiaryOrderFragment;

import java.util.HashMap;
import java.util.List;

/**
 * an array adapter that keeps track of stable ids for the items of the diary order list
 *
 * @see com.tordera.diabetesconnect.android.adapter.SettingsDiaryOrderDragNDropAdapter.DragNDropListItem
 */
public class SettingsDiaryOrderDragNDropAdapter extends ArrayAdapter<SettingsDiaryOrderDragNDropAdapter.DragNDropListItem> {
    /**
     * getItemId returns this for positions outside the known items.
     */
    private final int INVALID_ID = -1;

    /**
     * Keys are compared by identity, since DragNDropListItem does not override equals or hashCode,
     * so two items with equal fields still get separate ids. Only items passed to the constructor
     * have an entry.
     */
    private HashMap<DragNDropListItem, Integer> mIdMap = new HashMap<DragNDropListItem, Integer>();
    private SettingsDiaryOrderFragment mCallback;

    public SettingsDiaryOrderDragNDropAdapter(Context context, int layout, int textViewResourceId, List<DragNDropListItem> objects, SettingsDiaryOrderFragment callback) {
        super(context, layout, textViewResourceId, objects);
        mCallback = callback;
        for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i), i);
        }
    }

    /**
     * Sets the flag on one item of the given type and stops. If types repeat, which item changes
     * is unspecified, because HashMap iteration has no order. Only the data changes; the checkbox
     * shows the new state at the next getView.
     */
    public void setChecked(boolean state, int type) {
        for (DragNDropListItem item : mIdMap.keySet()) {
            if (item.mType == type) {
                item.mIsOn = state;
                break;
            }
        }
    }

    @Override
    public long getItemId(int position) {
        long l;
        // The bound uses the map size, which matches the item count only while the list holds
        // exactly the constructor's items.
        if (position >= 0 && position < mIdMap.size()) {
            DragNDropListItem item = getItem(position);
            l = mIdMap.get(item);
        } else {
            l = INVALID_ID;
        }
        return l;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderDragNDrop viewHolderDragNDrop;
        if (convertView == null) {
            // create view holder
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.fragment_settings_diary_order_dragndrop_listitem, parent, false);
            viewHolderDragNDrop = new ViewHolderDragNDrop();

            // create tag-object for listeners
            SettingsDiaryOrderFragment.TagObject tagObject = new SettingsDiaryOrderFragment.TagObject();
            // This tag is filled in only when a row is inflated, not when a recycled row is bound
            // again.
            tagObject.mPosition = position;
            tagObject.mType = getItem(position).mType;

            // add name
            viewHolderDragNDrop.mNameTextView = (TextView) convertView.findViewById(R.id.fragment_diary_order_dragndrop_listitem_name);
            viewHolderDragNDrop.mNameTextView.setTag(tagObject);

            // add on off
            viewHolderDragNDrop.mCheckbox = (CheckBox) convertView.findViewById(R.id.fragment_diary_order_dragndrop_listitem_toggle);

            convertView.setTag(viewHolderDragNDrop);
        } else {
            // reuse view holder
            viewHolderDragNDrop = (ViewHolderDragNDrop) convertView.getTag();
        }

        // set name and OnOff
        viewHolderDragNDrop.mNameTextView.setText(getItem(position).mName);

        // set listener
        // clear old listener
        viewHolderDragNDrop.mCheckbox.setOnCheckedChangeListener(null);

        // set on off
        viewHolderDragNDrop.mCheckbox.setChecked(getItem(position).mIsOn);
        // The boxed type lets the one shared listener tell which item was toggled.
        viewHolderDragNDrop.mCheckbox.setTag(getItem(position).mType);
        viewHolderDragNDrop.mCheckbox.setOnCheckedChangeListener(mCallback);

        return convertView;
    }

    /**
     * holder for static data
     */
    private static class ViewHolderDragNDrop {
        TextView mNameTextView;
        CheckBox mCheckbox;
    }

    /**
     * data set. All entries in view
     */
    public static class DragNDropListItem {
        /**
         * getView reads this for the checkbox state, and setChecked writes it.
         */
        public boolean mIsOn;
        public String mName;
        public int mType;
    }


}
