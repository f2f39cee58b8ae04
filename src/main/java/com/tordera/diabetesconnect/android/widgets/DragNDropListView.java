/*
 * List view whose rows are reordered by dragging. A long press stores the touched position, and
 * from then on onTouchEvent replaces the normal list handling. Each move onto another row moves
 * the item in the shared list to that row and refreshes the adapter. Lifting or cancelling ends
 * the drag, writes each item's index as its ordering in the diary order table, stores the change
 * time and notifies observers of the diary order URI. setList must receive the same list the
 * adapter shows before any drag starts.
 */
package com.tordera.diabetesconnect.android.widgets;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.tordera.diabetesconnect.android.adapter.SettingsDiaryOrderDragNDropAdapter.DragNDropListItem;
import com.tordera.diabetesconnect.android.preferences.DiaryOrderModifiedUTC;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.provider.DiaryOrder;

import java.util.ArrayList;

/**
 * A list whose rows are reordered by drag and drop: a long press picks a row up, moving moves it,
 * lifting the finger drops it and stores the new order in the diary order table.
 */
public class DragNDropListView extends ListView {

    private ArrayList<DragNDropListItem> list;
    /**
     * INVALID_POSITION means no drag is in progress. Otherwise this holds the current row of the
     * dragged item and is updated as the item moves.
     */
    private int dragPosition = INVALID_POSITION;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                dragPosition = position;
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    /**
     * The list the adapter shows; it is reordered in place.
     */
    public void setList(ArrayList<DragNDropListItem> list) {
        this.list = list;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            // Outside a drag, scrolling, clicks and the long press that starts a drag all work as
            // normal.
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (position != INVALID_POSITION && position != dragPosition) {
                    // Example: dragging from row 1 onto row 3 of [A,B,C,D] removes B, giving
                    // [A,C,D], then inserts it at 3, giving [A,C,D,B]. B is now at row 3, which
                    // matches the new dragPosition.
                    list.add(position, list.remove(dragPosition));
                    dragPosition = position;
                    ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture also ends the drag and saves whatever order the list has
                // reached.
                dragPosition = INVALID_POSITION;
                saveOrder();
                break;
        }
        // During a drag every event is consumed, so the list does not scroll under the finger.
        return true;
    }

    private void saveOrder() {
        SQLiteDatabase db = new DatabaseHelper(getContext()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        for (int i = 0; i < list.size(); i++) {
            // The same ContentValues is reused on each pass, and put replaces ORDERING, so each
            // update writes only the current index.
            cv.put(DiaryOrder.FieldInfo.ORDERING, i);
            // Rows are matched by the item's type code, so each table row of that type gets the
            // item's list index as its ordering.
            db.update(DiaryOrder.TABLE_NAME, cv, DiaryOrder.FieldInfo.TYPE_AS_INT + "=?",
                    new String[] {Integer.toString(list.get(i).mType)});
        }
        db.close();
        // Records the time of the change in epoch milliseconds.
        DiaryOrderModifiedUTC.getInstance().set(getContext(), System.currentTimeMillis());
        // Observers of the diary order URI are told the table changed, so views that read it can
        // reload.
        getContext().getContentResolver().notifyChange(DiaryOrder.CONTENT_URI, null);
    }
}
