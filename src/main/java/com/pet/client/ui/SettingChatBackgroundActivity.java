/*
 * Lets the user pick the chat background and shows which of four background kinds is currently
 * stored. Settings are read and written through ChatSettings, keyed by the MD5 of the parsed
 * account name plus the MD5 of the parsed "user" extra, or the account hash again when that extra
 * is empty. A pick runs through onActivityResult: a camera result is forwarded to ActivityGallery,
 * gallery results are turned into a file path and cropped, and the request-2 result is saved to
 * the SD card and stored with the current type. setupData re-reads the stored type on every resume
 * and after each save, so the check marks follow the stored value.
 */
package com.pet.client.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.pet.client.PetApplication;
import com.pet.client.net.Md5;
import com.pet.client.settings.ChatSettings;
import com.pet.client.util.BitmapHelper;
import com.pet.client.util.FileUtils;
import com.pet.client.util.PhotoUtils;
import com.pet.client.util.StringHelper;
import com.pet.client.util.ToastHelper;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.util.StringUtils2;

public class SettingChatBackgroundActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Check-mark views, one per background kind; setupData hides all of them and then shows at
	 * most one.
	 */
	private ImageView iv_bg_select;
	private ImageView iv_photo_select;
	private ImageView iv_do_camera;
	private ImageView iv_do_default;
	
	String mAccount;
	/**
	 * Path returned by PhotoUtils.takePicture, read again when request code 1 comes back.
	 */
	String mTakePicturePath;
	/**
	 * Optional peer from the "user" intent extra; when it has no text, the account hash is used as
	 * both keys.
	 */
	String mUser;
	
	/**
	 * Pick source saved with the cropped image: set to 1 for gallery and 2 for camera by onClick;
	 * the initial 4 matches no case in setupData.
	 */
	int type =4;
	
	@Override 
	protected void onPause() { 
		super.onPause();
		// Tourists are counted under a separate page name, so onPageStart in onResume must use the
		// same branch.
		if(PetApplication.getInstance().isTourist()){
			MobclickAgent.onPageEnd("TouristSettingChatBackgroundActivity");
		}else{
			MobclickAgent.onPageEnd("SettingChatBackgroundActivity");
		}
		MobclickAgent.onPause(this); 
	}
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		setContentView(R.layout.root_setting_chat_background);
		
		mAccount = getAccountName();
		mUser = getIntent().getStringExtra("user");
		setupRootLayout();
	}

	/**
	 * 初始化布局
	 */
	private void setupRootLayout(){
		setupActionBar();
		setupView();
	}
	
	/**
	 * 初始化视图
	 */
	private void setupView(){

		iv_bg_select = (ImageView) findViewById(R.id.iv_bg_select);
		iv_photo_select = (ImageView) findViewById(R.id.iv_photo_select);
		iv_do_camera = (ImageView) findViewById(R.id.iv_do_camera);
		iv_do_default = (ImageView) findViewById(R.id.iv_do_default);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(PetApplication.getInstance().isTourist()){
			MobclickAgent.onPageStart("TouristSettingChatBackgroundActivity");
		}else{
			MobclickAgent.onPageStart("SettingChatBackgroundActivity");
		}
		MobclickAgent.onResume(this);
		// Runs on every resume, so the marks refresh after returning from MyPhotoSelectActivity or
		// any other screen.
		setupData();
	}
	
	/**
	 * 加载数据
	 */
	private void setupData() {

		// Hiding all marks first keeps a stale mark from staying visible when the stored type
		// changes.
		iv_bg_select.setVisibility(View.GONE);
		iv_photo_select.setVisibility(View.GONE);
		iv_do_camera.setVisibility(View.GONE);
		iv_do_default.setVisibility(View.GONE);
		
		// Same key pair as save in onClick and onActivityResult; e.g. with no mUser the lookup is
		// (hash(account), hash(account)).
		String _Accountmd5 = Md5.encode(StringUtils2.parseName(mAccount));
		String _md5;
		if(StringHelper.isText(mUser)){
			_md5 = Md5.encode(StringUtils2.parseName(mUser));
		}else{
			_md5 = _Accountmd5;
		}
		// This local shadows the type field, so reading settings never changes the pending pick
		// source.
		int type = (Integer) ChatSettings.read(this, _Accountmd5, _md5).get("type");
		switch (type) {
			case 0:
				iv_bg_select.setVisibility(View.VISIBLE);
				break;
			case 1:
				iv_photo_select.setVisibility(View.VISIBLE);
				break;
			case 2:
				iv_do_camera.setVisibility(View.VISIBLE);
				break;
			case 3:
				iv_do_default.setVisibility(View.VISIBLE);
				break;
			// Any other stored value, such as 4, leaves every mark hidden.
			default:
				break;
		}
	}
	
	/**
	 * 配置ACTIONBAR
	 */
	private void setupActionBar() {
		getActivityHelper().setActionBarTitle(R.string.setting_chat_backgroud);
		getActivityHelper().setupActionLeftButton("返回", null, this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_left:
			finish();
			break;
		// Leaves the type field unchanged; the marks update through setupData in onResume.
		case R.id.item_btn_bg_sleect:
			Intent _mIm = new Intent(this, MyPhotoSelectActivity.class);
			startActivity(_mIm);
			break;
		case R.id.item_btn_photo_select:
			type = 1;
			Intent FalleryIntent = new Intent(this,ActivityGallery.class);
			startActivityForResult(FalleryIntent, 1001);
			break;
		case R.id.item_btn_do_camera:
			// 启动相机
			type = 2;
			// Only records the path here; the capture result arrives later through
			// onActivityResult.
			mTakePicturePath = PhotoUtils.takePicture(this);
			break;
		case R.id.item_btn_do_default:
			// Stores type 3 with an empty path under the same keys that setupData reads.
			if(StringHelper.isText(mUser)){
				String _Accountmd5 = Md5.encode(StringUtils2.parseName(mAccount));
				String _md5 = Md5.encode(StringUtils2.parseName(mUser));
				ChatSettings.save(this, _Accountmd5, _md5 , "", 3);

			}else{
				String _Accountmd5 = Md5.encode(StringUtils2.parseName(mAccount));				
				ChatSettings.save(this, _Accountmd5, _Accountmd5 , "", 3);
			}
			// Refreshes right away, because no other screen is opened and onResume will not run.
			setupData();
			break;
		default:
			break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 2:
				// Returns before super.onActivityResult, as the other early returns below also do.
				if(data == null){
					ToastHelper.showTextToast(this, "设置聊天背景失败");
					return;
				}
				
				if(resultCode == RESULT_OK)
				{
					String path = data.getStringExtra("path");
					if(path != null){
						Bitmap bitmap = PhotoUtils.createBitmap(path, 1);
						if(bitmap != null){
							// The saved copy's path, not the picked path, is what gets stored with
							// the current type.
							String filePath = PhotoUtils.savePhotoToSDCard(bitmap);
							if(StringHelper.isText(mUser)){
								String _Accountmd5 = Md5.encode(StringUtils2.parseName(mAccount));
								String _md5 = Md5.encode(StringUtils2.parseName(mUser));
								ChatSettings.save(this, _Accountmd5, _md5, filePath ,type);
							}else{
								String _Accountmd5 = Md5.encode(StringUtils2.parseName(mAccount));								
								ChatSettings.save(this, _Accountmd5, _Accountmd5 , filePath,  type);
							}
							ToastHelper.showTextToast(this, "设置聊天背景成功");
							
							// Freed only after the copy is written, since the bitmap is not used
							// afterwards.
							BitmapHelper.RecycleBitmap(bitmap);
							
							setupData();
						}else{
							ToastHelper.showTextToast(this, "设置聊天背景失败");
						}
					}else{
						ToastHelper.showTextToast(this, "设置聊天背景失败");
					}
					
				}
				break;
			case 1:
				if (resultCode == RESULT_OK) {
					// Uses the stored capture path rather than data, which this branch never
					// reads.
					String path = mTakePicturePath;
					if(path != null && !path.equals("")){
						Intent intent_GalleryIntent = new Intent(this,ActivityGallery.class);
						intent_GalleryIntent.putExtra("filePath", path);
						startActivityForResult(intent_GalleryIntent, 1001);
						// Exits the switch, so super.onActivityResult still runs after the gallery
						// is opened.
						break;
					}
					ToastHelper.showTextToast(this, "未获取到图片，请选择其他方式获取");
					return;
				}
				break;
			case 1001:
			// Both request codes share one path: resolve the returned Uri to a file path and crop
			// it.
			case 1000:
				if(data == null){
					return;
				}
				if (resultCode == RESULT_OK) {
					if ( FileUtils.isSdcardExist() )
					{
						Uri uri = data.getData();
						if(uri != null) {
						    String[] proj = { MediaStore.Images.Media.DATA };  
						    // Asks the media store for the file path column of the returned Uri.
						    Cursor cursor = managedQuery(uri, proj, null, null, null); 
	
						    if(cursor != null) { 
						        // 获取图片路径所在列的索引
						        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
						        
						        // 如果大于0，则表示查询到图片路径，否则为空
						        if(cursor.getCount() > 0 && cursor.moveToFirst()){
					        		// 最后根据索引值获取图片路径  
					        		String path = cursor.getString(column_index);
					        		PhotoUtils.cropImage(this, this, path);
						        }
						        
						    }else {
						    	// With no cursor, the Uri's own path is used as the file path.
						    	String path = uri.getPath();
						    	PhotoUtils.cropImage(this, this, path);
						    }
						}
					}else{
						ToastHelper.showTextToast(this,"SD卡不可用,请检查");
						return;
					}
				}
				break;
			default:
				break;
		}
	// Reached only by the branches that break out of the switch.
	super.onActivityResult(requestCode, resultCode, data);
	}
	
	
}
