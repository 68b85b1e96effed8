/*
 * Shows a paged list of posts by the user whose id arrives in the "userId" intent extra, with
 * pull-to-refresh and load-more. Each request runs in the background through JSONAsClient, and
 * this activity receives the result as its listener. The result is forwarded as a Message to
 * mHandler, which fills or clears the adapter and switches load-more on or off. The fields page
 * and adapterSize are shared by the list listener and the handler: page selects what is requested,
 * and adapterSize is the item count expected if every page came back full.
 */
package com.pet.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.pet.client.PetApplication;
import com.pet.client.entity.MyMomentsEntity;
import com.pet.client.net.HttpConfig;
import com.pet.client.net.JSONAsClient;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.JsonResultListener;
import com.pet.client.net.Md5;
import com.pet.client.net.State;
import com.pet.client.net.protocol.MyMomentEntityProrocol;
import com.pet.client.ui.adapter.MyMomentAdapter;
import com.pet.client.util.DateTimeFormatter;
import com.pet.client.util.NetworkHelper;
import com.pet.client.util.ToastHelper;
import com.pet.client.view.listview.XListView;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.account.Account;
import com.quarafen.core.time.TimeManager;
import com.quarafen.core.util.StringUtils2;

import java.util.Date;

/**
 * 他人帖子界面
 */
public class OtherMomentActivity extends BaseActivity implements View.OnClickListener,JsonResultListener{

	private XListView lv;
	private MyMomentAdapter adapter;
	
	/**
	 * Grows by 10 per load-more. Example: page 0 returns 10 items, so 10 equals the count and
	 * load-more is enabled. Page 1 then returns 4, so 20 is not 14 and load-more is disabled.
	 */
	private int adapterSize = 10;
	private int page = 0;
	private static final int SUCC = 0;
	private static final int FAIL = 2;
	/**
	 * Tags each request, and onResultSucc compares the returned packet's task id against it.
	 */
	private final int taskId = 100;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Tourists are tracked under a separate analytics page name, and onPause must end the same
		// name.
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristOtherMomentActivity");
		} else {
			MobclickAgent.onPageStart("OtherMomentActivity");
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristOtherMomentActivity");
		} else {
			MobclickAgent.onPageEnd("OtherMomentActivity");
		}
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);		
		setContentView(R.layout.root_other_moment);
		setupActionBar();
		InitContentView();
		// The first load always uses page 0, so the handler clears the adapter before adding.
		startHttpAsPetInfo(taskId, page);
	}
	
	/**
	 * 标题
	 */

	private void setupActionBar() {
		getActivityHelper().setActionBarTitle("个人帖子");
		getActivityHelper().setupActionLeftButton(R.string.back,this);
	}
	
	/**
	 * 初始化inititializtion
	 */

	private void InitContentView() {
		
		lv = (XListView) findViewById(R.id.other_moment_lv);
		lv.setXListViewListener(lv1IxViewListener);
		// Stays off until a result fills adapterSize.
		lv.setPullLoadEnable(false);
		adapter = new MyMomentAdapter(this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(onItemClickListener);
		
	}
	
	XListView.IXListViewListener lv1IxViewListener = new XListView.IXListViewListener() {
		
		@Override
		public void onRefresh() {
			// Both actions run 2000 ms later on mHandler, so page and adapterSize change on the
			// same thread that reads them in handleMessage.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					adapterSize = 10;
					page = 0;
					startHttpAsPetInfo(taskId, page);
				}
			}, 2000);
			
		}
		
		@Override
		public void onLoadMore() {
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {

					adapterSize += 10;
					// Advanced before the request, so the handler sees page > 0 and appends
					// instead of clearing.
					++page;
					startHttpAsPetInfo(taskId, page);
				}
			}, 2000);
			
		}
	};
	
	/**
	 * ListView ItemClick
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			Intent intent=new Intent(OtherMomentActivity.this,MomentsDetailActivity.class);
			// List positions are offset by one from adapter indexes, so position 1 maps to item 0.
			intent.putExtra("user", adapter.getItem(position-1).getUsername());
			intent.putExtra("tid", adapter.getItem(position-1).getTid());
			intent.putExtra("lable", adapter.getItem(position-1).getLable());
			intent.putExtra("subject", adapter.getItem(position-1).getSubject());
			// Updates the item and redraws the row before leaving the screen.
			adapter.upDateItem(position-1);
			adapter.notifyDataSetChanged();
			startActivity(intent);
		}
	};
	
	Handler mHandler = new Handler(){
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCC:
				stopRefresh(lv);
				MyMomentsEntity momentEntity = (MyMomentsEntity) msg.obj;
				if(momentEntity==null){
					showToast("获取信息失败");
				}else {
					if (momentEntity.getTcount() > 0) {
						// Page 0 replaces the old content, while later pages append to it.
						if (page == 0) {
							adapter.clean();
						}
						adapter.AddMoments(momentEntity.getUtopic());

						adapter.notifyDataSetChanged();
						if (adapterSize == adapter.getCount()) {
							lv.setPullLoadEnable(true);
						} else {
							lv.setPullLoadEnable(false);
						}
					} else {
						// A tcount of zero, on any page, ends paging.
						showToast("查无数据");
						lv.setPullLoadEnable(false);
					}
				}
	        
				break;
			case FAIL:
				showToast("获取信息失败");
				stopRefresh(lv);
				lv.setPullLoadEnable(false);
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * @param taskId
	 * @param start
	 * 获取帖子信息
	 */
	private void startHttpAsPetInfo(int taskId, int start) {
		// Without a network no request is sent, but the spinners are still stopped so a pull does
		// not hang.
		if (!NetworkHelper.isNetworkAvailable(this)) {
			ToastHelper.showTextToast(this, "手机还没有联网哦");
			stopRefresh(lv);
			return;
		}
		MyMomentEntityProrocol momentItemProrocol = new MyMomentEntityProrocol(
				taskId);
		Account account = PetApplication.getXClient().getAccount();
		String user = StringUtils2.parseName(account.getUsername());
		// Sends the signed-in account's parsed name and MD5-hashed password, plus the viewed
		// user's id and the page number.
		String pwd = Md5.encode(account.getPassword());
		String userIdIntent=getIntent().getStringExtra("userId");
		String url = HttpConfig.buildMySendMoment(userIdIntent, user, pwd, start);

		momentItemProrocol.setUrl(url);
		JSONAsClient client = new JSONAsClient(momentItemProrocol,this);
		client.setRquestMethod((byte) 1);
		client.setResultListener(this);
		// The result comes back through onResultSucc or onResultFail.
		PetApplication.getInstance().runInBackground(client);
	}
	
	/**
	 * stopRefresh
	 * @param lv
	 */
	private void stopRefresh(XListView lv) {
		lv.stopRefresh();
		lv.stopLoadMore();
		// Sets the refresh label from TimeManager's current time in milliseconds, passed as a
		// string.
		lv.setRefreshTime(DateTimeFormatter.msgHistoryTime(new Date(TimeManager
				.getInstance().getTime()).getTime() + ""));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_left:
			finish();//返回
			break;

		default:
			break;
		}
	}

	@Override
	public void onResultSucc(State state, JSONPacket jsonPacket) {
		// Only a successful state carrying this protocol type produces a message; anything else is
		// dropped silently.
		if (state == State.SUCC) {
			if (jsonPacket != null
					&& MyMomentEntityProrocol.class.isInstance(jsonPacket)) {
				MyMomentEntityProrocol momentItemProrocol = (MyMomentEntityProrocol) jsonPacket;
				MyMomentsEntity momentEntity = momentItemProrocol.getMoments();
				Message msg=mHandler.obtainMessage();
				msg.obj=momentEntity;
				if(jsonPacket.getTaskId()==taskId){
					msg.what=SUCC;
				}
	            mHandler.sendMessage(msg);
			}
		}
		
	}
	@Override
	public void onResultFail(State state, Exception ex) {
		// Every failure is reported the same way, whatever the state or exception.
		mHandler.sendEmptyMessage(FAIL);
		
	}
	
}
