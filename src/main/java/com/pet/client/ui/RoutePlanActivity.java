/*
 * Shows a shop passed in the intent as "info" on an AMap map, with its details and up to three
 * recent reviews, and plans a bus, driving or walking route to it from the position stored in
 * PetApplication. onCreate reads the shop, fills the views, marks the user's position on the map
 * and starts a background thread that fetches reviews. The review JSON returns through mHandler so
 * the views are filled on the main thread. Tapping a mode starts an asynchronous RouteSearch
 * query, and the matching on...Searched callback clears the map, draws the first returned path and
 * highlights that mode's icon.
 */
package com.pet.client.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.overlay.BusRouteOverlay;
import com.amap.api.maps2d.overlay.DrivingRouteOverlay;
import com.amap.api.maps2d.overlay.WalkRouteOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.PetApplication;
import com.pet.client.net.bean.DianpingInfo;
import com.pet.client.net.bean.ReviewsEntity;
import com.pet.client.util.DianpingUtilTool;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Acts as its own click listener and RouteSearch listener, so the three route callbacks below
 * receive the results of the queries started in searchRouteResult.
 */
public class RoutePlanActivity extends BaseActivity implements View.OnClickListener,RouteSearch.OnRouteSearchListener{
	
	private MapView mapView;
	private AMap aMap;
	private RouteSearch routeSearch;
	
	// 0 = none chosen yet, 1 = bus, 2 = drive, 3 = walk
	private int routeType=0;

	/**
	 * Mode arguments passed unchanged into the bus, drive and walk queries; nothing in this class
	 * changes them from 0.
	 */
	private int busMode=0;
	private int drivingMode=0;
	private int walkMode=0;
	
	/**
	 * The route callbacks swap these between normal and pressed drawables to mark the mode whose
	 * route was last drawn.
	 */
	private ImageView route_plan_transit_iv;//公交图标
	private ImageView route_plan_drive_iv;//驾车图标
	private ImageView route_plan_walk_iv;//步行图标
	
	ImageLoader mImageLoader;
	
	/**
	 * Every view, the review request and the route end point read from this shop, so the intent
	 * must carry it.
	 */
	private DianpingInfo info;
	/**
	 * More-reviews link from the review response; stays empty until InitReviewView sets it, which
	 * is also when its text view first gets a click listener.
	 */
	private String showAllReviewUrl = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.root_route_plan);
		
		mImageLoader = PetApplication.getInstance().getImageLoader();
		
		setupActionBar();
		
		// Must be read before InitContentView and the review thread, since both dereference info.
		info = (DianpingInfo)getIntent().getSerializableExtra("info");
						
		// InitContentView assigns mapView and calls its onCreate, so it has to run before initMap
		// calls mapView.getMap().
		InitContentView(savedInstanceState);
		initMap();
		
		startThreadSearchReview();
	}
	private void setupActionBar() {
		getActivityHelper().setupActionLeftButton("返回", null, this);
		getActivityHelper().setActionBarTitle("线路规划");
	}
	
	/**
	 * Binds the three mode buttons to onClick, fills the shop fields, and passes the saved state
	 * to the map view, which needs its onCreate before any other map call.
	 */
	private void InitContentView(Bundle savedInstanceState){
		
		route_plan_drive_iv = (ImageView)findViewById(R.id.route_plan_drive_iv);
		LinearLayout drive = (LinearLayout)findViewById(R.id.route_plan_drive_ll);
		drive.setOnClickListener(this);
		
		route_plan_transit_iv = (ImageView)findViewById(R.id.route_plan_transit_iv);
		LinearLayout transit = (LinearLayout)findViewById(R.id.route_plan_transit_ll);
		transit.setOnClickListener(this);
		
		route_plan_walk_iv = (ImageView)findViewById(R.id.route_plan_walk_iv);		
		LinearLayout walk = (LinearLayout)findViewById(R.id.route_plan_walk_ll);
		walk.setOnClickListener(this);
		
		ImageView route_plan_rating_iv = (ImageView)findViewById(R.id.route_plan_rating_iv);
		String _uri = info.getRating_s_img_url();
		String _imguri = _uri;
		// The rating image is loaded by the shared image loader with the application's non-rounded
		// display options.
		mImageLoader.displayImage(_imguri, route_plan_rating_iv ,PetApplication.getInstance().getOptionsNoRounde());
		
		TextView route_plan_name_tv = (TextView)findViewById(R.id.route_plan_name_tv);
		route_plan_name_tv.setText("名称："+info.getName());
		
		TextView route_plan_phone_tv = (TextView)findViewById(R.id.route_plan_phone_tv);
		route_plan_phone_tv.setText("电话："+info.getTelephone());
		
		TextView route_plan_review_number_tv = (TextView)findViewById(R.id.route_plan_review_number_tv);
		route_plan_review_number_tv.setText("评论("+info.getReview_count()+")条");
		
		TextView route_plan_address_tv = (TextView)findViewById(R.id.route_plan_address_tv);
		route_plan_address_tv.setText("地址："+info.getAddress());
		
		mapView = (MapView)findViewById(R.id.route_plan_map);
		mapView.onCreate(savedInstanceState);
	}
	
	/**
	 * Takes the AMap only once, enables my-location, registers this activity for route results,
	 * then adds a marker at the stored user position and animates the camera there at zoom level
	 * 15.
	 */
	private void initMap(){
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.setMyLocationEnabled(true);
		}
		
		routeSearch = new RouteSearch(this);
		routeSearch.setRouteSearchListener(this);
		
		MarkerOptions options = new MarkerOptions();
		options.position(getMyLatLng());
        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon));
        aMap.addMarker(options);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(getMyLatLng(), 15);
        aMap.animateCamera(cameraUpdate);
	}
	/**
	 * Builds the point from PetApplication's stored latitude and longitude, the same values
	 * searchRouteResult uses as the route start.
	 */
	private LatLng getMyLatLng(){
		return new LatLng(PetApplication.getInstance().getLatitude(), PetApplication.getInstance().getLongtitude());
	}
	/**
	 * Runs the blocking network request off the main thread; the raw JSON travels in message 0's
	 * obj, and mHandler parses it on the thread that created the handler.
	 */
	private void startThreadSearchReview(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = mHandler.obtainMessage(0);
				message.obj = searchReview();
				mHandler.sendMessage(message);
			}
		}).start();
	}
	/**
	 * Asks the Dianping recent-reviews endpoint for this shop's reviews with business_id, platform
	 * 2 and format json, and returns the response body as a string.
	 */
	private String searchReview(){
		Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("business_id", info.getBusiness_id()+"");
        paramMap.put("platform", "2");
        paramMap.put("format", "json");
        String resultJsonString = DianpingUtilTool.requestApi("http://api.dianping.com/v1/review/get_recent_reviews", "YOUR_DIANPING_APP_KEY", "YOUR_DIANPING_APP_SECRET", paramMap);
		return resultJsonString;
	}
	
	/**
	 * Created as a field while the activity is constructed, so its messages are handled on the
	 * main thread, where the views may be touched.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					ReviewsEntity entity = DianpingUtilTool.jsonReviews(msg.obj.toString());
					// Only an "OK" status fills the reviews; any other status text is shown as a
					// toast, and a parse failure shows a JSON-error toast instead.
					if(entity.getStatus().equals("OK")){
						InitReviewView(entity); 
					}else{
						showToast(entity.getStatus());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast("Json解析异常");
				}
				break;
			}
		}
	};
	
	/**
	 * Fills up to three fixed review slots from the start of the list and hides the slots past its
	 * size; for example, two reviews fill slots one and two and hide both views of slot three.
	 */
	private void InitReviewView(ReviewsEntity entity){
		int count = entity.getReviews().size();
		TextView route_plan_all_review_tv = (TextView)findViewById(R.id.route_plan_all_review_tv);
		showAllReviewUrl = entity.getMore_reviews_url();
		route_plan_all_review_tv.setOnClickListener(this);
		
		TextView route_plan_review_name_and_time_tv1 = (TextView)findViewById(R.id.route_plan_review_name_and_time_tv1);
		TextView route_plan_review_content_tv1 = (TextView)findViewById(R.id.route_plan_review_content_tv1);
		if(count>0){
			// The header joins the nickname, a full-width colon, a tab and the creation time.
			route_plan_review_name_and_time_tv1.setText(entity.getReviews().get(0).getUser_nickname()+"："+"	"+entity.getReviews().get(0).getCreated_time());
			route_plan_review_content_tv1.setText(entity.getReviews().get(0).getText_excerpt());
		}else{
			route_plan_review_name_and_time_tv1.setVisibility(View.GONE);
			route_plan_review_content_tv1.setVisibility(View.GONE);
		}
		TextView route_plan_review_name_and_time_tv2 = (TextView)findViewById(R.id.route_plan_review_name_and_time_tv2);
		TextView route_plan_review_content_tv2 = (TextView)findViewById(R.id.route_plan_review_content_tv2);
		if(count>1){
			route_plan_review_name_and_time_tv2.setText(entity.getReviews().get(1).getUser_nickname()+"："+"	"+entity.getReviews().get(1).getCreated_time());
			route_plan_review_content_tv2.setText(entity.getReviews().get(1).getText_excerpt());
		}else{
			route_plan_review_name_and_time_tv2.setVisibility(View.GONE);
			route_plan_review_content_tv2.setVisibility(View.GONE);
		}
		TextView route_plan_review_name_and_time_tv3 = (TextView)findViewById(R.id.route_plan_review_name_and_time_tv3);
		TextView route_plan_review_content_tv3 = (TextView)findViewById(R.id.route_plan_review_content_tv3);
		if(count > 2){
			route_plan_review_name_and_time_tv3.setText(entity.getReviews().get(2).getUser_nickname()+"："+"	"+entity.getReviews().get(2).getCreated_time());
			route_plan_review_content_tv3.setText(entity.getReviews().get(2).getText_excerpt());
		}else {
			route_plan_review_name_and_time_tv3.setVisibility(View.GONE);
			route_plan_review_content_tv3.setVisibility(View.GONE);
		}
	
	}
	
	
	/**
	 * Each mode tap records the new routeType before the search runs, so a repeat tap on the mode
	 * already chosen starts no new search.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_left:
			finish();
			break;
		case R.id.route_plan_transit_ll:
			if(routeType!=1){
				routeType=1;
				searchRouteResult();
			}
			break;
		case R.id.route_plan_drive_ll:
			if(routeType!=2){
				routeType=2;
				searchRouteResult();
			}
			break;
		case R.id.route_plan_walk_ll:
			if(routeType!=3){
				routeType=3;
				searchRouteResult();
			}
			break;
		case R.id.route_plan_all_review_tv:
			Intent intent = new Intent();
			// Opens the more-reviews link with a VIEW intent and lets the system choose the app
			// that handles it.
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(showAllReviewUrl);
			intent.setData(content_url);
			startActivity(intent);
			break;
		default:
			break;
		}
		
	}
	/**
	 * Forwards resume to the map view and starts the analytics page under a separate name for
	 * tourists; onPause ends the same page name.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		mapView.onResume();

		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristRoutePlanActivity");
		}else {
			MobclickAgent.onPageStart("RoutePlanActivity");
		}
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		
		mapView.onPause();
		
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristRoutePlanActivity");
		}else {
			MobclickAgent.onPageEnd("RoutePlanActivity");
		}
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Forwarded so the map view releases its resources along with the activity.
		mapView.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the map view store its own state in the activity's bundle, which InitContentView
		// hands back to mapView.onCreate.
		mapView.onSaveInstanceState(outState);
	}
	
	/**
	 * 开始搜索路径规划方案
	 */
	private void searchRouteResult() {
		// The start is the stored user position; the shop's coordinates arrive as strings, and
		// Double.valueOf throws NumberFormatException if either is not numeric.
		final LatLonPoint startPoint = new LatLonPoint(PetApplication.getInstance().getLatitude(),PetApplication.getInstance().getLongtitude());
		final LatLonPoint endPoint = new LatLonPoint(Double.valueOf(info.getLatitude()),Double.valueOf(info.getLongitude()));
		final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(startPoint, endPoint);
		if (routeType == 1) {// 公交路径规划
			RouteSearch.BusRouteQuery query = new RouteSearch.BusRouteQuery(fromAndTo, busMode, PetApplication.getInstance().getCity(), 0);// 第一个参数表示路径规划的起点和终点，第二个参数表示公交查询模式，第三个参数表示公交查询城市，第四个参数表示是否计算夜班车，0表示不计算
			routeSearch.calculateBusRouteAsyn(query);// 异步路径规划公交模式查询
		} else if (routeType == 2) {// 驾车路径规划
			RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, drivingMode, null, null, "");// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
			routeSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询
		} else if (routeType == 3) {// 步行路径规划
			RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, walkMode);
			routeSearch.calculateWalkRouteAsyn(query);// 异步路径规划步行模式查询
		}
	}

	/**
	 * Pattern shared by all three callbacks: rCode 0 with at least one path draws only the first
	 * path, and rCode 0 with no paths shows a no-data toast. Codes 27 and 32 each have their own
	 * toast, and any other code appears in the toast text.
	 */
	@Override
	public void onBusRouteSearched(BusRouteResult result, int rCode) {
		if (rCode == 0) {
			if (result != null && result.getPaths() != null
					&& result.getPaths().size() > 0) {
				BusPath busPath = result.getPaths().get(0);
				// clear also removes the location marker added in initMap, so after a route is
				// drawn only the overlay's markers remain.
				aMap.clear();// 清理地图上的所有覆盖物
				BusRouteOverlay routeOverlay = new BusRouteOverlay(this, aMap,
						busPath, result.getStartPos(), result.getTargetPos());
				// The overlay draws the path between the result's start and target positions, and
				// zoomToSpan then fits the camera to the whole route.
				routeOverlay.removeFromMap();
				routeOverlay.addToMap();
				routeOverlay.zoomToSpan();
				// Icons change only on success, so a failed search leaves the previously
				// highlighted mode shown.
				route_plan_walk_iv.setImageResource(R.drawable.route_plan_walk);
				route_plan_drive_iv.setImageResource(R.drawable.route_plan_drive);
				route_plan_transit_iv.setImageResource(R.drawable.route_plan_transit_pressed);
			} else {
				showToast("对不起没有搜到相关数据");
			}
		} else if (rCode == 27) {
			showToast("搜索失败,请检查网络连接！");
		} else if (rCode == 32) {
			showToast("key验证无效！");
		} else {
			showToast("未知错误，请稍后重试!错误码为" + rCode);
		}
		
	}

	/**
	 * Same flow as onBusRouteSearched, with a DrivingRouteOverlay and the drive icon highlighted.
	 */
	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
		if (rCode == 0) {
			if (result != null && result.getPaths() != null
					&& result.getPaths().size() > 0) {
				DrivePath drivePath = result
						.getPaths().get(0);
				aMap.clear();// 清理地图上的所有覆盖物
				DrivingRouteOverlay drivingRouteOverlay = new DrivingRouteOverlay(
						this, aMap, drivePath, result.getStartPos(),
						result.getTargetPos());
				drivingRouteOverlay.removeFromMap();
				drivingRouteOverlay.addToMap();
				drivingRouteOverlay.zoomToSpan();
				route_plan_walk_iv.setImageResource(R.drawable.route_plan_walk);
				route_plan_drive_iv.setImageResource(R.drawable.route_plan_drive_pressed);
				route_plan_transit_iv.setImageResource(R.drawable.route_plan_transit);
			} else {
				showToast("对不起没有搜到相关数据");
			}
		} else if (rCode == 27) {
			showToast("搜索失败,请检查网络连接！");
		} else if (rCode == 32) {
			showToast("key验证无效！");
		} else {
			showToast("未知错误，请稍后重试!错误码为" + rCode);
		}
	}
	/**
	 * Same flow as onBusRouteSearched, with a WalkRouteOverlay and the walk icon highlighted.
	 */
	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
		if (rCode == 0) {
			if (result != null && result.getPaths() != null
					&& result.getPaths().size() > 0) {
				WalkPath walkPath = result.getPaths().get(0);
				aMap.clear();// 清理地图上的所有覆盖物
				WalkRouteOverlay walkRouteOverlay = new WalkRouteOverlay(this,
						aMap, walkPath, result.getStartPos(),
						result.getTargetPos());
				walkRouteOverlay.removeFromMap();
				walkRouteOverlay.addToMap();
				walkRouteOverlay.zoomToSpan();
				route_plan_walk_iv.setImageResource(R.drawable.route_plan_walk_pressed);
				route_plan_drive_iv.setImageResource(R.drawable.route_plan_drive);
				route_plan_transit_iv.setImageResource(R.drawable.route_plan_transit);
			} else {
				showToast("对不起没有搜到相关数据");
			}
		} else if (rCode == 27) {
			showToast("搜索失败,请检查网络连接！");
		} else if (rCode == 32) {
			showToast("key验证无效！");
		} else {
			showToast("未知错误，请稍后重试!错误码为" + rCode);
		}
	}	
	
}
