/*
 * Shows nearby pet businesses that match a keyword passed in the launching intent, with the
 * intent's title on the action bar. onCreate reads the extras, builds the list and calls
 * startSearchThread. If the application holds no coordinates, startSearchThread shows a loading
 * dialog and requests a network location, and onReceiveLocation saves the fix and calls
 * startSearchThread again. Once coordinates exist, a worker thread runs searchInfo and posts
 * either the raw response or an error code to mHandler, which parses the response on the main
 * thread and appends the results to the adapter.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.pet.client.PetApplication;
import com.pet.client.net.bean.DianpingInfo;
import com.pet.client.ui.adapter.PetHospitalAndShopAdapter;
import com.pet.client.util.DianpingUtilTool;
import com.pet.client.util.LocationHelper;
import com.pet.client.util.ProgressDialogHelper;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/*
 * 附近的信息详细
 */
@SuppressLint("HandlerLeak")
public class FindingDetailActivity extends BaseActivity implements View.OnClickListener,BDLocationListener {
	String keyword ="";
	String title = "";
	ProgressDialogHelper dialogHelper; 
	private ListView lv;
	private PetHospitalAndShopAdapter adapter;
	/**
	 * The intent carries no extras, so the caller must add "title" and "keyword"; otherwise
	 * getStringExtra leaves both fields null.
	 */
	public static final Intent createIntent(Context ctx) {
		Intent mIm = new Intent(ctx, FindingDetailActivity.class);
		return mIm;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        if(PetApplication.getInstance().isTourist()){	
        	MobclickAgent.onPageStart("TouristFindingDetailActivity"); 
        }else{
        	MobclickAgent.onPageStart("FindingDetailActivity");
        }
       	MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        if(PetApplication.getInstance().isTourist()){	
        	MobclickAgent.onPageEnd("TouristFindingDetailActivity"); 
        }else{
        	MobclickAgent.onPageEnd("FindingDetailActivity");
        }
       	MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// The location listener is removed and the request stopped before teardown, so a late fix
		// cannot restart a search for a finished activity.
		LocationHelper.unRegisterListener(this);
		LocationHelper.stopRequestLocation();
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.root_finding_detail);
		
		dialogHelper = new ProgressDialogHelper(this);
		
		title = getIntent().getStringExtra("title");
		keyword = getIntent().getStringExtra("keyword");
		
		setupRootLayout();
		// The search starts only after setupView, because mHandler writes into the adapter that
		// setupView creates.
		startSearchThread();
	}

	/*
	 * 初始化布局
	 */
	private void setupRootLayout() {
		setupActionBar();
		setupView();
	}

	private void setupActionBar() {
		getActivityHelper().setActionBarTitle(title);
		// Clicks on the left button reach onClick, which finishes the activity.
		getActivityHelper().setupActionLeftButton("返回", null, this);
	}

	private void setupView() {
		lv = (ListView)findViewById(R.id.lv_finding_detail);
		adapter = new PetHospitalAndShopAdapter(this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(adapter);
	}

	// 按钮事件处理方法
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_left:
			FindingDetailActivity.this.finish();
			break;
		}
	}
	
	/**
	 * The Handler is built in a field initializer while the activity is created on the main
	 * thread, so handleMessage runs there even though the worker thread sends the messages. It
	 * dismisses the loading dialog first for every message.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			dialogHelper.dismissLoadingDialog();
			switch(msg.what){
			case GET_DATA_SUCC:
				try{
					
					// Only the first element's status is checked: "OK" appends the whole list, and
					// any other status is shown as a toast. An empty list changes nothing and
					// shows nothing.
					List<DianpingInfo> list = DianpingUtilTool.JsonInfo(msg.obj.toString());
					if(list.size()!=0){
						if(list.get(0).getStatus().equals("OK")){
							adapter.AddItem(list);
							adapter.notifyDataSetChanged();
						}
						else
						{
							showToast(list.get(0).getStatus());
						}
					}
					
				}catch (JSONException e) {
					e.printStackTrace();
					showToast("Json解析附近信息异常");
				}
				break;
			case GET_DATA_ERROR:
				showToast("检索附近的信息失败");
				break;
			}
		}
	};
	/**
	 * The message codes shared between the worker thread and mHandler.
	 */
	private static final int GET_DATA_SUCC = 12;
	private static final int GET_DATA_ERROR = 11;
	
	/*
	 * 请求数据
	 */
	private void startSearchThread() {
		double lat = PetApplication.getInstance().getLatitude();
		double lng = PetApplication.getInstance().getLongtitude();
		// A zero value in either coordinate counts as having no location yet.
		if(lat!=0 && lng!=0)
		{
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					String requestResult = searchInfo();
					// An empty response is reported as GET_DATA_ERROR, and that includes the empty
					// string searchInfo returns when no city is stored.
					if(requestResult.equals(""))
					{
						mHandler.sendEmptyMessage(GET_DATA_ERROR);
					}else{
						Message msg = mHandler.obtainMessage(GET_DATA_SUCC);
						msg.obj = requestResult;
						mHandler.sendMessage(msg);
					}
				}
			}).start();
		}
		else
		{
			dialogHelper.showLoadingDialog("定位中.....");
			LocationHelper.requestLocationAsNet(this, this);
		}	
	}

	private String searchInfo() {
		String requestResult = "";
		Map<String,String> paramMap = new HashMap<String, String>();
		String city = PetApplication.getInstance().getCity();
		if(city==null || city.equals(""))
		{
			return requestResult;
		}
		// A trailing "市" is stripped, so "北京市" is sent as "北京".
		if(city.endsWith("市"))
		{
			city = city.substring(0, city.length()-"市".length());
		}
		paramMap.put("city",city);
		// The coordinates become strings through concatenation, which uses Double.toString.
		paramMap.put("latitude", PetApplication.getInstance().getLatitude()+"");
		paramMap.put("longitude", PetApplication.getInstance().getLongtitude()+"");
		paramMap.put("category","宠物");
		paramMap.put("keyword", keyword);
		paramMap.put("limit", "40");
		paramMap.put("radius", "5000");
		paramMap.put("offset_type", "1");
		paramMap.put("out_offset_type", "1");
		paramMap.put("platform", "1");
		paramMap.put("sort", "7");
		paramMap.put("format", "json");
		requestResult = DianpingUtilTool.requestApi("http://api.dianping.com/v1/business/find_businesses","YOUR_APP_KEY","YOUR_APP_SECRET", paramMap);
		return requestResult;
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		double latitude = location.getLatitude();
		double longtitude = location.getLongitude();
		// A fix with Double.MIN_VALUE in either coordinate is ignored, and the loading dialog and
		// the location request both stay active.
		if(latitude==Double.MIN_VALUE || longtitude==Double.MIN_VALUE){
			return;
		}
		
		dialogHelper.dismissDialog();
		String city = location.getCity();
		PetApplication.getInstance().setLocation(latitude, longtitude, city);
		// The request stops before startSearchThread runs again, which now sees the stored
		// coordinates and goes straight to the worker thread when both are nonzero.
		LocationHelper.stopRequestLocation();
		startSearchThread();
	}
}
