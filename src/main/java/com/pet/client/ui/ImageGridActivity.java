/*
 * Shows a grid of photo items passed in through the intent extra, lets the user pick several, and
 * uploads each picked item asynchronously through the shared PhotoManager. The activity registers
 * itself as the manager's change listener in onCreate and unregisters in onDestroy. Manager
 * callbacks are posted to mHandler, which counts photoCount down on each success; at zero it
 * closes the progress dialog, opens MyPhotoActivity and finishes. A failure closes the dialog and
 * shows an error toast.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;

import com.pet.client.PetApplication;
import com.pet.client.photo.PhotoChangeListener;
import com.pet.client.photo.PhotoManager;
import com.pet.client.ui.adapter.ImageGridAdapter;
import com.pet.client.ui.adapter.ImageGridAdapter.TextCallback;
import com.pet.client.util.ProgressDialogHelper;
import com.pet.client.util.ToastHelper;
import com.pet.xmpp.plugin.result.PhotoItem;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 选择多个图片Activity
 * 
 */
@SuppressLint("HandlerLeak")
public class ImageGridActivity extends BaseActivity implements PhotoChangeListener,OnClickListener {

	public static final String EXTRA_IMAGE_LIST = "imagelist";
	ImageGridAdapter adapter;
	Button bt;
	GridView gridView;
	PhotoManager manager;
	ProgressDialogHelper dialogHelper;
	/**
	 * Uploads still awaited: set to the selection size on submit, then decremented for each
	 * skipped item and each success.
	 */
	int photoCount;
	List<PhotoItem> dataList = new ArrayList<PhotoItem>();
	/**
	 * Message codes posted to mHandler by onChangeSucc and onChangeFail.
	 */
	private final int STATUS_SEND_SUCC = 10;
	private final int STATUS_SEND_FAIL = 12;
	// 回调传回的数据
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showToast("最多选择8张图片");
				break;
			case STATUS_SEND_SUCC:
				// Example: with 3 photos sent, successes take the count 3, 2, 1, 0, and only the
				// last one leaves the screen.
				photoCount--;
				if (0 == photoCount) {
					dialogHelper.dismissDialog();
					showToast("图片上传成功!");
					Intent intent = new Intent(ImageGridActivity.this, MyPhotoActivity.class);
					startActivity(intent);
					finish();
				}
				break;
			case STATUS_SEND_FAIL:
				dialogHelper.dismissDialog();
				showToast("图片上传失败!请重试");
				break;
			default:
				break;
			}
		}
	};
	private void setupActionBar() {
		getActivityHelper().setActionBarTitle("选择照片");
		getActivityHelper().setupActionLeftButton("返回", null,this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		if(PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristImageGridActivity");
		}else {
			MobclickAgent.onPageStart("ImageGridActivity");
		}
		
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if(PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristImageGridActivity");
		}else {
			MobclickAgent.onPageEnd("ImageGridActivity");
		}
		
		MobclickAgent.onPause(this);
		System.gc();
	}

	@SuppressWarnings("unchecked")
	@SuppressLint("CutPasteId")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_image_grid);
		
		manager = PhotoManager.getInstance();
		dialogHelper = new ProgressDialogHelper(this);
		// Must run before initView, because the adapter is built from this list.
		dataList = (List<PhotoItem>) getIntent().getSerializableExtra(EXTRA_IMAGE_LIST);
		setupActionBar();
		initView();
		// Routes the manager's onChangeSucc and onChangeFail callbacks to this activity.
		manager.addChangeListener(this);
		bt = (Button) findViewById(R.id.bt);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<PhotoItem> list = new ArrayList<PhotoItem>();
				// The adapter's map values are the items the user has checked.
				Collection<PhotoItem> c = adapter.map.values();
				Iterator<PhotoItem> it = c.iterator();
				for (; it.hasNext();) {
					list.add(it.next());
				}
				photoCount = list.size();
				if (photoCount > 0) {
					dialogHelper.showLoading("提交中,请稍后.....");

					for (int i = 0; i < list.size(); i++) {
						// 一个个异步的发送到服务器
						if (manager.getPhotoList().size() < 9) {// 图片总数不足9张时才发送
							// Items not already in the manager's list are marked with type 1
							// before sending.
							if (!manager.getPhotoList().contains(list.get(i))) {
								list.get(i).setType(1);
							}
							manager.sendItemPhotoAysn(list.get(i));
						} else {
							photoCount--;
						}
					}
					// If every item was skipped, no success callback will come, so the dialog is
					// closed here.
					if (0 == photoCount) {
						dialogHelper.dismissDialog();
					}

				} else {
					ToastHelper.showTextToast(ImageGridActivity.this, "请选择图片");
				}
			}

		});
	}

	@Override
	protected void onDestroy() {
		if (manager != null) {
			// Unregisters so that the manager no longer calls back into a destroyed activity.
			manager.deleteChangeListener(this);
		}
		super.onDestroy();
	}
	private void initView() {
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new ImageGridAdapter(ImageGridActivity.this, dataList,mHandler);
		gridView.setAdapter(adapter);
		// Keeps the submit button label in step with the adapter's count, e.g. "完成(3)" after three
		// picks.
		adapter.setTextCallback(new TextCallback() {
			public void onListen(int count) {
				bt.setText("完成(" + count + ")");
			}
		});
		gridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				adapter.notifyDataSetChanged();
			}
		});
	}
	// 新增图片成功
	public void onChangeSucc() {
		// Goes through mHandler so that dialog, toast and navigation work runs on the main thread.
		mHandler.sendEmptyMessage(STATUS_SEND_SUCC);
	}
	// 新增图片失败
	public void onChangeFail() {
		mHandler.sendEmptyMessage(STATUS_SEND_FAIL);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The left action bar button, wired in setupActionBar, closes the screen without
		// uploading.
		case R.id.actionbar_btn_left:
			finish();
			break;

		default:
			break;
		}
	}
}
