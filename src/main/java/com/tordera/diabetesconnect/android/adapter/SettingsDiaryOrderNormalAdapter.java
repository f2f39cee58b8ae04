/*
 * Shows the diary entry types from a cursor over the "tagebuchOrder" table as rows with a
 * localized name, an on/off checkbox and up and down arrows. Each row's cursor position is taken
 * as its ordering value. An arrow click swaps the "ordering" of the clicked row and its neighbour
 * in one transaction. After a swap it stores the change time in DiaryOrderModifiedUTC and notifies
 * DiaryOrder.CONTENT_URI, because the adapter does not requery its cursor itself. Checkbox toggles
 * go to the fragment, which gets the item type from the checkbox tag.
 */
package com.tordera.diabetesconnect.android.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.Util;
import com.tordera.diabetesconnect.android.enums.DiaryOrderEnum;
import com.tordera.diabetesconnect.android.fragments.SettingsDiaryOrderFragment;
import com.tordera.diabetesconnect.android.preferences.DiaryOrderModifiedUTC;
import com.tordera.diabetesconnect.android.provider.DatabaseHelper;
import com.tordera.diabetesconnect.android.provider.DiaryOrder;

public class SettingsDiaryOrderNormalAdapter extends CursorAdapter implements View.OnClickListener {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private SettingsDiaryOrderFragment mCallback;


    public SettingsDiaryOrderNormalAdapter(Context context, Cursor c, SettingsDiaryOrderFragment callback) {
        super(context, c, false); // backing cursor is not requeried automatically
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mCallback = callback;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_diary_order_normal_listitem_up:
                // button was pressed to decrease order of specific item
                if (upPressed((SettingsDiaryOrderFragment.TagObject) view.getTag())) {
                    DiaryOrderModifiedUTC.getInstance().set(mContext, System.currentTimeMillis());
                    mContext.getContentResolver().notifyChange(DiaryOrder.CONTENT_URI, null);
                }
                break;
            case R.id.fragment_diary_order_normal_listitem_down:
                // button was pressed to increase order of specific item
                if (downPressed((SettingsDiaryOrderFragment.TagObject) view.getTag())) {
                    DiaryOrderModifiedUTC.getInstance().set(mContext, System.currentTimeMillis());
                    mContext.getContentResolver().notifyChange(DiaryOrder.CONTENT_URI, null);
                }
                break;
        }
    }

    /**
     * First the row now at position+1 takes the clicked row's position, then the clicked row,
     * found by type, takes position+1. Example: clicked item at 2 with type 5: the row with
     * ordering 3 becomes 2, then the type-5 row becomes 3. In the reverse order the type-5 row
     * would become 3 first, and the ordering=3 update would then move both rows to 2.
     */
    private boolean downPressed(SettingsDiaryOrderFragment.TagObject tagObjectNormal) {
        boolean return_value = false;
        // move this item one position down
        if (tagObjectNormal.mPosition < DiaryOrderEnum.getMaxCount() - 1) {
            SQLiteDatabase db = new DatabaseHelper(mContext).getWritableDatabase();

            ContentValues cvToDecrement = new ContentValues();
            cvToDecrement.put("ordering", tagObjectNormal.mPosition);

            ContentValues cvToIncrement = new ContentValues();
            cvToIncrement.put("ordering", tagObjectNormal.mPosition + 1);
            // Both updates commit together or not at all; a failure between them would otherwise
            // leave two rows with the same ordering.
            db.beginTransaction();
            try {
                // The numbers are formatted straight into the WHERE clause, so no bind arguments
                // are passed.
                db.update("tagebuchOrder", cvToDecrement, String.format("%s=%s", "ordering", tagObjectNormal.mPosition + 1), null);
                db.update("tagebuchOrder", cvToIncrement, String.format("%s=%s", "type_as_int", tagObjectNormal.mType), null);
                db.setTransactionSuccessful();
                // True means both updates ran without an exception, even if one of them matched no
                // row.
                return_value = true;
            } finally {
                db.endTransaction();
            }
            db.close();
        }
        return return_value;
    }

    /**
     * Mirror of downPressed: for a clicked item at 2 with type 5, the row at 1 becomes 2, then the
     * type-5 row becomes 1.
     */
    private boolean upPressed(SettingsDiaryOrderFragment.TagObject tagObjectNormal) {
        boolean return_value = false;
        // move this item one position up
        if (tagObjectNormal.mPosition > 0) {
            SQLiteDatabase db = new DatabaseHelper(mContext).getWritableDatabase();

            ContentValues cvToIncrement = new ContentValues();
            cvToIncrement.put("ordering", tagObjectNormal.mPosition);

            ContentValues cvToDecrement = new ContentValues();
            cvToDecrement.put("ordering", tagObjectNormal.mPosition - 1);
            db.beginTransaction();
            try {
                db.update("tagebuchOrder", cvToIncrement, String.format("%s=%s", "ordering", tagObjectNormal.mPosition - 1), null);
                db.update("tagebuchOrder", cvToDecrement, String.format("%s=%s", "type_as_int", tagObjectNormal.mType), null);
                db.setTransactionSuccessful();
                return_value = true;
            } finally {
                db.endTransaction();
            }
            db.close();
        }
        return return_value;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Click listeners are attached once per inflated row; each bind supplies the row's data
        // through the tags.
        View view = mLayoutInflater.inflate(R.layout.fragment_settings_diary_order_normal_listitem, parent, false);
        ViewHolderNormal viewHolder = new ViewHolderNormal();
        viewHolder.mNameTextView = (TextView) view.findViewById(R.id.fragment_diary_order_normal_listitem_name);
        viewHolder.mCheckBox = (CheckBox) view.findViewById(R.id.fragment_diary_order_normal_listitem_toggle);
        viewHolder.mUpImageView = (ImageView) view.findViewById(R.id.fragment_diary_order_normal_listitem_up);
        viewHolder.mDownImageView = (ImageView) view.findViewById(R.id.fragment_diary_order_normal_listitem_down);

        viewHolder.mUpImageView.setOnClickListener(this);
        viewHolder.mDownImageView.setOnClickListener(this);

        view.setTag(viewHolder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor currentItem) {
        ViewHolderNormal viewHolder = (ViewHolderNormal) view.getTag();

        // get type as number
        int itemType = currentItem.getInt(currentItem.getColumnIndex("type_as_int"));

        viewHolder.mNameTextView.setText(Util.getInstance().typeToDiaryOrderName(context, itemType));

        // set tag for onClick
        SettingsDiaryOrderFragment.TagObject tagObject = new SettingsDiaryOrderFragment.TagObject();
        // The swaps treat this position as the row's ordering, so they act on the right rows only
        // if the cursor lists rows by ascending ordering starting at 0.
        tagObject.mPosition = currentItem.getPosition();
        tagObject.mType = itemType;
        // One TagObject is shared by both arrows and replaced on every bind, so a recycled row
        // acts on its current item.
        viewHolder.mUpImageView.setTag(tagObject);
        viewHolder.mDownImageView.setTag(tagObject);

        // clear old listener
        viewHolder.mCheckBox.setOnCheckedChangeListener(null);

        // set values for checkbox
        viewHolder.mCheckBox.setChecked(DatabaseHelper.isTrue(currentItem, "is_on"));
        // The checkbox tag is the bare type number, unlike the TagObject on the arrows.
        viewHolder.mCheckBox.setTag(itemType);
        // This listener is attached only after setChecked, so the fragment hears only user
        // toggles.
        viewHolder.mCheckBox.setOnCheckedChangeListener(mCallback);
    }

    /**
     * view holder to speed up scrolling
     */
    private static class ViewHolderNormal {
        private TextView mNameTextView;
        private CheckBox mCheckBox;
        private ImageView mUpImageView;
        private ImageView mDownImageView;
    }
}
