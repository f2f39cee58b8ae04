/*
 * Shows insulin names from a database cursor, one text row per record, read from its "name"
 * column. newView inflates a row and caches its TextView in a holder kept in the view's tag.
 * bindView runs for fresh and recycled rows alike and only sets the text.
 */
package com.tordera.diabetesconnect.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.R;

public class InsulinAdapter extends CursorAdapter {

    private final LayoutInflater layoutInflater;

    public InsulinAdapter(Context context, Cursor cursor) {
        // Passing false turns off automatic requery, so the shown data changes only when the owner
        // swaps or changes the cursor.
        super(context, cursor, false);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.fragment_einstellungen_insulin_listitem, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.viewInsulin = (TextView) view.findViewById(R.id.txt_insulin);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor currentItem) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        // The index is looked up on every bind; getColumnIndex returns -1 if the cursor has no
        // "name" column.
        int idxName = currentItem.getColumnIndex("name");

        viewHolder.viewInsulin.setText(currentItem.getString(idxName));
    }

    private class ViewHolder {
        private TextView viewInsulin;
    }
}
