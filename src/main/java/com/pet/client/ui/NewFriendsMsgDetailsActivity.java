/*
 * Shows one user's profile, opened with that user's JID and request text as extras, and lets the
 * viewer chat, re-send a friend request or accept one. onCreate loads the user's VCard from a
 * file. setData fills the views from it; if no card was loaded, it asks for the card online, and
 * the callback returns through mHandler as GET_USER_DATA to run setData again. A background JSON
 * request fetches the user's photos, and its success or failure also goes through mHandler. The
 * label that setData puts on btn_send_msg decides what onClick does.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.data.NoticeTable;
import com.pet.client.data.RosterTable;
import com.pet.client.entity.RosterItem;
import com.pet.client.net.HttpConfig;
import com.pet.client.net.JSONAsClient;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.JsonResultListener;
import com.pet.client.net.Md5;
import com.pet.client.net.State;
import com.pet.client.net.protocol.UserPhotoProtocol;
import com.pet.client.photo.PhotoManager;
import com.pet.client.ui.adapter.UserPhotoGridAdapter;
import com.pet.client.util.NetworkHelper;
import com.pet.client.util.StringHelper;
import com.pet.client.util.ToastHelper;
import com.pet.xmpp.plugin.result.PhotoItem;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.XClient;
import com.quarafen.core.account.Account;
import com.quarafen.core.listener.AvatarItem;
import com.quarafen.core.presence.PresenceManager;
import com.quarafen.core.presence.SubscribeCache;
import com.quarafen.core.roster.ContactsManager;
import com.quarafen.core.util.StringUtils2;
import com.quarafen.core.vcard.VCardCallBack;
import com.quarafen.core.vcard.VCardHttpManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * 用户详情
 *
 */
@SuppressLint({"HandlerLeak", "InflateParams" })
public class NewFriendsMsgDetailsActivity extends BaseActivity implements
		View.OnClickListener, JsonResultListener, AdapterView.OnItemClickListener,
		VCardCallBack {
	// Message codes for mHandler; SUCC, FAIL and GET_USER_DATA must stay distinct because a single
	// switch handles all three.
	private static final int GET_USER_DATA = 102;
	private String user;// 用户JID
	private static final int SUCC = 0;
	private static final int FAIL = 1;
	private ImageView iv_icon, iv_sex;
	private TextView tv_signature, tv_name, tv_id, tv_from_name,
			tv_from_content;
	private LinearLayout ll_photo, ll_msg;
	private GridView gridView;
	private Button btn_send_msg;
	private UserPhotoGridAdapter mAdapter; // 相册适配器
	private String msg;

	XClient mClient;
	// Photos shown in the grid; the same list is cast to Serializable and passed whole to
	// PhotoActivity.
	private List<PhotoItem> mLm = new ArrayList<PhotoItem>();
	String mAccount;
	PresenceManager mPresenceManager;
	ContactsManager mContactsManager;
	VCardHttpManager mVCardManager;
	PhotoManager photoManger;
	ImageLoader mImageLoader;

	// Null until a card is loaded from file in onCreate or delivered by the online callback;
	// setData and the avatar click both check it.
	VCard mVCard;

	@Override
	protected void onResume() {
		super.onResume();
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristNewFriendsMsgDetailsActivity");
		} else {
			MobclickAgent.onPageStart("NewFriendsMsgDetailsActivity");
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristNewFriendsMsgDetailsActivity");
		} else {
			MobclickAgent.onPageEnd("NewFriendsMsgDetailsActivity");
		}
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_new_friends_msg_details);
		mAccount = getAccountName();
		mClient = getXClient();
		mPresenceManager = mClient.getPresenceManager();
		photoManger = PhotoManager.getInstance();
		user = getIntent().getStringExtra("user");
		msg = getIntent().getStringExtra("msg");
		mImageLoader = PetApplication.getInstance().getImageLoader();
		mVCardManager = mClient.getVCardHttpManager();
		mContactsManager = mClient.getRosterManager();
		// A null result sends setData down the online lookup path.
		mVCard = mVCardManager.loadFromFile(user);
		// setupRootLayout relies on user, msg and the managers assigned above.
		setupRootLayout();
	}

	private void setupRootLayout() {
		setupActionBar();
		setupView();
		setData();
		startHttpAsUserPhoto();
	}

	private void startHttpAsUserPhoto() {

		if (!NetworkHelper.isNetworkAvailable(this)) {
			ToastHelper.showTextToast(this, "手机还没有联网哦");
		} else {
			UserPhotoProtocol userPhoto = new UserPhotoProtocol(10);// 此处是每次加载多少张照片
			Account _account = PetApplication.getXClient()
					.getAccount();
			// The request URL carries the signed-in account's username, the MD5 of its password
			// and the parsed name of the viewed user.
			String _url = HttpConfig.buildFriendPHotoListUrl(
					_account.getUsername(),
					Md5.encode(_account.getPassword()),
					StringUtils2.parseName(user));
			userPhoto.setUrl(_url);
			JSONAsClient client = new JSONAsClient(userPhoto, this);
			client.setRquestMethod((byte) 1);
			client.setResultListener(this);
			// Runs off the UI thread; results arrive at onResultSucc or onResultFail, which hand
			// them to mHandler.
			PetApplication.getInstance().runInBackground(client);
		}
	}

	private void setData() {
		if (mVCard != null) {
			tv_name.setText(mVCard.getNickName());
			tv_id.setText("宠信号：" + StringUtils2.parseName(user));
			mImageLoader.displayImage(
					mVCard.getField("avatar_url"),
					iv_icon, PetApplication.getInstance().getOptions());
			if (mVCard.getField("sign") != null) {
				tv_signature.setText(mVCard.getField("sign"));
			}

			// A sex field of "0" shows the women icon, any other non-null value shows the men
			// icon, and null leaves the layout's default.
			if (mVCard.getField("sex") != null) {
				if (mVCard.getField("sex").equals(
						"0")) {
					iv_sex.setImageResource(R.drawable.icon_women);
				} else {
					iv_sex.setImageResource(R.drawable.icon_men);
				}
			}
		
			// Tourists get neither the request text area nor the action button.
			if (PetApplication.getInstance().isTourist()) {
				ll_msg.setVisibility(View.GONE);
				btn_send_msg.setVisibility(View.GONE);
			} else {
				// A user already in the local roster table gets a plain chat button and no request
				// text.
				if (RosterTable.getInstance().hasRoster(
						StringUtils2.parseName(user))) {
					ll_msg.setVisibility(View.GONE);
					btn_send_msg.setVisibility(View.VISIBLE);
					btn_send_msg.setText("发消息");
				} else {
					// 不是好友显示验证信息
					tv_from_name.setText(tv_name.getText().toString());

					btn_send_msg.setVisibility(View.VISIBLE);

					tv_from_content.setText(msg);
					// Checked in order: an incoming request gives the accept label, an outgoing
					// one gives the apply-again label, and roster membership gives the chat label;
					// if none holds, the button keeps its layout text.
					if (mContactsManager
							.isSubscribeFrom(getServiceName(user))) {
						btn_send_msg.setText("通过验证");
					} else if (mContactsManager.isSubscribeTo(getServiceName(user))) {
						btn_send_msg.setText("再次申请");
					} else if (mContactsManager
							.isRoster(getServiceName(user))) {
						btn_send_msg.setText("发消息");
					}
					
				}
			}

		} else{
			// With no cached card only the online request is made; the views are filled once
			// onResultVCard passes a card through mHandler.
			mVCardManager.loadOnlineVCardRawAsyn(getServiceName(user),
					this);
		}

	}

	private void setupView() {
		iv_icon = (ImageView) findViewById(R.id.iv_icon);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_id = (TextView) findViewById(R.id.tv_id);
		iv_sex = (ImageView) findViewById(R.id.iv_sex);
		tv_signature = (TextView) findViewById(R.id.tv_signature);
		ll_photo = (LinearLayout) findViewById(R.id.ll_photo);
		gridView = (GridView) findViewById(R.id.gridView);
		btn_send_msg = (Button) findViewById(R.id.btn_send_msg);
		ll_msg = (LinearLayout) findViewById(R.id.ll_msg);
		tv_from_name = (TextView) findViewById(R.id.tv_from_name);
		tv_from_content = (TextView) findViewById(R.id.tv_from_content);
		iv_icon.setOnClickListener(this);
		btn_send_msg.setOnClickListener(this);
		// The adapter wraps mLm itself, so items added later appear after notifyDataSetChanged.
		mAdapter = new UserPhotoGridAdapter(this, mLm);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(this);
	}

	private void setupActionBar() {
		getActivityHelper().setActionBarTitle("详细资料");

		getActivityHelper().setupActionLeftButton(R.string.back, this);
	}

	// Sends subscribed and then subscribe so that both sides hold a subscription, stores a fixed
	// confirmation line as a notice, and removes the user from the pending-request cache.
	private void onAgree(String user) {
		mPresenceManager.sendSubscribed(user);
		mPresenceManager.sendSubscribe(user);
		StringBuffer body = new StringBuffer();
		body.append("已加为宠友,现在可以开始聊天了.");
		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
		msg.setTo(user);
		msg.setFrom(mClient.getJID());
		msg.setBody(body.toString());
		NoticeTable table = NoticeTable.getInstance();
		table.saveMessage(mAccount, user, msg, 1);
		SubscribeCache _SubscribeCache = PetApplication.getXClient().getSubscribeCache();
		_SubscribeCache.delSubscribeJabberId(user);
	}

	private void addFriend(String user) {
		 // Builds the local roster entry from the cached avatar item's nickname and avatar file,
		 // then notifies the roster table's listeners so their lists refresh.
		 AvatarItem avatarItem = mVCardManager.getAvatarItem(user);
		RosterItem item = new RosterItem();
		item.setName(user);
		item.setNickName(avatarItem.getNickName());
		item.setUpHeader(StringHelper.getUpHeader(avatarItem.getNickName()));
		item.setUserHead(avatarItem.getAvatorFile());
		RosterTable.getInstance().saveRosterMessage(mAccount, user, item);
		RosterTable.getInstance().notifyOnTableListeners();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_left:
			finish();
			break;
		case R.id.iv_icon:
			// The full-size avatar opens only when both the card and its avatar URL exist.
			if (mVCard != null) {
				if (mVCard.getField("avatar_url") != null) {
					Intent intent = new Intent(this, DisplayImageActivity.class);
					intent.putExtra("photoPath", mVCard.getField("avatar_url"));
					startActivity(intent);
				}
			}
			break;
		// ll_photo gets this listener only after photos arrive; this case opens the viewer at the
		// first photo.
		case R.id.ll_photo:
			Intent mIm = new Intent(this, PhotoActivity.class);
			mIm.putExtra("isFriends", false);
			mIm.putExtra("ID", 0);
			mIm.putExtra("photos", (Serializable) mLm);
			mIm.putExtra("addPath", true);
			this.startActivity(mIm);
			break;
		case R.id.btn_send_msg:
			// Every button action needs the network, so this check comes before the label is read.
			if (!NetworkHelper.isNetworkAvailable(this)) {
				ToastHelper.showTextToast(this, "手机还没有联网哦");
				return;
			}
			
			// The label picks the action; setData and the accept branch below set exactly these
			// strings, so the label texts and these comparisons must change together.
			if (btn_send_msg.getText().toString().equals("发消息")) {
				startActivity(new Intent(this, ChatActivity.class).putExtra(
						"user", user));
				finish();
			} else if (btn_send_msg.getText().toString().equals("再次申请")) {
				showVerifyDiaolg();
			} else if (btn_send_msg.getText().toString().equals("通过验证")) {
				// Accepting uses the service-name form of the JID for the presence, notice, cache
				// and roster updates.
				onAgree(getServiceName(user));
				addFriend(getServiceName(user));
				// The button is hidden after accepting, and its label becomes the chat text.
				btn_send_msg.setVisibility(View.GONE);
				btn_send_msg.setText("发消息");
			}
			
			

			break;
		}

	}



	/**
	 * 验证信息
	 */
	private void showVerifyDiaolg() {
		// Custom layout with no padding; the dialog closes only on cancel or after a request is
		// sent.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_verify, null);
		dialog.setView(view, 0, 0, 0, 0);

		final EditText et_content = (EditText) view
				.findViewById(R.id.et_content);
		final Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		final Button btn_cancel = (Button) view
				.findViewById(R.id.btn_cancel);

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = et_content.getText().toString();
				// When StringHelper.isText rejects the input, a prompt is shown and the dialog
				// stays open.
				if (!StringHelper.isText(content)) {
					showToast("请输入验证信息");
				} else {
					if (mPresenceManager != null) {

						showToast("宠友申请已发出");

						// Sends the request with the typed text as its message, then stores a
						// chat-type notice for this account that records the request and its text.
						mPresenceManager.sendSubscribe(getServiceName(user), content);
						NoticeTable table = NoticeTable.getInstance();
						org.jivesoftware.smack.packet.Message _msg = new org.jivesoftware.smack.packet.Message();
						_msg.setTo(getServiceName(user));
						_msg.setFrom(mClient.getJID());
						_msg.setBody("宠友申请已发出,等待验证:" + content);
						_msg.setType(org.jivesoftware.smack.packet.Message.Type.chat);
						table.saveMessage(mAccount, getServiceName(user), _msg, 1);
						dialog.dismiss();
					}
				}

			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onResultSucc(State state, JSONPacket jsonPacket) {
		// Only a non-empty photo list from a successful UserPhotoProtocol result is posted; any
		// other result posts nothing.
		if (state == State.SUCC && jsonPacket != null) {
			if (UserPhotoProtocol.class.isInstance(jsonPacket)) {
				UserPhotoProtocol _userPhoto = (UserPhotoProtocol) jsonPacket;
				List<PhotoItem> photoUrls = _userPhoto.getPhotoUrlList();
				if (photoUrls != null && photoUrls.size() > 0) {
					Message msg = mHandler.obtainMessage();
					msg.obj = photoUrls;
					msg.what = SUCC;
					mHandler.sendMessage(msg);
				}
			}
		}

	}

	@Override
	public void onResultFail(State state, Exception ex) {
		// The state and the exception are not used; any failure shows one toast on the main
		// thread.
		Message msg = mHandler.obtainMessage();
		msg.what = FAIL;
		mHandler.sendMessage(msg);

	}

	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCC:
				List<PhotoItem> photoUrls = (List<PhotoItem>) msg.obj;
				// Once photos exist, ll_photo becomes clickable and opens the album.
				if (photoUrls.size() > 0) {
					ll_photo.setOnClickListener(NewFriendsMsgDetailsActivity.this);
				}
				// Adds at most three photos, because the loop breaks after index 2: a page of 10
				// adds items 0, 1 and 2, and a page of 2 adds both. Items are appended to mLm, so
				// each success adds more.
				for (int i = 0; i < photoUrls.size(); i++) {
					mLm.add(photoUrls.get(i));
					if (i == 2) {
						break;
					}
				}
				mAdapter.notifyDataSetChanged();
				break;
			case FAIL:
				showToast("相册获取失败");
				break;
			case GET_USER_DATA:
				// A null card from the online lookup leaves the screen unchanged.
				mVCard = (VCard)msg.obj;
				if(mVCard != null){
					setData();
				}
				break;

			}
		};
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent mIm = new Intent(this, PhotoActivity.class);
		mIm.putExtra("isFriends", false);
		// Opens the viewer at the tapped photo; the grid shows mLm, so the position indexes mLm
		// directly.
		mIm.putExtra("ID",position);
		mIm.putExtra("photos", (Serializable) mLm);
		mIm.putExtra("addPath", true);
		this.startActivity(mIm);
	}

	@Override
	public void onResultVCard(VCard vcard) {
		// The card is handed to mHandler so that setData updates the views on the main thread,
		// whatever thread delivers this callback.
		Message message = mHandler.obtainMessage();
		message.what = GET_USER_DATA;
		message.obj = vcard;
		mHandler.sendMessage(message);
	}

}
