/*
 * Shows one contact's profile and lets the user open their photos, moments and pets, start a chat,
 * or delete them as a friend. onCreate reads a cached VCard and setData fills the header from it;
 * with no cache, setData asks for the VCard online, and onResultVCard posts it back through
 * mHandler so setData runs again. setData starts the photo request when the card has a userId, and
 * setupRootLayout starts the pet-list request. Both results come back through onResultSucc, which
 * hands non-empty lists to mHandler so the grid lists and views change only inside handleMessage.
 * Deleting a friend goes through a confirm dialog to DeleteFirend, which removes the contact's
 * roster, notice, session and message rows.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.bitmap.UrlFormatUtil;
import com.pet.client.data.MessageTable;
import com.pet.client.data.NoticeTable;
import com.pet.client.data.RosterTable;
import com.pet.client.data.SessionTable;
import com.pet.client.entity.SessionItem;
import com.pet.client.net.HttpConfig;
import com.pet.client.net.JSONAsClient;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.JsonResultListener;
import com.pet.client.net.Md5;
import com.pet.client.net.State;
import com.pet.client.net.bean.PetInfolist;
import com.pet.client.net.protocol.PetInfoListProtocol;
import com.pet.client.net.protocol.UserPhotoProtocol;
import com.pet.client.ui.adapter.PetGridAdapter;
import com.pet.client.ui.adapter.UserPhotoGridAdapter;
import com.pet.client.util.NetworkHelper;
import com.pet.client.util.NotificationUitl;
import com.pet.client.util.StringHelper;
import com.pet.client.util.ToastHelper;
import com.pet.xmpp.plugin.result.PhotoItem;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.XClient;
import com.quarafen.core.account.Account;
import com.quarafen.core.roster.ContactsManager;
import com.quarafen.core.util.StringUtils2;
import com.quarafen.core.vcard.VCardCallBack;
import com.quarafen.core.vcard.VCardHttpManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

@SuppressLint("HandlerLeak") 
public class UserDetailActivity extends BaseActivity implements
		View.OnClickListener, JsonResultListener, AdapterView.OnItemClickListener, VCardCallBack {

	/**
	 * Codes for mHandler messages. The two request callbacks and the VCard callback post these
	 * instead of touching views, and handleMessage applies each result to the views.
	 */
	private final static int SUCC = 0;
	private final static int FAIL = 1;
	private final static int PET_SUCC = 2;
	private final static int GET_USER_DATA = 102;

	private ImageView iv_icon;
	private TextView tv_name;
	private TextView tv_id;
	private ImageView iv_sex;
	private TextView tv_signature;
	private TextView tv_moment;
	private Button btn_send_msg;
	private Button btn_send_vedio_msg;

	private GridView gridView;
	private LinearLayout ll_photo;
	private GridView petGridView;
	private LinearLayout ll_moment;
	private LinearLayout ll_pet;

	private LinearLayout ll_signature;

	private PetGridAdapter petGridAdapter;
	private UserPhotoGridAdapter mAdapter;
	/**
	 * mLm is the list held by the photo grid adapter and gets at most three photos per SUCC
	 * message. mPhotoItems gets every photo and is what PhotoActivity receives.
	 */
	private List<PhotoItem> mLm = new ArrayList<PhotoItem>();
	private List<PhotoItem> mPhotoItems = new ArrayList<PhotoItem>();
	/**
	 * myPetInfolists backs petGridAdapter as a preview of at most three pets. mAllPetInfolists is
	 * the full list passed on to MyPetListActivity.
	 */
	private List<PetInfolist> myPetInfolists = new ArrayList<PetInfolist>();
	private List<PetInfolist> mAllPetInfolists = new ArrayList<PetInfolist>();
	/**
	 * Contact id from the intent extra "user", either a bare name or a full JID containing "@".
	 * setData rewrites it to a full JID when there is no cached VCard.
	 */
	private String user;
	ImageLoader mImageLoader;
	/**
	 * Thumbnail URL of the contact's avatar. It stays null until a VCard with avatar_url is shown,
	 * and the avatar tap does nothing while it is null.
	 */
	private String avatar_url;
	ContactsManager mContactsManager;

	VCard mVCard;
	VCardHttpManager mVCardManager;
	/**
	 * momentId comes from the VCard field userId and gates the moments and pets taps. If userposts
	 * is null or "0", tapping moments does nothing.
	 */
	private String momentId;
	private String userposts;
	private String subject;

	private final int EXIT_TIME = -2;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SUCC:
				// Only onResultSucc posts SUCC, and only with a non-empty list. The loop stops
				// after index 2: five photos put three into mLm and all five into mPhotoItems.
				List<PhotoItem> photoUrls = (List<PhotoItem>) msg.obj;
				if (photoUrls.size() > 0) {
					ll_photo.setOnClickListener(UserDetailActivity.this);
					ll_photo.setVisibility(View.VISIBLE);
				} else {
					ll_photo.setVisibility(View.GONE);
				}
				mPhotoItems.addAll(photoUrls);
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
			case PET_SUCC:
				List<PetInfolist> petInfolists = (List<PetInfolist>) msg.obj;
				if (petInfolists.size() > 0) {
					// The pets row gets its listener again only when there is something to show.
					// The click handler also checks that myPetInfolists is non-empty.
					ll_pet.setOnClickListener(UserDetailActivity.this);
				}
				// The list is cleared and refilled with at most three pets. The full list is kept
				// separately and is what ll_pet and the pet grid hand to MyPetListActivity.
				myPetInfolists.clear();
				mAllPetInfolists.clear();
				mAllPetInfolists.addAll(petInfolists);
				for (int i = 0; i < petInfolists.size(); i++) {
					myPetInfolists.add(petInfolists.get(i));
					if (i == 2) {
						break;
					}
				}
				petGridAdapter.notifyDataSetChanged();
				break;

			case GET_USER_DATA:
				// This is the reply to loadOnlineVCardRawAsyn. A null card leaves the screen as it
				// is. A non-null card is stored first, so setData takes its filled branch and does
				// not request again.
				mVCard = (VCard) msg.obj;
				if (mVCard != null) {
					setData();
				}
				break;
			case EXIT_TIME:
				finish();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Tourist sessions are reported under their own page name. onPause must end the same name
		// that onResume started.
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristUserDetailActivity");
		} else {
			MobclickAgent.onPageStart("UserDetailActivity"); 
		}
		MobclickAgent.onResume(this); 
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristUserDetailActivity");
		} else {
			MobclickAgent.onPageEnd("UserDetailActivity"); 
		}
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_user_detail);
		user = getIntent().getStringExtra("user");
		mContactsManager = getXClient().getRosterManager();
		mVCardManager = XClient.getInstance().getVCardHttpManager();

		mImageLoader = PetApplication.getInstance().getImageLoader();
		// When no card is cached, mVCard is null and setData falls through to the online load.
		mVCard = mVCardManager.loadFromFile(user); // 如果本地存在vcard,先读本地,再线上load
		setupRootLayout();
	}

	/**
	 * setupView must run before setData because setData writes into the views it finds. setData
	 * may also start the photo request, and the pet request follows it.
	 */
	private void setupRootLayout() {

		setupActionBar();
		setupView();
		setData();
		startPetJSONAsClient();
	}

	/**
	 * The pet-list request is built from the account username, the MD5 of the stored password and
	 * the contact's local part taken with parseName. It runs on the application's background
	 * runner, and its result comes back through onResultSucc or onResultFail.
	 */
	private void startPetJSONAsClient() {
		if (!NetworkHelper.isNetworkAvailable(UserDetailActivity.this)) {
			ToastHelper.showTextToast(UserDetailActivity.this, "手机还没有联网哦");
		} else {
			Account _account = PetApplication.getXClient().getAccount();
			String _user = _account.getUsername();
			String _enPw = _account.getPassword();
			PetInfoListProtocol petInfoProtocol = new PetInfoListProtocol(11);
			petInfoProtocol
					.setUrl(HttpConfig.buildGetPetList(_user, Md5
							.encode(_enPw), StringUtils2
							.parseName(user)));
			JSONAsClient client = new JSONAsClient(petInfoProtocol,
					UserDetailActivity.this);
			client.setRquestMethod((byte) 1);
			client.setResultListener(UserDetailActivity.this);
			PetApplication.getInstance().runInBackground(client);
		}
	}

	/**
	 * Builds the album request with the same credentials as the pet request. It is called from
	 * setData only when the VCard carries userId, so each such setData call sends one more
	 * request.
	 */
	private void startHttpAsUserPhoto() {
		if (!NetworkHelper.isNetworkAvailable(UserDetailActivity.this)) {
			ToastHelper.showTextToast(UserDetailActivity.this, "手机还没有联网哦");
		} else {
			UserPhotoProtocol userPhoto = new UserPhotoProtocol(10);
			Account _account = PetApplication.getXClient().getAccount();
			String _url = HttpConfig.buildFriendPHotoListUrl(_account
					.getUsername(), Md5.encode(_account.getPassword()),
					StringUtils2.parseName(user));
			userPhoto.setUrl(_url);
			JSONAsClient client = new JSONAsClient(userPhoto, UserDetailActivity.this);
			client.setRquestMethod((byte) 1);
			client.setResultListener(UserDetailActivity.this);
			PetApplication.getInstance().runInBackground(client);
		}
	}

	private void setData() {
		String name = StringUtils2.parseName(user);
		// The id line comes from user alone, so it is set even before any VCard arrives.
		tv_id.setText("宠信号：" + name);

		if (mVCard != null) {
			if (mVCard.getField("sign") != null) {
				tv_signature.setText(mVCard.getField("sign"));
				ll_signature.setVisibility(View.VISIBLE);
			} else {
				ll_signature.setVisibility(View.GONE);
			}
			if (mVCard.getField("sex") != null) {
				// "0" shows the women icon. Any other non-null value, not only "1", shows the men
				// icon.
				if (mVCard.getField("sex").equals("0")) {
					// 0为女
					iv_sex.setImageResource(R.drawable.icon_women);
				} else {
					// 1为男
					iv_sex.setImageResource(R.drawable.icon_men);
				}
			}
			if (mVCard.getField("avatar_url") != null) {
				// If formatUrlThumb returns null, iv_icon keeps its current image and avatar_url
				// stays null, so tapping the avatar does nothing.
				avatar_url = UrlFormatUtil.formatUrlThumb(mVCard.getField("avatar_url"));
				if (avatar_url != null) {

					mImageLoader.displayImage(avatar_url, iv_icon, PetApplication
							.getInstance().getOptions());

				}
			} else {
				iv_icon.setImageResource(R.drawable.morentoux);
			}

			String nickName = mVCard.getNickName();
			if (nickName != null) {
				tv_name.setText(nickName);
			}

			if (mVCard.getField("sign") != null) {
				tv_signature.setText(mVCard.getField("sign"));
				ll_signature.setVisibility(View.VISIBLE);
			} else {
				ll_signature.setVisibility(View.GONE);
			}
			if (mVCard.getField("sex") != null) {
				if (mVCard.getField("sex").equals("0")) {
					// 0为女
					iv_sex.setImageResource(R.drawable.icon_women);
				} else {
					// 1为男
					iv_sex.setImageResource(R.drawable.icon_men);
				}
			}
			// The photos row stays hidden until a SUCC message with photos makes it visible.
			ll_photo.setVisibility(View.GONE);
			if (mVCard.getField("userId") != null) {
				momentId = mVCard.getField("userId");
				startHttpAsUserPhoto();
			}
			if (mVCard.getField("userposts") != null) {
				userposts = mVCard.getField("userposts");

			}
			if (mVCard.getField("subject") != null) {
				subject = mVCard.getField("subject");
				tv_moment.setText(subject);
				ll_moment.setVisibility(View.VISIBLE);
			} else {
				ll_moment.setVisibility(View.GONE);
			}
		} else {
			// 当本地没有vcard的时候，线上请求一次
			if (StringHelper.isText(user)) {
				// 当传过来的user 为完整jid时
				if (user.indexOf("@") > -1) {
					mVCardManager.loadOnlineVCardRawAsyn(user, this);
				} else {
					if (getXClient() != null) {
						user = user + "@" + getXClient().getServiceName();
						mVCardManager.loadOnlineVCardRawAsyn(user, this);
					}
				}
			}
		}
	}

	/**
	 * The adapters keep references to mLm and myPetInfolists. That is why the handler changes
	 * those lists in place and then calls notifyDataSetChanged rather than replacing them.
	 */
	private void setupView() {

		iv_icon = (ImageView) findViewById(R.id.iv_icon);
		tv_name = (TextView) findViewById(cn.smssdk.R.id.tv_name);
		tv_id = (TextView) findViewById(R.id.tv_id);
		iv_sex = (ImageView) findViewById(R.id.iv_sex);
		tv_signature = (TextView) findViewById(R.id.tv_signature);
		ll_signature = (LinearLayout) findViewById(R.id.ll_signature);

		ll_photo = (LinearLayout) findViewById(R.id.ll_photo);
		ll_moment = (LinearLayout) findViewById(R.id.ll_moment);
		ll_pet = (LinearLayout) findViewById(R.id.ll_pet);
		tv_moment = (TextView) findViewById(R.id.tv_moment);
		gridView = (GridView) findViewById(R.id.gridView);
		petGridView = (GridView) findViewById(R.id.pet_gridView);

		btn_send_msg = (Button) findViewById(R.id.btn_send_msg);
		btn_send_vedio_msg = (Button) findViewById(R.id.btn_send_vedio_msg);

		iv_icon.setOnClickListener(this);
		ll_photo.setOnClickListener(this);
		ll_pet.setOnClickListener(this);
		ll_moment.setOnClickListener(this);
		btn_send_msg.setOnClickListener(this);
		btn_send_vedio_msg.setOnClickListener(this);
		mAdapter = new UserPhotoGridAdapter(UserDetailActivity.this, mLm);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(this);

		petGridAdapter = new PetGridAdapter(UserDetailActivity.this,
				myPetInfolists);
		petGridView.setAdapter(petGridAdapter);
		petGridView.setOnItemClickListener(this);
	}

	private void setupActionBar() {

		getActivityHelper().setActionBarTitle("详细资料");
		getActivityHelper().setupActionLeftButton(R.string.back, this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.actionbar_btn_left:
			finish();
			break;
		case R.id.iv_icon:
			if (avatar_url != null) {
				Intent intent = new Intent(UserDetailActivity.this,
						DisplayImageActivity.class);
				intent.putExtra("photoPath", avatar_url);
				startActivity(intent);
			}
			break;
		case R.id.ll_photo:
			// Opens the viewer on the first photo with the full list.
			if (mPhotoItems != null && mPhotoItems.size() > 0) {
				Intent mIm = new Intent(UserDetailActivity.this,
						PhotoActivity.class);
				mIm.putExtra("isFriends", false);
				mIm.putExtra("ID", 0);
				mIm.putExtra("photos", (Serializable) mPhotoItems);
				mIm.putExtra("addPath", true);
				startActivity(mIm);
			}
			break;
		case R.id.btn_send_msg:
			if (PetApplication.getInstance().isTourist()) {
				showRegisterDialog();
			} else {
				if (!NetworkHelper.isNetworkAvailable(UserDetailActivity.this)) {
					ToastHelper.showTextToast(UserDetailActivity.this, "手机还没有联网哦");
				} else {
					// Integer.valueOf requires the local part of user to be numeric, or it throws
					// NumberFormatException. finish() after starting the chat takes this profile
					// off the back stack.
					NotificationUitl.clearAllNotification(
							UserDetailActivity.this, Integer
									.valueOf(StringUtils2.parseName(user)));
					startActivity(new Intent(this, ChatActivity.class).putExtra(
							"user", user));
					finish();
				}
			}
			break;
		case R.id.ll_moment:
			// Moments open only when the card gave a userId and userposts is neither null nor "0".
			if (momentId != null) {
				if (userposts == null) {

				} else if (userposts.equals("0")) {

				} else {
					Intent momentIntent = new Intent(UserDetailActivity.this,
							OtherMomentActivity.class);
					momentIntent.putExtra("userId", momentId);
					startActivity(momentIntent);
				}
			}
			break;
		case R.id.ll_pet:
			// The check uses the three-item preview, but the full list is what gets passed on.
			if (momentId != null && myPetInfolists.size() > 0) {
				Intent petIntent = new Intent(UserDetailActivity.this,
						MyPetListActivity.class);
				petIntent.putExtra("isMe", false);
				petIntent.putExtra("petInfoLists", (Serializable) mAllPetInfolists);
				startActivity(petIntent);
			}
			break;
		// Tourists are asked to register. Registered users need a network connection before the
		// confirm dialog opens.
		case R.id.btn_del_user:
			if (PetApplication.getInstance().isTourist()) {
				showRegisterDialog();
			} else {
				if (!NetworkHelper.isNetworkAvailable(UserDetailActivity.this)) {
					ToastHelper.showTextToast(UserDetailActivity.this, "手机还没有联网哦");
				} else {
					showDelUserDialog();
				}
			}
			break;

		}
	}

	/**
	 * Removes the contact from the roster manager, then deletes the local roster and notice rows
	 * keyed by the account username and getServiceName(user). Session and message rows go only if
	 * a session exists; messages are removed only when hasMessageForUser returns something other
	 * than -1. If mContactsManager is null, only a toast is shown and nothing is deleted.
	 */
	private void DeleteFirend() {
		if (mContactsManager == null) {
			showToast("删除好友失败");
		} else {
			mContactsManager.removeUser(user);
			RosterTable.getInstance().deleteItem(
					getXClient().getAccount().getUsername(),
					getServiceName(user));
			NoticeTable.getInstance()
					.deleteNoticeItem(
							getXClient().getAccount().getUsername(),
							getServiceName(user));
			if (SessionTable.getInstance().hasSession(
					getXClient().getAccount().getUsername(),
					StringUtils2.parseName(user))) {
				SessionItem sessionItem = SessionTable.getInstance()
						.requeryItem(
								getXClient().getAccount().getUsername(),
								StringUtils2.parseName(user));
				if (sessionItem != null) {
					if (MessageTable.getInstance()
							.hasMessageForUser(
									getXClient().getAccount().getUsername(),
									StringUtils2.parseName(user)) != -1) {
						MessageTable.getInstance().removeAllMessage(
								getXClient().getAccount().getUsername(),
								StringUtils2.parseName(user));
					}
					SessionTable.getInstance().deleteSessionItem(
							getXClient().getAccount().getUsername(),
							sessionItem);
				}
			}
			// Lets RosterTable listeners reload after the deletes and before the screen closes.
			RosterTable.getInstance().notifyOnTableListeners();
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// The dialog id is the delete button's view id. Android builds a managed dialog on the
		// first showDialog call and reuses it, so the message text is fixed at that point.
		switch (id) {
		case R.id.btn_del_user:
			dialog = new AlertDialog.Builder(this).setTitle("确认")
					.setMessage("确定删除宠友 " + StringUtils2.parseName(user))
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									DeleteFirend();
								}
							}

					)
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}

					).create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	// 删除好友
	void showDelUserDialog() {
		// Opens the managed dialog built in onCreateDialog under this id.
		showDialog(R.id.btn_del_user);

	}

	@Override
	public void onResultSucc(State state, JSONPacket jsonPacket) {
		// Packets are routed by protocol class. A non-SUCC state, or a null or empty list, posts
		// nothing and leaves the matching row unchanged.
		if (state == State.SUCC) {
			if (jsonPacket != null
					&& UserPhotoProtocol.class.isInstance(jsonPacket)) {
				UserPhotoProtocol _userPhoto = (UserPhotoProtocol) jsonPacket;
				List<PhotoItem> photoUrls = _userPhoto.getPhotoUrlList();
				if (photoUrls != null && photoUrls.size() > 0) {
					Message msg = mHandler.obtainMessage();
					msg.obj = photoUrls;
					msg.what = SUCC;
					mHandler.sendMessage(msg);
				}
			} else if (jsonPacket != null
					&& PetInfoListProtocol.class.isInstance(jsonPacket)) {

				PetInfoListProtocol _protocol = (PetInfoListProtocol) jsonPacket;
				List<PetInfolist> _pInfolists = _protocol.getPetInfolist();
				if (_pInfolists != null && _pInfolists.size() > 0) {
					Message msg = mHandler.obtainMessage();
					msg.obj = _pInfolists;
					msg.what = PET_SUCC;
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	@Override
	public void onResultFail(State state, Exception ex) {
		// Failures carry no packet, so a failed photo request and a failed pet request both post
		// FAIL and show the same album toast.
		Message msg = mHandler.obtainMessage();
		msg.what = FAIL;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the viewer at the tapped position with the whole mPhotoItems list.
		if (parent == gridView) {
			Intent mIm = new Intent(UserDetailActivity.this, PhotoActivity.class);
			mIm.putExtra("isFriends", false);
			mIm.putExtra("ID", position);
			mIm.putExtra("photos", (Serializable) mPhotoItems);
			mIm.putExtra("addPath", true);
			startActivity(mIm);
		} else if (parent == petGridView) {
			Intent petIntent = new Intent(UserDetailActivity.this,
					MyPetListActivity.class);
			petIntent.putExtra("isMe", false);
			petIntent.putExtra("petInfoLists", (Serializable) mAllPetInfolists);
			startActivity(petIntent);
		}

	}

	@Override
	public void onResultVCard(VCard _vcard) {
		// Hands the card to mHandler whether it is null or not, and handleMessage drops a null
		// card.
		Message message = mHandler.obtainMessage();
		message.what = GET_USER_DATA;
		message.obj = _vcard;
		mHandler.sendMessage(message);
	}

}
