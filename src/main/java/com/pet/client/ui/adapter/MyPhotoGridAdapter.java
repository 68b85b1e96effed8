/*
 * Fills a photo grid that always ends with one extra "add photo" cell after the photos. Sent items
 * load from their local path, and the others load a remote thumbnail. AddData appends and clear
 * empties the list, and neither notifies the grid. Each cell is inflated anew, with no view
 * recycling.
 */
package com.pet.client.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.bitmap.UrlFormatUtil;
import com.pet.xmpp.plugin.result.PhotoItem;
import com.x.clinet.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewHolder")
public class MyPhotoGridAdapter extends BaseAdapter {
	Context mContext;
	ImageLoader mImageLoader;
	private List<PhotoItem> photoItems = new ArrayList<PhotoItem>();
	public MyPhotoGridAdapter(Context context) {
		mContext = context;
		mImageLoader = PetApplication.getInstance().getImageLoader();
	}
	
	public void AddData(List<PhotoItem> list){
		this.photoItems.addAll(list);
	}
	
	public void clear(){
		photoItems.clear();
	}

	// one extra cell for the "add photo" button
	@Override
	public int getCount() {
		return photoItems.size()+1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every bind inflates a new cell.
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_myphoto, null);
		ImageView image = (ImageView) view.findViewById(R.id.item_grida_image);

		// Only the last position has no photo behind it; for example, with 3 photos, positions 0
		// to 2 show photos and position 3 shows the add button.
		if (position == photoItems.size()) {
			image.setImageResource(R.drawable.icon_addpic_unfocused);
			// When the list holds exactly 8 photos, the add cell sits at position 8 and is hidden,
			// so the grid shows only the eight photos.
			if (position == 8) { 
				image.setVisibility(View.GONE);
			}
		} else {
			PhotoItem _item = photoItems.get(position);
			image.setImageResource(R.drawable.morentoux);

			if (_item.isSend()) {
				String _imguri = "file://" + _item.imagePath;
				mImageLoader.displayImage(_imguri, image, PetApplication.getInstance().getOptionsNoRounde());
			} else {
				String _imguri = UrlFormatUtil.formatUrlThumb("http://bbs.pets.example:81/uphoto/" + _item.getPhotourl());
				mImageLoader.displayImage(_imguri, image, PetApplication.getInstance().getOptionsNoRounde());
			}
		}
		return view;
	}

	@Override
	public PhotoItem getItem(int position) {
		// Only valid for positions below the photo count; the trailing add cell has no item.
		return photoItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
