/*
 * Shows and edits one pet's profile: the PetInfolist passed in the launching Intent under "info"
 * fills a header photo and four list rows (name, sex, type, species). Taps on those rows open an
 * editor or pick dialogs that write straight back into that same object and into the adapter rows.
 * The type and species dialogs need a list of pet types, taken from the application cache or
 * fetched in the background through JSONAsClient, whose callback hands the list to mHandler.
 * Saving sends the edited fields, plus the new photo file when one was picked, through
 * HttpFileAsClient, whose callbacks also report through mHandler so toasts and the loading dialog
 * are handled on the main thread.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.bitmap.UrlFormatUtil;
import com.pet.client.data.MineItem;
import com.pet.client.net.HttpConfig;
import com.pet.client.net.HttpFileAsClient;
import com.pet.client.net.HttpFileResultLisener;
import com.pet.client.net.JSONAsClient;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.JsonResultListener;
import com.pet.client.net.Md5;
import com.pet.client.net.State;
import com.pet.client.net.bean.PetInfo;
import com.pet.client.net.bean.PetInfolist;
import com.pet.client.net.protocol.PetInfoProtocol;
import com.pet.client.ui.adapter.BlogAdapter;
import com.pet.client.util.BitmapHelper;
import com.pet.client.util.FileUtils;
import com.pet.client.util.NetworkHelper;
import com.pet.client.util.PhotoUtils;
import com.pet.client.util.ProgressDialogHelper;
import com.pet.client.util.ToastHelper;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.account.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的宠物信息
 * 
 */
@SuppressLint({ "HandlerLeak", "InflateParams" })
public class MyPetInfoActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, HttpFileResultLisener,
		JsonResultListener {

	// Message codes for mHandler: SUCC carries the fetched type list, and the three ERROR codes
	// match the State values received in onResultFail.
	private static final int SUCC = 0;
	private static final int FAIL = 1;
	private static final int ERROR2 = 111;
	private static final int ERROR3 = 112;
	private static final int ERROR4 = 113;
	
	ProgressDialogHelper dialogHelper;
	private LinearLayout iconLayout;
	// Message codes for the save result; they share mHandler's what values with SUCC and the ERROR
	// codes, so they must stay distinct from those.
	private final int STATUS_SEND_SUCC = 10;
	private final int STATUS_SEND_FAIL = 12;
	// Request code for the name editor, also passed to it as the "position" extra.
	private static final int REQUEST_CONTENT = 10;
	/** 拍照获取头像 常量表 */
	private static final int CAPTURE_CAMERA_PHOTO = 1;
	// Request code for a gallery result that returns a "path" extra; gallery picks started here
	// use 1001 instead and land in the 1000/1001 branch.
	private static final int CAPTURE_GALLERY_PHOTO = 2;
	// Set on any list row tap; goback reports RESULT_OK to the caller only when this is true.
	boolean isChange = false;
	// Pet types used by the type and species dialogs; each entry's getFamily() list holds the
	// species offered for that type. Empty until taken from the application cache or filled by a
	// SUCC message.
	private List<PetInfo> petInfos = new ArrayList<PetInfo>();
	// The pet being edited; every dialog and editor writes into it, and startSendAnimalInfo reads
	// it to build the save request.
	PetInfolist info;
	ImageView userIcon;
	BlogAdapter mBlogAdapter;
	private AlertDialog photoDialog;
	ImageLoader mImageLoader;
	// File path returned by PhotoUtils.takePicture, read when the camera result comes back.
	private String mTakePicturePath;
	// True from setAnimalPhoto until a save succeeds; decides whether the photo file is sent with
	// the save.
	private boolean isChangePhoto = false;
	// True once info's photo field holds a local file path instead of a server file name, which
	// changes how the icon tap builds the viewer path.
	private boolean isLocalPhoto = false;

	@Override
	protected void onResume() {
		super.onResume();
		// Tourist sessions are tracked under a separate page name; onPause makes the same check so
		// each page start is ended under the same name.
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristMyPetInfoActivity");
		} else {
			MobclickAgent.onPageStart("MyPetInfoActivity");
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristMyPetInfoActivity");
		} else {
			MobclickAgent.onPageEnd("MyPetInfoActivity");
		}
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_my_pet_info);
		mImageLoader = PetApplication.getInstance().getImageLoader();
		dialogHelper = new ProgressDialogHelper(this);
		setupRootLayout();

		// The type list is fetched only when the application has none cached; a successful fetch
		// stores it there for later visits.
		if (PetApplication.getInstance().getPetInfos().size() == 0) {
			startHttpAsPetInfo();
		} else {
			petInfos = PetApplication.getInstance().getPetInfos();
		}

	}

	private void setupRootLayout() {
		setupActionBar();
		setupView();
	}

	private void setupActionBar() {
		getActivityHelper().setupActionLeftButton("返回", null, this);
		getActivityHelper().setActionBarTitle("宠物详情");
		getActivityHelper().setupActionRightButton("保存修改", this);

	}

	// The header goes in at list position 0, so adapter item n sits at list position n+1;
	// onItemClick relies on this offset.
	private void setupView() {
		ListView lv_mypetinfo = (ListView) findViewById(R.id.lv_mypetinfo);
		View headerView = LayoutInflater.from(this).inflate(
				R.layout.listview_my_header, lv_mypetinfo, false);
		iconLayout = (LinearLayout) headerView.findViewById(R.id.headerLayout);
		userIcon = (ImageView) headerView.findViewById(R.id.iv_icon);
		userIcon.setOnClickListener(this);
		iconLayout.setOnClickListener(this);
		lv_mypetinfo.addHeaderView(headerView);
		mBlogAdapter = new BlogAdapter(this, getMineItem());
		lv_mypetinfo.setAdapter(mBlogAdapter);
		lv_mypetinfo.setOnItemClickListener(this);
	}

	// The launching Intent must carry a PetInfolist under "info", otherwise the first getter call
	// throws. Rows are built in fixed order (name, sex, type, species), and the adapter indexes 0
	// to 3 used elsewhere refer to this order.
	private List<MineItem> getMineItem() {

		info = (PetInfolist) getIntent().getSerializableExtra("info");
		if (info.getPethphoto() != null) {
			// The server stores only a file name, which is appended to the upload base URL and
			// turned into a thumbnail URL.
			String _imguri = UrlFormatUtil
					.formatUrlThumb("http://forum.pets.example:81/uphoto/"
							+ info.getPethphoto());
			mImageLoader.displayImage(_imguri, userIcon, PetApplication
					.getInstance().getOptions());
		} else {
			userIcon.setImageResource(R.drawable.morentoux);
		}
		List<MineItem> mLm = new ArrayList<MineItem>();

		MineItem item1 = new MineItem();
		item1.setTitle(getResources().getString(R.string.mine_nickname));
		item1.setContent(info.getPetname());

		MineItem item2 = new MineItem();
		item2.setTitle(getResources().getString(R.string.mine_sex));
		// Sex code "0" shows as female and "1" as male; any other value shows as unknown, and the
		// sex dialog writes "2" for unknown.
		if (info.getPetsex().equals("0")) {
			item2.setContent("母");
		} else if (info.getPetsex().equals("1")) {
			item2.setContent("公");
		} else {
			item2.setContent("未知");
		}

		MineItem item3 = new MineItem();
		item3.setTitle(getResources().getString(R.string.pet_info_type));
		item3.setContent(info.getRacename());

		MineItem item4 = new MineItem();
		item4.setTitle(getResources().getString(R.string.pet_info_specie));
		item4.setContent(info.getFamilyname());

		mLm.add(item1);
		mLm.add(item2);
		mLm.add(item3);
		mLm.add(item4);

		return mLm;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_left:
			goback();

			break;

		case R.id.actionbar_btn_right:

			if (!NetworkHelper.isNetworkAvailable(this)) {
				ToastHelper.showTextToast(this, "手机还没有联网哦");
			} else {
				startSendAnimalInfo();
			}
			break;
		case R.id.btn_paizhao:
			// These two buttons exist only inside photoDialog, so the dialog is always set when
			// these cases run.
			photoDialog.dismiss();
			// Keeps the returned path so the CAPTURE_CAMERA_PHOTO result can hand the shot on to
			// ActivityGallery.
			mTakePicturePath = PhotoUtils.takePicture(this);
			break;
		case R.id.btn_xiangce:

			photoDialog.dismiss();
			Intent FalleryIntent = new Intent(MyPetInfoActivity.this,
					ActivityGallery.class);
			startActivityForResult(FalleryIntent, 1001);
			break;
		case R.id.iv_icon:
			String _imguri = info.getPethphoto();
			// No photo stored means there is nothing to open in the viewer.
			if (_imguri == null) {
				break;
			}
			Intent intent = new Intent(this, DisplayImageActivity.class);
			// A server file name such as "a.jpg" becomes the upload base URL plus "a.jpg"; after
			// setAnimalPhoto the field holds a full local path, which is passed unchanged.
			intent.putExtra("photoPath", isLocalPhoto ? _imguri
					: "http://forum.pets.example:81/uphoto/" + _imguri);

			startActivity(intent);
			break;
		case R.id.headerLayout:
			// 更换头像
			if (!NetworkHelper.isNetworkAvailable(this)) {
				ToastHelper.showTextToast(this, "手机还没有联网哦");
			} else {
				showPhotoDialog();
			}
			break;
		default:
			break;
		}
	}

	private void startHttpAsPetInfo() {
		if (!NetworkHelper.isNetworkAvailable(this)) {
			ToastHelper.showTextToast(this, "手机还没有联网哦");
		} else {
			// The request URL carries the username and the MD5 of the stored password; the result
			// arrives in onResultSucc or onResultFail.
			PetInfoProtocol petInfo = new PetInfoProtocol(10);
			Account _account = PetApplication.getXClient().getAccount();
			String _user = _account.getUsername();
			String _enPw = _account.getPassword();
			String _url = HttpConfig.buildPetInfoListUrl(_user,
					Md5.encode(_enPw));
			petInfo.setUrl(_url);
			JSONAsClient client = new JSONAsClient(petInfo, this);
			client.setRquestMethod((byte) 1);
			client.setResultListener(this);
			PetApplication.getInstance().runInBackground(client);
		}
	}

	private void startSendAnimalInfo() {
		// The loading dialog is dismissed by mHandler on either save result.
		dialogHelper.showLoading("修改宠物信息中......");
		Account _account = PetApplication.getXClient().getAccount();
		String _user = _account.getUsername();
		String _enPw = _account.getPassword();
		String url = HttpConfig.buildChangeAnimalInfo(_user, Md5.encode(_enPw),
				info.getPetname(), info.getId(), info.getPetsex(),
				info.getPetbirthday(), info.getFid());
		// The two branches differ only in the photo argument: the local file path when a photo was
		// picked since the last successful save, otherwise null.
		if (isChangePhoto) {
			HttpFileAsClient http = new HttpFileAsClient(100, url, this,
					info.getPethphoto(), "", _user, _enPw, info.getPetname(),
					info.getPetsex(), info.getPetbirthday(), info.getFid(),
					info.getId());
			http.setHttpFileResultLisener(this);
			PetApplication.getInstance().runInBackground(http);
		} else {
			HttpFileAsClient http = new HttpFileAsClient(100, url, this, null,
					"", _user, _enPw, info.getPetname(), info.getPetsex(),
					info.getPetbirthday(), info.getFid(), info.getId());
			http.setHttpFileResultLisener(this);
			PetApplication.getInstance().runInBackground(http);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through goback so the result is set before the activity finishes.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			goback();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goback() {
		if (isChange) {
			setResult(RESULT_OK);
		}
		finish();
	}

	// Each branch that returns early skips super.onActivityResult; the others fall out of the
	// switch and call it.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONTENT:
			if (data != null) {

				String str = data.getStringExtra("content");
				// Adapter item 0 is the name row.
				mBlogAdapter.getItem(0).setContent(str);
				mBlogAdapter.notifyDataSetChanged();
				info.setPetname(str);
			}
			break;

		case CAPTURE_CAMERA_PHOTO:

			// A successful shot is passed to ActivityGallery with its file path under request
			// 1001, so the photo finally arrives through the 1000/1001 branch.
			if (resultCode == RESULT_OK) {
				if (mTakePicturePath != null
						&& !mTakePicturePath.equals("")) {
					Intent FalleryIntent = new Intent(MyPetInfoActivity.this,
							ActivityGallery.class);
					FalleryIntent.putExtra("filePath", mTakePicturePath);
					startActivityForResult(FalleryIntent, 1001);
				} else {
					ToastHelper.showTextToast(this, "未获取到图片，请选择其他方式获取");
					return;
				}
			}
			break;
		case CAPTURE_GALLERY_PHOTO:
			
			// With no data this returns without calling super; the 1000/1001 branch does the same.
			if (data != null) {
				if (resultCode == RESULT_OK) {
					String path = data.getStringExtra("path");
					if (path != null) {
						Bitmap bitmap = PhotoUtils.createBitmap(path, 2);
						if (bitmap != null) {
							setAnimalPhoto(bitmap, path);
						}
					}
				}
				break;
			}
			return;
		case 1000:
		case 1001:
			if (data != null) {
				if (resultCode == RESULT_OK) {
					if (!FileUtils.isSdcardExist()) {
						ToastHelper.showTextToast(this, "SD卡不可用,请检查");
						return;
					}

					Uri uri = data.getData();
					if (uri != null) {
						// Resolves the content URI to a file path through the MediaStore _data
						// column, which the Audio constant also names.
						String[] proj = { MediaStore.Audio.Media.DATA };

						Cursor cursor = managedQuery(uri, proj, null, null,
								null);
						if (cursor != null) {
							int column_index = cursor
									.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
							if (cursor.getCount() > 0
									&& cursor.moveToFirst()) {
								String path = cursor.getString(column_index);// 得到图片在sdcard中的路径
								Bitmap bitmap = PhotoUtils.createBitmap(path, 2);

								// Small bitmaps are shown directly; large ones are recycled and
								// the path is handed to PhotoUtils.cropImage instead.
								if (!PhotoUtils.bitmapIsLarge(bitmap)) {
									setAnimalPhoto(bitmap, path);
								} else {
									BitmapHelper.RecycleBitmap(bitmap);
									PhotoUtils
											.cropImage(this, this, path);
								}
							}
							// This break leaves the whole switch, so the uri.getPath() fallback
							// runs only when the query returned no cursor; an empty cursor also
							// ends here with no photo set.
							break;
						}
						// Fallback for URIs with no MediaStore cursor: the URI path itself is
						// treated as the file path.
						String path = uri.getPath();
						Bitmap bitmap = PhotoUtils.createBitmap(path, 2);

						if (!PhotoUtils.bitmapIsLarge(bitmap)) {
							setAnimalPhoto(bitmap, path);
						} else {
							BitmapHelper.RecycleBitmap(bitmap);
							PhotoUtils.cropImage(this, this, path);
						}

					}
				}
				break;
			}
			return;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	// The local path replaces the server file name in info; the two flags make the next save
	// upload that file and make the icon tap open it as a local path.
	public void setAnimalPhoto(Bitmap bitmap, String path) {
		if (bitmap != null && userIcon != null && info != null) {
			userIcon.setImageBitmap(bitmap);
			info.setPethphoto(path);
			isChangePhoto = true;
			isLocalPhoto = true;
		} else {
			ToastHelper.showTextToast(this, "未获取到图片");
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Set before the switch, so a row tap that changes nothing still counts.
		isChange = true;
		// List positions include the header at 0: position 1 is adapter item 0 (name), 2 is sex, 3
		// is type, 4 is species.
		switch (position) {
		case 1:// 修改名称
			Intent mIm = new Intent(MyPetInfoActivity.this,
					ChangeUserInfoActivity.class);
			mIm.putExtra("position", REQUEST_CONTENT);
			mIm.putExtra("content", mBlogAdapter.getItem(position - 1)
					.getContent());
			startActivityForResult(mIm, REQUEST_CONTENT);

			break;

		case 2:
			String sex = mBlogAdapter.getItem(position - 1).getContent();
			changeSexDialog(sex);
			break;

		case 3:
			// With no type list yet a fetch is started, and the user has to tap again once it has
			// arrived.
			if (petInfos == null || petInfos.size() == 0) {
				ToastHelper.showTextToast(this, "获取种类中......");
				startHttpAsPetInfo();
				break;
			} else {
				String[] mItems = new String[petInfos.size()];
				for (int i = 0; i < mItems.length; i++) {
					mItems[i] = petInfos.get(i).getSname();
				}
				changeTypeDialog(mItems);
				break;
			}

		case 4:
			if (petInfos == null || petInfos.size() == 0) {
				ToastHelper.showTextToast(this, "获取种类中......");
				startHttpAsPetInfo();
				break;
			} else {
				// Finds the pet's current type by id; the last match wins, and with no match index
				// stays 0. For example, if the pet's tid matches no entry, the first type's
				// species are offered.
				int index = 0;

				for (int i = 0; i < petInfos.size(); i++) {
					if (info.getTid().equals(petInfos.get(i).getId())) {
						index = i;
					}
				}

				String[] mItems = new String[petInfos.get(index).getFamily()
						.size()];
				for (int i = 0; i < mItems.length; i++) {
					mItems[i] = ((PetInfo) petInfos.get(index).getFamily().get(i))
							.getSname();
				}
				changeSortDialog(index, mItems);
				break;
			}

		default:
			break;
		}

	}

	// Both buttons route to onClick through this activity; the dialog is kept in a field so those
	// cases can dismiss it.
	private void showPhotoDialog() {
		View view = getLayoutInflater().inflate(R.layout.dialog_animal_icon,
				null);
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

	// The current choice is marked by comparing the displayed label; each option updates adapter
	// item 1 and writes code "1", "0" or "2" into info.
	private void changeSexDialog(String sex) {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_sex, null);
		dialog.setView(view, 0, 0, 0, 0);
		LinearLayout ll_male = (LinearLayout) view.findViewById(R.id.layout_male);
		LinearLayout ll_female = (LinearLayout) view.findViewById(R.id.layout_female);
		LinearLayout ll_unknown = (LinearLayout) view.findViewById(R.id.layout_unknown);
		ll_unknown.setVisibility(View.VISIBLE);
		TextView tv_male = (TextView) view.findViewById(R.id.tv_male);
		TextView tv_female = (TextView) view.findViewById(R.id.tv_female);
		tv_male.setText("公");
		tv_female.setText("母");
		final ImageView iv_male = (ImageView) view.findViewById(R.id.iv_male);
		final ImageView iv_female = (ImageView) view.findViewById(R.id.iv_female);
		final ImageView iv_unknown = (ImageView) view.findViewById(R.id.iv_unknown);
		if ("公".equals(sex)) {
			iv_male.setVisibility(View.VISIBLE);
			iv_female.setVisibility(View.INVISIBLE);
			iv_unknown.setVisibility(View.INVISIBLE);
		} else if ("母".equals(sex)) {
			iv_male.setVisibility(View.INVISIBLE);
			iv_female.setVisibility(View.VISIBLE);
			iv_unknown.setVisibility(View.INVISIBLE);
		} else {
			iv_male.setVisibility(View.INVISIBLE);
			iv_female.setVisibility(View.INVISIBLE);
			iv_unknown.setVisibility(View.VISIBLE);
		}

		ll_male.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				iv_male.setVisibility(View.VISIBLE);
				iv_female.setVisibility(View.INVISIBLE);
				iv_unknown.setVisibility(View.INVISIBLE);
				dialog.dismiss();
				mBlogAdapter.getItem(1).setContent("公");
				mBlogAdapter.notifyDataSetChanged();
				info.setPetsex("1");			
			}
		});
		
		ll_female.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				iv_male.setVisibility(View.INVISIBLE);
				iv_female.setVisibility(View.VISIBLE);
				iv_unknown.setVisibility(View.INVISIBLE);
				dialog.dismiss();
				mBlogAdapter.getItem(1).setContent("母");
				mBlogAdapter.notifyDataSetChanged();
				info.setPetsex("0");
			}
		});
		
		ll_unknown.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				iv_male.setVisibility(View.INVISIBLE);
				iv_female.setVisibility(View.INVISIBLE);
				iv_unknown.setVisibility(View.VISIBLE);
				dialog.dismiss();
				mBlogAdapter.getItem(1).setContent("未知");
				mBlogAdapter.notifyDataSetChanged();
				info.setPetsex("2");
			}
		});	
		
		
		dialog.show();

	}

	// mItems was built in petInfos order, so which indexes both arrays.
	private void changeTypeDialog(final String[] mItems) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择星球");
		builder.setItems(mItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mBlogAdapter.getItem(2).setContent(mItems[which]);
				// When the chosen type differs and has species, the species is reset to that
				// type's first one. Example: a pet of type A, species A2, choosing B with species
				// [B1, B2] gets B1's id and name; if B has no species, A2 stays. The comparison
				// must run before tid is overwritten below.
				if (!info.getTid().equals(petInfos.get(which).getId())
						&& petInfos.get(which).getFamily() != null
						&& petInfos.get(which).getFamily().size() > 0) {
					PetInfo family = (PetInfo) petInfos.get(which).getFamily().get(0);
					info.setFid(family.getId());
					info.setFamilyname(family.getSname());
					mBlogAdapter.getItem(3).setContent(family.getSname());
				}
				mBlogAdapter.notifyDataSetChanged();
				info.setRacename(mItems[which]);
				info.setTid(petInfos.get(which).getId());
			}
		});
		builder.create().show();
	}

	// index is the type position found in onItemClick, and which indexes that type's family list
	// in the same order as mItems.
	private void changeSortDialog(final int index, final String[] mItems) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择物种");
		builder.setItems(mItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mBlogAdapter.getItem(3).setContent(mItems[which]);
				mBlogAdapter.notifyDataSetChanged();
				info.setFid(((PetInfo) petInfos.get(index).getFamily().get(which)).getId());
				info.setFamilyname(((PetInfo) petInfos.get(index).getFamily().get(which))
						.getSname());

			}
		});
		builder.create().show();
	}

	// Only a non-empty list is posted; an empty or missing list leaves petInfos empty, so the next
	// type or species tap fetches again.
	@Override
	public void onResultSucc(State state, JSONPacket _jsonPacket) {
		if (state == State.SUCC && _jsonPacket != null
				&& PetInfoProtocol.class.isInstance(_jsonPacket)) {
			PetInfoProtocol _petInfo = (PetInfoProtocol) _jsonPacket;
			List<PetInfo> photoUrls = _petInfo.getPetInfoList();
			if (photoUrls != null && photoUrls.size() > 0) {
				Message msg = mHandler.obtainMessage();
				msg.obj = photoUrls;
				msg.what = SUCC;
				mHandler.sendMessage(msg);
			}
		}

	}

	@Override
	public void onResultFail(State state, Exception e) {
		if (state == State.ERROR) {
			dialogHelper.dismissDialog();
			mHandler.sendEmptyMessage(ERROR2);
		} else if (state == State.FAIL) {
			dialogHelper.dismissDialog();
			mHandler.sendEmptyMessage(ERROR3);
		} else if (state == State.NONET) {
			dialogHelper.dismissDialog();
			mHandler.sendEmptyMessage(ERROR4);
		}
	}

	/** 修改宠物信息成功返回 */
	@Override
	public void onResultSuccess(int mHttpId, List<String>  photoUrls) {
		// The returned URL list is ignored; only success is reported.
		mHandler.sendEmptyMessage(STATUS_SEND_SUCC);
	}

	@Override
	public void onResultFailure(int mHttpId) {
		mHandler.sendEmptyMessage(STATUS_SEND_FAIL);
	}

	// Created with the activity's thread looper, so handleMessage runs on the main thread where
	// views and toasts can be touched.
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCC:
				// Cached in the application so later openings of this screen skip the fetch.
				petInfos = (List<PetInfo>) msg.obj;
				PetApplication.getInstance().setPetInfos(petInfos);
				break;
			case FAIL:
				showToast("获取种类信息失败");
				break;
			case ERROR2:
				showToast("请求异常");
				break;
			case ERROR3:
				showToast("请求发送失败,没有返回数据");
				break;
			case ERROR4:
				showToast("没有网络");
				break;
			case STATUS_SEND_SUCC:
				// Cleared so a later save without a new photo sends null as the photo argument.
				isChangePhoto = false;
				dialogHelper.dismissDialog();
				showToast("修改宠物信息成功");
				break;
			case STATUS_SEND_FAIL:
				// Falls through to default, which does nothing further.
				dialogHelper.dismissDialog();
				showToast("修改宠物信息失败");
			default:
				break;
			}
		}
	};
}
