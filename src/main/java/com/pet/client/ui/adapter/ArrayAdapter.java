/*
 * Shows each object's String.valueOf text in a TextView row and filters by substring. The adapter
 * reads shown, which starts as the full list and is replaced by each filter result, while all
 * keeps the full list the filter scans.
 */
package com.pet.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of objects, each shown by its text in a TextView row; its filter keeps the objects whose
 * text contains what was typed, anywhere in it.
 */
public class ArrayAdapter<T> extends BaseAdapter implements Filterable {

	private final List<T> all;
	private List<T> shown;
	private final LayoutInflater inflater;
	private final int resource;
	private Filter filter;

	public ArrayAdapter(Context context, int resource, T[] objects) {
		// Copies the array into a new ArrayList, so the adapter's list is separate from the array.
		this(context, resource, new ArrayList<T>(Arrays.asList(objects)));
	}

	public ArrayAdapter(Context context, int resource, List<T> objects) {
		this.all = objects;
		this.shown = objects;
		this.resource = resource;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public T getItem(int position) {
		return shown.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The layout's root must be a TextView, or this cast fails.
		TextView view = (TextView) (convertView != null ? convertView : inflater.inflate(resource, parent, false));
		view.setText(String.valueOf(getItem(position)));
		return view;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence prefix) {
					List<T> kept = new ArrayList<T>();
					for (T item : all) {
						// Matches anywhere: "cat" keeps "cat" and "bobcat" but not "dog"; a null
						// or empty constraint keeps everything.
						if (prefix == null || String.valueOf(item).contains(prefix)) {
							kept.add(item);
						}
					}
					FilterResults results = new FilterResults();
					results.values = kept;
					results.count = kept.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// From here on, changes to all show only after the next filter runs, since
					// shown is the filter's own list.
					shown = (List<T>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
