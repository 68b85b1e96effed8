/*
 * Shows the signed-in user's own moments in two swipeable tabs: ones they posted and ones they
 * replied to. Each tab is an XListView with its own adapter, page counter and expected-size
 * counter. startHttpAsPetInfo builds a signed URL and runs the request in the background. Results
 * come back through onResultSucc or onResultFail, which post messages to mHandler so the lists are
 * updated there. The reply tab is fetched only when it is first selected and its adapter is still
 * empty.
 */
package com.pet.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.pet.client.util.ActivityUtil;
import com.pet.client.util.DateTimeFormatter;
import com.pet.client.util.NetworkHelper;
import com.pet.client.util.ToastHelper;
import com.pet.client.view.listview.XListView;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.account.Account;
import com.quarafen.core.time.TimeManager;
import com.quarafen.core.util.StringUtils2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 我的帖子：发表的和回复的
 * 
 */
public class MyMomentActivity extends BaseActivity implements View.OnClickListener,
		JsonResultListener {
	private TextView textView1, textView2;

	// list
	private XListView lv1, lv2;
	/**
	 * adapter1 backs the posted list (lv1) and adapter2 backs the replied list (lv2); each is
	 * cleared or appended only by the matching handler case.
	 */
	private MyMomentAdapter adapter1, adapter2;
	// viewpager
	private ViewPager viewPager;
	private List<View> views;
	/**
	 * Index of the selected pager page; 0 is the posted tab and 1 is the reply tab, kept in step
	 * by MyOnPageChangeListener.
	 */
	private int currIndex = 0;
	private Button actionbar_btn_add;
	// 列表定量刷新
	private int adapterSendSize = 10, adapterReplySize = 10;
	/**
	 * Zero-based page numbers sent as the start argument; refresh resets them to 0 and load-more
	 * adds 1, while the matching size counter grows by 10 alongside.
	 */
	private int pageSend = 0, pageReply = 0;
	// ~task id
	private final int taskIdSend = 100, taskIdReply = 101;
	// ~handler id
	private static final int SUCC_SEND = 0, SUCC_REPLY = 1, FAIL = 2;

	/**
	 * Analytics page name depends on tourist mode so the two kinds of visit are counted apart;
	 * onPause ends the same name.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristMyMomentActivity");
		} else {
			MobclickAgent.onPageStart("MyMomentActivity");
		}
		MobclickAgent.onResume(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristMyMomentActivity");
		} else {
			MobclickAgent.onPageEnd("MyMomentActivity");

		}
		MobclickAgent.onPause(this);
	}

	/**
	 * InitContentView must run before the first request, because with no network
	 * startHttpAsPetInfo calls stopRefresh(lv1), which needs lv1 to exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_moment);
		InitTextView();
		InitContentView();
		// 默认加载发送的帖子
		startHttpAsPetInfo(taskIdSend, pageSend);
	}

	/**
	 * Both pages inflate the same list layout, but each gets its own adapter and pull listener.
	 * Pull-to-load stays off until mHandler sees a full page.
	 */
	private void InitContentView() {
		viewPager = (ViewPager) findViewById(R.id.vp_moment_vPager);
		views = new ArrayList<View>();
		// 在此加载两个页面
		LayoutInflater inflater = getLayoutInflater();
		View view1 = inflater.inflate(R.layout.fragment_listview, null);
		View view2 = inflater.inflate(R.layout.fragment_listview, null);

		lv1 = (XListView) view1.findViewById(R.id.fragment_lv);
		lv1.setXListViewListener(lv1IxViewListener);
		lv1.setPullLoadEnable(false);
		adapter1 = new MyMomentAdapter(this);
		lv1.setAdapter(adapter1);
		lv1.setOnItemClickListener(onItemClickListener);
		// A long press on one of my topics edits it.
		lv1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position is one ahead of the adapter index, so position - 1 selects the
				// item; only the posted list offers editing.
				startActivity(new Intent(MyMomentActivity.this, EditMomentActivity.class).putExtra("moment",
						adapter1.getItem(position - 1)));
				return true;
			}
		});
		views.add(view1);

		lv2 = (XListView) view2.findViewById(R.id.fragment_lv);
		lv2.setXListViewListener(lv2IxViewListener);
		lv2.setPullLoadEnable(false);
		adapter2 = new MyMomentAdapter(this);
		lv2.setAdapter(adapter2);
		lv2.setOnItemClickListener(onItemClickListener);
		views.add(view2);

		viewPager.setAdapter(new MyViewPagerAdapter(views));
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

	}

	/**
	 * Fills the title bar with width / 19 equally weighted tiles; for example, a 720-pixel window
	 * gives 37 tiles, since integer division drops the remainder.
	 */
	private void InitTextView() {
		LinearLayout ll_title_bar_bg = (LinearLayout) findViewById(R.id.ll_title_bar_bg);
		int width = ActivityUtil.getWindowsWidth(this);
		for (int i = 0; i < width / 19; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			imageView.setBackgroundResource(R.drawable.title_item_bg);
			ll_title_bar_bg.addView(imageView);
		}

		Button actionbar_btn_return = (Button) findViewById(R.id.actionbar_btn_return);
		actionbar_btn_return.setOnClickListener(this);
		actionbar_btn_add = (Button) findViewById(R.id.actionbar_btn_add);
		actionbar_btn_add.setOnClickListener(this);

		textView1 = (TextView) findViewById(R.id.tv_moment_title_send);
		textView1.setOnClickListener(this);

		textView2 = (TextView) findViewById(R.id.tv_moment_title_reply);
		textView2.setOnClickListener(this);
	}

	/**
	 * 0 highlights the posted tab, and any other value highlights the reply tab.
	 */
	private void setMomentSelect(int select) {
		if (select == 0) {
			textView1.setBackgroundResource(R.drawable.pet_title_posts_press);
			textView2.setBackgroundResource(R.drawable.pet_title_reply);
		} else {
			textView1.setBackgroundResource(R.drawable.pet_title_posts);
			textView2.setBackgroundResource(R.drawable.pet_title_reply_press);
		}
	}



	/**
	 * taskId picks both the URL builder and the list to reset; any id other than taskIdSend is
	 * treated as the reply task. With no network it shows a toast and stops that list's indicators
	 * so they do not spin forever. Otherwise the account name is parsed, the password is
	 * MD5-encoded, both go into the URL, and the result comes back on this object's listener
	 * methods.
	 */
	private void startHttpAsPetInfo(int taskId, int start) {
		if (!NetworkHelper.isNetworkAvailable(this)) {
			ToastHelper.showTextToast(this, "手机还没有联网哦");
			if (taskId == taskIdSend)
				stopRefresh(lv1);
			else
				stopRefresh(lv2);
		} else {
			MyMomentEntityProrocol momentItemProrocol = new MyMomentEntityProrocol(
					taskId);
			Account account = PetApplication.getXClient().getAccount();
			String userId = PetApplication.getInstance().getUserId_2();
			String user = StringUtils2.parseName(account.getUsername());
			String pwd = Md5.encode(account.getPassword());

			String url = null;
			if (taskId == taskIdSend) {
				url = HttpConfig.buildMySendMoment(userId, user, pwd, start);
			} else {
				url = HttpConfig.buildMyReplyMoment(userId, user, pwd, start);
			}
			momentItemProrocol.setUrl(url);
			JSONAsClient client = new JSONAsClient(momentItemProrocol, this);
			client.setRquestMethod((byte) 1);
			client.setResultListener(this);
			PetApplication.getInstance().runInBackground(client);
		}
	}

	/**
	 * Ends both the refresh and the load-more indicators, then stamps the header with the current
	 * TimeManager time, passed as a millisecond string.
	 */
	private void stopRefresh(XListView lv) {
		lv.stopRefresh();
		lv.stopLoadMore();
		lv.setRefreshTime(DateTimeFormatter.msgHistoryTime(""
				+ new Date(TimeManager.getInstance().getTime()).getTime()));
	}

	/**
	 * Tab clicks only move the pager; highlighting and any first load happen in onPageSelected.
	 * Tourists are blocked from adding a post.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.actionbar_btn_add: {
			if (PetApplication.getInstance().isTourist()) {
				showToast("当前为游客模式，不能发帖哦！");
			} else {
				Intent mIm = AddMomentActivity.createIntent(this);
				startActivity(mIm);
			}
			break;
		}
		case R.id.actionbar_btn_return:
			finish();
			break;
		case R.id.tv_moment_title_send:
			if (currIndex != 0) {
				viewPager.setCurrentItem(0);
			}
			break;
		case R.id.tv_moment_title_reply:
			if (currIndex != 1) {
				viewPager.setCurrentItem(1);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Pages are fixed, pre-built views. instantiateItem returns the view itself as the page key,
	 * so isViewFromObject can compare by identity.
	 */
	public class MyViewPagerAdapter extends PagerAdapter {
		private List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;// 构造方法，参数是页卡
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position));// 删除页卡
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) { // 这个方法用来实例化页卡
			container.addView(mListViews.get(position), 0);// 添加页卡
			return mListViews.get(position);
		}

		@Override
		public int getCount() {
			return mListViews.size();// 返回页卡的数量
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// currIndex is updated first so that onClick's checks see the new page.
			currIndex = position;
			setMomentSelect(currIndex);
			switch (position) {
			case 0:
				// Loads only when the tab is empty, so returning to a filled tab does not refetch.
				if (adapter1.getCount() == 0) {
					startHttpAsPetInfo(taskIdSend, pageSend);
				}
				break;
			case 1:
				if (adapter2.getCount() == 0) {
					startHttpAsPetInfo(taskIdReply, pageReply);
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Both callbacks wait 2 seconds on mHandler before requesting. Refresh restarts at page 0 with
	 * 10 expected items; load-more asks for the next page and expects 10 more items in total.
	 */
	XListView.IXListViewListener lv1IxViewListener = new XListView.IXListViewListener() {
		@Override
		public void onRefresh() {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					pageSend = 0;
					adapterSendSize = 10;
					startHttpAsPetInfo(taskIdSend, pageSend);
				}
			}, 2000);
		}

		@Override
		public void onLoadMore() {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					adapterSendSize += 10;
					pageSend += 1;
					startHttpAsPetInfo(taskIdSend, pageSend);
				}
			}, 2000);
		}
	};

	XListView.IXListViewListener lv2IxViewListener = new XListView.IXListViewListener() {
		@Override
		public void onRefresh() {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					pageReply = 0;
					adapterReplySize = 10;
					startHttpAsPetInfo(taskIdReply, pageReply);
				}
			}, 2000);
		}

		@Override
		public void onLoadMore() {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					adapterReplySize += 10;
					pageReply += 1;
					startHttpAsPetInfo(taskIdReply, pageReply);
				}
			}, 2000);
		}
	};

	/**
	 * Shared by both lists; parent tells which adapter to read. Username, tid, lable and subject
	 * go to the detail screen, and the item is updated and redrawn before that screen starts.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(MyMomentActivity.this,
					MomentsDetailActivity.class);
			if (parent == lv1) {
				intent.putExtra("user", adapter1.getItem(position - 1)
						.getUsername());
				intent.putExtra("tid", adapter1.getItem(position - 1).getTid());
				intent.putExtra("lable", adapter1.getItem(position - 1)
						.getLable());
				intent.putExtra("subject", adapter1.getItem(position - 1)
						.getSubject());

				adapter1.upDateItem(position - 1);
				adapter1.notifyDataSetChanged();
			} else if (parent == lv2) {
				intent.putExtra("user", adapter2.getItem(position - 1)
						.getUsername());
				intent.putExtra("tid", adapter2.getItem(position - 1).getTid());
				intent.putExtra("lable", adapter2.getItem(position - 1)
						.getLable());
				intent.putExtra("subject", adapter2.getItem(position - 1)
						.getSubject());

				adapter2.upDateItem(position - 1);
				adapter2.notifyDataSetChanged();

			}
			MyMomentActivity.this.startActivity(intent);

		}
	};

	/**
	 * Created as a field of the activity, so its messages are handled on the thread that created
	 * it. Every list and toast update from network results happens here.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCC_SEND:

				stopRefresh(lv1);
				MyMomentsEntity momentEntitySend = (MyMomentsEntity) msg.obj;
				// On a null entity, only the indicators are stopped; the list contents and
				// pull-load state stay as they were.
				if (momentEntitySend == null) {
					showToast("获取发布信息失败");
					return;
				}
				if (momentEntitySend.getTcount() > 0) {
					// Page 0 replaces the list, and later pages are appended to it.
					if (pageSend == 0) {
						adapter1.clean();
					}
					adapter1.AddMoments(momentEntitySend.getUtopic());
					adapter1.notifyDataSetChanged();
					// Pull-to-load is enabled only when the list holds exactly as many items as
					// requested so far. For example, after one load-more the expected size is 20;
					// 20 items enables it, while 17 means the last page was short and disables it.
					if (adapterSendSize == adapter1.getCount()) {
						lv1.setPullLoadEnable(true);
					} else {
						lv1.setPullLoadEnable(false);
					}
				} else {
					showToast("查无数据");
					lv1.setPullLoadEnable(false);
				}

				break;
			case SUCC_REPLY:
				stopRefresh(lv2);
				MyMomentsEntity momentEntityReply = (MyMomentsEntity) msg.obj;
				if (momentEntityReply == null) {
					showToast("获取回复信息失败");
					return;
				}
				if (momentEntityReply.getTcount() > 0) {
					if (pageReply == 0) {
						adapter2.clean();
					}
					adapter2.AddMoments(momentEntityReply.getReplylist());
					adapter2.notifyDataSetChanged();
					if (adapterReplySize == adapter2.getCount()) {
						lv2.setPullLoadEnable(true);
					} else {
						lv2.setPullLoadEnable(false);
					}
				} else {
					showToast("查无数据");
					lv2.setPullLoadEnable(false);
				}

				break;

			// A failure does not say which task it came from, so both lists are stopped and their
			// load-more is turned off.
			case FAIL:
				stopRefresh(lv1);
				stopRefresh(lv2);
				showToast("获取信息失败");
				lv1.setPullLoadEnable(false);
				lv2.setPullLoadEnable(false);
			default:
				break;
			}
		}
	};

	@Override
	public void onResultSucc(State state, JSONPacket jsonPacket) {
		if (state == State.SUCC && jsonPacket != null) {
			if (MyMomentEntityProrocol.class.isInstance(jsonPacket)) {
				MyMomentEntityProrocol momentItemProrocol = (MyMomentEntityProrocol) jsonPacket;
				MyMomentsEntity momentEntity = momentItemProrocol.getMoments();
				Message msg = mHandler.obtainMessage();
				msg.obj = momentEntity;
				if (jsonPacket.getTaskId() == taskIdSend)
					msg.what = SUCC_SEND;
				else if (jsonPacket.getTaskId() == taskIdReply)
					msg.what = SUCC_REPLY;
				mHandler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onResultFail(State state, Exception ex) {
		// Every failure, whichever task it came from, becomes the single FAIL message.
		mHandler.sendEmptyMessage(FAIL);
	}

}
