/*
 * Lists nearby users around the stored location and pages through them 20 at a time. The list can
 * be filtered by gender or by an id chosen in SelectSortDialogActivity. Every fetch goes through
 * startFindingsJSONAsClient, which checks the network, falls back to a network location request
 * when no coordinates are stored, and otherwise runs a JSONAsClient in the background with this
 * activity as listener. onResultSucc and onResultFail only post codes to mHandler, which on the
 * main thread marks roster friends, replaces or extends datalist depending on isSearch, and
 * switches load-more on or off. The fields search, page, adapterSize and isSearch are shared
 * state: each new filter resets them, while onLoadMore advances page and adapterSize together.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.pet.client.PetApplication;
import com.pet.client.data.RosterTable;
import com.pet.client.net.HttpConfig;
import com.pet.client.net.JSONAsClient;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.JsonResultListener;
import com.pet.client.net.Md5;
import com.pet.client.net.State;
import com.pet.client.net.bean.FindingItem;
import com.pet.client.net.protocol.FindingsProtocol;
import com.pet.client.ui.adapter.FindingsAdapter;
import com.pet.client.ui.adapter.PopupWindowAdapter;
import com.pet.client.util.LocationHelper;
import com.pet.client.util.NetworkHelper;
import com.pet.client.util.ProgressDialogHelper;
import com.pet.client.util.ToastHelper;
import com.pet.client.view.listview.XListView;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.XClient;
import com.quarafen.core.account.Account;
import com.quarafen.core.roster.ContactsManager;

import java.util.ArrayList;
import java.util.List;

/*
 * 附近的发现
 */
@SuppressLint({"HandlerLeak","InflateParams"})
public class FindingsActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,JsonResultListener,BDLocationListener{
	// ERROR1 to ERROR3 match the ERROR, FAIL and NONET states in onResultFail, and ERROR4 marks a
	// successful reply with no users.
	private static final int ERROR1 = 110;
	private static final int ERROR2 = 111;
	private static final int ERROR3 = 112;
	private static final int ERROR4 = 113;
	ProgressDialogHelper dialogHelper;
	XListView listview;
	XClient xClient;
	ContactsManager mContactsManager;
	FindingsAdapter mFindingAdapter;
	private PopupWindow mPopupWindow;
	private PopupWindowAdapter mPopupwindowAdapter;
	// The size datalist should reach if every page so far came back full; mHandler compares it
	// with the list to decide whether another page may be requested.
	private int adapterSize = 20;
	// The page index sent to the server, starting at 0.
	private int page = 0;
	// The filter value: "all", "0", "1", or the id returned by the sort dialog.
	private String search = "all";
	// This list is shared with FindingsAdapter; mHandler changes it in place and then notifies the
	// adapter.
	List<FindingItem> datalist = new ArrayList<FindingItem>();
	private static final int UPDATE_FINDINGSVIEW = 10;
	public static final Intent createIntent(Context ctx) {
		Intent mIm = new Intent(ctx, FindingsActivity.class);
		return mIm;		
	}
	// Set only after the first successful update; onCreate starts the first search while it is
	// still false.
	private boolean mFindingsInit = false;
	
	@Override
	protected void onResume() {
		super.onResume();
        if(PetApplication.getInstance().isTourist()){	
        	MobclickAgent.onPageStart("TouristFindingsActivity"); 
        }else{
        	MobclickAgent.onPageStart("FindingsActivity");
        }
       	MobclickAgent.onResume(this);
       	// The activity is registered with the application while visible and removed again in
       	// onPause.
       	PetApplication.getInstance().addManager(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        if(PetApplication.getInstance().isTourist()){	
        	MobclickAgent.onPageEnd("TouristFindingsActivity"); 
        }else{
        	MobclickAgent.onPageEnd("FindingsActivity");
        }
       	MobclickAgent.onPause(this);
       	PetApplication.getInstance().removeManager(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_findings);
		xClient = XClient.getInstance();
		mContactsManager = xClient.getRosterManager();
		dialogHelper = new ProgressDialogHelper(this);
		getActivityHelper().setActionBarTitle("附近宠友");
		getActivityHelper().setupActionLeftButton("返回", null, this);
		getActivityHelper().setupActionRightButton("筛选", this);
		listview = (XListView)findViewById(R.id.lv_findings);
		listview.setXListViewListener(lvIxViewListener);
		// Pull-to-refresh stays off, and load-more stays off until a full page arrives.
		listview.setPullRefreshEnable(false);
		listview.setPullLoadEnable(false);
		if(mFindingAdapter==null){
			mFindingAdapter = new FindingsAdapter(this,datalist);
			listview.setAdapter(mFindingAdapter);
		}
		if(!mFindingsInit){
			// The first fetch counts as a new search, so its results replace datalist instead of
			// being appended.
			isSearch = true;
			startFindingsJSONAsClient(search,page);
		}
		listview.setOnItemClickListener(this);
		InitPopupWindow();
	}

	XListView.IXListViewListener lvIxViewListener = new XListView.IXListViewListener() {
        public void onRefresh() {
        }

        public void onLoadMore() {
        	// The fetch waits 2000 ms on mHandler. adapterSize and page then advance together, so
        	// after page 1 the list is expected to hold 40 items.
        	mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					adapterSize += 20;
					page+=1;
					isSearch = false;
					startFindingsJSONAsClient(search,page);
				}
			}, 2000);
        }
    };
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			dialogHelper.dismissLoadingDialog();
			switch(msg.what){
			case UPDATE_FINDINGSVIEW:
				List<FindingItem> _findings = (List)msg.obj;
				// For tourists the friend flags are left as parsed, so every row opens the detail
				// screen that its flag already selects.
				if(!PetApplication.getInstance().isTourist())
				{
					for(int j=0;j<_findings.size();j++){
						if(RosterTable.getInstance().hasRoster(_findings.get(j).getUsername())){
							_findings.get(j).setFriend(true);
						}else{
							_findings.get(j).setFriend(false);
						}
					}
				}
				// A new search or filter clears the list, while load-more appends to it.
				if(isSearch){
					datalist.clear();
				}
				datalist.addAll(_findings);
				// Example: page 0 brings 20 items, which equals 20, so load-more is enabled. Page
				// 1 then brings 13 items, giving 33 against 40, so load-more is disabled.
				if(adapterSize==datalist.size()){
					listview.setPullLoadEnable(true);
				}else{
					listview.setPullLoadEnable(false);
				}
				mFindingsInit = true;
				mFindingAdapter.notifyDataSetChanged();
				break;
			case ERROR1:
				showToast("请求异常");
				listview.setPullLoadEnable(false);
				break;
			case ERROR2:
				showToast("发送请求失败，无返回数据");
				listview.setPullLoadEnable(false);
				break;
			case ERROR3:
				showToast("无网络，请检查网络设置");
				listview.setPullLoadEnable(false);
				break;
			case ERROR4:
				ToastHelper.showTextToast(FindingsActivity.this,"暂无此类附近宠友哦！");
				listview.setPullLoadEnable(false);
				break;
			}
		}		
	};
	private boolean isSearch = true;
	// The popup is 240 pixels wide and focusable. The rows are added in an order that must match
	// the positions handled in popupWindowOnItemClick.
	private void InitPopupWindow(){
		View popupView = getLayoutInflater().inflate(R.layout.popup_window, null);
		mPopupWindow = new PopupWindow(popupView, 240,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.zhankaicaidan));  
        ListView popupViewListView = (ListView)popupView.findViewById(R.id.popup_window_lv);
        mPopupwindowAdapter = new PopupWindowAdapter(this);
        popupViewListView.setAdapter(mPopupwindowAdapter);
        popupViewListView.setOnItemClickListener(popupWindowOnItemClick);
        mPopupwindowAdapter.AddItem("只看女生");
        mPopupwindowAdapter.AddItem("只看男生");
        mPopupwindowAdapter.AddItem("查看全部");
        mPopupwindowAdapter.AddItem("高级筛选");
        mPopupwindowAdapter.notifyDataSetChanged();
	}
	/*
	 * 筛选列表项目点击事件
	 */
	AdapterView.OnItemClickListener popupWindowOnItemClick = new AdapterView.OnItemClickListener() {
        @Override 						
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
        	getActivityHelper().setActionBarTitle("附近宠友");
        	mPopupWindow.dismiss();
        	// Positions 0 to 2 set the filter and restart from page 0 with a fresh list. Position
        	// 3 opens the sort dialog with request code 1, whose reply onActivityResult handles.
        	switch (position) {  
            case 0: 
            	//只看女生
            	search = "0";
            	adapterSize = 20;
            	page = 0;
            	isSearch = true;
            	startFindingsJSONAsClient(search,page);
                break;  
            case 1:
            	//只看男生
            	search = "1";
            	adapterSize = 20;
            	page = 0;
            	isSearch = true;
            	startFindingsJSONAsClient(search,page);
                break;  
            case 2:
            	//查看全部
            	search = "all";
            	adapterSize = 20;
            	page = 0;
            	isSearch = true;
            	startFindingsJSONAsClient(search,page);
            	break;
            case 3:
            	Intent intent = new Intent(FindingsActivity.this,SelectSortDialogActivity.class);
            	startActivityForResult(intent, 1);
                break;  
            default:  
                break;  
            }  
        }
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK reply with data changes anything. Its "id" extra becomes the filter, and a
		// cancelled dialog leaves the current list as it is.
		if(requestCode==1 && resultCode==RESULT_OK && data!=null)
		{
			search = data.getStringExtra("id");
			adapterSize = 20;
			page = 0;
			isSearch = true;
			startFindingsJSONAsClient(search,page);
		}
	}
	
	private void startFindingsJSONAsClient(String search,int page){
		// Without a network only a toast is shown: no request is sent and paging state is not
		// rolled back.
		if(!NetworkHelper.isNetworkAvailable(this)){
			ToastHelper.showTextToast(this, "手机还没有联网哦");
		}else{
			double lat = PetApplication.getInstance().getLatitude();
			double lng = PetApplication.getInstance().getLongtitude();
			// A zero value in either coordinate triggers a location request, and onReceiveLocation
			// then restarts the fetch.
			if(lat!=0 && lng!=0)
			{
				// Any "locating" dialog left from an earlier location request is hidden before the
				// real request starts.
				dialogHelper.dismissDialog();
				Account _account = PetApplication.getXClient().getAccount();
				String _user = _account.getUsername();
				String _enPw = _account.getPassword();
				FindingsProtocol userPhoto = new FindingsProtocol(20);
				// The URL carries the account username, an MD5 of the stored password, the
				// coordinates, the filter and the page.
				userPhoto.setUrl(HttpConfig.buildGetNearByUser(_user,Md5.encode(_enPw),lat,lng,search,page));
				JSONAsClient client = new JSONAsClient(userPhoto, this);
				client.setRquestMethod((byte) 1);
				client.setResultListener(this);
				PetApplication.getInstance().runInBackground(client);
			}
			else{
				dialogHelper.showLoadingDialog("定位中.....");
				LocationHelper.requestLocationAsNet(this, this);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.actionbar_btn_left:
			FindingsActivity.this.finish();
			break;
		case R.id.actionbar_btn_right:
			// The right button toggles the filter popup, which opens 20 pixels below the button.
			if(mPopupWindow.isShowing()){  
	            mPopupWindow.dismiss();  
	        }else{
	            mPopupWindow.showAsDropDown(v, 0, 20);
	        }  
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(mFindingAdapter.getCount()>0){
			// Position minus one is used as the adapter index, and the only guard is a non-empty
			// adapter.
			FindingItem _item = mFindingAdapter.getItem(position-1);
			Intent mIm = new Intent();
			// The friend flag set in mHandler decides between the friend and stranger detail
			// screens.
			if(_item.isFriend()){
				mIm.setClass(this, UserDetailActivity.class);
			}else{
				mIm.setClass(this, StrangerUserDetailActivity.class);
			}
			mIm.putExtra("user", _item.getUsername());
			startActivity(mIm);
		}
	}

	@Override
	public void onResultFail(State state, Exception ex) {
		// Any other state sends no message, so mHandler is not run.
		if(state == State.ERROR){
			mHandler.sendEmptyMessage(ERROR1);
		}else if(state == State.FAIL){
			mHandler.sendEmptyMessage(ERROR2);
		}else if(state == State.NONET){
			mHandler.sendEmptyMessage(ERROR3);
		}
	}

	@Override
	public void onResultSucc(State state, JSONPacket jsonPacket) {
		// Replies with another state or packet type are ignored.
		if(state == State.SUCC&& FindingsProtocol.class.isInstance(jsonPacket)){
			FindingsProtocol _protocol = (FindingsProtocol)jsonPacket;
			List<FindingItem> _findings = _protocol.getFindingList();
			// A null or empty list leads to ERROR4, which shows a toast and turns off load-more
			// while keeping the current rows.
			if(_findings != null && _findings.size()>0){
				Message message = mHandler.obtainMessage(UPDATE_FINDINGSVIEW);
				message.obj = _findings;
				mHandler.sendMessage(message);
			}else{
				mHandler.sendEmptyMessage(ERROR4);
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocationHelper.unRegisterListener(this);
		LocationHelper.stopRequestLocation();
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		double latitude = location.getLatitude();
		double longtitude = location.getLongitude();
		// A fix with Double.MIN_VALUE in either coordinate is ignored, and the loading dialog and
		// location request stay active.
		if(latitude==Double.MIN_VALUE || longtitude==Double.MIN_VALUE){
			return;
		}
		String city = location.getCity();
		PetApplication.getInstance().setLocation(latitude, longtitude, city);
		// The listener is removed and the request stopped before refetching. page is reset and
		// isSearch set, so the first page of results replaces the list.
		LocationHelper.unRegisterListener(this);
		LocationHelper.stopRequestLocation();
		page = 0;
		isSearch = true;
		startFindingsJSONAsClient(search,page);
	}}
