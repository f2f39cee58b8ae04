/*
 * Shows a row where the user picks markings for an entry. The display part shows icons for up to
 * five selected items, and the input part is a pager with eight items per page, where tapping an
 * item toggles its selection. Selection state lives only in the isSelectedForEintrag flags of the
 * VOKennzeichnung objects in listKennzeichnungen, and both the display methods and the pager read
 * and write those flags. Touches on the icon, text field or editable area start editing through
 * messwerteManager.handleEdit, and the delete icon clears every flag. Each selection change is
 * followed by updateDisplayValue and then notifyMesswertChangedListener.
 */
package com.tordera.diabetesconnect.android.activities.eintrag;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.diabetesconnect.android.R;
import com.tordera.diabetesconnect.android.communication.vo.VOKennzeichnung;
import com.tordera.diabetesconnect.android.provider.Kennzeichnung;
import com.tordera.diabetesconnect.android.widgets.InterceptingRelativeLayout;
import com.tordera.diabetesconnect.android.widgets.SimpleViewPagerIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class KennzeichnungenMesswert extends AbstractMesswert {
    /**
     * Built once in the constructor, and its order fixes both the pager cell of each item and the
     * order of the display icons.
     */
    private final List<VOKennzeichnung> listKennzeichnungen;
    private LinearLayout rowLayout;
    private EditText editText;
    /**
     * Five display slots, filled in selection order by updateDisplayValue, so at most five
     * selected items are ever shown.
     */
    private ImageView img0;
    private ImageView img1;
    private ImageView img2;
    private ImageView img3;
    private ImageView img4;
    /**
     * Stays null until addInputViewTo runs, which is why the delete handler checks it before use.
     */
    private CustomPagerAdapter cpa;

    class Vo {
        Long id;
        Integer typ;
    }
	
	public KennzeichnungenMesswert(LayoutInflater layoutInflater, Context context, MesswerteManager messwerteManager, IMesswertChangedListener messwertChangedListener, Set<Long> listSelectedKennzeichnungenIds) {
        super(layoutInflater, context, messwerteManager, messwertChangedListener);
		// The given ids are handed to Kennzeichnung.asList, and the flags on the returned items
		// are the only selection state the rest of this class reads.
		listKennzeichnungen = Kennzeichnung.asList(context, listSelectedKennzeichnungenIds);
		this.setDrawable(R.drawable.entry_kennzeichznung);
		this.setLabel(context.getString(R.string.kennzeichnung));
	}
	
	@Override
	protected View getAndConfigureView() {
		LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.messwert_anzeige_kennzeichnungen, null); 
		rowLayout = (LinearLayout) view.findViewById(R.id.messwert_anzeige_kennzeichnungen_row);
		ImageView imageView = (ImageView) view.findViewById(R.id.img);
		imageView.setImageResource(drawable);
		// DOWN gives the row its pressed look and MOVE removes it, so a drag does not look like a
		// tap; only UP starts editing. Returning true consumes every event, so the whole gesture
		// reaches this listener.
		imageView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						rowLayout.setPressed(true);
						break;
					case MotionEvent.ACTION_MOVE:
						rowLayout.setPressed(false);
						break;
					case MotionEvent.ACTION_UP:
						messwerteManager.handleEdit(KennzeichnungenMesswert.this, MesswerteManager.HandleEditMode.START);
						rowLayout.setPressed(false);
						break;
				}
				return true;
			}
		});
		editText = (EditText) view.findViewById(R.id.edittext);
		// Same press and edit pattern as the icon, so tapping the text field also goes through
		// handleEdit instead of plain focus handling.
		editText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						rowLayout.setPressed(true);
						break;
					case MotionEvent.ACTION_MOVE:
						rowLayout.setPressed(false);
						break;
					case MotionEvent.ACTION_UP:
						messwerteManager.handleEdit(KennzeichnungenMesswert.this, MesswerteManager.HandleEditMode.START);
						rowLayout.setPressed(false);
						break;
				}
				return true;
			}
		});
		imageViewDelete = (ImageView) view.findViewById(R.id.img_delete);
		imageViewDelete.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						rowLayout.setPressed(true);
						break;
					case MotionEvent.ACTION_MOVE:
						rowLayout.setPressed(false);
						break;
					case MotionEvent.ACTION_UP:
						// Clearing the flags on the shared objects deselects the items for both
						// the display and the pager.
						for(VOKennzeichnung vo: listKennzeichnungen)
							vo.setIsSelectedForEintrag(false);
						// cpa.clear only resets the highlight backgrounds of cached pages, because
						// those pages are reused and would otherwise keep showing the old
						// selection.
						if (cpa != null)
							cpa.clear();
						updateDisplayValue();
						notifyMesswertChangedListener();
						rowLayout.setPressed(false);
						break;
				}
				return true;
			}
		});
		img0 =  (ImageView) view.findViewById(R.id.img_kennzeichnung_0);
		img1 =  (ImageView) view.findViewById(R.id.img_kennzeichnung_1);
		img2 =  (ImageView) view.findViewById(R.id.img_kennzeichnung_2);
		img3 =  (ImageView) view.findViewById(R.id.img_kennzeichnung_3);
		img4 =  (ImageView) view.findViewById(R.id.img_kennzeichnung_4);

		// releasing a touch in the intercept area unselects the messwert view
		InterceptingRelativeLayout area = (InterceptingRelativeLayout) view.findViewById(R.id.show_messwert_on_intercept_area);
		// Only ACTION_UP is consumed here; any other action returns false and is left to the
		// view's own handling.
		area.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean res = false;
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						// view is the inflated row captured from the enclosing method, and marking
						// it unselected ends its selected state.
						view.setSelected(false);
						res = true;
						break;
				}
				return res;
			}
		});
		// touches within the editable area start editing
		RelativeLayout scrollViewChild = (RelativeLayout) view.findViewById(R.id.editable_area);
		scrollViewChild.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						rowLayout.setPressed(true);
						break;
					case MotionEvent.ACTION_MOVE:
						rowLayout.setPressed(false);
						break;
					case MotionEvent.ACTION_UP:
						messwerteManager.handleEdit(KennzeichnungenMesswert.this, MesswerteManager.HandleEditMode.START);
						rowLayout.setPressed(false);
						break;
					}
				return true;
			}
		});
        return view;
	}
	
	@Override
	protected void addInputViewTo(LinearLayout linearLayout) {
		View ll = layoutInflater.inflate(R.layout.messwert_eingabe_kennzeichnungen, null); 
		ViewPager viewPager = (ViewPager)ll.findViewById(R.id.viewpager);
		cpa = new CustomPagerAdapter();
		viewPager.setAdapter(cpa);

		SimpleViewPagerIndicator pageIndicator = (SimpleViewPagerIndicator) ll.findViewById(R.id.page_indicator);
		pageIndicator.setViewPager(viewPager);
		pageIndicator.notifyDataSetChanged();

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		linearLayout.addView(ll, lp);
	}

	@Override
	protected boolean hasInput() {
		boolean result = false;
		for (VOKennzeichnung vo : listKennzeichnungen) {
			if (vo.getIsSelectedForEintrag()) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	protected void showHint() {
		editText.setHint(getHint());
	}

	@Override
	protected void hideHint() {
		editText.setHint(null);
	}

	@Override
	protected void updateDisplayValue() {
		// The icons are rebuilt from the flags on every call, so this method does not depend on
		// what it showed before.
		List<VOKennzeichnung> selected = getListSelectedKennzeichnungen();
		int currentIdx = 0;
		// Only indices 0 to 4 are drawn; any later selected items are skipped. With three items
		// selected, img0 to img2 get their images and img3 and img4 are cleared below.
		for (VOKennzeichnung vo : selected) {
			if (currentIdx == 0)
				img0.setImageResource(Kennzeichnung.getImage(vo));
			else if (currentIdx == 1)
				img1.setImageResource(Kennzeichnung.getImage(vo));
			else if (currentIdx == 2)
				img2.setImageResource(Kennzeichnung.getImage(vo));
			else if (currentIdx == 3)
				img3.setImageResource(Kennzeichnung.getImage(vo));
			else if (currentIdx == 4)
				img4.setImageResource(Kennzeichnung.getImage(vo));
			currentIdx++;
		}

		// These checks blank every slot at or beyond the selection count, so icons of deselected
		// items disappear. For example, a size of 2 clears img4, img3 and img2.
		if (selected.size() < 5)
			img4.setImageDrawable(null);
		if (selected.size() < 4)
			img3.setImageDrawable(null);
		if (selected.size() < 3)
			img2.setImageDrawable(null);
		if (selected.size() < 2)
			img1.setImageDrawable(null);
		if (selected.size() < 1)
			img0.setImageDrawable(null);

		configureMesswertUI();
	}

	@Override
	public void startEdit() {
		super.startEdit();
		editText.requestFocus();
	}

	@Override
	public void stopEdit() {
		super.stopEdit();
		editText.clearFocus();
	}
	
	/**
	 * Returns a new list on each call, in listKennzeichnungen order. Callers such as the selection
	 * limit check get a count that is current at the moment of the call.
	 */
	public List<VOKennzeichnung> getListSelectedKennzeichnungen() {
		List<VOKennzeichnung> res = new ArrayList<VOKennzeichnung>();
		for (VOKennzeichnung vo : listKennzeichnungen) {
			if (vo.getIsSelectedForEintrag())
				res.add(vo);
		}
		return res;
	}

	/**
	 * Shows the Kennzeichnungen in pages of ITEMS_PER_PAGE items.
	 * Inflated pages are cached and reused.
	 */
	class CustomPagerAdapter extends PagerAdapter {
		/**
		 * Each page layout has eight cells, area_0 to area_7, arranged as two rows of four.
		 */
		private final static int ROWS = 2;
		private final static int COLUMNS = 4;
		private final static int ITEMS_PER_PAGE = ROWS * COLUMNS;

		public CustomPagerAdapter() {
		}

		@Override
		public int getCount() {
			// This is a ceiling division. Ten items give 10/8 = 1 plus 1 for the remainder, so 2
			// pages; sixteen items give exactly 2 pages; an empty list gives 0 pages.
			return listKennzeichnungen.size() / ITEMS_PER_PAGE + (listKennzeichnungen.size() % ITEMS_PER_PAGE == 0 ? 0 : 1);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Pages are cached by position and inflated only once. A reused page keeps the listeners
		 * and backgrounds it had when destroyItem detached it.
		 */
		private final SparseArray<View> listViews = new SparseArray<View>();

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = listViews.get(position);
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) container.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.messwert_eingabe_kennzeichnungen_viewpager_item, null);
				// Page position covers list indices position*8 to position*8+7; for example, page
				// 1 covers 8 to 15. The lookup helpers map each index to its cell by taking index
				// % 8.
				for (int i = position * ITEMS_PER_PAGE; i < (position + 1) * ITEMS_PER_PAGE; i++) {
					ViewGroup vg = getAreaByIndex(view, i);
					ImageView imageView = getImageViewByIndex(view, i);
					TextView textView = getTextViewByIndex(view, i);
					// At least two text lines keep the cells the same height when some names wrap
					// and others do not.
					textView.setMinLines(2);
					if (i < listKennzeichnungen.size()) {
						imageView.setImageResource(Kennzeichnung.getImage(listKennzeichnungen.get(i)));
						textView.setText(listKennzeichnungen.get(i).getName());
						vg.setTag(listKennzeichnungen.get(i));
						vg.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The item comes from the cell's tag, which was set to the same
								// list element during inflation.
								VOKennzeichnung vo = (VOKennzeichnung) v.getTag();
								if (vo.getIsSelectedForEintrag()) {
									vo.setIsSelectedForEintrag(false);
									vg.setBackgroundDrawable(null);
								} else {
									// The count is taken before the new item is added. Once it
									// reaches Kennzeichnung.MAX_KENNZEICHNUNGEN, a toast is shown
									// and neither the flag nor the background changes.
									int noOfSelectedKennzeichnungen = getListSelectedKennzeichnungen().size();
									if (noOfSelectedKennzeichnungen < Kennzeichnung.MAX_KENNZEICHNUNGEN) {
										vo.setIsSelectedForEintrag(true);
										vg.setBackgroundResource(R.drawable.shape_listitem_overlay_pressed);
									} else {
										Toast.makeText(context, context.getString(R.string.kennzeichnung_maxItemsExceeded), Toast.LENGTH_SHORT).show();
									}
								}
								// The display is refreshed and listeners are notified after every
								// tap, even when the limit blocked the change.
								updateDisplayValue();
								notifyMesswertChangedListener();
							}
						});
						// The starting highlight mirrors the flag at inflation time, and later
						// taps keep the highlight in step with the flag.
						if (listKennzeichnungen.get(i).getIsSelectedForEintrag())
							vg.setBackgroundResource(R.drawable.shape_listitem_overlay_pressed);
						else
							vg.setBackgroundDrawable(null);
					} else {
						// Cells past the end of the list get a placeholder image but no tag and no
						// click listener.
						imageView.setImageResource(R.drawable.kennzeichnung_empty_placeholder);
						textView.setText(null);
					}
				}
				listViews.put(position, view);
			}
			// The cached view is attached again each time the pager asks for this position.
			container.addView(view);
			return view;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// This detaches the page from the pager, but the page stays in listViews for reuse.
			container.removeView((View)object);
		}

		private ImageView getImageViewByIndex(View view, int index) {
			ImageView result = null;
			// index % 8 always falls in 0 to 7, so one of the eight cases matches for any
			// non-negative index.
			switch(index % ITEMS_PER_PAGE) {
				case 0: result = (ImageView) view.findViewById(R.id.img_0); break;
				case 1: result = (ImageView) view.findViewById(R.id.img_1); break;
				case 2: result = (ImageView) view.findViewById(R.id.img_2); break;
				case 3: result = (ImageView) view.findViewById(R.id.img_3); break;
				case 4: result = (ImageView) view.findViewById(R.id.img_4); break;
				case 5: result = (ImageView) view.findViewById(R.id.img_5); break;
				case 6: result = (ImageView) view.findViewById(R.id.img_6); break;
				case 7: result = (ImageView) view.findViewById(R.id.img_7); break;
			}
			return result;
		}

		private TextView getTextViewByIndex(View view, int index) {
			TextView result = null;
			switch(index % ITEMS_PER_PAGE) {
				case 0: result = (TextView) view.findViewById(R.id.txt_0); break;
				case 1: result = (TextView) view.findViewById(R.id.txt_1); break;
				case 2: result = (TextView) view.findViewById(R.id.txt_2); break;
				case 3: result = (TextView) view.findViewById(R.id.txt_3); break;
				case 4: result = (TextView) view.findViewById(R.id.txt_4); break;
				case 5: result = (TextView) view.findViewById(R.id.txt_5); break;
				case 6: result = (TextView) view.findViewById(R.id.txt_6); break;
				case 7: result = (TextView) view.findViewById(R.id.txt_7); break;
			}
			return result;
		}
		private ViewGroup getAreaByIndex(View view, int index) {
			ViewGroup result = null;
			switch(index % ITEMS_PER_PAGE) {
				case 0: result = (ViewGroup) view.findViewById(R.id.area_0); break;
				case 1: result = (ViewGroup) view.findViewById(R.id.area_1); break;
				case 2: result = (ViewGroup) view.findViewById(R.id.area_2); break;
				case 3: result = (ViewGroup) view.findViewById(R.id.area_3); break;
				case 4: result = (ViewGroup) view.findViewById(R.id.area_4); break;
				case 5: result = (ViewGroup) view.findViewById(R.id.area_5); break;
				case 6: result = (ViewGroup) view.findViewById(R.id.area_6); break;
				case 7: result = (ViewGroup) view.findViewById(R.id.area_7); break;
			}
			return result;
		}

		/**
		 * Only backgrounds are reset here. The flags themselves are cleared by the caller, the
		 * delete handler.
		 */
		public void clear() {
			for (int i = 0; i < listViews.size(); i++) {
				View v = listViews.get(i);
				for (int j = 0; j < ITEMS_PER_PAGE; j++) {
					// j runs from 0 to 7, so getAreaByIndex resolves area_0 to area_7 on each
					// cached page.
					getAreaByIndex(v, j).setBackgroundDrawable(null);
				}
			}
		}
	}
}
