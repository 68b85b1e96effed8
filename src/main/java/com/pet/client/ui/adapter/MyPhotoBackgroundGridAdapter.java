/*
 * Fills a grid of the user's photos in which one cell is marked as selected with a checkbox. The
 * constructor resolves the photo cache directory from the XClient cache when a client and cache
 * exist, and leaves it null otherwise. getView picks the image source in this order: the local
 * file for sent items, then a cached copy named by the SHA-1 of the photo URL, then a remote
 * thumbnail. setSelectItem changes the marked cell and redraws the grid.
 */
package com.pet.client.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.bitmap.UrlFormatUtil;
import com.pet.client.net.PhotoHttpTask;
import com.pet.xmpp.plugin.result.PhotoItem;
import com.x.clinet.R;
import com.quarafen.core.XClient;
import com.quarafen.core.cache.Cache;
import com.quarafen.core.util.StringHelper;

import java.io.File;
import java.util.List;

public class MyPhotoBackgroundGridAdapter extends ArrayAdapter<PhotoItem> {
	private LayoutInflater inflater;
	ImageLoader mImageLoader;
	/**
	 * Starts at 0, so the first cell shows as checked until setSelectItem is called.
	 */
	private int mSelectItem;

	/**
	 * Stays null when there is no client or no cache, which sends every unsent item straight to
	 * the remote thumbnail.
	 */
	File phtoFile;

	public MyPhotoBackgroundGridAdapter(Context context, List<PhotoItem> _list) {
		super(context,0, _list);
		inflater = LayoutInflater.from(context);
		mImageLoader = PetApplication.getInstance().getImageLoader();

		XClient _client = PetApplication.getXClient();
		if(_client!= null) {
			Cache _cache = _client.getCache();
			if (_cache!=null){
				phtoFile = _cache.getPhotos();
			}
		}
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_myphoto_background,parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
			holder.item_checkbox=(CheckBox)convertView.findViewById(R.id.item_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind so a recycled cell does not keep the checked state of the cell it
		// showed before.
		if (position==mSelectItem) {
			holder.item_checkbox.setChecked(Boolean.TRUE);
		}else {
			holder.item_checkbox.setChecked(Boolean.FALSE);
		}
		PhotoItem _item = getItem(position);
		holder.image.setImageResource(R.drawable.morentoux);
		if (_item.isSend()) {
			String _imguri = "file://" + _item.imagePath;
			mImageLoader.displayImage(_imguri, holder.image, PetApplication.getInstance().getOptionsNoRounde());
		}else {
			if(phtoFile !=  null) {
				boolean has = PhotoHttpTask.hasPhotoImage(phtoFile,_item);
				if (has) {
					// The cached copy's file name is the SHA-1 of the photo URL, so a lookup needs
					// only the URL; the URI is built from that file inside the cache directory.
					String _sha = StringHelper.sha1(_item.getPhotourl());
					File _file = new File(phtoFile,_sha);
					String _imguri = "file://" + _file.toString();
					mImageLoader.displayImage(_imguri, holder.image, PetApplication.getInstance().getOptionsNoRounde());
				}else {
					String _imguri = UrlFormatUtil.formatUrlThumb("http://bbs.pets.example:81/uphoto/" + _item.getPhotourl());
					mImageLoader.displayImage(_imguri, holder.image, PetApplication.getInstance().getOptionsNoRounde());
				}
			}else {
				String _imguri = UrlFormatUtil.formatUrlThumb("http://bbs.pets.example:81/uphoto/" + _item.getPhotourl());
				mImageLoader.displayImage(_imguri, holder.image, PetApplication.getInstance().getOptionsNoRounde());
			}			
		}
		return convertView;
	}

	public int getSelectItem()
	{
		return mSelectItem;
	}

	public void setSelectItem(int _sItem)
	{
		mSelectItem = _sItem;
		// Redraws the grid so that the old cell clears its checkbox and the new cell shows it
		// checked.
		notifyDataSetChanged();
	}

	public static class ViewHolder {
		public ImageView image;
		public CheckBox item_checkbox;
	}
}
