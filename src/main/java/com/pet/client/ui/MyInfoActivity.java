/*
 * Shows the signed-in user's profile as a list under an avatar header and lets the user change
 * nickname, signature, mobile, email, birthday and avatar. A VCard, either cached on file or
 * delivered by the VCard listener, is posted to mHandler as GET_USER_DATA, which fills rows by
 * fixed index. Text edits come back through onActivityResult, update the row at once and send a
 * background JSON request whose task id returns as the message code; on "true" the field is
 * written into mVCard and the whole card is pushed. Background callbacks only post messages, so
 * views and mVCard change on the handler's thread.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.data.MineItem;
import com.pet.client.net.HttpConfig;
import com.pet.client.net.HttpFileAsClient;
import com.pet.client.net.HttpFileResultLisener;
import com.pet.client.net.JSONAsClient;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.JsonResultListener;
import com.pet.client.net.Md5;
import com.pet.client.net.State;
import com.pet.client.net.protocol.UserNameProtocol;
import com.pet.client.ui.adapter.BlogAdapter;
import com.pet.client.util.BitmapHelper;
import com.pet.client.util.DateTimeFormatter;
import com.pet.client.util.FileUtils;
import com.pet.client.util.NetworkHelper;
import com.pet.client.util.PhotoUtils;
import com.pet.client.util.ProgressDialogHelper;
import com.pet.client.util.ToastHelper;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.XClient;
import com.quarafen.core.time.TimeManager;
import com.quarafen.core.vcard.EditVCardCallBack;
import com.quarafen.core.vcard.VCardCallBack;
import com.quarafen.core.vcard.VCardHttpManager;
import com.quarafen.core.vcard.VCardListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

@SuppressLint("HandlerLeak") public class MyInfoActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, EditVCardCallBack, VCardCallBack, HttpFileResultLisener, VCardListener, JsonResultListener {
	/**
	 * Message codes for mHandler. CHANGE_NICKNAME to CHANGE_BIRTHDAY are also passed as task ids
	 * to UserNameProtocol, and onResultSucc posts each reply under that same task id, so every
	 * reply lands in its own case.
	 */
	private static final int CHANGE_NICKNAME = 10;
	private static final int CHANGE_SIGN = 11;
	private static final int CHANGE_EMAIL = 12;
	private static final int CHANGE_MOBILE = 13;
	private static final int CHANGE_BIRTHDAY = 14;
	private static final int CHANGE_INFO_FAIL = 15;
	/**
	 * Avatar upload outcomes, posted by onResultSuccess and onResultFailure.
	 */
	private static final int CHANGE_HEAD_HTTP_SUCC = 114;
	private static final int CHANGE_HEAD_HTTP_FAIL = 115;
	/**
	 * Carries a VCard, possibly null, that refreshes every list row.
	 */
	private static final int GET_USER_DATA = 102;
	XClient xclient;
	private LinearLayout iconLayout;
	BlogAdapter mBlogAdapter;
	ImageView userIcon;
	ImageLoader mImageLoader;
	/**
	 * Path returned by PhotoUtils.takePicture, checked when request code 1 comes back.
	 */
	private String mTakePicturePath;
	VCardHttpManager mVCardManager;
	VCard mVCard;
	private String account;
	/**
	 * Request timestamp from TimeManager, overwritten by every setHeadPhoto and changeMyInfo call;
	 * the later setAvatarPng and setVCardInfoAsyn calls read whichever value was set last.
	 */
	String _time;
	ProgressDialogHelper dialogHelper;
	private AlertDialog photoDialog;
	/**
	 * Pending values from the last edit; the handler copies them into mVCard when the server
	 * accepts, and the fail methods reset them from mVCard.
	 */
	private String nickName = "";
	private String sign = "";
	private String time = "";
	private String email = "";
	private String mobilephone = "";
	/**
	 * Becomes true after the first accepted edit and is never reset; changeMyInfoSucc pushes the
	 * card only when it is true.
	 */
	private boolean isChange = false;

	/**
	 * The page name depends on tourist mode and must match the name passed to onPageEnd in
	 * onPause.
	 */
	@Override protected void onResume() {
		super.onResume();
		// 友盟统计
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristMyInfoActivity");
		} else {
			MobclickAgent.onPageStart("MyInfoActivity");
		}

		MobclickAgent.onResume(this);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_myinfo);
		xclient = PetApplication.getXClient();
		mVCardManager = xclient.getVCardHttpManager();
		mVCardManager.addVCardListener(this);
		mImageLoader = PetApplication.getInstance().getImageLoader();
		account = xclient.getAccount().getUsername();
		dialogHelper = new ProgressDialogHelper(this);
		setupRootLayout();
		// The cached card goes through the handler like later updates, so one code path fills the
		// rows; loadFromFile runs here, before the message is sent.
		Message message = mHandler.obtainMessage();
		message.what = GET_USER_DATA;
		message.obj = mVCardManager.loadFromFile(account);
		mHandler.sendMessage(message);
	}

	private void setupRootLayout() {
		setupActionBar();
		setupView();
	}

	private void setupView() {
		ListView lv_myinfo = (ListView) findViewById(R.id.lv_myinfo);
		// Inflated against the list without attaching, then added as header; the header takes list
		// position 0, which shifts every row by one in onItemClick.
		View headerView = LayoutInflater.from(this).inflate(R.layout.listview_my_header, lv_myinfo, false);
		iconLayout = (LinearLayout) headerView.findViewById(R.id.headerLayout);
		userIcon = (ImageView) headerView.findViewById(R.id.iv_icon);
		userIcon.setOnClickListener(this);
		iconLayout.setOnClickListener(this);
		lv_myinfo.addHeaderView(headerView);
		mBlogAdapter = new BlogAdapter(this, getMineItem());
		lv_myinfo.setAdapter(mBlogAdapter);
		lv_myinfo.setOnItemClickListener(this);
	}

	/**
	 * Row order fixes the indexes used everywhere else: 0 nickname, 1 account, 2 sex, 3 signature,
	 * 4 phone, 5 email, 6 birthday. Only the account row starts with content.
	 */
	private List<MineItem> getMineItem() {
		List<MineItem> mLm = new ArrayList<MineItem>();
		MineItem item1 = new MineItem();
		item1.setTitle(getResources().getString(R.string.mine_nickname));
		MineItem item2 = new MineItem();
		item2.setTitle(getResources().getString(R.string.mine_nummber));
		item2.setContent(account);
		MineItem item3 = new MineItem();
		item3.setTitle(getResources().getString(R.string.mine_sex));
		MineItem item4 = new MineItem();
		item4.setTitle(getResources().getString(R.string.mine_signature));
		MineItem item5 = new MineItem();
		item5.setTitle(getResources().getString(R.string.mine_phone));
		MineItem item6 = new MineItem();
		item6.setTitle(getResources().getString(R.string.mine_email));
		MineItem item7 = new MineItem();
		item7.setTitle(getResources().getString(R.string.mine_brithday));
		mLm.add(item1);
		mLm.add(item2);
		mLm.add(item3);
		mLm.add(item4);
		mLm.add(item5);
		mLm.add(item6);
		mLm.add(item7);
		return mLm;
	}

	private void setupActionBar() {
		getActivityHelper().setupActionLeftButton("返回", null, this);
		getActivityHelper().setActionBarTitle("详细信息");
	}

	/**
	 * Both buttons route back to onClick; photoDialog is kept in a field so those cases can
	 * dismiss it.
	 */
	@SuppressLint("InflateParams") private void showPhotoDialog() {
		View view = getLayoutInflater().inflate(R.layout.dialog_animal_icon, null);
		photoDialog = new AlertDialog.Builder(this).create();
		photoDialog.setView(view, 0, 0, 0, 0);
		photoDialog.setCanceledOnTouchOutside(false);
		photoDialog.show();
		Button btn_paizhao = (Button) view.findViewById(R.id.btn_paizhao);
		Button btn_xiangce = (Button) view.findViewById(R.id.btn_xiangce);
		btn_paizhao.setOnClickListener(this);
		btn_xiangce.setOnClickListener(this);
		photoDialog.getWindow().setGravity(Gravity.CENTER);
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.actionbar_btn_left:
				finish();
				break;
			case R.id.btn_paizhao:
				photoDialog.dismiss();
				mTakePicturePath = PhotoUtils.takePicture(this);
				break;
			case R.id.btn_xiangce:
				photoDialog.dismiss();
				Intent FalleryIntent = new Intent(this, ActivityGallery.class);
				startActivityForResult(FalleryIntent, 1001);
				break;
			case R.id.iv_icon:
				// Opens the full-size view only when the card carries an avatar URL.
				if (mVCard != null && mVCard.getField("avatar_url") != null) {
					Intent intent = new Intent(this, DisplayImageActivity.class);
					intent.putExtra("photoPath", mVCard.getField("avatar_url"));
					startActivity(intent);
				}
				break;
			case R.id.headerLayout:
				// Changing the avatar needs network, because the picture is uploaded as soon as it
				// is chosen.
				if (!NetworkHelper.isNetworkAvailable(this)) {
					ToastHelper.showTextToast(this, "手机还没有联网哦");
				} else {
					showPhotoDialog();
				}
				break;
		}
	}

	/**
	 * Called when pushing the card fails; shows the generic failure toast.
	 */
	@Override public void onEditFail() {
		mHandler.sendEmptyMessage(CHANGE_INFO_FAIL);
	}

	/**
	 * After the card push succeeds, reloads the stored card and refreshes the rows through
	 * GET_USER_DATA.
	 */
	@Override public void onEditSucc() {
		Message message = mHandler.obtainMessage();
		message.what = GET_USER_DATA;
		message.obj = mVCardManager.loadFromFile(account);
		mHandler.sendMessage(message);
	}

	@Override protected void onPause() {
		super.onPause();
		// 友盟统计
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristMyInfoActivity");
		} else {
			MobclickAgent.onPageEnd("MyInfoActivity");
		}
		MobclickAgent.onPause(this);
	}

	/**
	 * Created with the no-argument constructor while the activity is built, so it runs on the main
	 * thread; background clients post here to touch views and mVCard.
	 */
	Handler mHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			switch (msg.what) {
				// 修改个人昵称
				case CHANGE_NICKNAME:
					// msg.obj is the text from UserNameProtocol.getUserName; exactly "true" means
					// accepted, anything else goes to the fail method as the error text.
					if (((String) msg.obj).equals("true")) {
						isChange = true;
						mVCard.setNickName(nickName);
						changeMyInfoSucc();
					} else {
						changeNickNameFail(((String) msg.obj));
					}
					break;
				// 修改个性签名
				case CHANGE_SIGN:
					if (((String) msg.obj).equals("true")) {
						isChange = true;
						mVCard.setField("sign", sign);
						changeMyInfoSucc();
					} else {
						changeSignNameFail((String) msg.obj);
					}
					break;
				// 修改邮箱
				case CHANGE_EMAIL:
					if (((String) msg.obj).equals("true")) {
						isChange = true;
						mVCard.setField("email", email);
						changeMyInfoSucc();
					} else {
						changeEmailFail((String) msg.obj);
					}
					break;
				// 修改手机号或者绑定手机号
				case CHANGE_MOBILE:
					if (((String) msg.obj).equals("true")) {// 修改信息成功
						isChange = true;
						mVCard.setField("mobile", mobilephone);
						changeMyInfoSucc();
					} else {
						changeMobileFail((String) msg.obj);
					}
					break;
				case CHANGE_BIRTHDAY:
					if (((String) msg.obj).equals("true")) {
						isChange = true;
						mVCard.setField("birthday", time);
						changeMyInfoSucc();
					} else {
						changeBirthdayFail((String) msg.obj);
					}
					break;
				case CHANGE_INFO_FAIL:
					ToastHelper.showTextToast(MyInfoActivity.this, "修改个人信息失败");
					break;

				case GET_USER_DATA:
					// A null card leaves the rows and the loading dialog as they are, but the
					// adapter is still notified.
					mVCard = ((VCard) msg.obj);
					if (mVCard != null) {
						dialogHelper.dismissLoadingDialog();
						if (mVCard.getNickName() != null) mBlogAdapter.getItem(0).setContent(mVCard.getNickName());
						if (mVCard.getField("sex") != null) {
							// "0" shows as female; any other value shows as male.
							if (mVCard.getField("sex").equals("0")) {
								mBlogAdapter.getItem(2).setContent("女");
							} else {
								mBlogAdapter.getItem(2).setContent("男");
							}
						}
						if (mVCard.getField("sign") != null) {
							mBlogAdapter.getItem(3).setContent(mVCard.getField("sign"));
						}
						if (mVCard.getField("mobile") != null) {
							String str = mVCard.getField("mobile");
							// Keeps the first three characters and everything from index 7, e.g.
							// 13812345678 gives 138****5678; numbers of 7 characters or fewer are
							// shown whole.
							if (str != null && !str.equals("") && str.length() > 7) {
								str = str.substring(0, 3) + "****" + str.substring(7);
							}
							mBlogAdapter.getItem(4).setContent(str);
						}
						if (mVCard.getField("email") != null) {
							mBlogAdapter.getItem(5).setContent(mVCard.getField("email"));
						}
						if (mVCard.getField("birthday") != null) {
							mBlogAdapter.getItem(6).setContent(mVCard.getField("birthday"));
						}

						// Loads the avatar URL, which may be null, into the header icon with the
						// application's shared display options.
						mImageLoader.displayImage(mVCard.getField("avatar_url"), userIcon, PetApplication.getInstance()
								.getOptions());
					}
					mBlogAdapter.notifyDataSetChanged();
					break;
				// 修改用户头像成功
				case CHANGE_HEAD_HTTP_SUCC:
					// obj is null when the upload returned no lines, and that case is handled as
					// failure.
					String succ = msg.obj != null ? msg.obj.toString() : null;
					if (succ != null && succ.trim().equals("true")) {
						// The server accepted the file; the same JPEG bytes and timestamp are now
						// stored through the VCard manager, with this activity as the edit
						// callback.
						mVCardManager.setAvatarPng(_time, photoBitmap, MyInfoActivity.this);
					} else {
						dialogHelper.dismissLoadingDialog();
						ToastHelper.showTextToast(MyInfoActivity.this, "修改头像失败");
					}
					break;
				// 修改用户头像失败
				case CHANGE_HEAD_HTTP_FAIL:
					dialogHelper.dismissLoadingDialog();
					ToastHelper.showTextToast(MyInfoActivity.this, "修改头像失败");
					break;
			}
		}
	};

	/**
	 * JPEG bytes of the last chosen avatar, kept from the upload until setAvatarPng.
	 */
	private byte[] photoBitmap;

	/**
	 * Saves the bitmap to the SD card to get a file path for the upload, and separately compresses
	 * it at JPEG quality 30 into photoBitmap. The loading dialog stays up until the handler
	 * receives the upload result. A null bitmap or a missing dialogHelper only shows a toast.
	 */
	public void setHeadPhoto(Bitmap bitmap) {
		if (bitmap != null && dialogHelper != null) {
			String path = PhotoUtils.savePhotoToSDCard(bitmap);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
			photoBitmap = stream.toByteArray();
			dialogHelper.showLoadingDialog("修改头像中......");
			// Set before the URL is built, so the upload and the later setAvatarPng share one
			// timestamp.
			_time = String.valueOf(TimeManager.getInstance().getTime());
			String pwd = XClient.getInstance().getAccount().getPassword();
			String _url = HttpConfig.buildChangeHead(account, Md5.encode(pwd), "icon", "icon", _time);
			HttpFileAsClient http = new HttpFileAsClient(100, _url, this, path, "my");
			http.setHttpFileResultLisener(this);
			PetApplication.getInstance().runInBackground(http);
		} else {
			ToastHelper.showTextToast(this, "未获取到图片");
		}
	}

	/**
	 * Result code -1 is Activity.RESULT_OK. Branches that return early skip the super call at the
	 * end.
	 */
	@Override public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				// A canceled capture breaks out; a successful capture with no saved path stops
				// with a toast; otherwise the photo goes to ActivityGallery with its path and
				// comes back as request 1001.
				if (resultCode == -1) {
					if (mTakePicturePath == null || mTakePicturePath.equals("")) {
						ToastHelper.showTextToast(this, "未获取到图片，请选择其他方式获取");
						return;
					}
				} else {
					break;
				}
				Intent FalleryIntent = new Intent(this, ActivityGallery.class);
				FalleryIntent.putExtra("filePath", mTakePicturePath);
				this.startActivityForResult(FalleryIntent, 1001);
				break;
			case 1000:// 相册图片
			case 1001:// 选择图片
				if (data == null) return;
				if (resultCode == -1) {
					if (!FileUtils.isSdcardExist()) {
						ToastHelper.showTextToast(this, "SD卡不可用,请检查");
						return;
					}
					Uri uri = data.getData();
					if (uri == null) {
						break;
					}
					String[] proj = {
						"_data"
					};
					// Reads the file path from the "_data" column; when no cursor is returned, the
					// URI path itself is used as the file path.
					Cursor cursor = managedQuery(uri, proj, null, null, null);
					if (cursor != null) {
						int column_index = cursor.getColumnIndexOrThrow("_data");
						if (cursor.getCount() > 0 && cursor.moveToFirst()) {
							String path = cursor.getString(column_index);
							Bitmap bitmap = PhotoUtils.createBitmap(path, 2);
							// Pictures that PhotoUtils judges large are recycled and passed to
							// cropImage instead of being uploaded.
							if (PhotoUtils.bitmapIsLarge(bitmap)) {
								BitmapHelper.RecycleBitmap(bitmap);
								PhotoUtils.cropImage(this, this, path);
								break;
							}
							setHeadPhoto(bitmap);
						}
					} else {
						String path = uri.getPath();
						Bitmap bitmap = PhotoUtils.createBitmap(path, 2);
						if (PhotoUtils.bitmapIsLarge(bitmap)) {
							BitmapHelper.RecycleBitmap(bitmap);
							PhotoUtils.cropImage(this, this, path);
							break;
						}
						setHeadPhoto(bitmap);
					}
				}
				break;
			// 图片裁剪完毕
			case 2:
				if (data == null) return;
				if (resultCode == -1) {
					String path = data.getStringExtra("path");
					if (path != null) {
						Bitmap bitmap = PhotoUtils.createBitmap(path, 2);
						if (bitmap != null) {
							setHeadPhoto(bitmap);
						}
					}
				}
				break;
			// 修改昵称成功
			case 11:
				// Request 11 is list position 1 + 10. The row shows the new nickname before the
				// server answers; changeNickNameFail puts the old value back if it is refused.
				if (data != null) {
					String str = data.getStringExtra("content");
					mBlogAdapter.getItem(0).setContent(str);
					mBlogAdapter.notifyDataSetChanged();
					nickName = str;
					String petid = account;
					String pwd = XClient.getInstance().getAccount().getPassword();
					String _url = HttpConfig.buildChangeUserInfo(petid, Md5.encode(pwd), "nickname", str);
					changeMyInfo(CHANGE_NICKNAME, _url);
				}
				break;
			// 修改个人签名
			case 14:
				// Request 14 is position 4 + 10; same flow as the nickname, sent as the "sign"
				// field.
				if (data != null) {
					String str = data.getStringExtra("content");
					mBlogAdapter.getItem(3).setContent(str);
					mBlogAdapter.notifyDataSetChanged();
					sign = str;
					String petid = account;
					String pwd = XClient.getInstance().getAccount().getPassword();
					String _url = HttpConfig.buildChangeUserInfo(petid, Md5.encode(pwd), "sign", str);
					changeMyInfo(CHANGE_SIGN, _url);
				}
				break;
			// 修改手机号
			case 15:
				// Request 15 is position 5 + 10. The number goes in the fourth argument of
				// buildChangePwd, and the request is built before the row text is masked, so the
				// full number is sent.
				if (data != null) {
					String str = data.getStringExtra("content");
					mobilephone = str;
					String petid = account;
					String pwd = XClient.getInstance().getAccount().getPassword();
					String _url = HttpConfig.buildChangePwd(petid, Md5.encode(pwd), "", str, "");
					changeMyInfo(CHANGE_MOBILE, _url);
					if (str != null && !str.equals("") && str.length() > 7) {
						// e.g. 13812345678: substring(3,7) is 1234, and replacing it gives
						// 138****5678.
						str = str.replace(str.substring(3, 7), "****");
					}
					mBlogAdapter.getItem(4).setContent(str);
					mBlogAdapter.notifyDataSetChanged();
				}
				break;
			// 设置邮箱成功
			case 16:
				// Request 16; the email goes in the fifth argument of buildChangePwd with the
				// other fields empty.
				if (data != null) {
					String str = data.getStringExtra("content");
					email = str;
					String petid = account;
					String pwd = XClient.getInstance().getAccount().getPassword();
					String _url = HttpConfig.buildChangePwd(petid, Md5.encode(pwd), "", "", str);
					changeMyInfo(CHANGE_EMAIL, _url);
					mBlogAdapter.getItem(5).setContent(str);
					mBlogAdapter.notifyDataSetChanged();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Positions are one higher than row indexes because of the header, and each request code is
	 * position + 10: 1 gives 11, 4 gives 14, 5 gives 15, 6 gives 16, matching onActivityResult.
	 * Positions 2 and 3, account and sex, open nothing.
	 */
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!NetworkHelper.isNetworkAvailable(this)) {
			ToastHelper.showTextToast(this, "手机还没有联网哦");
		} else {
			Intent mIm = new Intent(MyInfoActivity.this, ChangeUserInfoActivity.class);
			switch (position) {
				case 1:// 昵称修改
					mIm.putExtra("position", position);
					mIm.putExtra("content", mBlogAdapter.getItem(0).getContent());
					startActivityForResult(mIm, position + 10);
					break;
				case 4://个性签名
					mIm.putExtra("position", position);
					mIm.putExtra("content", mBlogAdapter.getItem(3).getContent());
					startActivityForResult(mIm, position + 10);
					break;
				// 电话号修改
				case 5:
					String mobile = mVCard != null ? mVCard.getField("mobile") : null;
					// A mobile field that is empty after stripping CR and LF counts as unbound and
					// opens the binding dialog instead of the editor.
					if (mobile == null || "".equals(mobile.replace("\n", "").replace("\r", ""))) {
						showBingdingMobileDialog(position);
					} else {
						mIm.putExtra("position", position);
						mIm.putExtra("content", mobile);
						startActivityForResult(mIm, position + 10);
					}
					break;
				// 邮箱修改
				case 6:
					// Email editing is gated on the card's mobile field; when it is blank the
					// binding dialog opens with position 5, so its result arrives as request 15.
					String emial = mVCard != null ? mVCard.getField("mobile") : null;
					if (emial == null || "".equals(emial.replace("\n", "").replace("\r", ""))) {
						showBingdingMobileDialog(position - 1);
					} else {
						mIm.putExtra("position", position);
						mIm.putExtra("content", mBlogAdapter.getItem(5).getContent());
						mIm.putExtra("mobile", mVCard.getField("mobile"));
						startActivityForResult(mIm, position + 10);
					}
					break;
				case 7:
					// 生日
					onCreateDateSelectorDialogAsHour(mBlogAdapter.getItem(6).getContent() + "");
					break;
			}
		}
	}

	// 绑定手机号码提示对话框
	private void showBingdingMobileDialog(final int position) {
		// Both buttons close the dialog; only the confirm button starts BindingMobileActivity,
		// with request code position + 10.
		final BaseDialog dialog = BaseDialog.getDialog(this, "提示", "绑定邮箱前需要先绑定手机号，是否绑定手机号？", "绑定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(MyInfoActivity.this, BindingMobileActivity.class);
						intent.putExtra("position", position);
						startActivityForResult(intent, position + 10);
					}
				}, "取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		dialog.show();
	}

	/**
	 * Starts the picker at the shown birthday when the text splits into three parts on "-". The
	 * month is reduced by one because Calendar months start at 0, and only the first two
	 * characters of the day part are parsed, so any text after the day is ignored. Non-numeric
	 * parts make parseInt throw.
	 */
	private void onCreateDateSelectorDialogAsHour(String date) {
		Calendar mCm = Calendar.getInstance();
		String[] dates = date.split("-");
		if (dates != null && dates.length == 3) {
			mCm.set(Calendar.YEAR, Integer.parseInt(dates[0]));
			mCm.set(Calendar.MONTH, Integer.parseInt(dates[1]) - 1);
			mCm.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dates[2].substring(0, 2)));
		}
		Dialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			// The picked date is formatted, shown in row 6 and sent as "ubirthday"; time keeps it
			// so the handler can store it on success.
			@Override public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, month);
				c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				time = DateTimeFormatter.formatMsgTimeNoHour(c.getTimeInMillis());
				mBlogAdapter.getItem(6).setContent(time);
				mBlogAdapter.notifyDataSetChanged();
				String petid = account;
				String pwd = XClient.getInstance().getAccount().getPassword();
				String _url = HttpConfig.buildChangeUserInfo(petid, Md5.encode(pwd), "ubirthday", time);
				changeMyInfo(CHANGE_BIRTHDAY, _url);
			}
		}, mCm.get(Calendar.YEAR), mCm.get(Calendar.MONTH), mCm.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	/**
	 * Appends a fresh icontime timestamp and stores it in _time for the later card push. The reply
	 * reaches onResultSucc or onResultFail, with taskId carried inside the protocol object.
	 */
	private void changeMyInfo(int taskId, String _url) {
		_time = String.valueOf(TimeManager.getInstance().getTime());
		_url += ("&icontime=" + _time);
		UserNameProtocol userName = new UserNameProtocol(taskId);
		userName.setUrl(_url);
		JSONAsClient client = new JSONAsClient(userName, this);
		client.setRquestMethod((byte) 1);
		client.setResultListener(this);
		PetApplication.getInstance().runInBackground(client);
	}

	/**
	 * Card updates from the VCard manager take the same GET_USER_DATA path as the cached card.
	 */
	@Override public void onResultVCard(VCard _vcard) {
		Message message = mHandler.obtainMessage();
		message.what = GET_USER_DATA;
		message.obj = _vcard;
		mHandler.sendMessage(message);
	}

	/**
	 * Sends the whole card, not just the changed field: nickname, signature, and the sex,
	 * birthday, mobile and email fields, with _time from the request just accepted. The outcome
	 * returns through onEditSucc or onEditFail.
	 */
	private void changeMyInfoSucc() {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		if (mVCard != null && isChange) {
			hashMap.put("sex", mVCard.getField("sex"));
			hashMap.put("birthday", mVCard.getField("birthday"));
			hashMap.put("mobile", mVCard.getField("mobile"));
			hashMap.put("email", mVCard.getField("email"));
			mVCardManager.setVCardInfoAsyn(mVCard.getNickName(), mVCard.getField("sign"), _time, hashMap, this);
		}
	}

	/**
	 * Each fail method restores its pending value and row from mVCard, so the row shows the value
	 * the card still holds, and appends the server text to the toast.
	 */
	private void changeBirthdayFail(String errorStr) {
		time = mVCard.getField("birthday");
		mBlogAdapter.getItem(6).setContent(time);
		mBlogAdapter.notifyDataSetChanged();
		ToastHelper.showTextToast(this, "修改生日失败" + errorStr);
	}

	private void changeNickNameFail(String errorStr) {
		nickName = mVCard.getNickName();
		mBlogAdapter.getItem(0).setContent(nickName);
		mBlogAdapter.notifyDataSetChanged();
		ToastHelper.showTextToast(this, "修改昵称失败" + errorStr);
	}

	private void changeSignNameFail(String errorStr) {
		sign = mVCard.getField("sign");
		mBlogAdapter.getItem(3).setContent(sign);
		mBlogAdapter.notifyDataSetChanged();
		ToastHelper.showTextToast(this, "修改个性签名失败" + errorStr);
	}

	private void changeMobileFail(String errorStr) {
		// Restores the stored number and masks it the same way as case 15.
		mobilephone = mVCard.getField("mobile");
		String str = mobilephone;
		if (str != null && !str.equals("") && str.length() > 7) {
			str = str.replace(str.substring(3, 7), "****");
		}
		mBlogAdapter.getItem(4).setContent(str);
		mBlogAdapter.notifyDataSetChanged();
		ToastHelper.showTextToast(this, "修改手机号失败" + errorStr);
	}

	private void changeEmailFail(String errorStr) {
		email = mVCard.getField("email");
		mBlogAdapter.getItem(5).setContent(email);
		mBlogAdapter.notifyDataSetChanged();
		ToastHelper.showTextToast(this, "修改邮箱失败" + errorStr);
	}

	/**
	 * Upload result from HttpFileAsClient; only the first returned line is passed to the handler.
	 */
	@Override public void onResultSuccess(int mHttpId, List<String> result) {
		Message message = mHandler.obtainMessage(CHANGE_HEAD_HTTP_SUCC);
		if (result != null && result.size() > 0) {
			message.obj = result.get(0);
		}
		mHandler.sendMessage(message);
	}

	@Override public void onResultFailure(int mHttpId) {
		mHandler.sendEmptyMessage(CHANGE_HEAD_HTTP_FAIL);
	}

	@Override public void onVCardChanged(String jid, String hash) {
	}
	
	@Override public void onResultSucc(State state, JSONPacket jsonPacket) {
		//修改个人信息成功后的回调   通知UI修改信息
		if (state == State.SUCC && jsonPacket != null && UserNameProtocol.class.isInstance(jsonPacket)) {
			UserNameProtocol userNameProtocol = (UserNameProtocol) jsonPacket;
			String userName = userNameProtocol.getUserName();
			if (userName != null) {
				Message msg = mHandler.obtainMessage();
				msg.obj = userName;
				msg.what = jsonPacket.getTaskId();
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Any request failure shows only the generic toast; the rows keep the values that were
	 * entered.
	 */
	@Override public void onResultFail(State state, Exception ex) {
		Message msg = mHandler.obtainMessage();
		msg.what = CHANGE_INFO_FAIL;
		mHandler.sendMessage(msg);
	}
}
