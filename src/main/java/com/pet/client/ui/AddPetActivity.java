/*
 * Collects a new pet's avatar, name, race, family and sex, and uploads them as one registration
 * request. The race and family catalogue comes from the application-wide cache, or from a
 * background JSON request when the cache is empty. That result is stored in the cache and turned
 * into a popup list of races, and picking a race fills the family auto-complete. The avatar comes
 * from the camera or gallery through onActivityResult, is shown and saved to storage, and its
 * saved path is sent with the form by a background file upload. Network callbacks only post
 * messages to mHandler, which does all the view, toast and dialog work.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import com.pet.client.util.StringHelper;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.account.Account;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class AddPetActivity extends BaseActivity implements View.OnClickListener,
		JsonResultListener, AdapterView.OnItemClickListener, HttpFileResultLisener {
	private ImageView head_register_animal_iv;
	private EditText name_animal_et;
	private TextView type_animal_tv;
	private Button specie_animal_btn;
	private AutoCompleteTextView specie_animal_actv;
	private ImageButton women_animal_ibtn;
	private ImageButton man_animal_ibtn;
	private ImageButton sex_animal_ibtn;
	private Button next_animal_btn;
	private Button submit_animal_btn;
	/** Selected pet avatar **/
	private Bitmap mAnimalPhoto;
	/**
	 * Confirm dialog shown both by the back key and by the action bar's left button.
	 */
	private BaseDialog mBackDialog;
	/**
	 * Stays null until a catalogue is available; onClick treats null as "not loaded yet" and
	 * retries the fetch.
	 */
	private PopupWindow mPopupWindow;

	private PopupWindowAdapter mPopupwindowAdapter;

	/**
	 * Rebuilt on each showPhotoDialog call; the camera and gallery cases in onClick dismiss it, so
	 * those buttons only exist while this dialog does.
	 */
	private AlertDialog photoDialog;

	/** Pet sex 0: female 1: male 2: other **/
	private int animalSex = 0;
	/** Path of the picture taken with the camera **/
	private String mTakePicturePath;
	/**
	 * FAIL, SUCC and the two STATUS_SEND codes share one handler, so their values must stay
	 * distinct.
	 */
	private static final int FAIL = 1;
	private static final int SUCC = 0;

	/**
	 * Set by setAnimalPhoto to the saved avatar file; this path, not the bitmap, is what the
	 * upload sends.
	 */
	private String photoPath = "";// saved avatar path
	/**
	 * Family id resolved in submit from the chosen race and family names; empty means no match.
	 */
	private String petsortid = "";// selected family id

	/**
	 * Races in server order; the popup rows are added in this same order, so a list position is
	 * also an index here.
	 */
	private List<PetInfo> petInfos = new ArrayList<PetInfo>();
	ProgressDialogHelper dialogHelper;
	private final int STATUS_SEND_SUCC = 10;
	private final int STATUS_SEND_FAIL = 12;

	/**
	 * Confirming dismisses the dialog and finishes the activity; cancelling only closes the dialog
	 * and keeps the form.
	 */
	private void initBackDialog() {
		mBackDialog = BaseDialog.getDialog(AddPetActivity.this, "\u63d0\u793a",
				"\u786e\u8ba4\u8981\u653e\u5f03\u6dfb\u52a0\u5ba0\u7269\u4e48?",
				"\u786e\u8ba4", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AddPetActivity.this.finish();
					}
				}, "\u53d6\u6d88", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden when the screen opens, even though the name field can take
		// focus.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.root_add_animal);
		dialogHelper = new ProgressDialogHelper(this);
		setupRootLayout();
		// An empty cache means no catalogue has been fetched successfully yet, since the cache is
		// only filled with a non-empty list.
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
		initBackDialog();
	}

	protected void onResume() {
		super.onResume();
		// Clears any loading dialog still showing when the screen comes back to the foreground.
		if (dialogHelper != null) {
			dialogHelper.dismissLoadingDialog();
		}
		// Registration with the application lasts only while the activity is in the foreground;
		// onPause removes it.
		PetApplication.getInstance().addManager(this);
		// onPause must end the same page name that was started here, so both use the same tourist
		// check.
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristAddPetActivity");
		} else {
			MobclickAgent.onPageStart("AddPetActivity");
		}
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		PetApplication.getInstance().removeManager(this);
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristAddPetActivity");
		} else {
			MobclickAgent.onPageEnd("AddPetActivity");
		}
		MobclickAgent.onPause(this);
	}

	/**
	 * Requests the pet category list
	 */
	private void startHttpAsPetInfo() {
		// With no network it only shows a toast; mPopupWindow stays null, so tapping the race
		// field again retries.
		if (!NetworkHelper.isNetworkAvailable(this)) {
			showToast("\u624b\u673a\u8fd8\u6ca1\u6709\u8054\u7f51\u54e6");
			return;
		}
		dialogHelper.showLoadingDialog("\u83b7\u53d6\u4fe1\u606f\u4e2d.....");
		PetInfoProtocol petInfo = new PetInfoProtocol(10);
		Account _account = PetApplication.getXClient().getAccount();
		String _user = _account.getUsername();
		String _enPw = _account.getPassword();
		String _url = HttpConfig.buildPetInfoListUrl(_user, Md5.encode(_enPw));
		petInfo.setUrl(_url);
		JSONAsClient client = new JSONAsClient(petInfo, this);
		client.setRquestMethod((byte) 1);
		// The outcome arrives in onResultSucc or onResultFail.
		client.setResultListener(this);
		PetApplication.getInstance().runInBackground(client);
	}

	private void setupActionBar() {
		getActivityHelper().setupActionLeftButton("\u8fd4\u56de", null, this);
		getActivityHelper().setActionBarTitle(R.string.regis_animal_info);
	}

	private void setupView() {
		head_register_animal_iv = (ImageView) findViewById(R.id.head_register_animal_iv);
		name_animal_et = (EditText) findViewById(R.id.name_animal_et);
		type_animal_tv = (TextView) findViewById(R.id.type_animal_tv);
		specie_animal_actv = (AutoCompleteTextView) findViewById(R.id.specie_animal_actv);
		specie_animal_btn = (Button) findViewById(R.id.specie_animal_btn);
		women_animal_ibtn = (ImageButton) findViewById(R.id.women_animal_ibtn);
		women_animal_ibtn.setSelected(true);
		man_animal_ibtn = (ImageButton) findViewById(R.id.man_animal_ibtn);
		man_animal_ibtn.setSelected(false);
		sex_animal_ibtn = (ImageButton) findViewById(R.id.sex_animal_ibtn);
		sex_animal_ibtn.setSelected(false);

		next_animal_btn = (Button) findViewById(R.id.next_animal_btn);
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

	@SuppressLint("InflateParams")
	private void InitPopupWindow() {
		View popupView = getLayoutInflater()
				.inflate(R.layout.popup_window, null);
		// Fixed 240 pixel width with wrapped height; focusable so it takes touches and keys while
		// open.
		mPopupWindow = new PopupWindow(popupView, 240,
				LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setTouchable(true);

		// Outside touches together with a background drawable let a tap outside the popup dismiss
		// it.
		mPopupWindow.setOutsideTouchable(true);

		mPopupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.zhankaicaidan));

		ListView popupViewListView = (ListView) popupView
				.findViewById(R.id.popup_window_lv);
		mPopupwindowAdapter = new PopupWindowAdapter(this);
		popupViewListView.setAdapter(mPopupwindowAdapter);
		popupViewListView.setOnItemClickListener(this);
		// Adds race names in petInfos order so that onItemClick can index petInfos with the
		// clicked position.
		for (int i = 0; i < petInfos.size(); i++) {
			mPopupwindowAdapter.AddItem(petInfos.get(i).getSname());
		}

		mPopupwindowAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Choosing a race replaces the family suggestions but leaves any family text already
		// typed; submit later checks that the pair matches.
		mPopupWindow.dismiss();

		if (petInfos.size() > 0) {
			type_animal_tv.setText(petInfos.get(position).getSname());
			List<PetInfo> familys = petInfos.get(position).getFamily();
			initAutoComplete(specie_animal_actv, familys);
		}

	}

	/**
	 * Consuming the back key stops the default finish, so leaving only happens through the confirm
	 * dialog.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// the confirm dialog decides whether to leave
			mBackDialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_left: {
			mBackDialog.show();
			break;
		}
		// The camera and gallery buttons live in the photo dialog layout but share this listener;
		// the photo path is kept for the request code 1 result.
		case R.id.btn_paizhao:
			photoDialog.dismiss();
			mTakePicturePath = PhotoUtils.takePicture(this);
			break;
		case R.id.btn_xiangce:
			photoDialog.dismiss();
			Intent FalleryIntent = new Intent(this, ActivityGallery.class);
			startActivityForResult(FalleryIntent, 1001);
			break;
		case R.id.head_register_animal_iv:
			showPhotoDialog();
			break;
		// No popup yet means the catalogue never loaded, so tapping fetches it instead of showing
		// a list.
		case R.id.type_animal_tv:
			if (mPopupWindow == null) {
				startHttpAsPetInfo();
				return;
			}
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			} else {
				closeInput();
				// Keyboard is hidden first so it cannot cover the list; the popup opens 20 pixels
				// below the race field.
				mPopupWindow.showAsDropDown(v, 0, 20);

			}
			break;
		case R.id.specie_animal_btn:
			closeInput();
			specie_animal_actv.showDropDown();
			break;
		// Sex codes 0, 1 and 2 are sent to the server as text with the form.
		case R.id.women_animal_ibtn:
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
		// Leaves without saving anything and without asking for confirmation.
		case R.id.next_animal_btn:
			finish();
			break;
		case R.id.submit_animal_btn:
			submit();
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("unchecked")
	private void initAutoComplete(AutoCompleteTextView auto, List<PetInfo> familys) {
		String[] array = new String[familys.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = familys.get(i).getSname();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.auto_list_item, array);
		auto.setDropDownHeight(450);
		auto.setThreshold(1);
		auto.setDropDownBackgroundDrawable(new BitmapDrawable());
		auto.setDropDownBackgroundResource(R.drawable.zhankaicaidan);
		auto.setAdapter(adapter);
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
	 * Hides the soft keyboard of the focused window before a drop-down is shown.
	 */
	private void closeInput() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
				INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Shows the dialog to pick the avatar from camera or gallery
	 */
	private void showPhotoDialog() {
		// Touching outside does not close the dialog, so the user picks a source or backs out.
		View view = getLayoutInflater().inflate(R.layout.dialog_animal_icon,
				null);
		photoDialog = new AlertDialog.Builder(this).create();
		photoDialog.setView(view, 0, 0, 0, 0);
		photoDialog.setCanceledOnTouchOutside(false);
		photoDialog.show();

		// The buttons are looked up in the inflated view, so wiring them after show still works.
		Button btn_paizhao = (Button) view.findViewById(R.id.btn_paizhao);
		Button btn_xiangce = (Button) view.findViewById(R.id.btn_xiangce);

		btn_paizhao.setOnClickListener(this);
		btn_xiangce.setOnClickListener(this);

		Window window = photoDialog.getWindow();
		window.setGravity(Gravity.CENTER);
	}

	/**
	 * Clears all three buttons first, so exactly one is selected for sex codes 0 to 2 and none for
	 * any other value.
	 */
	private void chanageSex() {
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

		// Request 1 reuses the path that takePicture stored and relaunches ActivityGallery with it
		// under 1001, so a camera photo follows the gallery path. Request 2 decodes a "path"
		// extra, and a failed decode leaves the avatar unchanged without a toast. Requests 1000
		// and 1001 need the SD card and resolve the returned Uri to a file path.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				if (mTakePicturePath == null || mTakePicturePath.equals("")) {
					showToast("\u672a\u83b7\u53d6\u5230\u56fe\u7247\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u65b9\u5f0f\u83b7\u53d6");
				} else {
					Intent intent = new Intent(this, ActivityGallery.class);
					intent.putExtra("filePath", mTakePicturePath);
					startActivityForResult(intent, 1001);
				}
			}
			break;
		case 2:
			if (data != null && resultCode == RESULT_OK) {
				String path = data.getStringExtra("path");
				if (path != null) {
					Bitmap bitmap = PhotoUtils.createBitmap(path, 2);
					if (bitmap == null) {
						break;
					}
					setAnimalPhoto(bitmap);
				}
			}
			break;
		case 1000:
		case 1001:
			if (data != null && resultCode == RESULT_OK) {
				if (!FileUtils.isSdcardExist()) {
					showToast("SD\u5361\u4e0d\u53ef\u7528,\u8bf7\u68c0\u67e5");
					return;
				}
				Uri uri = data.getData();
				if (uri != null) {
					String[] proj = { MediaStore.Images.Media.DATA };
					// A MediaStore Uri yields its file path from the DATA column; when there is no
					// cursor, the Uri's own path is used instead.
					Cursor cursor = managedQuery(uri, proj, null, null, null);
					if (cursor != null) {
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						// A cursor with no rows leaves the avatar unchanged and shows no message.
						if (cursor.getCount() > 0 && cursor.moveToFirst()) {
							String path = cursor.getString(column_index);
							Bitmap bitmap = PhotoUtils.createBitmap(path, 2);
							// A bitmap judged too large is recycled and sent to cropping instead
							// of being used as is.
							if (PhotoUtils.bitmapIsLarge(bitmap)) {
								BitmapHelper.RecycleBitmap(bitmap);
								PhotoUtils.cropImage(this, this, path);
							} else {
								setAnimalPhoto(bitmap);
							}
						}
					} else {
						String path = uri.getPath();
						Bitmap bitmap = PhotoUtils.createBitmap(path, 2);
						if (PhotoUtils.bitmapIsLarge(bitmap)) {
							BitmapHelper.RecycleBitmap(bitmap);
							PhotoUtils.cropImage(this, this, path);
						} else {
							setAnimalPhoto(bitmap);
						}
					}
				} else {
					showToast("\u672a\u83b7\u53d6\u5230\u56fe\u7247\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u65b9\u5f0f\u83b7\u53d6");
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the pet avatar
	 * 
	 * @param bitmap
	 *            pet avatar, clears the avatar when null
	 */
	public void setAnimalPhoto(Bitmap bitmap) {
		// A null bitmap, or views not yet bound, clears mAnimalPhoto so that submit refuses. In
		// that case photoPath keeps its earlier value.
		if (bitmap != null && head_register_animal_iv != null) {
			mAnimalPhoto = bitmap;
			head_register_animal_iv.setImageBitmap(mAnimalPhoto);
			photoPath = photoPath = PhotoUtils.savePhotoToSDCard(bitmap);
		} else {
			showToast("\u672a\u83b7\u53d6\u5230\u56fe\u7247");
			mAnimalPhoto = null;
		}
	}

	/**
	 * Checks run in order: avatar, then name through StringHelper.isText, then non-empty race and
	 * family, and the first failure shows a toast and stops. The family id is looked up by name:
	 * if the race text matches petInfos[1] and the family text matches its family[3], petsortid
	 * becomes that entry's id. A family typed by hand that is not in that race's list leaves it
	 * empty.
	 */
	private void submit() {
		if (mAnimalPhoto == null) {
			showToast("\u8bf7\u9009\u62e9\u5ba0\u7269\u5934\u50cf");
			return;
		}
		String name = name_animal_et.getText().toString();
		if (!StringHelper.isText(name)) {
			showToast("\u8bf7\u8f93\u5165\u5ba0\u7269\u59d3\u540d");
			return;
		}
		String race = type_animal_tv.getText().toString();
		if ("".equals(race)) {
			showToast("\u8bf7\u9009\u62e9\u79cd\u65cf");
			return;
		}
		String family = specie_animal_actv.getText().toString();
		if ("".equals(family)) {
			showToast("\u8bf7\u9009\u62e9\u5bb6\u65cf");
			return;
		}
		// Reset first so that an id resolved by an earlier submit cannot carry over to a
		// non-matching pair.
		petsortid = "";
		String type = type_animal_tv.getText().toString();
		String specie = specie_animal_actv.getText().toString();
		for (int i = 0; i < petInfos.size(); i++) {
			if (type.equals(petInfos.get(i).getSname())) {
				List<PetInfo> infos = petInfos.get(i).getFamily();
				for (int j = 0; j < infos.size(); j++) {
					if (specie.equals(infos.get(j).getSname())) {
						petsortid = infos.get(j).getId();
						break;
					}
				}
				// Only the first race with a matching name is searched, whether or not its
				// families matched.
				break;
			}
		}
		if (petsortid.equals("")) {
			showToast("\u8bf7\u9009\u62e9\u6b63\u786e\u7684\u5bb6\u65cf");
			return;
		}
		dialogHelper.showLoadingDialog("\u4e0a\u4f20\u5ba0\u7269\u4fe1\u606f\u4e2d.....");
		startSendAnimalInfo(name, "2014-08-30");

	}

	/**
	 * Builds the upload URL from the account's username and encoded password, and sends the avatar
	 * file path with the form fields. The sex code is sent as text, so 1 becomes "1". Results
	 * arrive in onResultSuccess or onResultFailure.
	 */
	void startSendAnimalInfo(String petname, String petbirthday) {
		Account _account = PetApplication.getXClient().getAccount();
		String _user = _account.getUsername();
		String _enPw = _account.getPassword();
		String url = HttpConfig.buildRegAnimal(_user, Md5.encode(_enPw));
		HttpFileAsClient http = new HttpFileAsClient(100, url, this, photoPath,
				"", _user, Md5.encode(_enPw), petname, animalSex + "",
				petbirthday, petsortid, "");
		http.setHttpFileResultLisener(this);
		PetApplication.getInstance().runInBackground(http);
	}

	@Override
	public void onResultSucc(State state, JSONPacket jsonPacket) {
		// Any state other than SUCC counts as a catalogue failure.
		if (state != State.SUCC) {
			mHandler.sendEmptyMessage(FAIL);
			return;
		}

		if (jsonPacket != null) {
			// Only catalogue packets are handled here; an empty or missing list is a failure, so
			// an empty list never reaches the cache.
			if (PetInfoProtocol.class.isInstance(jsonPacket)) {
				PetInfoProtocol _petInfo = (PetInfoProtocol) jsonPacket;
				List<PetInfo> petTypes = _petInfo.getPetInfoList();
				if (petTypes == null || petTypes.size() <= 0) {
					mHandler.sendEmptyMessage(FAIL);
					return;
				}
				Message msg = mHandler.obtainMessage();
				msg.obj = petTypes;
				msg.what = SUCC;
				mHandler.sendMessage(msg);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCC: {
				// Caches the list for later screens and builds the race popup from it.
				petInfos = (List<PetInfo>) msg.obj;
				PetApplication.getInstance().setPetInfos(petInfos);
				InitPopupWindow();
				break;
			}
			case FAIL: {
				showToast("\u83b7\u53d6\u79cd\u7c7b\u4fe1\u606f\u5931\u8d25");
				break;
			}
			case STATUS_SEND_SUCC:
				// The upload counts as successful only when the server's first line, trimmed, is
				// "true"; any other text is appended to the failure toast, and a null result gives
				// a failure.
				String str = msg.obj == null ? null : msg.obj.toString();
				if (str != null && str.trim().equals("true")) {
					showToast("\u6dfb\u52a0\u5ba0\u7269\u4fe1\u606f\u6210\u529f");
					// RESULT_OK tells the calling screen that a pet was added.
					AddPetActivity.this.setResult(RESULT_OK);
					finish();

				} else {
					showToast("\u6dfb\u52a0\u5ba0\u7269\u4fe1\u606f\u5931\u8d25" + str);
				}
				break;
			case STATUS_SEND_FAIL:
				showToast("\u6dfb\u52a0\u5ba0\u7269\u4fe1\u606f\u5931\u8d25");
				break;
			}

			// Runs after every message, so both catalogue and upload outcomes close the loading
			// dialog.
			dialogHelper.dismissLoadingDialog();
		}
	};

	@Override
	public void onResultFail(State state, Exception ex) {
		// Catalogue request failures share the FAIL toast with empty or non-SUCC results.
		Message msg = mHandler.obtainMessage();
		msg.what = FAIL;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onResultFailure(int mHttpId) {
		// Upload failures keep the form as it is so the user can submit again.
		mHandler.sendEmptyMessage(STATUS_SEND_FAIL);
	}

	@Override
	public void onResultSuccess(int mHttpId, List<String> result) {
		Message message = mHandler.obtainMessage(STATUS_SEND_SUCC);
		if (result != null) {
			// Only the first line of the server's reply is kept, trimmed, for the check in
			// mHandler.
			message.obj = result.get(0).trim();
		}
		mHandler.sendMessage(message);
	}

}
