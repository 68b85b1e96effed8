/*
 * Lists chat rooms as rows that show the room name, reduced by StringUtils2.parseName, above the
 * room description. Rows are reused when a recycled view is offered, but the child views are
 * looked up again on every bind.
 */
package com.pet.client.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.x.clinet.R;
import com.quarafen.core.listener.AvatarItem;
import com.quarafen.core.util.StringUtils2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.muc.RoomInfo;

@SuppressLint("InflateParams")
public class MucInfoAdapter extends ArrayAdapter<RoomInfo> {
	LayoutInflater in = null;
	/**
	 * putAllAvator clears the map before copying, so each call replaces the whole set of entries
	 * instead of merging into it.
	 */
	private Map<String, AvatarItem> avatormaps = new HashMap<String, AvatarItem>();

	public MucInfoAdapter(Context context, List<RoomInfo> objects) {
		super(context, 0, objects);
		in = LayoutInflater.from(context);
	}

	public void putAllAvator(Map<String, AvatarItem> maps) {
		avatormaps.clear();
		avatormaps.putAll(maps);
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View mVm, ViewGroup parent) {

		
		if (mVm == null) {
			mVm = in.inflate(R.layout.item_mucinfo, null);
			
		} 
		RoomInfo _item = this.getItem(position);

		TextView _name = (TextView) mVm.findViewById(R.id.name_contact);
		TextView _status = (TextView) mVm.findViewById(R.id.status_contact);
		
		_name.setText(StringUtils2.parseName(_item.getRoom()));
		_status.setText(_item.getDescription());
		return mVm;
	}

}
