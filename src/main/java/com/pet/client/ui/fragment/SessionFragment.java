/*
 * Shows the signed-in user's chat sessions and, when there are five or fewer, appends recommended
 * nearby users fetched from the server. Every rebuild of the list goes through message 10 on
 * mHandler, which re-reads sessions from SessionTable, sorts them newest first, and merges in the
 * cached recommendations. Table changes, avatar updates, finished HTTP requests and
 * pull-to-refresh all end by sending that message. The first load reports the device location
 * before rebuilding, asking for a network fix first if no coordinates are stored. Tourists see no
 * sessions, and tapping any row opens a profile page instead of a chat.
 */
package com.pet.client.ui.fragment;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.pet.client.PetActivityManager;
import com.pet.client.PetApplication;
import com.pet.client.data.MessageTable;
import com.pet.client.data.OnTableListener;
import com.pet.client.data.RosterTable;
import com.pet.client.data.SessionTable;
import com.pet.client.entity.SessionItem;
import com.pet.client.net.HttpConfig;
import com.pet.client.net.JSONAsClient;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.JsonResultListener;
import com.pet.client.net.Md5;
import com.pet.client.net.State;
import com.pet.client.net.bean.FindingItem;
import com.pet.client.net.bean.MySessionItem;
import com.pet.client.net.protocol.FindingsProtocol;
import com.pet.client.net.protocol.UserNameProtocol;
import com.pet.client.ui.BaseDialog;
import com.pet.client.ui.ChatActivity;
import com.pet.client.ui.StrangerUserDetailActivity;
import com.pet.client.ui.adapter.MySessionAdapter;
import com.pet.client.util.DateTimeFormatter;
import com.pet.client.util.FileUtils;
import com.pet.client.util.LocationHelper;
import com.pet.client.util.NetworkHelper;
import com.pet.client.util.NotificationUitl;
import com.pet.client.util.ToastHelper;
import com.pet.client.view.listview.XListView;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.XClient;
import com.quarafen.core.account.Account;
import com.quarafen.core.time.TimeManager;
import com.quarafen.core.util.StringHelper;
import com.quarafen.core.util.StringUtils2;
import com.quarafen.core.vcard.VCardHttpManager;
import com.quarafen.core.vcard.VCardListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;

public class SessionFragment extends BaseFragment implements AdapterView.OnItemLongClickListener,
		MessageListener, AdapterView.OnItemClickListener, VCardListener,
		OnTableListener, JsonResultListener, XListView.IXListViewListener, BDLocationListener {
	private View mView;

	String TAG = "SessionFragment";

	 VCardHttpManager mVCardManager;
     String account;
     SessionTable table;
     MessageTable messageTable;
     List<SessionItem> sessions;
     List<FindingItem> findings;
     List<MySessionItem> mySessionItems;
     XClient client;
     XListView lvSession;
     MySessionAdapter mySessionAdapter ;
     /**
      * Set after the first successful recommendation response, even an empty one, so later
      * rebuilds reuse the findings list instead of sending another request.
      */
     boolean findingsLoaded;

	
	public static SessionFragment newInstance() {
		SessionFragment fragment = new SessionFragment();
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onCreate leaves every other field null when the client has no vCard manager, so the app
		// is restarted instead of showing a half-built screen.
		if (mVCardManager == null) {
			restartApp();
		} else {
			
			if (PetApplication.getInstance().isTourist())
				MobclickAgent.onPageStart("TouristSessionFragment");
			else
				MobclickAgent.onPageStart("SessionFragment");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (PetApplication.getInstance().isTourist())
			MobclickAgent.onPageEnd("TouristSessionFragment");
		else
			MobclickAgent.onPageEnd("SessionFragment");
	}

	/**
	 * Clears the internal cache, launches the welcome activity by explicit component, then
	 * finishes every tracked activity and this one; any exception is only printed.
	 */
	private void restartApp() {
		ComponentName componetName = new ComponentName(
				"com.x.clinet", "com.pet.client.ui.WelcomeActivity");
		try {
			FileUtils.cleanInternalCache(getActivity());
			Intent intent = new Intent();
			intent.setComponent(componetName);
			startActivity(intent);
			MobclickAgent.onKillProcess(getActivity());
			PetActivityManager.getInstance().RemoveAll();
			getActivity().finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		client = PetApplication.getXClient();
		mVCardManager = client.getVCardHttpManager();
		// All listeners, lists and the adapter are created only inside this block, which is why
		// the later callbacks test mVCardManager or table before touching them.
		if (mVCardManager != null) {
			mVCardManager.addVCardListener(this);
			account = client.getAccount().getUsername();
			sessions = new ArrayList<SessionItem>();
			findings = new ArrayList<FindingItem>();
			mySessionItems =new ArrayList<MySessionItem>();
			table = SessionTable.getInstance();
			table.addOnTableListener(this);
			messageTable = MessageTable.getInstance();
			messageTable.addOnTableListener(this);
			mySessionAdapter = new MySessionAdapter(getActivity(), mySessionItems);
			client.addChatMessageListener(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocationHelper.unRegisterListener(SessionFragment.this);
		// table is non-null only when onCreate registered the listeners, so this check pairs each
		// removal with an earlier add.
		if (table != null) {
			table.removeTableListener(this);
			messageTable.removeOnTableListener(this);
			client.removeChatMessageListener(this);
			client.getVCardHttpManager().removeVCardListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mVm = inflater.inflate(R.layout.root_ft_session, container, false);
		return mVm;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mVCardManager != null) {
			mView = getView();
			mySessionAdapter.putAllAvator(mVCardManager.getAvators());
			lvSession = (XListView) mView.findViewById(R.id.lv_session);
			lvSession.setXListViewListener(this);
			lvSession.setPullLoadEnable(false);
			lvSession.setAdapter(mySessionAdapter);
			// The list has just been cleared, so its size is 0 and the location upload path runs,
			// which ends by sending message 10.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sessions.clear();
					if (sessions.size() <= 5) {
						startUploadLocationJSONAsClient();
					} else {
						mHandler.sendEmptyMessage(10);
					}
				}
			});
			lvSession.setOnItemClickListener(this);
			lvSession.setOnItemLongClickListener(this);
		}
	}
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mVCardManager != null) {
				MySessionItem mySessionItem ;
				switch (msg.what) {
				case 10:
					stopRefresh(lvSession);
					sessions.clear();
					mySessionItems.clear();
					// Tourists skip the session rows, so their list holds only recommended users.
					if (!PetApplication.getInstance().isTourist()) {
						sessions.addAll(table.requery(account));
						// Comparing rhs to lhs puts the latest time first.
						Collections.sort(sessions, new Comparator<SessionItem>() {
							@Override
							public int compare(SessionItem lhs, SessionItem rhs) {
								return rhs.getTime().compareTo(lhs.getTime());
							}
						});
						for (int i = 0; i < sessions.size(); i++) {
							// Each session row gets that conversation's unread count from
							// MessageTable, keyed by the current account and the peer's name.
							int unReadMessageCount =MessageTable.getInstance().getItemNoReadCount(account, sessions.get(i).getName());
							mySessionItem =new MySessionItem();
							mySessionItem.setType(0);
							mySessionItem.setSessionItem(sessions.get(i));
							mySessionItem.setUnReadMessageCount(unReadMessageCount);
							mySessionItems.add(mySessionItem);
						}
						
					}
					// With few sessions, fill the list with recommended users
					if(sessions.size() <= 5){
						// The first time through, the request's reply calls onResultSucc, which
						// sets findingsLoaded and sends 10 again. That second pass appends the
						// rows, so until the reply arrives only the session rows show.
						if (findings.size() == 0 && !findingsLoaded) {
							startFindingsJSONAsClient("recommend");
						} else {
							for (int j = 0; j < findings.size(); j++) {
								mySessionItem =new MySessionItem();
								mySessionItem.setType(1);
								mySessionItem.setFindingItem(findings.get(j));
								// Recommendation rows use type 1 and an unread count of -1, unlike
								// session rows, which use type 0.
								mySessionItem.setUnReadMessageCount(-1);
								mySessionItems.add(mySessionItem);
							}
						}
					}
					mySessionAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		};
	};

	/**
	 * The refresh time is the TimeManager clock in milliseconds, formatted from its decimal
	 * string. Any exception, including a null list before onActivityCreated, restarts the app.
	 */
	private void stopRefresh(XListView lv) {
		try {
			lv.stopRefresh();
			lv.setRefreshTime(DateTimeFormatter.msgHistoryTime(""
					+ new Date(TimeManager.getInstance().getTime()).getTime()));
		} catch (Exception e) {
			restartApp();
		}
	}

	private void showToast(final String str) {
		if (getActivity() != null && str != null && !str.equals("")) {
			ToastHelper.showTextToast(getActivity(), str);
		}
	}

	/*
	 * 上报用户地理位置
	 */
	private void startUploadLocationJSONAsClient() {
		// A stored latitude or longitude of exactly 0 counts as no location. In that case a
		// network fix is requested, and onReceiveLocation calls this method again once it has
		// coordinates.
		double lat = 0;
		double lng = 0;
		lat = PetApplication.getInstance().getLatitude();
		lng = PetApplication.getInstance().getLongtitude();
		if (lat == 0 || lng == 0) {
			LocationHelper.requestLocationAsNet(getActivity(),this);
		} else {
			if(!PetApplication.getInstance().isTourist())
				httpUploadLocation(lat, lng);
			mHandler.sendEmptyMessage(10);
		}
	}

	/**
	 * The URL carries the username, the MD5 of the stored password, then longitude before
	 * latitude. The reply reaches onResultSucc as a UserNameProtocol and triggers a rebuild.
	 */
	private void httpUploadLocation(double lat, double lng) {
			Account _account = PetApplication.getXClient().getAccount();
			String _user = _account.getUsername();
			String _enPw = _account.getPassword();
			UserNameProtocol location = new UserNameProtocol(20);
			location.setUrl(HttpConfig.buildUploadLocation(_user,
					Md5.encode(_enPw), lng, lat));
			JSONAsClient client = new JSONAsClient(location, getActivity());
			client.setRquestMethod((byte) 1);
			client.setResultListener(this);
			PetApplication.getInstance().runInBackground(client);
		
	}

	/**
	 * Without a network or without stored coordinates, it only stops the pull-refresh indicator,
	 * so findingsLoaded stays false and the next rebuild tries again.
	 */
	private void startFindingsJSONAsClient(String search) {
		if (!NetworkHelper.isNetworkAvailable(getActivity())) {
			showToast("手机还没有联网哦");
			stopRefresh(lvSession);
		} else {
			double lat = PetApplication.getInstance().getLatitude();
			double lng = PetApplication.getInstance().getLongtitude();
			if (lat != 0 && lng != 0) {
				Account _account = PetApplication.getXClient().getAccount();
				String _user = _account.getUsername();
				String _enPw = _account.getPassword();
				FindingsProtocol nearby = new FindingsProtocol(20);
				nearby.setUrl(HttpConfig.buildGetNearByUser(_user,
						Md5.encode(_enPw), lat, lng, search, -1));
				JSONAsClient client = new JSONAsClient(nearby, getActivity());
				client.setRquestMethod((byte) 1);
				client.setResultListener(this);
				PetApplication.getInstance().runInBackground(client);
			} else {
				stopRefresh(lvSession);
			}
		}
	}

	/**
	 * Marks every message from the given user as read for the current account.
	 */
	private void makeAsRead(String user) {
		MessageTable.getInstance().markItemRead(account, user, true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (!NetworkHelper.isNetworkAvailable(getActivity())) {
			showToast("手机还没有联网哦");
		} else {
			
			// The adapter index is one less than the list position, as the code offsets every tap
			// by one row.
			MySessionItem mySessionItem =mySessionAdapter.getItem(position - 1) ;
		
			if (PetApplication.getInstance().isTourist()) {
				Intent mIm;
				if(mySessionItem.getType() == 0){
					SessionItem select = mySessionItem.getSessionItem();
					mIm = new Intent(getActivity(),
							StrangerUserDetailActivity.class);
					mIm.putExtra("user", select.getName());
				}else{
					FindingItem _findingItem = mySessionItem.getFindingItem();
					 mIm = new Intent(getActivity(),
							StrangerUserDetailActivity.class);
					mIm.putExtra("user", _findingItem.getUsername());
				}
				startActivity(mIm);
			} else {
				if(mySessionItem.getType() == 0){
					SessionItem select = mySessionItem.getSessionItem();
					// The notification id is the integer of the JID's local part, so
					// Integer.valueOf needs that part to be a decimal number or it throws.
					NotificationUitl.clearAllNotification(getActivity(),
							Integer.valueOf(StringUtils2.parseName(select.getName())));
					Intent mIm = new Intent(getActivity(), ChatActivity.class);
					mIm.putExtra("user", select.getName());
					startActivity(mIm);
				}else{
					FindingItem _findingItem = mySessionItem.getFindingItem();
					// A recommended user already in the roster opens a chat. Otherwise the
					// stranger profile opens, which is also what tourists get for every row.
					if (RosterTable.getInstance().hasRoster(
							StringUtils2.parseName(_findingItem.getUsername()))) {
						NotificationUitl.clearAllNotification(getActivity(),
								Integer.valueOf(StringUtils2.parseName(_findingItem.getUsername())));
						Intent mIm = new Intent(getActivity(), ChatActivity.class);
						mIm.putExtra("user", _findingItem.getUsername());
						startActivity(mIm);
					} else {
						Intent mIm = new Intent(getActivity(),
								StrangerUserDetailActivity.class);
						mIm.putExtra("user", _findingItem.getUsername());
						startActivity(mIm);
					}
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		 // Only session rows (type 0) can be deleted. The event is reported as handled for every
		 // row, so a long press never also fires a click.
		 MySessionItem mySessionItem =mySessionAdapter.getItem(position - 1) ;
		 if(mySessionItem.getType() == 0){
			 SessionItem select = mySessionItem.getSessionItem();
			 ShowDeleteDialog(select);
		  }
		return true;
	}

	private void ShowDeleteDialog(final SessionItem select) {
		BaseDialog Dialog = BaseDialog.getDialog(getActivity(), "提示",
				"确认要删除该聊天么?", "确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// A return of 0 or less from the delete is treated as failure. The dialog
						// does not rebuild the list itself.
						if (table.deleteSessionItem(account, select) <= 0) {
							showToast("和 " + select.getName() + " 的聊天删除失败");
						}

					}
				}, "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		Dialog.show();
	}

	@Override
	public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message message) {
	}

	@Override
	public void onDataChage() {
		mHandler.sendEmptyMessage(10);
	}

	@Override
	public void onVCardChanged(String jid, String hash) {
		// Reloads every cached avatar into the adapter, not just the one for jid, then rebuilds
		// the list.
		if (mVCardManager != null) {
			mySessionAdapter.putAllAvator(mVCardManager.getAvators());
			mHandler.sendEmptyMessage(10);
		}
	}

	@Override
	public void onResultSucc(State state, JSONPacket jsonPacket) {
		  // Other states are ignored, so a non-success result leaves the refresh indicator running
		  // until the next stopRefresh call.
		  if(state == State.SUCC){
			  if(FindingsProtocol.class.isInstance(jsonPacket)){
				  FindingsProtocol _protocol= (FindingsProtocol) jsonPacket;
				  List<FindingItem> _findings= _protocol.getFindingList();
				  findingsLoaded = true;
				  // An empty or null list keeps the earlier findings, but findingsLoaded is still
				  // set, so no automatic re-request follows.
				  if(_findings  !=null && _findings.size()>0){
					  findings.clear();
					  findings.addAll(_findings);
					  for(FindingItem _item : _findings){
						  // Avatars are keyed by full JID, so each bare username is qualified
						  // first, and only users with no cached avatar are queued.
						  if(mVCardManager.getAvatarItem(this.getServiceName(_item.getUsername())) ==null){
							  mVCardManager.addToQueue(this.getServiceName(_item.getUsername()));
						  }
					  }
				  }
				  mHandler.sendEmptyMessage(10);
			  }else if(UserNameProtocol.class.isInstance(jsonPacket)){
				  mHandler.sendEmptyMessage(10);
			  }
		  }
	}
	
	/**
	 * Appends "@" plus the client's service name to a non-empty name that has no "@". For example,
	 * "1001" with service name "s" becomes "1001@s". Names that already contain "@", and empty
	 * names, are returned unchanged.
	 */
	private String getServiceName(String user) {
		if (StringHelper.isText(user) && user.indexOf("@") <= -1 && client!=null) {
			user = user + "@" + client.getServiceName();
		}
		return user;
	}

	@Override
	public void onResultFail(State state, Exception ex) {
		// Posted to the handler so the list and toast are updated on the handler's thread, not the
		// background thread that reported the failure.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				stopRefresh(lvSession);
				showToast("加载失败，请稍后重试");
			}
		});
	}

	@Override
	public void onLoadMore() {
		
	}

	@Override
	public void onRefresh() {
		// After a 2-second delay, small session lists always re-request recommendations, even if
		// findingsLoaded is set. Larger lists just rebuild from the tables.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (sessions != null && findings != null) {
					if (sessions.size() <= 5) {
						startFindingsJSONAsClient("recommend");
					} else {
						mHandler.sendEmptyMessage(10);
					}
				}else{
					mHandler.sendEmptyMessage(10);
				}
			}
		}, 2000);
		
		
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Fixes whose coordinates equal Double.MIN_VALUE are skipped, and the listener stays
        // registered for the next report.
        if (latitude != Double.MIN_VALUE && longitude != Double.MIN_VALUE) {
            String city = location.getCity();
            PetApplication.getInstance().setLocation(latitude,longitude,city) ;
            LocationHelper.unRegisterListener(SessionFragment.this);
            LocationHelper.stopRequestLocation();
            // With the coordinates now stored, this call takes the upload branch, which sends the
            // location (except for tourists) and rebuilds the list.
            startUploadLocationJSONAsClient();
        }
	}
}
