/*
 * Registers a pet for the current account. The user picks a photo, enters a name, chooses a type
 * from a popup list and a breed from an auto-complete list, selects one of three sex buttons, then
 * submits. The type list comes from the application-wide cache or, when that is empty, from a
 * background JSON request whose result reaches mHandler, which stores it and builds the popup.
 * Photos from the camera or gallery arrive in onActivityResult, and setAnimalPhoto saves each one;
 * startSendAnimalInfo uploads that saved file. Every fetch and upload callback reports through
 * mHandler, which always dismisses the loading dialog.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.MediaColumns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pet.client.PetApplication;
import com.pet.client.net.HttpConfig;
import com.pet.client.net.HttpFileAsClient;
import com.pet.client.net.HttpFileResultLisener;
import com.pet.client.net.JSONAsClient;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.JsonResultListener;
import com.pet.client.net.Md5;
import com.pet.client.net.State;
import com.pet.client.net.bean.PetInfo;
import com.pet.client.net.protocol.PetInfoProtocol;
import com.pet.client.ui.adapter.ArrayAdapter;
import com.pet.client.ui.adapter.PopupWindowAdapter;
import com.pet.client.util.BitmapHelper;
import com.pet.client.util.FileUtils;
import com.pet.client.util.NetworkHelper;
import com.pet.client.util.PhotoUtils;
import com.pet.client.util.ProgressDialogHelper;
import com.pet.client.util.SPHelper;
import com.pet.client.util.StringHelper;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.account.Account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is its own click, item-click, JSON-result and file-upload listener, so every
 * callback below shares the fields of this one instance.
 */
@SuppressLint({ "InflateParams", "HandlerLeak" }) 
public class AnimalRegisterActivity extends BaseActivity implements
		View.OnClickListener, JsonResultListener,AdapterView.OnItemClickListener, HttpFileResultLisener {
	private Button next_animal_btn;
	private Button submit_animal_btn;
	private ImageButton sex_animal_ibtn;
	private ImageButton man_animal_ibtn;
	private ImageButton women_animal_ibtn;
	private EditText name_animal_et;
	private ImageView head_register_animal_iv;
	private AutoCompleteTextView specie_animal_actv;
	private TextView type_animal_tv;
	private Button specie_animal_btn;
	// Set only by setAnimalPhoto; submit stops with a toast while it is null.
	private Bitmap mAnimalPhoto;
	// Restored in onCreate from the saved bundle, so the camera result can still be forwarded if
	// the activity was recreated meanwhile.
	private String mTakePicturePath; // 拍照时，图片全路径
	// sexs
	private int animalSex = 0;
	// Path returned when setAnimalPhoto saves the photo; this is the file handed to the upload
	// client.
	private String photoPath = "";
	// Breed id that submit resolves from the chosen type and breed names; an empty value means no
	// match was found.
	private String petsortid = "";
	// type
	private List<PetInfo> petInfos = new ArrayList<PetInfo>();

	// Stays null until pet types are loaded; tapping the type field while it is null starts a new
	// fetch instead.
	private PopupWindow mPopupWindow;
	// Rebuilt on every photo tap; the camera and gallery buttons dismiss it, so it must exist
	// before they fire.
	private AlertDialog photoDialog;
	// Created in InitPopupWindow, which builds a new window and adapter on each call.
	private PopupWindowAdapter mPopupwindowAdapter;
	// 成功
	private static final int SUCC = 0;
	// 失败
	private static final int FAIL = 1;
	// 注册成功
	private final int STATUS_SEND_SUCC = 10;
	// 注册失败
	private final int STATUS_SEND_FAIL = 12;

	// Builds an explicit intent for starting this screen; it carries no extras.
	public static Intent createIntent(Context ctx) {
		Intent mIm = new Intent(ctx, AnimalRegisterActivity.class);
		return mIm;
	}
	// Shared loading dialog, shown before each request and dismissed by mHandler or onResume.
	ProgressDialogHelper dialogHelper ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_register_animal);
		dialogHelper = new ProgressDialogHelper(this);
		if (savedInstanceState != null) {
			mTakePicturePath = savedInstanceState.getString("takePicturePath");
		}
		setupRootLayout();
		// Uses the cached types when there are any; otherwise it fetches them, and mHandler builds
		// the popup once the SUCC message arrives.
		if (PetApplication.getInstance().getPetInfos().size() == 0) {
			startHttpAsPetInfo();
		} else {
			petInfos = PetApplication.getInstance().getPetInfos();
			InitPopupWindow();
		}
	}

	private void setupRootLayout() {
		setupActionBar();
		setupView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Closes any loading dialog still open, for example on return from the camera or gallery.
		if(dialogHelper!=null)
			dialogHelper.dismissLoadingDialog();
		// Registered only while in the foreground; onPause removes it again.
		PetApplication.getInstance().addManager(this);
		MobclickAgent.onPageStart("AnimalRegisterActivity"); // 统计页面
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		PetApplication.getInstance().removeManager(this);
		MobclickAgent.onPageEnd("AnimalRegisterActivity");
		MobclickAgent.onPause(this); 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("takePicturePath", mTakePicturePath);
	}
	// PetInfo获取
	private void startHttpAsPetInfo() {
		// Offline, this only shows a toast, so the popup stays null and a later tap on the type
		// field retries.
		if (!NetworkHelper.isNetworkAvailable(this)) {
			showToast("手机还没有联网哦");
		} else {
			dialogHelper.showLoadingDialog("获取宠物种类信息中.....");
			PetInfoProtocol petInfo = new PetInfoProtocol(10);
			// Credentials come from the stored account and password; the password goes into the
			// URL MD5-encoded.
			HashMap<String, String> hashMap = SPHelper.getAccountPwd(this);
			String account = hashMap.get("account");
			String pwd = hashMap.get("pwd");
			String _url = HttpConfig.buildPetInfoListUrl(account, Md5.encode(pwd));
			petInfo.setUrl(_url);
			JSONAsClient client = new JSONAsClient(petInfo, this);
			client.setRquestMethod((byte) 1);
			// Results come back through onResultSucc or onResultFail on this activity.
			client.setResultListener(this);
			PetApplication.getInstance().runInBackground(client);

		}
	}

	/**
	 * 初始化 ActionBar
	 */
	private void setupActionBar() {
		getActivityHelper().setActionBarTitle(R.string.regis_animal_info);
	}

	/**
	 * 控件初始化
	 */
	private void setupView() {
		head_register_animal_iv = (ImageView) findViewById(R.id.head_register_animal_iv);
		// 名字
		name_animal_et = (EditText) findViewById(R.id.name_animal_et);
		// 类型
		type_animal_tv = (TextView) findViewById(R.id.type_animal_tv);
		// 种族
		specie_animal_actv = (AutoCompleteTextView) findViewById(R.id.specie_animal_actv);
		specie_animal_btn = (Button) findViewById(R.id.specie_animal_btn);
		// 性别
		women_animal_ibtn = (ImageButton) findViewById(R.id.women_animal_ibtn);
		// Female starts selected, matching the initial animalSex value of 0.
		women_animal_ibtn.setSelected(true);
		man_animal_ibtn = (ImageButton) findViewById(R.id.man_animal_ibtn);
		man_animal_ibtn.setSelected(false);
		sex_animal_ibtn = (ImageButton) findViewById(R.id.sex_animal_ibtn);
		sex_animal_ibtn.setSelected(false);
		// 　下一步
		next_animal_btn = (Button) findViewById(R.id.next_animal_btn);
		// 　提交
		submit_animal_btn = (Button) findViewById(R.id.submit_animal_btn);

		head_register_animal_iv.setOnClickListener(this);
		type_animal_tv.setOnClickListener(this);
		specie_animal_btn.setOnClickListener(this);
		women_animal_ibtn.setOnClickListener(this);
		man_animal_ibtn.setOnClickListener(this);
		sex_animal_ibtn.setOnClickListener(this);
		next_animal_btn.setOnClickListener(this);
		submit_animal_btn.setOnClickListener(this);
	}

	/**
	 * 初始化 PopupView
	 */
	private void InitPopupWindow() {
		// 获取自定义布局文件的视图
		View popupView = getLayoutInflater().inflate(R.layout.popup_window,
				null);
		// 创建PopupWindow实例,宽度240,高度自适应
		mPopupWindow = new PopupWindow(popupView, 240,
				LayoutParams.WRAP_CONTENT, true);
		// 自定义view添加触摸事件
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		// 设置点击窗口外边窗口消失
		mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.zhankaicaidan));
		ListView popupViewListView = (ListView) popupView.findViewById(R.id.popup_window_lv);
		mPopupwindowAdapter = new PopupWindowAdapter(this);
		popupViewListView.setAdapter(mPopupwindowAdapter);
		popupViewListView.setOnItemClickListener(this);
	
		// Rows are added in petInfos order, which onItemClick relies on to map a list position
		// back to its PetInfo.
		for (int i = 0; i < petInfos.size(); i++) {
			mPopupwindowAdapter.AddItem(petInfos.get(i).getSname());
		}
		mPopupwindowAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Choosing a type shows its name and reloads the breed list from that type's family; typed
		// breed text is kept, and submit rejects it if it no longer matches.
		mPopupWindow.dismiss();
		if (petInfos.size() > 0) {
			type_animal_tv.setText(petInfos.get(position).getSname());
			List<PetInfo> familys = petInfos.get(position).getFamily();
			initAutoComplete(specie_animal_actv, familys);
		}
	}

	/**
	 * 点击监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_paizhao:// 拍照
			// These two buttons belong to the dialog built by showPhotoDialog.
			photoDialog.dismiss();
			// 启动系统照相机
			mTakePicturePath = PhotoUtils.takePicture(this);
			break;
		case R.id.btn_xiangce:// 选择相册
			photoDialog.dismiss();
			Intent FalleryIntent = new Intent(this, ActivityGallery.class);
			// The gallery screen answers under request code 1001.
			startActivityForResult(FalleryIntent, 1001);
			break;
		case R.id.head_register_animal_iv:
			showPhotoDialog();
			break;
		case R.id.type_animal_tv:// 获取星球信息
			// Before types are loaded, a tap retries the fetch instead of opening the list.
			if (mPopupWindow != null) {
				if (mPopupWindow.isShowing()) {
					mPopupWindow.dismiss();
				} else {
					// Opens below the field, shifted 20 pixels down.
					mPopupWindow.showAsDropDown(v, 0, 20);
				}
			} else {
				startHttpAsPetInfo();
			}
			break;
		case R.id.specie_animal_btn:
			// Breed suggestions exist only after a type is chosen, because initAutoComplete sets
			// the adapter.
			specie_animal_actv.showDropDown();
			break;
		case R.id.women_animal_ibtn:
			// Codes 0, 1 and 2 are sent to the server as the text of animalSex.
			animalSex = 0;
			chanageSex();
			break;
		case R.id.man_animal_ibtn:
			animalSex = 1;
			chanageSex();
			break;
		case R.id.sex_animal_ibtn:
			animalSex = 2;
			chanageSex();
			break;

		case R.id.next_animal_btn:
			// Skipping goes straight to the login screen without uploading anything.
			goHome();
			break;
		case R.id.submit_animal_btn:
			submit();
			break;
		default:
			break;
		}
	}

	/**
	 * 设置弹出框属性
	 * 
	 * @param auto
	 * @param familys
	 */
	private void initAutoComplete(AutoCompleteTextView auto,
			List<PetInfo> familys) {
		// 将可选内容与ArrayAdapter连接起来
		String[] array = new String[familys.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = familys.get(i).getSname();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.auto_list_item, array);
		// 设置适配器
		auto.setAdapter(adapter);
		// 设置下拉菜单的高度
		auto.setDropDownHeight(350);

		// 设置起始输入字符
		auto.setThreshold(1);
		// 设置背景
		auto.setDropDownBackgroundResource(R.drawable.zhankaicaidan);

		// Focusing the field opens the whole list at once, so a breed can be picked without
		// typing.
		auto.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				AutoCompleteTextView view = (AutoCompleteTextView) v;
				if (hasFocus) {
					view.showDropDown();
				}
			}
		});
	}

	/**
	 * 显示选择头像的提示框
	 */
	private void showPhotoDialog() {
		View view = getLayoutInflater()
				.inflate(R.layout.dialog_animal_icon, null);
		// A new dialog is made on every call; its buttons reuse onClick, which dismisses it before
		// acting.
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

	/**
	 * change animal sex
	 */
	private void chanageSex() {
		// All three are cleared first, so exactly one stays selected for codes 0 to 2 and none for
		// any other code.
		women_animal_ibtn.setSelected(false);
		man_animal_ibtn.setSelected(false);
		sex_animal_ibtn.setSelected(false);
		switch (animalSex) {
		case 0:
			women_animal_ibtn.setSelected(true);
			break;
		case 1:
			man_animal_ibtn.setSelected(true);
			break;
		case 2:
			sex_animal_ibtn.setSelected(true);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bitmap = null;
		String path;
		// Request code 1 is the camera, 2 returns a path extra, and 1000 and 1001 return an image
		// URI.
		switch (requestCode) {
		case 1: // 调用Android系统自带的相机照相
			if (resultCode == RESULT_OK) {
				// A camera shot is not shown directly; its file path goes through ActivityGallery,
				// whose answer comes back under 1001.
				if (mTakePicturePath != null && !mTakePicturePath.equals("")) {
					Intent intent = new Intent(this, ActivityGallery.class);
					intent.putExtra("filePath", mTakePicturePath);
					startActivityForResult(intent, 1001);
				} else {
					showToast("未获取到图片，请选择其他方式获取");
				}
			}
			break;

		case 2:
			if (resultCode == RESULT_OK) {
				path = data.getStringExtra("path");
				if (path != null) {
					// The bitmap is built from the returned path and shown only if decoding
					// produced one.
					bitmap = PhotoUtils.createBitmap(path, 2);
					if (bitmap != null) {
						setAnimalPhoto(bitmap);
					}
				}
			}
			break;

		case 1000:// 调用相册里的图片
		case 1001:
			// Cancelled or empty results are ignored, and the current photo is kept.
			if (data == null || resultCode != RESULT_OK) {
				return;
			}
			if (!FileUtils.isSdcardExist()) {
				showToast("SD卡不可用,请检查");
				return;
			}
			Uri uri = data.getData();
			if (uri != null) {
				String[] proj = { MediaColumns.DATA };
				// 查询多媒体数据库获取图片路径
				Cursor cursor = managedQuery(uri, proj, null, null, null);
				// When there is no media-store cursor, the URI's own path is used as the file
				// path.
				if (cursor == null) {
					path = uri.getPath();
					bitmap = PhotoUtils.createBitmap(path, 2);
					if (PhotoUtils.bitmapIsLarge(bitmap)) { // 判断图片是否过大
						BitmapHelper.RecycleBitmap(bitmap);// 必须释放bitmap
						// Large images are handed to PhotoUtils.cropImage instead of being shown
						// here.
						PhotoUtils.cropImage(this, this, path);
					} else {
						setAnimalPhoto(bitmap);
					}
				} else {
					// 获得用户选择的图片的索引值
					int column_index = cursor
							.getColumnIndexOrThrow(MediaColumns.DATA);
					if (cursor.getCount() > 0 && cursor.moveToFirst()) {
						// 将光标移至开头 ，这个很重要，不小心很容易引起越界
						// 最后根据索引值获取图片路径
						path = cursor.getString(column_index);
						bitmap = PhotoUtils.createBitmap(path, 2);
						if (PhotoUtils.bitmapIsLarge(bitmap)) {
							BitmapHelper.RecycleBitmap(bitmap);// 必须释放bitmap
							PhotoUtils.cropImage(this, this, path);
						} else {
							setAnimalPhoto(bitmap);
						}
					}
				}
			}
			break;

		default:
			break;
		}

	}

	// Shows the bitmap and saves a copy through PhotoUtils, keeping the returned path for the
	// upload; a null bitmap or a missing view clears mAnimalPhoto, so submit will refuse.
	public void setAnimalPhoto(Bitmap bitmap) {
		if (bitmap == null || this.head_register_animal_iv == null) {
			showToast("未获取到图片");
			mAnimalPhoto = null;
		} else {
			mAnimalPhoto = bitmap;
			this.head_register_animal_iv.setImageBitmap(mAnimalPhoto);
			// 将新上传的头像保存本地,并替换之前的
			photoPath = PhotoUtils.savePhotoToSDCard(bitmap);
		}
	}

	// Checks photo, name, type and breed in that order and stops at the first one missing with a
	// toast, then resolves the breed id and starts the upload.
	private void submit() {
		if (mAnimalPhoto == null) {
			showToast("请选择宠物头像");
			return;
		}
		String name = name_animal_et.getText().toString();
		if (!StringHelper.isText(name)) {
			showToast("请输入宠物姓名");
			return;
		}
		String race = type_animal_tv.getText().toString();
		if ("".equals(race)) {
			showToast("请选择星球");
			return;
		}
		String family = specie_animal_actv.getText().toString();
		if ("".equals(family)) {
			showToast("请选择种族");
			return;
		}
		petsortid = "";
		String type = type_animal_tv.getText().toString();
		String specie = specie_animal_actv.getText().toString();
		// Finds the first type whose name equals the shown type, then the first breed in its
		// family with the typed name. For example, type "A" with family [B id 7, C id 9] and breed
		// "C" gives petsortid "9". A type match with no breed match still ends the search, leaving
		// petsortid empty.
		for (int i = 0; i < petInfos.size(); i++) {
			if (type.equals(petInfos.get(i).getSname())) {
				List<PetInfo> mPetInfo = petInfos.get(i).getFamily();
				for (int j = 0; j < mPetInfo.size(); j++) {
					if (specie.equals(mPetInfo.get(j).getSname())) {
						petsortid = mPetInfo.get(j).getId();
						break;
					}
				}
				break;
			}
		}
		if (petsortid.equals("")) {
			showToast("请选择正确的家族");
			return;
		}
		dialogHelper.showLoadingDialog("上传宠物信息中.....");
		// The birthday is a fixed string, because the form has no birthday field.
		startSendAnimalInfo(name, "2014-08-30");
	}

	private void startSendAnimalInfo(String petname, String petbirthday) {
		// Credentials come from the XClient account here, unlike the type fetch, which reads
		// stored preferences; the password is MD5-encoded for both the URL and the form.
		Account _account = PetApplication.getXClient().getAccount();
		String _user = _account.getUsername();
		String _enPw = _account.getPassword();
		String url = HttpConfig.buildRegAnimal(_user, Md5.encode(_enPw));
		HttpFileAsClient http = new HttpFileAsClient(100,
				url, this, photoPath, "", _user, Md5.encode(_enPw), petname,
				animalSex + "", petbirthday, petsortid, "");
		// Results arrive in onResultSuccess or onResultFailure.
		http.setHttpFileResultLisener(this);
		PetApplication.getInstance().runInBackground(http);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back also leads to the login screen and finishes this activity.
		if (KeyEvent.KEYCODE_BACK == keyCode)
			goHome();
		return super.onKeyDown(keyCode, event);
	}

	// Used for skip, back and a successful upload; finishing removes this screen from the back
	// stack.
	private void goHome() {
		Intent intent = new Intent(this,LoginActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onResultSucc(State state, JSONPacket jsonPacket) {
		// Only a PetInfoProtocol packet with state SUCC is accepted; anything else reports FAIL.
		if (state != State.SUCC || jsonPacket == null
				|| !PetInfoProtocol.class.isInstance(jsonPacket)) {
			mHandler.sendEmptyMessage(FAIL);
			return;
		}
		// OK
		PetInfoProtocol _petInfo = (PetInfoProtocol) jsonPacket;
		List<PetInfo> petTypes = _petInfo.getPetInfoList();
		// A missing or empty list counts as failure, so the popup is never built without rows.
		if (petTypes != null && petTypes.size() > 0) {
			// 成功
			Message msg = mHandler.obtainMessage();
			msg.obj = petTypes;
			msg.what = SUCC;
			mHandler.sendMessage(msg);

		} else {
			mHandler.sendEmptyMessage(FAIL);
		}

	}

	@Override
	public void onResultFail(State state, Exception ex) {
		// Every exception ends up as the same generic FAIL toast.
		Message msg = mHandler.obtainMessage();
		msg.what = FAIL;
		mHandler.sendMessage(msg);
	}
// Created with the activity on the main thread; callbacks post to it, so toasts, popup building
// and navigation run on that thread.
Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCC:
				// Stores the fetched types both here and in the application cache, so later visits
				// skip the fetch.
				petInfos = (List<PetInfo>) msg.obj;
				PetApplication.getInstance().setPetInfos(petInfos);
				InitPopupWindow();
				break;
			case FAIL:// fail
				showToast("获取种类信息失败");
				break;
			case STATUS_SEND_SUCC:
				// Only a body that reads exactly true after trimming counts as success; anything
				// else shows the failure toast.
				String responseJson = msg.obj.toString();
				if ((responseJson != null)
						&& (responseJson.trim().equals("true"))) {
					showToast("添加宠物信息成功");
					goHome();
				} else
					showToast("添加宠物信息失败");
				break;
			case STATUS_SEND_FAIL:
				showToast("添加宠物信息失败");
				break;
			default:
				break;
			}
			// Runs for every message, so each request's loading dialog is closed whatever the
			// outcome.
			dialogHelper.dismissLoadingDialog();
		}

	};
	@Override
	public void onResultFailure(int mHttpId) {
		mHandler.sendEmptyMessage(STATUS_SEND_FAIL);
	}

	@Override
	public void onResultSuccess(int mHttpId, List<String> result) {
		Message message = mHandler.obtainMessage(STATUS_SEND_SUCC);
		// Only the first result entry is used; it is trimmed here and again in mHandler.
		message.obj = result.get(0).trim();
		mHandler.sendMessage(message);
	}
}
