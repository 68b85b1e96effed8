/*
 * Shows friend-request notices in reusable rows and lets the user accept a request from the row's
 * agree button. Tapping agree runs three steps in order. First it accepts and subscribes back over
 * presence, records a confirmation notice and drops the pending request from the subscribe cache.
 * Then it saves the sender to the roster and notifies table listeners. Finally it opens the chat
 * screen and finishes the host activity. setActivity must therefore be called before any row can
 * be tapped. Avatar and nickname data come from the map set by putAllAvator.
 */
package com.pet.client.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.bitmap.UrlFormatUtil;
import com.pet.client.data.NoticeTable;
import com.pet.client.data.NoticeTable.NoticeItem;
import com.pet.client.data.RosterTable;
import com.pet.client.entity.RosterItem;
import com.pet.client.ui.ChatActivity;
import com.pet.client.util.DateTimeFormatter;
import com.pet.client.util.NotificationUitl;
import com.x.clinet.R;
import com.quarafen.core.XClient;
import com.quarafen.core.listener.AvatarItem;
import com.quarafen.core.presence.SubscribeCache;
import com.quarafen.core.roster.ContactsManager;
import com.quarafen.core.util.MessageUtil;
import com.quarafen.core.util.StringHelper;
import com.quarafen.core.util.StringUtils2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;

@SuppressLint("InflateParams")
public class NoticeAdapter extends ArrayAdapter<NoticeItem> {
	
	LayoutInflater in = null;
	ImageLoader mImageLoader;
	private Map<String, AvatarItem> avatormaps = new HashMap<String, AvatarItem>();
	Context mContext;
	/**
	 * Needed only by goChat, which calls finish() on it; if setActivity was never called, an
	 * accepted request fails at that point.
	 */
	Activity mActivity;
	ContactsManager mContactsManager;
	XClient mXClient ;

	public NoticeAdapter(Context context, List<NoticeItem> item) {
		super(context, 0, item);
		mContext = context;
		in = LayoutInflater.from(context);
		mImageLoader = PetApplication.getInstance().getImageLoader();
		mXClient = PetApplication.getInstance().getXClient();
		mContactsManager = mXClient.getRosterManager();

	}
	public void setActivity(Activity activity){
		mActivity = activity;
	}
	
	/**
	 * Adds the server's service name to bare user names, for example "1001" becomes "1001@" plus
	 * the service name. Names that already contain "@" are returned unchanged, as are empty or
	 * null names and any name when there is no client.
	 */
	private String getServiceName(String user) {

		if (StringHelper.isText(user) && user.indexOf("@") <= -1
				&& mXClient != null) {

			user = user + "@" + mXClient.getServiceName();
		}

		return user;
	}

	public void putAllAvator(Map<String, AvatarItem> maps) {
		avatormaps.clear();
		avatormaps.putAll(maps);
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View mVm, ViewGroup parent) {

		ViewHolder viewHolder;

		// Reuses the recycled row and its cached child views when one is passed in. Every field is
		// therefore reassigned below so no values leak from the previous position.
		if (mVm == null) {

			viewHolder = new ViewHolder();
			mVm = in.inflate(R.layout.item_notice, null);
			viewHolder.icon = (ImageView) mVm.findViewById(R.id.icon_contact);
			viewHolder._name = (TextView) mVm.findViewById(R.id.name_contact);
			viewHolder._status = (TextView) mVm.findViewById(R.id.status_contact);
			viewHolder._msg = (TextView) mVm.findViewById(R.id.tv_message);
			viewHolder._agree = (Button) mVm.findViewById(R.id.btn_agree);
			mVm.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) mVm.getTag();
		}

		final NoticeItem _item = getItem(position);
		final AvatarItem avatar = avatormaps.get(StringUtils2.parseName(_item.getName()));

		if (avatar != null && avatar.getNickName() != null
				&& !avatar.getNickName().equals("")) {
			// The nickname also goes through parseName, so a nickname containing "@" is cut down
			// the same way a JID would be.
			viewHolder._name.setText(StringUtils2.parseName(avatar.getNickName()));
		} else {
			viewHolder._name.setText(StringUtils2.parseName(_item.getName()));
		}

		try {
			viewHolder._status.setText(DateTimeFormatter.msgHistoryTime(_item.getTime()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		String _body = _item.getBody();
		if (StringHelper.isText(_body)) {
			if (MessageUtil.isFileMessage(_body)) {

				if (MessageUtil.isFileImage(_body)) {
					viewHolder._msg.setText("[图片]");
				} else if (MessageUtil.isFileAudio(_body)) {
					viewHolder._msg.setText("[声音]");
				} else if (MessageUtil.isFileVideo(_body)) {
					viewHolder._msg.setText("[视频]");
				} else {
					viewHolder._msg.setText(_item.getBody());
				}

			} else {

				viewHolder._msg.setText(_item.getBody());
			}
		} else {
			viewHolder._msg.setText("");
		}

		viewHolder.icon.setImageResource(R.drawable.morentoux);
		if (AvatarItem.hasAvatar(avatar)) {

			String _imguri = UrlFormatUtil.formatUrlFile(avatar.getAvatorFile());

			mImageLoader
					.displayImage(_imguri, viewHolder.icon, PetApplication.getInstance().getOptions());

		}else{
			
			viewHolder.icon.setImageResource(R.drawable.morentoux);
		}

		// Visitors never see the button. For logged-in users, three cases apply in order. A sender
		// already in the roster shows the added text. A pending request from the sender
		// (isSubscribeFrom on the full JID) shows the button. Anything else shows the waiting text
		// with no button.
		if(PetApplication.getInstance().isTourist()){
			viewHolder._agree.setVisibility(View.GONE);
		}else{
		
			if (RosterTable.getInstance().hasRoster(_item.getName())) {
				viewHolder._msg.setText("已添加为宠友");
				viewHolder._agree.setVisibility(View.GONE);
			} else if (mContactsManager.isSubscribeFrom(getServiceName(_item
					.getName()))) {
	
				viewHolder._agree.setVisibility(View.VISIBLE);
	
			} else {
	
				viewHolder._agree.setVisibility(View.GONE);
				viewHolder._msg.setText("等待验证");
	
			}
		
		}

		// The listener is set again on every bind because the holder is reused; it captures this
		// position's item and avatar through final locals.
		final ViewHolder holder1 = viewHolder;
		viewHolder._agree.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				holder1._msg.setText("已添加为宠友");
				holder1._agree.setVisibility(View.GONE);
				onAgree(getServiceName(_item.getName()));
				addFriend(_item,avatar);
				goChat(_item.getName());

			}

		});

		return mVm;

	}
	
	/**
	 * Sends "subscribed" to accept the sender's request, then "subscribe" to ask for the reverse
	 * subscription, so that both directions are requested.
	 */
	void onAgree(String user) {

		mXClient.getPresenceManager().sendSubscribed(user);

		mXClient.getPresenceManager().sendSubscribe(user);

		StringBuffer body = new StringBuffer();
		body.append("已加为宠友,现在可以开始聊天了.");

		Message msg = new Message();
		msg.setTo(user);
		msg.setFrom(mXClient.getJID());
		msg.setBody(body.toString());

		NoticeTable table = NoticeTable.getInstance();

		// Records the acceptance text as a notice for the current account, with the flag value 1,
		// so the notice list shows it.
		table.saveMessage(mXClient.getAccount().getUsername(),
				user, msg, 1);

		// Removes the sender from the pending-subscribe cache, so the request is not offered
		// again.
		SubscribeCache _SubscribeCache = PetApplication.getXClient().getSubscribeCache();
		_SubscribeCache.delSubscribeJabberId(user);

	}
	
	/**
	 * Saves the sender under the full JID. With a null avatar, only the name is set, leaving
	 * nickname, header letter and head image empty.
	 */
	private void addFriend(NoticeItem _item,AvatarItem avatar){
		
		RosterItem item = new RosterItem();
		item.setName(getServiceName(_item.getName()));
		// the avatar may not be loaded yet for this contact
		if (avatar != null) {
			item.setNickName(avatar.getNickName());
			item.setUpHeader(com.pet.client.util.StringHelper.getUpHeader(avatar.getNickName()));
			item.setUserHead(avatar.getAvatorFile());
		}

		RosterTable.getInstance().saveRosterMessage(
				mXClient.getAccount().getUsername(),
				item.getName(), item);

		// Lets listeners of the roster table refresh, so other screens pick up the new contact.
		RosterTable.getInstance().notifyOnTableListeners();

	}
	
	/**
	 * The bare user name is parsed as an Integer to pick which notifications to clear. A
	 * non-numeric name throws NumberFormatException before the chat opens.
	 */
	private void goChat(String user) {

		NotificationUitl.clearAllNotification(mContext,Integer.valueOf(StringUtils2.parseName(user)));

		Intent mIm = new Intent(mContext, ChatActivity.class);
		mIm.putExtra("user", user);
		mContext.startActivity(mIm);
		
		// Closes the notice screen, so going back from the chat does not return to it.
		mActivity.finish();

	}

	static class ViewHolder {
		ImageView icon;
		TextView _name;
		TextView _status;
		TextView _msg;
		Button _agree;
	}

}
