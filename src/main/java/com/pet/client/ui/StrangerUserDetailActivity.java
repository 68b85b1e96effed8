/*
 * Shows another user's profile: a cached vCard is read on a background thread and, if absent,
 * fetched online, then its fields fill the header, signature, avatar and moment rows. The pet list
 * is requested over HTTP on start, and the photo list only once the vCard carries a userId. Every
 * background result (vCard, pet list, photos, failures) is posted to mHandler as a message, so
 * views are touched only on the main thread. Depending on roster membership the screen offers
 * either a chat button or a friend-request dialog, and tourists get a register prompt instead of
 * either.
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.bitmap.UrlFormatUtil;
import com.pet.client.data.NoticeTable;
import com.pet.client.data.RosterTable;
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
import com.pet.client.util.StringHelper;
import com.pet.client.util.ToastHelper;
import com.pet.xmpp.plugin.result.PhotoItem;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.XClient;
import com.quarafen.core.account.Account;
import com.quarafen.core.presence.PresenceManager;
import com.quarafen.core.util.StringUtils2;
import com.quarafen.core.vcard.VCardCallBack;
import com.quarafen.core.vcard.VCardHttpManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * HandlerLeak covers the anonymous mHandler subclass; InflateParams covers inflating the verify
 * dialog layout with a null root.
 */
@SuppressLint({ "HandlerLeak", "InflateParams" })
public class StrangerUserDetailActivity extends BaseActivity implements
		OnClickListener, JsonResultListener, AdapterView.OnItemClickListener,
		VCardCallBack {
	// Message codes for mHandler: GET_USER_DATA carries a VCard (from file or online, possibly
	// null), SUCC a photo list, PET_SUCC a pet list, FAIL any HTTP failure.
	private static final int GET_USER_DATA = 102;
	private static final int SUCC = 0;
	private static final int FAIL = 1;
	private static final int PET_SUCC = 2;
	private ImageView iv_icon;
	private TextView tv_name;
	private TextView tv_id;
	private ImageView iv_sex;
	private TextView tv_signature;
	private LinearLayout ll_signature;
	private LinearLayout ll_photo;
	private GridView gridView;
	private GridView petGridView;
	private Button btn_send_msg;
	private Button btn_send_subscribe;
	private LinearLayout ll_moment;
	private TextView tv_moment;
	private LinearLayout ll_pet;
	private UserPhotoGridAdapter mAdapter;
	// mLm backs the photo grid and only ever receives the first three photos of each result, while
	// mPhotoItems keeps every photo for PhotoActivity.
	private List<PhotoItem> mLm = new ArrayList<PhotoItem>();
	private List<PhotoItem> mPhotoItems = new ArrayList<PhotoItem>();
	// Shared by reference with petGridAdapter, so the handler edits it in place and then notifies
	// the adapter; it holds at most three pets.
	private List<PetInfolist> myPetInfolists = new ArrayList<PetInfolist>();
	private PetGridAdapter petGridAdapter;

	VCardHttpManager mVCardManager;
	ImageLoader mImageLoader;
	// Read from the intent; the handler may rewrite it to "name@service" before an online vCard
	// lookup.
	private String user;
	VCard mVCard;
	// Taken from the vCard "userId" field; it gates the photo request and both the moment and pet
	// row clicks.
	private String momentId;
	private String avatar_url;
	private String subject;
	// The moment row opens only when this is present and not "0".
	private String userposts;

	PresenceManager mPresenceManager;

	@Override
	protected void onResume() {
		super.onResume();
		// Tourists are tracked under a separate page name; onPause ends the same name so start and
		// end pairs match.
		if(PetApplication.getInstance().isTourist()){
			MobclickAgent.onPageStart("TouristStrangerUserDetailActivity");
		}else{
			MobclickAgent.onPageStart("StrangerUserDetailActivity");
		}
		MobclickAgent.onResume(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		if(PetApplication.getInstance().isTourist()){
			MobclickAgent.onPageEnd("TouristStrangerUserDetailActivity");
		}else{
			MobclickAgent.onPageEnd("StrangerUserDetailActivity");
		}
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_user_stranger_detail);
		mPresenceManager = getXClient().getPresenceManager();
		user = getIntent().getStringExtra("user");
		mImageLoader = PetApplication.getInstance().getImageLoader();
		mVCardManager = XClient.getInstance().getVCardHttpManager();

		// loadFromFile runs off the main thread and its result, null when nothing is cached, is
		// posted as GET_USER_DATA so the handler can fall back to an online load.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Message message = mHandler.obtainMessage();
				message.what = GET_USER_DATA;
				message.obj = mVCardManager.loadFromFile(user);
				mHandler.sendMessage(message);
			}
		};
		PetApplication.getInstance().runInBackground(runnable);
		// The handler message is processed only after onCreate returns, so setupView has already
		// bound every view that setData uses.
		setupRootLayout();
	}

	private void setupRootLayout() {
		setupActionBar();
		setupView();
		// The pet list is requested right away, while the photo request waits for setData to find
		// a userId.
		startPetJSONAsClient();
	}

	private void startPetJSONAsClient() {
		// Without a network the toast is shown and no request is made, so the pet grid stays
		// empty.
		if (!NetworkHelper.isNetworkAvailable(this)) {
			ToastHelper.showTextToast(this, "手机还没有联网哦");
			return;
		}
		Account _account = PetApplication.getXClient().getAccount();
		String _user = _account.getUsername();
		String _enPw = _account.getPassword();
		PetInfoListProtocol petInfoProtocol = new PetInfoListProtocol(11);
		// Authenticates with the own username and the MD5 of the stored password, and targets the
		// local part of the viewed user's JID.
		petInfoProtocol.setUrl(HttpConfig.buildGetPetList(_user,
				Md5.encode(_enPw), StringUtils2.parseName(user)));
		JSONAsClient client = new JSONAsClient(petInfoProtocol, this);
		client.setRquestMethod((byte) 1);
		client.setResultListener(this);
		// Results come back through onResultSucc or onResultFail, which only post messages to
		// mHandler.
		PetApplication.getInstance().runInBackground(client);
	}

	private void startHttpAsUserPhoto() {
		if (!NetworkHelper.isNetworkAvailable(this)) {
			ToastHelper.showTextToast(this, "手机还没有联网哦");
			return;
		}
		UserPhotoProtocol userPhoto = new UserPhotoProtocol(10);
		Account _account = PetApplication.getXClient().getAccount();
		String _url = HttpConfig.buildFriendPHotoListUrl(_account.getUsername(),
				Md5.encode(_account.getPassword()),
				StringUtils2.parseName(user));
		// Same credential scheme as the pet request, aimed at the viewed user's photo list.
		userPhoto.setUrl(_url);
		JSONAsClient client = new JSONAsClient(userPhoto, this);
		client.setRquestMethod((byte) 1);
		client.setResultListener(this);
		PetApplication.getInstance().runInBackground(client);
	}

	// Requires mVCard to be non-null; it is called only from the GET_USER_DATA branch after that
	// check.
	private void setData() {
		String name = StringUtils2.parseName(user);
		tv_id.setText("宠信号：" + name);
		if (mVCard.getField("sign") != null) {
			tv_signature.setText(mVCard.getField("sign"));
			ll_signature.setVisibility(View.VISIBLE);
		} else {
			ll_signature.setVisibility(View.GONE);
		}
		if (mVCard.getField("sex") != null) {
			// A sex value of "0" picks the women icon and any other value the men icon; with no
			// field the default image stays.
			if (mVCard.getField("sex").equals("0")) {
				iv_sex.setImageResource(R.drawable.icon_women);
			} else {
				iv_sex.setImageResource(R.drawable.icon_men);
			}
		}
		if (mVCard.getField("avatar_url") != null) {
			avatar_url = UrlFormatUtil.formatUrlThumb(mVCard
					.getField("avatar_url"));
			// avatar_url stays null when the vCard has no avatar or the thumb format returns null,
			// and then tapping the icon does nothing.
			if (avatar_url != null)
				mImageLoader.displayImage(avatar_url, iv_icon, PetApplication
						.getInstance().getOptions());
		}else{
			iv_icon.setImageResource(R.drawable.morentoux);
		}
		String nickName = mVCard.getNickName();
		if (nickName != null)
			tv_name.setText(nickName);
		// The photo row stays hidden until a non-empty SUCC result makes it visible.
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
	}

	private void setupView() {
		iv_icon = (ImageView) findViewById(R.id.iv_icon);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_id = (TextView) findViewById(R.id.tv_id);
		iv_sex = (ImageView) findViewById(R.id.iv_sex);
		tv_signature = (TextView) findViewById(R.id.tv_signature);
		ll_signature = (LinearLayout) findViewById(R.id.ll_signature);
		ll_photo = (LinearLayout) findViewById(R.id.ll_photo);
		ll_moment = (LinearLayout) findViewById(R.id.ll_moment);
		ll_pet = (LinearLayout) findViewById(R.id.ll_pet);
		gridView = (GridView) findViewById(R.id.gridView);
		petGridView = (GridView) findViewById(R.id.pet_gridView);
		btn_send_msg = (Button) findViewById(R.id.btn_send_msg);
		btn_send_subscribe = (Button) findViewById(R.id.btn_send_subscribe);
		tv_moment = (TextView) findViewById(R.id.tv_moment);
		// A user already in the roster gets the chat button; anyone else gets the friend-request
		// button.
		if (RosterTable.getInstance().hasRoster(user)) {
			btn_send_msg.setVisibility(View.VISIBLE);
			btn_send_subscribe.setVisibility(View.GONE);
		} else {
			btn_send_msg.setVisibility(View.GONE);
			btn_send_subscribe.setVisibility(View.VISIBLE);
		}
		ll_photo.setOnClickListener(this);
		ll_moment.setOnClickListener(this);
		ll_pet.setOnClickListener(this);
		btn_send_subscribe.setOnClickListener(this);
		iv_icon.setOnClickListener(this);
		btn_send_msg.setOnClickListener(this);
		// Both adapters wrap the same list instances the handler fills, so notifyDataSetChanged is
		// enough to refresh the grids.
		mAdapter = new UserPhotoGridAdapter(this, mLm);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(this);
		petGridAdapter = new PetGridAdapter(this, myPetInfolists);
		petGridView.setAdapter(petGridAdapter);
		petGridView.setOnItemClickListener(this);
	}

	private void setupActionBar() {
		getActivityHelper().setActionBarTitle("详细资料");
		getActivityHelper().setupActionLeftButton(R.string.back, this);
	}
	
	// Opens the image pager on the given URL list, starting at the given index.
	protected void imageBrower(int position, ArrayList<String> urls) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_left:
			finish();
			break;
		case R.id.iv_icon:
			if(avatar_url!=null){
				Intent intent = new Intent(this,DisplayImageActivity.class);
				intent.putExtra("photoPath", avatar_url);
				startActivity(intent);
			}
			break;
		case R.id.ll_photo:
			// mPhotoItems is non-empty only after a SUCC message, so before the photo response
			// arrives this click does nothing.
			if(mPhotoItems!=null && mPhotoItems.size()>0){
				Intent mIm = new Intent(StrangerUserDetailActivity.this,PhotoActivity.class);
				mIm.putExtra("isFriends", false);
				// Index 0 opens the first photo; grid taps pass their own position instead.
				mIm.putExtra("ID", 0);
				mIm.putExtra("photos", (Serializable)mPhotoItems);
				mIm.putExtra("addPath", true);////添加全路径，即返回的addPath是全路径
				startActivity(mIm);
			}
			break;
		case R.id.btn_send_msg:
			// Tourists are shown the register dialog instead of a chat.
			if(PetApplication.getInstance().isTourist()){
				showRegisterDialog();
			}else{
				if (!NetworkHelper.isNetworkAvailable(this)) {
					ToastHelper.showTextToast(this, "手机还没有联网哦");
					return;
				}
				startActivity(new Intent(this,ChatActivity.class).putExtra("user", user));
				// This screen is finished after the chat starts, so back from the chat skips it.
				finish();
			}
			break;
		case R.id.ll_moment:
			if(momentId!=null && userposts !=null && !userposts.equals("0")){
				Intent momentIntent = new Intent(this,OtherMomentActivity.class);
				momentIntent.putExtra("userId",momentId);
				startActivity(momentIntent);
			}
			break;
		case R.id.ll_pet:
			// Passes myPetInfolists, which holds at most the first three pets returned.
			if(momentId!=null && myPetInfolists.size()>0){
				Intent petIntent = new Intent(this,MyPetListActivity.class);
				petIntent.putExtra("isMe", false);
				petIntent.putExtra("petInfoLists",(Serializable)myPetInfolists);
				startActivity(petIntent);
			}
			break;
		case R.id.btn_send_subscribe:
			if(PetApplication.getInstance().isTourist()){
				showRegisterDialog();
			}else{
				if (!NetworkHelper.isNetworkAvailable(this)) {
					ToastHelper.showTextToast(this, "手机还没有联网哦");
					return;
				}
				showVerifyDiaolg();
			}
			break;
		default:
			break;
		}
	}
	
	// An empty entry only shows a toast and keeps the dialog open; with a null mPresenceManager,
	// OK does nothing and the dialog also stays open.
	private void showVerifyDiaolg(){
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_verify, null);
		dialog.setView(view,0,0,0,0);
		final EditText et_content = (EditText) view.findViewById(R.id.et_content);
		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String content = et_content.getText().toString();
				if(!StringHelper.isText(content)){
					showToast("请输入验证信息");
				}else{
					if(mPresenceManager!=null){
						showToast("宠友申请已发出");
						String serviceName = getServiceName(user);
						sendSubscribe(serviceName,content);
						dialog.dismiss();
					}
				}
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * 首次添加好友 保存验证消息并发送
	 * @param serviceName
	 * @param content
	 */
	private void sendSubscribe(String serviceName, String content){
		// After the subscription request is sent, a local chat-type message from the own JID is
		// stored in NoticeTable so the request appears in the notice list.
		mPresenceManager.sendSubscribe(serviceName, content);
		XClient _client  = PetApplication.getXClient();
		String account = _client.getAccount().getUsername();
		NoticeTable table = NoticeTable.getInstance();
		org.jivesoftware.smack.packet.Message _msg = 
				new org.jivesoftware.smack.packet.Message();
		_msg.setTo(serviceName);
		_msg.setFrom(_client.getJID());
		_msg.setBody("宠友申请已发出,等待验证:"+content);
		_msg.setType(org.jivesoftware.smack.packet.Message.Type.chat);
		table.saveMessage(account, serviceName, _msg,0);
	}

	@Override
	public void onResultSucc(State state, JSONPacket jsonPacket) {
		// Other states are ignored; null or empty lists post nothing, so the photo row stays
		// hidden and the pet grid keeps its old contents.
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
		// One handler code serves both requests, so a pet list failure shows the same album toast.
		Message msg = mHandler.obtainMessage();
		msg.what = FAIL;
		mHandler.sendMessage(msg);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCC:
				@SuppressWarnings("unchecked")
				List<PhotoItem> photoUrls = (List<PhotoItem>) msg.obj;
				if (photoUrls.size() > 0) {
					ll_photo.setOnClickListener(StrangerUserDetailActivity.this);
					ll_photo.setVisibility(View.VISIBLE);
				} else {
					ll_photo.setVisibility(View.GONE);
				}
				// All photos go to mPhotoItems while the loop copies indices 0 to 2 into mLm; with
				// 5 photos, mPhotoItems grows by 5 and mLm by 3.
				mPhotoItems.addAll(photoUrls);
				for (int i = 0; i < photoUrls.size(); i++) {
					mLm.add(photoUrls.get(i));
					if (i == 2)
						break;
				}
				mAdapter.notifyDataSetChanged();
				break;
			case FAIL:
				showToast("相册信息失败");
				break;
			case PET_SUCC:
				@SuppressWarnings("unchecked")
				List<PetInfolist> petInfolists = (List<PetInfolist>) msg.obj;
				if (petInfolists.size() > 0) {
					ll_pet.setOnClickListener(StrangerUserDetailActivity.this);
				}
				// The list is cleared before copying at most three entries; with 4 pets the grid
				// shows pets 0, 1 and 2.
				myPetInfolists.clear();
				for (int j = 0; j < petInfolists.size(); j++) {
					myPetInfolists.add(petInfolists.get(j));
					if (j == 2)
						break;
				}
				petGridAdapter.notifyDataSetChanged();
				break;
			case GET_USER_DATA:
				mVCard = (VCard) msg.obj;
				// With no cached vCard, a JID containing "@" is loaded online as is; a bare name
				// first gets "@" and the service name appended, e.g. "abc" becomes "abc@" plus the
				// service name.
				if (mVCard != null) {
					setData();
				} else {
					if (user.indexOf("@") > -1) {
						mVCardManager.loadOnlineVCardRawAsyn(user,
								StrangerUserDetailActivity.this);
					} else {
						// Without a client no lookup starts and the profile fields stay unset.
						if(getXClient()!=null){
							user = user + "@" + getXClient().getServiceName();
							mVCardManager.loadOnlineVCardRawAsyn(user,
									StrangerUserDetailActivity.this);
						}
					}
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Grid positions match mPhotoItems indices because mLm is filled in order from the start
		// of each photo result.
		if (parent == gridView) {
			Intent mIm = new Intent(StrangerUserDetailActivity.this,PhotoActivity.class);
			mIm.putExtra("isFriends", false);
			mIm.putExtra("ID", position);
			mIm.putExtra("photos", (Serializable)mPhotoItems);
			mIm.putExtra("addPath", true);////添加全路径，即返回的addPath是全路径
			startActivity(mIm);
		} else if(parent==petGridView){
			Intent petIntent = new Intent(this,MyPetListActivity.class);
			petIntent.putExtra("isMe", false);
			petIntent.putExtra("petInfoLists",(Serializable)myPetInfolists);
			startActivity(petIntent);
		}
	}

	@Override
	public void onResultVCard(VCard _vcard) {
		// The online vCard goes through the same GET_USER_DATA path as the cached one, so setData
		// always runs on the main thread.
		Message message = mHandler.obtainMessage();
		message.what = GET_USER_DATA;
		message.obj = _vcard;
		mHandler.sendMessage(message);
	}

}
