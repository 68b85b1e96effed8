/*
 * Lists Dianping deals near the location stored in PetApplication, 40 per page, with
 * pull-to-refresh and load-more. If no coordinates are stored yet, it first requests a network
 * location, saves it, and then searches. Each search runs searchInfo on a background thread and
 * posts either the raw JSON or an error to mHandler. The handler parses the response and replaces
 * or appends adapter items. page, adapterSize and isSearch are shared by the delayed refresh and
 * load-more runnables and the handler, and restorePage rolls back a failed load-more step.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.pet.client.PetApplication;
import com.pet.client.net.bean.DealsInfo;
import com.pet.client.ui.adapter.PetDealsAdapter;
import com.pet.client.util.DateTimeFormatter;
import com.pet.client.util.DianpingUtilTool;
import com.pet.client.util.LocationHelper;
import com.pet.client.util.ProgressDialogHelper;
import com.pet.client.view.listview.XListView;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.time.TimeManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

@SuppressLint("HandlerLeak")
public class DealsActivity extends BaseActivity implements View.OnClickListener,
		BDLocationListener,XListView.IXListViewListener {
	private static final int GET_DATA_ERROR = 11;
	private static final int GET_DATA_SUCC = 12;
	private XListView lv;
	private PetDealsAdapter adapter;
	ProgressDialogHelper dialogHelper; // 定位
	/**
	 * Item count expected if every page so far was full; it grows by 40 with each load-more.
	 */
	private int adapterSize =40;
	private int page = 1;
	
	/**
	 * True for the first load or a refresh, which replace the list; false for load-more, which
	 * appends.
	 */
	private boolean isSearch = true;
	public static final Intent createIntent(Context ctx) {
		Intent it = new Intent(ctx, DealsActivity.class);
		return it;
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristDealsActivity");
		}else{
			MobclickAgent.onPageStart("DealsActivity");			
		}
			MobclickAgent.onResume(this);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristDealsActivity");
		}else{
			MobclickAgent.onPageEnd("DealsActivity");
		}
			MobclickAgent.onPause(this);
		
	}

	@Override
	protected void onDestroy() {
		LocationHelper.unRegisterListener(this);
		LocationHelper.stopRequestLocation();
		dialogHelper.dismissDialog();
		super.onDestroy();
	}
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_deals);
		dialogHelper = new ProgressDialogHelper(this);
		setupRootLayout();
		startSearchThread();

	}

	private void setupRootLayout() {
		setupActionBar();
		setupView();

	}

	private void setupActionBar() {
		getActivityHelper().setActionBarTitle("附近的团购优惠");
		getActivityHelper().setupActionLeftButton("返回", null, this);

	}

	private void setupView() {
		lv = (XListView) findViewById(R.id.lv_deals);
		adapter = new PetDealsAdapter(this);
		lv.setAdapter(adapter);
		lv.setPullLoadEnable(false);
		lv.setXListViewListener(this);
		lv.setOnItemClickListener(adapter);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.actionbar_btn_left:
			this.finish();

			break;

		default:
			break;
		}

	}
	
	

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// The refresh and load-more indicators are stopped for every message, success or
			// failure.
			stopRefresh(lv);
			
			switch (msg.what) {
			case GET_DATA_ERROR:

				restorePage();
				showToast("检索附近的团购信息失败");
				break;
			case GET_DATA_SUCC:
				try {

					List<DealsInfo> searchResult = DianpingUtilTool
							.JsonDealsInfo(msg.obj.toString());
					
					// An empty parsed list changes nothing and shows no toast.
					if (searchResult.size() != 0) {

						// The status of the first item is taken as the status of the whole
						// response.
						if (searchResult.get(0).getStatus().equals("OK")) {							
							if(isSearch){
								adapterSize = 40;
								adapter.clearAll();
							}
							adapter.AddItem(searchResult);							
							adapter.notifyDataSetChanged();
							// After page 2, adapterSize is 80; if the adapter holds 80 items
							// another page may exist, so load-more stays on, while 73 means the
							// last page was short.
							if(adapterSize == adapter.getCount()){
								lv.setPullLoadEnable(true);
							}else{
								lv.setPullLoadEnable(false);
							}
						} else {

							restorePage();
							showToast(searchResult.get(0).getStatus());
						}

					}

				} catch (JSONException e) {

					e.printStackTrace();
					restorePage();
					showToast("Json解析附近团购信息异常");
				}

				break;

			default:
				break;
			}
		}
	};

	// 启动搜索线程
	private void startSearchThread() {
		double latitude = PetApplication.getInstance().getLatitude();
		double longtitude = PetApplication.getInstance().getLongtitude();
		// Zero coordinates are treated as "no location yet" and trigger a location request
		// instead.
		if (latitude != 0 && longtitude != 0) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					String requestResult = searchInfo();
					// searchInfo returns an empty string when no city is stored, and that is
					// reported as a failure.
					if (requestResult.equals("")) {
						// 检索数据异常
						mHandler.sendEmptyMessage(GET_DATA_ERROR);
					} else {
						// 表示检索数据正常
						Message msg = mHandler.obtainMessage(GET_DATA_SUCC);
						msg.obj = requestResult;
						mHandler.sendMessage(msg);
					}
				}
			}).start();
		} else {
			dialogHelper.showLoadingDialog("定位中.....");
			LocationHelper.requestLocationAsNet(this, this);
		}

	}

	/**
	 * 请求搜索附近的团购信息
	 * 
	 * @return 请求结果,城市未知时为空字符串
	 */

	private String searchInfo() {
		String searchRlt = "";
		// 1.请求参数
		Map<String, String> paramMap = new HashMap<String, String>();
		// 设置城市
		String city = PetApplication.getInstance().getCity();
		if (null == city || city.equals("")) {
			return searchRlt;
		} else {
			// A trailing 市 is removed, so "上海市" becomes "上海".
			if(city.endsWith("市")){			
				city = city.substring(0, city.length()-1);
			}
			
			paramMap.put("city", city);
			// 设置经纬度
			paramMap.put("latitude", String.valueOf(PetApplication
					.getInstance().getLatitude()));
			paramMap.put("longitude", String.valueOf(PetApplication
					.getInstance().getLongtitude()));
			// 设置点评所控制的商户类型
			paramMap.put("category", "宠物服务");
			paramMap.put("is_local", "1");
			
			// The limit of 40 must match the 40-step used in adapterSize, onLoadMore and
			// restorePage, or the full-page check in mHandler gives wrong answers.
			paramMap.put("limit", "40");
			
			// 设置距离定位点的距离
			paramMap.put("radius", "5000");
			// 设置检索方式
			paramMap.put("sort", "7");
			// 设置返回结果的类型
			paramMap.put("format", "json");
			// Reads the shared page field, which onRefresh or onLoadMore sets before starting the
			// thread.
			paramMap.put("page", String.valueOf(page));
			
			searchRlt = DianpingUtilTool.requestApi(
					"http://api.dianping.com/v1/deal/find_deals",
					"YOUR_DIANPING_APP_KEY",
					"YOUR_DIANPING_APP_SECRET", paramMap);

		}
		return searchRlt;
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		double latitude = location.getLatitude();
		double longtitude = location.getLongitude();
		// Double.MIN_VALUE on both coordinates counts as a failed fix; the dialog stays up and the
		// listener keeps waiting.
		if (latitude != Double.MIN_VALUE && longtitude != Double.MIN_VALUE) {
			dialogHelper.dismissDialog();
			String city = location.getCity();
			PetApplication.getInstance().setLocation(latitude, longtitude, city);
			LocationHelper.stopRequestLocation();
			// The coordinates just stored are nonzero unless the fix itself was 0, so this call
			// normally goes straight to the search thread.
			startSearchThread();
		}
	}
	
	private void stopRefresh(XListView lv) {		
		lv.stopRefresh();
		lv.stopLoadMore();
		
		lv.setRefreshTime(DateTimeFormatter.msgHistoryTime(String.valueOf(new Date(TimeManager.getInstance().getTime()).getTime())));
	}

	private void restorePage() {
		// Only load-more advances page and adapterSize, so only it is rolled back; a failed page 3
		// returns page to 2 and adapterSize to 80.
		if (!isSearch) {
			adapterSize = adapterSize - 40;
			page = page - 1;
		}
	}
	/**
	 * 刷新
	 */
	@Override
	public void onRefresh() {
		// Runs 2000 ms later on the main thread through mHandler, and resets to page 1 in replace
		// mode.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				page = 1;
				isSearch = true;
				startSearchThread();
			}
		}, 2000);
	}
	

	
	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The counters advance before the search so that searchInfo asks for the next
					// page; restorePage undoes this if the request fails.
					adapterSize = adapterSize+40;	
					page = page+1;
					isSearch = false;
					startSearchThread();
				}
			}, 2000);
	}
}
