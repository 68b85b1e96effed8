/*
 * Renders a chat history of XMPP messages, drawing the user's own messages with the right-hand
 * layout and everyone else's with the left. The sender test compares the parsed sender name with
 * the account name read once in the constructor. getItemViewType and getView apply the same test,
 * so a recycled row always has the matching layout. Avatars come from a map the caller fills
 * through putAllAvator, and messages without an entry fall back to the placeholder image.
 */
package com.pet.client.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.bitmap.UrlFormatUtil;
import com.pet.client.util.ChatFaceExpressionUtil;
import com.pet.client.util.DateTimeFormatter;
import com.pet.client.util.StringHelper;
import com.x.clinet.R;
import com.quarafen.core.listener.AvatarItem;
import com.quarafen.core.util.StringUtils2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;

@SuppressLint("InflateParams")
public class ChatMsgViewAdapter extends BaseAdapter {
	
	String TAG = ChatMsgViewAdapter.class.getSimpleName();
	
	static class ViewHolder {
		public ImageView icon;
		public TextView tvSendTime;
		public TextView tvUserName;
		public TextView tvContent;
		public boolean isComMsg = true;
	}

	private List<Message> coll; 
	private Context mContext;

	private LayoutInflater mInflater;

	public ChatMsgViewAdapter(Context context, List<Message> coll) {
		this.coll = coll;
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		userName = StringUtils2.parseName(PetApplication.getXClient().getAccount().getUsername());
		mImageLoader = PetApplication.getInstance().getImageLoader();
	}
	
	/**
	 * Keyed by parsed user name; putAllAvator replaces the whole contents rather than merging, and
	 * the list only shows the change after the caller notifies it.
	 */
	private Map<String,AvatarItem> avatormaps = new HashMap<String,AvatarItem>();
	
	public void putAllAvator(Map<String,AvatarItem> maps){
		avatormaps.clear();
		avatormaps.putAll(maps);
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public Object getItem(int position) {
		return coll.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// Own and received messages use different layouts, so recycled views must match the type
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Returned values must stay in 0..1 to fit getViewTypeCount, and ListView then hands getView
	 * only recycled views of the same type.
	 */
	@Override
	public int getItemViewType(int position) {
		String name = StringUtils2.parseName(coll.get(position).getFrom());
		if (StringHelper.isText(name) && name.equals(userName)) {
			return IMsgViewType.IMVT_TO_MSG;
		}
		return IMsgViewType.IMVT_COM_MSG;
	}
	
	final String userName;
	
	ImageLoader mImageLoader;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message entity = coll.get(position);
		ViewHolder viewHolder = null;
		
		String name = StringUtils2.parseName(entity.getFrom());
		// The layout is chosen only when a row is inflated, because a recycled view always comes
		// from the same view type as this position.
		if (convertView == null) {
			if (StringHelper.isText(name) && name.equals(userName)) {
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
			}else {
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left,null);
			}

			viewHolder = new ViewHolder();
			viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_userhead);
			convertView.setTag(viewHolder);
			
		} else {

			viewHolder = (ViewHolder) convertView.getTag();
		}

		AvatarItem avatar = null;
		if (StringHelper.isText(name) && name.equals(userName)) {
			viewHolder.tvUserName.setText(name);
			avatar = avatormaps.get(StringUtils2.parseName(name));
		} else {
			viewHolder.tvUserName.setText(name);
			avatar = avatormaps.get(name);
		}
		String _imguri = null;
		ImageView _iv = viewHolder.icon;
		// The placeholder is set first so a recycled row does not show the previous sender's
		// avatar while the loader works.
		viewHolder.icon.setImageResource(R.drawable.morentoux);
		// A missing map entry and an entry with no avatar file both load the placeholder drawable
		// through the loader.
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
		
		String _body = entity.getBody();
		// The plain body is set first, so the text still shows if building the face-expression
		// spans throws one of the caught exceptions.
		viewHolder.tvContent.setText(_body);
		viewHolder.tvSendTime.setText(DateTimeFormatter.messageTime(entity, null));
		// Matches codes f000 through f099 and f100 through f107, and is passed to
		// getExpressionString as the pattern for face codes in the body.
		String faceImg = "f0[0-9]{2}|f10[0-7]";
		SpannableString spannableString;
		try {
			spannableString = ChatFaceExpressionUtil.getExpressionString(this.mContext, _body, faceImg);
			viewHolder.tvContent.setText(spannableString);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * These values match the getItemViewType results: 0 for received messages and 1 for the user's
	 * own.
	 */
	public interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}

}
