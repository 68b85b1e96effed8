/*
 * Shows the members of a multi-user chat room as rows of avatar and name, with each name parsed
 * from the member's JID. Avatars are looked up by that same parsed name in a map the caller
 * supplies through putAllAvator. The placeholder drawable is used when a member has no entry or no
 * avatar file.
 */
package com.pet.client.ui.adapter;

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
import com.quarafen.core.util.StringUtils2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.muc.Affiliate;

public class GroupMemberAdapter extends ArrayAdapter<Affiliate> {
	
	LayoutInflater inflater = null;
	private Map<String,AvatarItem> avatormaps = new HashMap<String,AvatarItem>();
	ImageLoader mImageLoader;

	public GroupMemberAdapter(Context context, List<Affiliate> objects) {
		super(context, 0, objects);
		inflater = LayoutInflater.from(context);
		mImageLoader = PetApplication.getInstance().getImageLoader();
	}

	/**
	 * Clears and then copies, so members missing from the new map fall back to the placeholder on
	 * the next redraw; the caller must still notify the list.
	 */
	public void putAllAvator(Map<String,AvatarItem> maps){
		avatormaps.clear();
		avatormaps.putAll(maps);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Affiliate _item = getItem(position);

		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			
			// Inflating with the parent and false applies the parent's layout params without
			// attaching the row, which the ListView does itself.
			convertView = inflater.inflate(R.layout.item_group_member, parent, false);
			viewHolder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_userhead);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_username);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// For a null item the row is returned as it came, so a recycled row keeps whatever it
		// showed before.
		if (_item != null) {
			viewHolder.tv_name.setText(StringUtils2.parseName(_item.getJid()));
			AvatarItem avatar = avatormaps.get(StringUtils2.parseName(_item.getJid()));
			String _imguri = null;
			ImageView _iv = viewHolder.iv_icon;
			// Reset to the placeholder before loading, so a recycled row does not keep showing
			// another member's avatar while the new one loads.
			viewHolder.iv_icon.setImageResource(R.drawable.morentoux);
			if (avatar != null) {
				if (AvatarItem.hasAvatar(avatar)) {
					_imguri = UrlFormatUtil.formatUrlFile(avatar.getAvatorFile());
					mImageLoader.displayImage(_imguri,_iv,PetApplication.getInstance().getOptions());
				}else {
					_imguri = UrlFormatUtil.formatUrlDrawable(R.drawable.morentoux);
					mImageLoader.displayImage(_imguri,_iv,PetApplication.getInstance().getOptions());
				}
			}else {
				_imguri = UrlFormatUtil.formatUrlDrawable(R.drawable.morentoux);
				mImageLoader.displayImage(_imguri,_iv,PetApplication.getInstance().getOptions());
			}
		}

		return convertView;
	}

	public class ViewHolder {
		ImageView iv_icon;
		TextView tv_name;
	}
}
