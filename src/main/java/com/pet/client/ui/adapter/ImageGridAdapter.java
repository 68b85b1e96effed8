/*
 * Shows picture files in a grid and keeps the user's picks. A tap flips the item's isSelected
 * flag, adds or removes it in map by path, then reports the new count to the callback. A tap that
 * would pick a ninth sends an empty message 0 to the handler and changes nothing.
 */
package com.pet.client.ui.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.xmpp.plugin.result.PhotoItem;
import com.x.clinet.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's pictures in a grid; a tap on one ticks or clears it, up to eight. The ticked ones
 * are in map, by path; a ninth sends what 0 to the handler.
 */
public class ImageGridAdapter extends BaseAdapter {

	public interface TextCallback {
		void onListen(int count);
	}

	private static final int MAX = 8;
	/**
	 * Insertion-ordered, so iterating gives the pictures in the order they were ticked.
	 */
	public Map<String, PhotoItem> map = new LinkedHashMap<String, PhotoItem>();
	private LayoutInflater inflater;
	private List<PhotoItem> dataList;
	private Handler mHandler;
	private TextCallback textcallback;
	ImageLoader mImageLoader;

	public ImageGridAdapter(Activity act, List<PhotoItem> list, Handler mHandler) {
		inflater = LayoutInflater.from(act);
		this.dataList = list;
		this.mHandler = mHandler;
		mImageLoader = PetApplication.getInstance().getImageLoader();
	}

	public void setTextCallback(TextCallback listener) {
		textcallback = listener;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public PhotoItem getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row every time, so the listener's captured views and item always belong to this
		// row.
		View view = inflater.inflate(R.layout.item_image_grid, parent, false);
		ImageView image = (ImageView) view.findViewById(R.id.image);
		final View selected = view.findViewById(R.id.isselected);
		final PhotoItem item = getItem(position);
		// The placeholder shows until the loader replaces it with the file.
		image.setImageResource(R.drawable.morentoux);
		mImageLoader.displayImage("file://" + item.imagePath, image, PetApplication.getInstance().getOptionsNoRounde());
		selected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (item.isSelected) {
					item.isSelected = false;
					map.remove(item.imagePath);
				} else if (map.size() >= MAX) {
					mHandler.sendEmptyMessage(0);
					return;
				} else {
					item.isSelected = true;
					map.put(item.imagePath, item);
				}
				selected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
				if (textcallback != null) {
					textcallback.onListen(map.size());
				}
			}
		});
		return view;
	}
}
