/*
 * Backs a photo-picker grid in which the chosen image files show as thumbnails, followed by one
 * extra "add" tile. Callers change the list through putPhotos, clearPhots and removePhoto. None of
 * these call notifyDataSetChanged, so the grid only redraws when the caller does.
 */
package com.pet.client.ui.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.x.clinet.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AddMomentPhotoGridAdapter extends BaseAdapter {
	
	Context mContext;
	private LayoutInflater inflater;
	private List<File> photos = new ArrayList<File>();
	
	ImageLoader mImageLoader;
	
	public AddMomentPhotoGridAdapter(Context mContext) {
		super();
		this.mContext = mContext;
		inflater = LayoutInflater.from(mContext);
		mImageLoader = PetApplication.getInstance().getImageLoader();
	}

	public void putPhotos(List<File> photo){
		this.photos.addAll(photo);
	}
	
	public void clearPhots(){
		this.photos.clear();
	}
	
	public void removePhoto(int index){
		this.photos.remove(index);
	}
	
	@Override
	public int getCount() {
		// The extra slot is the add tile, so with 3 photos the count is 4 and position 3 is the
		// tile.
		return photos.size() + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = inflater.inflate(R.layout.item_myphoto, parent, false);
		ImageView image = (ImageView) view.findViewById(R.id.item_grida_image);
		
		// The last position has no File behind it, so getItem is only reached for photo positions.
		if (position == photos.size()) {
			image.setImageBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.icon_addpic_unfocused));
			// With six photos the add tile sits at position 6 and is hidden, so no more photos can
			// be added from the grid.
			if (position == 6) {
				image.setVisibility(View.GONE);
			}
		} else {
			File file = getItem(position);
			String _imguri = "file://" + file.toString();
			ImageView _iv = image;
			image.setImageResource(R.drawable.morentoux);
			mImageLoader.displayImage(_imguri,_iv,PetApplication.getInstance().getOptionsNoRounde());
		}


		return view;
	}

	@Override
	public File getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
}
