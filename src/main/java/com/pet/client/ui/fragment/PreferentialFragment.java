/*
 * Shows a paged, pull-to-refresh list of offers and opens the tapped offer's click URL in a web
 * activity. A page counter is appended to each request. A request is sent on start, 2 s after a
 * pull-down refresh (page reset to 0) or 2 s after a load-more (page incremented). The request
 * runs in the background and reports back through the JsonResultListener callbacks. These relay
 * the result to mHandler, which fills the adapter or rolls the page counter back when no data
 * came.
 */
package com.pet.client.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pet.client.PetApplication;
import com.pet.client.net.JSONAsClient;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.JsonResultListener;
import com.pet.client.net.State;
import com.pet.client.net.bean.PreferentialEntity;
import com.pet.client.net.bean.PreferentialList;
import com.pet.client.net.protocol.PreferentialProtocol;
import com.pet.client.ui.MyWebActivity;
import com.pet.client.ui.adapter.PreferentialAdapter;
import com.pet.client.util.DateTimeFormatter;
import com.pet.client.util.NetworkHelper;
import com.pet.client.util.ToastHelper;
import com.pet.client.view.listview.XListView;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.time.TimeManager;

import java.util.Date;

/**
 * 
 * 优惠信息.
 * <p>
 * 显示优惠活动信息。
 * </p>
 *
 */
public class PreferentialFragment extends BaseFragment implements AdapterView.OnItemClickListener, JsonResultListener, XListView.IXListViewListener {
	
	private XListView lv_preferential;
	private PreferentialAdapter adapter;

	
	View rootView;
	
	/**
	 * Zero-based page index sent with each request. It must be decremented whenever a request
	 * yields nothing, or the next load-more would skip a page.
	 */
	private int page = 0;
	
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Returns before stopRefresh when the fragment is detached, so the list is not
			// touched.
			if (getActivity() == null) {
				return;
			}
			stopRefresh(lv_preferential);
			
			switch (msg.what) {
			case 0:
				PreferentialList list = (PreferentialList)msg.obj;
				// An empty or missing result returns without changing the adapter, the page
				// counter or the load-more setting.
				if(list == null || list.getCount().equals("0") || list.getContent() == null){
					return;
				}
				
				// Only the first page clears the adapter, so a refresh replaces the old rows.
				if(page == 0){
					adapter.clearData();
				}
				adapter.setData(list.getContent());
				// Matches the page size 20 passed to PreferentialProtocol. A short page (for
				// example 13 rows) means no more pages, so pull-to-load is disabled; exactly 20
				// keeps it on.
				if(list.getContent().size() != 20){
					lv_preferential.setPullLoadEnable(false);
				}else{
					lv_preferential.setPullLoadEnable(true);
				}
				adapter.notifyDataSetChanged();	
				break;
			case 1:
				// Rolls back a failed load-more so the next attempt asks for the same page. For
				// example, if page 3 fails, page goes back to 2 and the next load-more requests 3
				// again.
				if (page > 0) {
					page = page - 1;
				}
				showToast("未找到优惠信息");
				break;
			}
		}
	};
	
	public static PreferentialFragment newInstance() {
		PreferentialFragment fragment = new PreferentialFragment();
		return fragment;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Tourists are counted under a separate page name; onPause must end whichever name was
		// started here.
		if(PetApplication.getInstance().isTourist()){
			MobclickAgent.onPageStart("TouristPreferentialFragment"); //统计页面
		}else{
			MobclickAgent.onPageStart("PreferentialFragment"); //统计页面
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(PetApplication.getInstance().isTourist()){
			MobclickAgent.onPageEnd("TouristPreferentialFragment"); 
		}else{
			MobclickAgent.onPageEnd("PreferentialFragment"); 
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mVm = inflater.inflate(R.layout.root_ft_preferential, container, false);
		return mVm;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		rootView = getView();
		setupView();
		startPreferentialJSONAsClient();
	}

	private void startPreferentialJSONAsClient() {
		// No callback will arrive while offline, so the spinner is stopped and the page rolled
		// back here.
		if (!NetworkHelper.isNetworkAvailable(getActivity())) {
			showToast("手机还没有联网哦");
			stopRefresh(lv_preferential);
			if (page > 0) {
				page = page - 1;
			}
			return;
		}
		
		// Requests 20 rows per page; the handler's size check relies on this number.
		PreferentialProtocol preferentialProtocol = new PreferentialProtocol(20);
		preferentialProtocol.setUrl("http://api.example/petstore/index.php?m=aclien&a=index&p="+page);
		JSONAsClient client = new JSONAsClient(preferentialProtocol, getActivity());
		client.setRquestMethod((byte) 1);
		client.setResultListener(this);
		PetApplication.getInstance().runInBackground(client);
	}

	private void setupView() {
		lv_preferential = (XListView)rootView.findViewById(R.id.lv_preferential);
		
		adapter = new PreferentialAdapter(getActivity());
		lv_preferential.setAdapter(adapter);
		lv_preferential.setPullLoadEnable(false);
		lv_preferential.setOnItemClickListener(this);
		
		// xlistview
		lv_preferential.setXListViewListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter.getCount() > 0) {
			// The click position is shifted down by one before indexing the adapter, so position 1
			// maps to the first offer.
			PreferentialEntity entity = adapter.getItem(position - 1);
			Intent intent = new Intent(getActivity(), MyWebActivity.class);
			intent.putExtra("business_url", entity.getClick_url());
			intent.putExtra("title", "优惠信息");
			getActivity().startActivity(intent);
		}
	}

	@Override
	public void onResultSucc(State state, JSONPacket jsonPacket) {
		// Other packet types and non-success states are ignored without sending any message.
		if (state != State.SUCC || !PreferentialProtocol.class.isInstance(jsonPacket)) {
			return;
		}
		
		PreferentialProtocol _protocol = (PreferentialProtocol)jsonPacket;
		PreferentialList list = _protocol.getPreferential();
		if(list != null){
			// The client runs through runInBackground, so the list is handed to mHandler rather
			// than applied to views here.
			Message message = mHandler.obtainMessage(0);
			message.obj = list;
			mHandler.sendMessage(message);
		}else{
			mHandler.sendEmptyMessage(1);
		}
	}

	@Override
	public void onResultFail(State state, Exception ex) {
		mHandler.sendEmptyMessage(1);
	}

	private void stopRefresh(XListView lv) {
		if (lv != null) {
			lv.stopLoadMore();
			lv.stopRefresh();
			// Labels the refresh header with the current time from TimeManager.
			lv.setRefreshTime(DateTimeFormatter.msgHistoryTime(new Date(TimeManager.getInstance().getTime()).getTime() + ""));
		}
	}
	
	private void showToast(String str) {
		if (getActivity() != null && str != null && !str.equals("")) {
			ToastHelper.showTextToast(getActivity(), str);
		}
	}
	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Waits 2 s, then resets page to 0 so the handler clears the old rows before adding new
		// ones.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				page = 0;
				startPreferentialJSONAsClient();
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
				// Advances to the next page before requesting; the handler or the offline check
				// rolls this back if nothing arrives.
				page = page+1;
				startPreferentialJSONAsClient();
			}
		}, 2000);
	}
}
