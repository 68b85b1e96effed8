/*
 * Shows the user's photo album as a grid fed from the shared PhotoManager, where the cell just
 * past the last photo adds new photos. That cell offers camera, single gallery pick or
 * multi-select. A camera or gallery path is handed to the manager for upload. The manager reports
 * back through onChangeSucc and onChangeFail, which post to mHandler to reload the grid or show a
 * failure toast. The listener is added in onResume and removed in onPause, so those reports arrive
 * only while the screen is in front.
 */
package com.pet.client.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.pet.client.PetApplication;
import com.pet.client.photo.PhotoChangeListener;
import com.pet.client.photo.PhotoManager;
import com.pet.client.ui.adapter.MyPhotoGridAdapter;
import com.pet.client.util.FileUtils;
import com.pet.xmpp.plugin.result.PhotoItem;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;

import java.util.ArrayList;

public class MyPhotoActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, PhotoChangeListener {
	/**
	 * Shared PhotoManager instance, assigned in onCreate; the null checks below guard its use.
	 */
	PhotoManager manager;
	private AlertDialog photoDialog;
	private GridView mGridView;
	MyPhotoGridAdapter mAdapter;
	int photoCount ;
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:

				
				// Message 0 reloads the adapter from the manager's current list. For tourists the
				// grid keeps whatever the adapter started with.
				if (mAdapter != null&&!PetApplication.getInstance().isTourist()) {
					mAdapter.clear();
					mAdapter.AddData(PhotoManager.getInstance().getPhotoList());
					mAdapter.notifyDataSetChanged();

				}
				break;

			case 1:
				// Message 1 reports a failed upload to the album.
				if (mAdapter != null&&!PetApplication.getInstance().isTourist()) {
					showToast("上传图片到相册失败");

				}
				break;
			}
		};
	};

	@Override
	protected void onPause() {
		super.onPause();
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristMyPhotoActivity"); // 保证 onPageEnd 在onPause 之前调用
		} else {
			MobclickAgent.onPageEnd("MyPhotoActivity"); // 保证 onPageEnd 在onPause 之前调用
		}
		MobclickAgent.onPause(this);
		// Pairs with addChangeListener in onResume, so upload results are handled only while this
		// screen is visible.
		if (manager != null) {
			manager.deleteChangeListener(this);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_myphoto);

		setupRootLayout();
		manager = PhotoManager.getInstance();
		

	}

	private void setupRootLayout() {
		setupActionBar();
		setupView();
	}
	@Override
	protected void onResume() {
		super.onResume();
	  if (mHandler != null) {
				// Reloads on every resume, which picks up changes made on the photo viewer or the
				// multi-select screen.
				mHandler.sendEmptyMessage(0);
			}		
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristMyPhotoActivity"); // 统计页面
		} else {
			MobclickAgent.onPageStart("MyPhotoActivity"); // 统计页面
		}
		MobclickAgent.onResume(this); // 统计时长
		if (manager != null) {
			manager.addChangeListener(this);
		}
	}
	private void setupView() {
		mGridView = (GridView) findViewById(R.id.noScrollgridview);
		
		mAdapter = new MyPhotoGridAdapter(this);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
	}

	private void setupActionBar() {
		getActivityHelper().setActionBarTitle(getString(R.string.mine_photo));
		getActivityHelper().setupActionLeftButton("返回", null, this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_left:
			finish();
			break;

		// 拍照或从相册选择图片上传到相册
		case R.id.btn_paizhao: {
			photoDialog.dismiss();
			Intent cameraIntent = new Intent(MyPhotoActivity.this,
					UseCameraActivity.class);
			startActivityForResult(cameraIntent, 1002);

		}
			break;
		case R.id.btn_xiangce: {
			photoDialog.dismiss();
			Intent FalleryIntent = new Intent(MyPhotoActivity.this,
					ActivityGallery.class);
			startActivityForResult(FalleryIntent, 1001);
		}
			break;
		// Collects the file path of every image in the external MediaStore and hands the list to
		// the multi-select grid. That screen starts without a result, so this one only sees its
		// effects through the reload on resume.
		case R.id.btn_delete: {// 多张
			photoDialog.dismiss();
			ArrayList<PhotoItem> pictures = new ArrayList<PhotoItem>();
			Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				PhotoItem item = new PhotoItem();
				item.imagePath = cursor.getString(0);
				pictures.add(item);
			}
			// The cursor is closed once every row has been copied.
			if (cursor != null) {
				cursor.close();
			}
			Intent gridIntent = new Intent(MyPhotoActivity.this, ImageGridActivity.class);
			gridIntent.putExtra(ImageGridActivity.EXTRA_IMAGE_LIST, pictures);
			startActivity(gridIntent);
		}
			break;

		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position equal to the photo count is the add cell. With 3 photos, position 3 opens
		// the add dialog, and 0 to 2 open the viewer.
		if (position == PhotoManager.getInstance().getPhotoList().size()) {
			if (PetApplication.getInstance().isTourist()) {
				showRegisterDialog();
			} else {
				showPhotoDialog();
			}

		} else {
			Intent intent = new Intent(MyPhotoActivity.this,PhotoActivity.class);
			// The viewer gets the tapped index under "ID".
			intent.putExtra("isFriends", true);
			intent.putExtra("ID", position);
			startActivity(intent);
			
			
		}
	}

	/**
	 * A new dialog is built on each call and kept in photoDialog, because onClick dismisses it
	 * when one of its buttons is pressed.
	 */
	private void showPhotoDialog() {
		View view = getLayoutInflater().inflate(R.layout.dialog_animal_icon,null);
		photoDialog = new AlertDialog.Builder(MyPhotoActivity.this).create();
		photoDialog.setView(view, 0, 0, 0, 0);
		photoDialog.setCanceledOnTouchOutside(false);
		photoDialog.show();

		Button btn_paizhao = (Button) view.findViewById(R.id.btn_paizhao);
		Button btn_xiangce = (Button) view.findViewById(R.id.btn_xiangce);
		btn_paizhao.setOnClickListener(this);
		btn_xiangce.setOnClickListener(this);
		Button btn_delete = (Button) view.findViewById(R.id.btn_delete);// 多张
		btn_delete.setVisibility(View.VISIBLE);
		btn_delete.setText("多张照片(最多八张)");
		btn_delete.setOnClickListener(this);
		photoDialog.getWindow().setGravity(Gravity.CENTER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1001: {
			// A gallery pick needs returned data, an OK result and an available SD card.
			if (data != null) {
				if (resultCode == RESULT_OK) {
					// 判断SDCard是否可用
					if (!FileUtils.isSdcardExist()) {
						showToast("SD卡不可用,请检查");
						return;
					}
					Uri uri = data.getData();
					if (uri != null) {
						String[] proj = { MediaStore.Images.Media.DATA,
								MediaStore.Images.Media.ORIENTATION };
						// 查询图片的路径和旋转角度
						Cursor cursor = managedQuery(uri, proj, null, null,
								null);
						if (cursor != null) {
							// 获得用户选择的图片的索引值
							int column_index = cursor
									.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							int orientation_index = cursor
									.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
							// 将光标移至开头 ，这个很重要，不小心很容易引起越界
							if (cursor.getCount() > 0 && cursor.moveToFirst()) {
								String path = cursor.getString(column_index);
								String orientation = cursor
										.getString(orientation_index);
								int angle = 0;
								if (orientation != null
										&& !"".equals(orientation)) {
									angle = Integer.parseInt(orientation);
								}
								setPhotoGridView(path, angle);
							}
						} else {
							// When the URI cannot be queried, its own path is used as the file
							// path.
							String path = uri.getPath();
							setPhotoGridView(path, 0);
						}

					}

				}
			}
			break;
		}
		case 1002: {
			if (resultCode == RESULT_OK) {
				// The camera screen returns the saved file path under "ImgUrl"; a null or empty
				// path shows a toast instead.
				String path = data.getStringExtra("ImgUrl");
				if (path != null && !path.equals("")) {

					setPhotoGridView(path, 0);
				} else {
					showToast("未获取到图片，请选择其他方式获取");
				}
			}

			break;
		}
		default:
			break;
		}

	}

	/**
	 * Starts the upload. Success or failure arrives later through onChangeSucc or onChangeFail,
	 * while an exception thrown right away only shows the not-found toast.
	 */
	private void setPhotoGridView(String path, int angle) {
		if (manager == null) {
			showToast("未找到图片");
		} else {
			try {
				manager.startSendPhotoFile(path);
			} catch (Exception e) {
				e.printStackTrace();
				showToast("未找到图片");
			}
		}
	}

	@Override
	public void onChangeSucc() {
		mHandler.sendEmptyMessage(0);
		
	}

	@Override
	public void onChangeFail() {
		mHandler.sendEmptyMessage(1);
		
	}

}
