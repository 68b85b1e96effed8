/*
 * Lists chat sessions as rows holding a name, the last-message time, a last-message preview and an
 * avatar. The caller supplies the session items to the ArrayAdapter and an avatar map through
 * putAllAvator, which replaces the whole map. Avatars are looked up by the parsed form of each
 * session's name. File messages are summarised as a bracketed type label, and plain text is shown
 * as it is.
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
import com.pet.client.entity.SessionItem;
import com.pet.client.util.DateTimeFormatter;
import com.x.clinet.R;
import com.quarafen.core.listener.AvatarItem;
import com.quarafen.core.util.MessageUtil;
import com.quarafen.core.util.StringHelper;
import com.quarafen.core.util.StringUtils2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class SessionAdapter extends ArrayAdapter<SessionItem> {
	LayoutInflater in = null;
	boolean isTuijian = false;
	private Map<String, AvatarItem> avatormaps = new HashMap<String, AvatarItem>();
	ImageLoader mImageLoader;

	public SessionAdapter(Context context, List<SessionItem> objects) {
		super(context, 0, objects);
		in = LayoutInflater.from(context);
		mImageLoader = PetApplication.getInstance().getImageLoader();
	}
	
	public void putAllAvator(Map<String, AvatarItem> maps) {
		avatormaps.clear();
		avatormaps.putAll(maps);
	}
	
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View mVm, ViewGroup parent) {
		ViewHolder holder;
		if (mVm == null) {
			holder = new ViewHolder();
			mVm = in.inflate(R.layout.item_session, null);
			holder.icon = (ImageView) mVm.findViewById(R.id.icon_contact);
			holder._name = (TextView) mVm.findViewById(R.id.name_contact);
			holder._status = (TextView) mVm.findViewById(R.id.status_contact);
			holder._msg = (TextView) mVm.findViewById(R.id.tv_message);
			mVm.setTag(holder);
		} else {
			holder = (ViewHolder) mVm.getTag();
		}
		SessionItem _item = getItem(position);
		AvatarItem avatar = avatormaps.get(StringUtils2.parseName(_item.getName()));
		holder._name.setText(_item.getName());
		// A time that fails to format is only logged, which leaves the status text from whichever
		// row last used this view.
		try {
			holder._status.setText(DateTimeFormatter.msgHistoryTime(_item.getTime()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		String _body = _item.getBody();
		// Bodies that StringHelper.isText rejects show an empty preview, which clears any text
		// left by a recycled row.
		if (StringHelper.isText(_body))  {
			// File messages are checked as image, then audio, then video; a file of any other kind
			// shows its raw body.
			if (MessageUtil.isFileMessage(_body)) {
				if (MessageUtil.isFileImage(_body)) {
					holder._msg.setText("[图片]");
				} else if (MessageUtil.isFileAudio(_body)) {
					holder._msg.setText("[声音]");
				} else if (MessageUtil.isFileVideo(_body)) {
					holder._msg.setText("[视频]");
				} else {
					holder._msg.setText(_item.getBody());
				}
			} else
				holder._msg.setText(_item.getBody());
		} else
			holder._msg.setText("");
		// The default avatar is set first, so a recycled row never shows another session's
		// picture; the else branch sets it again.
		holder.icon.setImageResource(R.drawable.morentoux);
		if(AvatarItem.hasAvatar(avatar)){
			String _imguri = UrlFormatUtil.formatUrlFile(avatar.getAvatorFile());
			this.mImageLoader.displayImage(_imguri, holder.icon,PetApplication.getInstance().getOptions());
		}else {
			holder.icon.setImageResource(R.drawable.morentoux);
		}
		return mVm;
	}

	/**
	 * Caches the four child views, so findViewById runs only when a row is first inflated.
	 */
	static class ViewHolder {
		TextView _msg;
		ImageView icon;
		TextView _name;
		TextView _status;
	}

}
