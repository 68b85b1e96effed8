/*
 * Renders a mixed list in which each entry is either a chat session row or a recommended-user row,
 * with the layout chosen by the entry's type (0 or 1). Session rows take their display name and
 * avatar from the map filled by putAllAvator. When that map has no avatar, they fall back to a
 * vCard stored on disk for the same bare user name. Recommended-user rows use data carried by the
 * FindingItem itself. All images go through the shared ImageLoader, with the default head drawable
 * shown first.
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
import com.pet.client.entity.SessionItem;
import com.pet.client.net.bean.FindingItem;
import com.pet.client.net.bean.MySessionItem;
import com.pet.client.util.ChatFaceExpressionUtil;
import com.pet.client.util.DateTimeFormatter;
import com.x.clinet.R;
import com.quarafen.core.listener.AvatarItem;
import com.quarafen.core.util.MessageUtil;
import com.quarafen.core.util.StringHelper;
import com.quarafen.core.util.StringUtils2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class MySessionAdapter extends ArrayAdapter<MySessionItem> {

	LayoutInflater in = null;
	ImageLoader mImageLoader;
	/**
	 * Keyed by the bare user name returned by StringUtils2.parseName, so lookups in getView must
	 * parse the session name the same way before reading.
	 */
	private Map<String, AvatarItem> avatormaps = new HashMap<String, AvatarItem>();

	public MySessionAdapter(Context context, List<MySessionItem> items) {
		super(context, 0, items);
		in = LayoutInflater.from(context);
		mImageLoader = PetApplication.getInstance().getImageLoader();
	}

	/**
	 * Replaces the map wholesale instead of merging, so users missing from the new map lose their
	 * nickname and avatar. The list only shows the change when the caller triggers a redraw.
	 */
	public void putAllAvator(Map<String, AvatarItem> maps) {
		avatormaps.clear();
		avatormaps.putAll(maps);
	}

	@Override
	public View getView(int position, View mVm, ViewGroup parent) {

		MySessionItem mySessionItem = getItem(position);

		// Type 0 is a chat session row; type 1 further down is a recommended-user row.
		if (mySessionItem.getType() == 0) {

			// A fresh row is inflated on every call and the passed-in view is not reused, so
			// nothing from an earlier bind carries over.
			mVm = in.inflate(R.layout.item_session, null);
			SessionItem _item = mySessionItem.getSessionItem();
			AvatarItem avatar = avatormaps.get(StringUtils2.parseName(_item
					.getName()));

			ImageView icon = (ImageView) mVm.findViewById(R.id.icon_contact);
			TextView _name = (TextView) mVm.findViewById(R.id.name_contact);
			TextView _status = (TextView) mVm.findViewById(R.id.status_contact);
			TextView _msg = (TextView) mVm.findViewById(R.id.tv_message);

			TextView unread_msg_number = (TextView) mVm
					.findViewById(R.id.unread_msg_number);

			int count = mySessionItem.getUnReadMessageCount();

			// The badge is hidden for zero or negative counts and capped for large ones: 5 shows
			// "5", 99 shows "99", and 150 shows "99+".
			if (count <= 0) {
				unread_msg_number.setVisibility(View.INVISIBLE);
			} else if (count <= 99) {
				unread_msg_number.setVisibility(View.VISIBLE);
				unread_msg_number.setText(String.valueOf(count));
			} else {
				unread_msg_number.setVisibility(View.VISIBLE);
				unread_msg_number.setText("99+");
			}

			// Uses the nickname only when it is non-null and non-empty; otherwise it shows the raw
			// session name as stored.
			if (avatar != null && avatar.getNickName() != null
					&& !avatar.getNickName().equals("")) {
				_name.setText(avatar.getNickName());
			} else {
				_name.setText(_item.getName());
			}

			// If the time cannot be formatted, the exception is printed and the status view keeps
			// whatever text the layout gave it.
			try {
				_status.setText(DateTimeFormatter.msgHistoryTime(_item.getTime()));
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			String _body = _item.getBody();
			if (StringHelper.isText(_body)) {
				// File messages are shown as a bracketed label for image, audio or video. A file
				// of any other kind shows its raw body text.
				if (MessageUtil.isFileMessage(_body)) {

					if (MessageUtil.isFileImage(_body)) {
						_msg.setText("[图片]");
					} else if (MessageUtil.isFileAudio(_body)) {
						_msg.setText("[声音]");
					} else if (MessageUtil.isFileVideo(_body)) {
						_msg.setText("[视频]");
					} else {
						_msg.setText(_body);
					}

				} else {
					// Plain text bodies are passed through the face-expression converter, so
					// emoticon codes render as images.
					_msg.setText(ChatFaceExpressionUtil.updataFaceImg(_body));

				}
			} else {
				_msg.setText("");
			}

			// The default head is set before any load, so it stays visible when no avatar source
			// exists or the download fails.
			icon.setImageResource(R.drawable.morentoux);
			
			// First choice is the locally cached avatar file from the map, formatted as a file
			// URL.
			if (AvatarItem.hasAvatar(avatar)) {
				String _imguri = UrlFormatUtil.formatUrlFile(avatar
						.getAvatorFile());

				mImageLoader
						.displayImage(_imguri, icon, PetApplication.getInstance().getOptions());

			}else{
				// Second choice is the avatar_url field of a vCard loaded from disk for the bare
				// name. It is formatted as a thumbnail URL and loaded only if formatting returns
				// non-null.
				VCard mVCard = PetApplication.getXClient().getVCardHttpManager().loadFromFile(StringUtils2.parseName(_item.getName()));
				if (mVCard!=null && mVCard.getField("avatar_url") != null) {

					String avatar_url =UrlFormatUtil.formatUrlThumb(mVCard
							.getField("avatar_url"));

					if (avatar_url != null) {
						mImageLoader.displayImage(avatar_url, icon, PetApplication.getInstance().getOptions());
					}
				}else{
					icon.setImageResource(R.drawable.morentoux);
				}
				
			}

		} else if (mySessionItem.getType() == 1) {

			// Recommended-user row: avatar, nickname, sex icon, a joined list of pet kinds, and
			// distance.
			mVm = in.inflate(R.layout.item_findings, null);

			ImageView tj_icon =  (ImageView) mVm.findViewById(R.id.icon_iv);
			ImageView tj_uijian =  (ImageView) mVm.findViewById(R.id.tuijian_iv);
			ImageView tj_sex =  (ImageView) mVm.findViewById(R.id.sex_iv);
			
			TextView tj_name =  (TextView) mVm.findViewById(R.id.name_tv);
			TextView tj_distance =  (TextView) mVm.findViewById(R.id.distance_tv);
			TextView tj_sort =  (TextView) mVm.findViewById(R.id.sort_tv);
			FindingItem _item = mySessionItem.getFindingItem();
			
			tj_icon.setImageResource(R.drawable.morentoux);
			
			// A non-empty icon name is appended to a fixed server avatar path. An empty or null
			// name loads the default drawable through the loader instead.
			if (_item.getIcon() != null && !_item.getIcon().equals("")) {
				String _imguri = UrlFormatUtil.formatUrlThumb("http://www.app.example:81/petsource/avatar/"+_item.getIcon());

				mImageLoader
						.displayImage(_imguri, tj_icon, PetApplication.getInstance().getOptions());
			} else {
				String _imguri = UrlFormatUtil.formatUrlDrawable(R.drawable.morentoux);

				mImageLoader
						.displayImage(_imguri, tj_icon, PetApplication.getInstance().getOptions());
			}
			
			tj_name.setText(_item.getNickname());
			
			tj_uijian.setVisibility(View.VISIBLE);
			// Only the string "0" selects the female icon; null and every other value show the
			// male icon.
			if (_item.getSexuality() != null
					&& _item.getSexuality().equals("0")) {
				tj_sex.setImageResource(R.drawable.icon_women);
			}else{
				tj_sex.setImageResource(R.drawable.icon_men);
			}
			// Each pet entry is followed by "、", and the trailing separator is then handed to
			// removeLastSeparator. For example, two entries build "A、B、" before stripping.
			StringBuilder sb=new StringBuilder();
			if(_item.getPetinfo() !=null ){
			for(int i=0;i<_item.getPetinfo().size();i++){
				sb.append(_item.getPetinfo().get(i));
				sb.append("、");
			}
			}
			 String sort = com.pet.client.util.StringHelper.removeLastSeparator(sb.toString(), "、");
			tj_sort.setText(sort);
			// An empty joined result hides the label entirely, so the row leaves no blank gap.
			if(sort.equals("")){
				tj_sort.setVisibility(View.GONE);
			}else{
				tj_sort.setVisibility(View.VISIBLE);
			}
			
			tj_distance.setText(_item.getDistance());
		}

		return mVm;

	}

}
