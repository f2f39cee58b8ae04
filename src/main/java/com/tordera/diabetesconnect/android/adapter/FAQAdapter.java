/*
 * Adapts a list of FAQ entries to an expandable list view: each entry is a group that shows its
 * question, with exactly one child that shows its answer. Group and child rows both come from the
 * platform's one-line list layouts, through a shared helper that reuses a recycled view when it
 * gets one. setList can swap the list, and a null list yields no groups.
 */
package com.tordera.diabetesconnect.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.tordera.diabetesconnect.android.communication.vo.VOFaq;

import java.util.List;

/**
 * The FAQ as an expandable list: each question is a group whose one child is its answer.
 */
public class FAQAdapter extends BaseExpandableListAdapter {

	/**
	 * Not final so that setList can replace it. It may be null, which getGroupCount treats as
	 * empty.
	 */
	private List<VOFaq> list;
	private final LayoutInflater inflater;

	public FAQAdapter(List<VOFaq> list, Context context) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	public void setList(List<VOFaq> list) {
		// Observers are not notified here, so the view shows the new list only after the caller
		// calls notifyDataSetChanged.
		this.list = list;
	}

	@Override
	public int getGroupCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Always one child, the answer, so getChild never uses childPosition to pick data.
		return 1;
	}

	@Override
	public VOFaq getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition).getAntwort();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions and change whenever the list changes, which is why hasStableIds
		// reports false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return textView(android.R.layout.simple_expandable_list_item_1, getGroup(groupPosition).getFrage(), convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return textView(android.R.layout.simple_list_item_1, getChild(groupPosition, childPosition), convertView, parent);
	}

	/**
	 * Both layouts used here contain a TextView with id text1, which this looks up. A recycled
	 * view is refilled without inflating a new one.
	 */
	private View textView(int layout, String text, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(text);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Answer rows cannot be selected.
		return false;
	}
}
