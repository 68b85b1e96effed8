/*
 * Holds the menu texts in its own list and shows each in the popup_window_item layout's text view,
 * reusing rows when offered.
 */
package com.pet.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.x.clinet.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a pop-up menu, one text each.
 */
public class PopupWindowAdapter extends BaseAdapter {

	private final List<String> items = new ArrayList<String>();
	private final LayoutInflater inflater;

	public PopupWindowAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Appends without notifying, so items added after the list is shown appear only after
	 * notifyDataSetChanged.
	 */
	public void AddItem(String item) {
		items.add(item);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public String getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.popup_window_item, parent, false);
		((TextView) view.findViewById(R.id.menu_popup_window_tv)).setText(getItem(position));
		return view;
	}
}
