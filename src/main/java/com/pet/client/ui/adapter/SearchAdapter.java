/*
 * Shows search results as rows holding a display name, an avatar and a status marker. Two maps set
 * by the caller drive the binding. The contacts map, keyed by user name, decides whether the
 * marker is visible, and avatormaps, keyed by the parsed form of the user field, supplies the
 * nickname and the avatar file. Each put method replaces its map wholesale and does not refresh
 * the list.
 */
package com.pet.client.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.bitmap.UrlFormatUtil;
import com.x.clinet.R;
import com.quarafen.core.listener.AvatarItem;
import com.quarafen.core.roster.ContactItem;
import com.quarafen.core.search.SearchItem;
import com.quarafen.core.util.StringUtils2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class SearchAdapter extends ArrayAdapter<SearchItem> {

	LayoutInflater in = null;
	private Map<String, AvatarItem> avatormaps = new HashMap<String, AvatarItem>();
	Map<String, ContactItem> contacts = new HashMap<String, ContactItem>();
	ImageLoader mImageLoader;
	public SearchAdapter(Context context, List<SearchItem> objects) {
		super(context, 0, objects);
		in = LayoutInflater.from(context);
		mImageLoader = PetApplication.getInstance().getImageLoader();
	}
	public void putAllAvator(Map<String, AvatarItem> maps) {
		avatormaps.clear();
		avatormaps.putAll(maps);
	}
	public void putAllContact(Map<String, ContactItem> maps){
		contacts.clear();
		contacts.putAll(maps);
	}
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View mVm, ViewGroup parent) {
		ViewHolder holder;
		if(mVm==null){
			holder = new ViewHolder();
			mVm = in.inflate(R.layout.item_search, null);
			holder._name = (TextView) mVm.findViewById(R.id.name_contact);
			holder._status = (TextView) mVm.findViewById(R.id.status_contact);
			holder.icon = (ImageView) mVm.findViewById(R.id.icon_contact);
			mVm.setTag(holder);
		}else {
			holder = (ViewHolder) mVm.getTag();
		}
		SearchItem _item = getItem(position);
		// The status view only has its visibility toggled here; its text comes from the layout.
		if(contacts.containsKey(_item.getUserName())){
			holder._status.setVisibility(View.VISIBLE);
		}else {
			holder._status.setVisibility(View.GONE);
		}
		// The lookup key is StringUtils2.parseName of getUser rather than getUserName, so the
		// avatar map's keys must match that parsed form.
		AvatarItem avatarItem = avatormaps.get(StringUtils2.parseName(_item.getUser()));
		// A missing avatar entry, or a null or empty nickname, falls back to the plain user name.
		if (avatarItem!=null&&avatarItem.getNickName()!=null&&!avatarItem.getNickName().equals("")) {
			holder._name.setText(avatarItem.getNickName());
		}else {
			holder._name.setText(_item.getUserName());
		}
		// The default image is set before either branch, so a recycled row never keeps another
		// user's avatar; without an avatar, the default drawable is also loaded through the image
		// loader with the same options.
		holder.icon.setImageResource(R.drawable.morentoux);
		if (AvatarItem.hasAvatar(avatarItem)) {
			String _imguri = UrlFormatUtil.formatUrlFile(avatarItem.getAvatorFile());
			this.mImageLoader.displayImage(_imguri, holder.icon,PetApplication.getInstance().getOptions());
		}else {
			String _imguri = UrlFormatUtil.formatUrlDrawable(R.drawable.morentoux);
			this.mImageLoader.displayImage(_imguri,holder.icon,PetApplication.getInstance().getOptions());
		}
		return mVm;
	}
	

	/**
	 * Holds the three child views found when the row is first inflated.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView _name;
		TextView _status;
	}

}
