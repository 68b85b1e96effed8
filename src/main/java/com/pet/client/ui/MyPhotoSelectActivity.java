/*
 * Lets the user pick one album photo as a chat background and saves its URL through ChatSettings.
 * The key is the MD5 of the account name plus either the MD5 of a given contact or, with no
 * contact, the account's MD5 again. The photo list is copied once from the application's
 * PhotoManager in onCreate, and the adapter records the tapped cell. The confirm button reads that
 * selection, saves it, shows a result toast and closes the screen.
 */
package com.pet.client.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pet.client.PetApplication;
import com.pet.client.net.Md5;
import com.pet.client.photo.PhotoManager;
import com.pet.client.settings.ChatSettings;
import com.pet.client.ui.adapter.MyPhotoBackgroundGridAdapter;
import com.pet.client.util.ProgressDialogHelper;
import com.pet.client.util.StringHelper;
import com.pet.client.util.ToastHelper;
import com.pet.xmpp.plugin.result.PhotoItem;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

public class MyPhotoSelectActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener{
   PhotoManager mPhotoManager;
	
	private GridView mGridView;
	ProgressDialogHelper dialogHelper;
	MyPhotoBackgroundGridAdapter mAdapter;
	/**
	 * A copy taken in onCreate and never reloaded, so onResume only redraws this same list.
	 */
	List<PhotoItem> mLm = new ArrayList<PhotoItem>();
	int photoCount ;
	String mUser;
	String mAccount;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAccount = getAccountName();
		// Optional contact name; when it is absent, the background is saved under the account's
		// own key.
		mUser = getIntent().getStringExtra("user");
		mPhotoManager = PetApplication.getInstance().getPhotoManager();
		setContentView(R.layout.root_myphoto);
		if (mPhotoManager != null) 
		 mLm.addAll(mPhotoManager.getPhotoList());
		setupRootLayout();
	}
	
	private void setupRootLayout() {
		setupActionBar();
		setupView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
	  if (mAdapter!=null) {
		  mAdapter.notifyDataSetChanged();
	  }
	  if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristMyPhotoSelectActivity"); // 统计页面
		} else {
			MobclickAgent.onPageStart("MyPhotoSelectActivity"); // 统计页面
		}
		MobclickAgent.onResume(this); // 统计时长
		System.gc();
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristMyPhotoSelectActivity");
		} else {
			MobclickAgent.onPageEnd("MyPhotoSelectActivity"); // 保证 onPageEnd 在onPause 之前调用
		}
		MobclickAgent.onPause(this);
	}
	private void setupView() {
		dialogHelper = new ProgressDialogHelper(MyPhotoSelectActivity.this);
		mGridView = (GridView) findViewById(R.id.noScrollgridview);
		mAdapter = new MyPhotoBackgroundGridAdapter(this,mLm);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
	}

	private void setupActionBar() {
		getActivityHelper().setActionBarTitle(getString(R.string.mine_photo));
		getActivityHelper().setupActionLeftButton("返回", null, this);
		getActivityHelper().setupActionRightButton("确定", this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_left:
			finish();
			break;
		case R.id.actionbar_btn_right:
			if (mAdapter!=null) {
				int _index = mAdapter.getSelectItem();
				// An index of -1 means nothing was tapped, so only the failure toast is shown.
				if (_index>-1) {
					PhotoItem _item = mAdapter.getItem(_index);
					// For example, with a contact set, the key pair is the MD5 of the account name
					// and the MD5 of that contact's name. With no contact, both halves are the
					// account's MD5.
					if (StringHelper.isText(mUser)) {
						String _Accountmd5=Md5.encode((StringUtils2.parseName(mAccount)));
						String _md5=Md5.encode((StringUtils2.parseName(mUser)));
						ChatSettings.save(MyPhotoSelectActivity.this, _Accountmd5, _md5, _item.getPhotourl(), 0);
					} else {
						String _Accountmd5=Md5.encode((StringUtils2.parseName(mAccount)));
						ChatSettings.save(MyPhotoSelectActivity.this, _Accountmd5, _Accountmd5, _item.getPhotourl(), 0);
					}
					ToastHelper.showTextToast(MyPhotoSelectActivity.this, "设置聊天背景成功");
				} else {
					ToastHelper.showTextToast(MyPhotoSelectActivity.this, "设置聊天背景失败");
				}
			}else {
				ToastHelper.showTextToast(this, "设置聊天背景失败");
			}

			// Closes the screen whether or not a background was saved.
			finish();
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The selection lives only in the adapter and is read back when the confirm button is
		// pressed.
		mAdapter.setSelectItem(position);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Uses the helper created in setupView, which onCreate always calls.
		dialogHelper.dismissLoadingDialog();
	}
}
