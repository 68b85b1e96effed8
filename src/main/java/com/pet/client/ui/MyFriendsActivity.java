package com.pet.client.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pet.client.PetApplication;
import com.pet.client.data.NoticeTable;
import com.pet.client.data.OnTableListener;
import com.pet.client.ui.adapter.ContactAdapter;
import com.pet.client.ui.fragment.ContactsFragment;
import com.pet.client.view.Sidebar;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.XClient;
import com.quarafen.core.listener.OnRefreshListener;
import com.quarafen.core.listener.PresenceListener;
import com.quarafen.core.listener.Type;
import com.quarafen.core.presence.PresenceManager;
import com.quarafen.core.roster.ContactItem;
import com.quarafen.core.roster.ContactsManager;
import com.quarafen.core.vcard.VCardHttpManager;
import com.quarafen.core.vcard.VCardListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

/**
 * Contact list screen. Signed-in users get live updates from notices, avatars and roster
 * refreshes; tourists register no listeners and see only the fixed first row.
 */
public class MyFriendsActivity extends BaseActivity implements
		OnTableListener,VCardListener, PresenceListener,OnRefreshListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener, View.OnClickListener {
	private ContactAdapter adapter;
	private ListView listView;
	private Sidebar sidebar;
	private final int STATUS_ADAPTER_CHAGE = 1;
	private final int STATUS_ADAPTER_RELOAD = 3;	
	XClient xclient;
	NoticeTable mNoticeTable;
	ContactsManager mContactsManager;
	VCardHttpManager mVCardManager;
	PresenceManager mPresenceManager;
	String userName;

	/**
	 * Listener callbacks post here, so every list change runs on the thread that built the
	 * activity, which is the UI thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STATUS_ADAPTER_CHAGE: {				
				// Row 0 is always the new-friends entry that reloading puts first, so the unread
				// notice count belongs there.
				datalist.get(0).setUnreadMsgCount(
						mNoticeTable.getNoReadCount(userName));
				adapter.notifyDataSetChanged();
				break;
			}
			case STATUS_ADAPTER_RELOAD: {
				reloading();
				break;
			}
			default:
				break;
			}
		}
	};
	
	public static ContactsFragment newInstance() {
		ContactsFragment fragment = new ContactsFragment();
		return fragment;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_myfriends);
		xclient = XClient.getInstance();
		mNoticeTable = NoticeTable.getInstance();
		mContactsManager = xclient.getRosterManager();
		mVCardManager = xclient.getVCardHttpManager();
		mPresenceManager = xclient.getPresenceManager();		
		// onDestroy repeats this tourist check, so each registration made here is removed there.
		if (!PetApplication.getInstance().isTourist()) {
			mNoticeTable.addOnTableListener(this);
			mVCardManager.addVCardListener(this);
			xclient.addManager(this);			
			xclient.addManager(this);
		}		
		userName = xclient.getAccount().getUsername();
		setupRootLayout();
		// The first fill is posted rather than called directly, so it takes the same path as later
		// reloads and runs after onCreate returns.
		mHandler.sendEmptyMessage(STATUS_ADAPTER_RELOAD);		
	}

	/**
	 * Begin setup of root layout
	 */
	private void setupRootLayout() {
		// Setup the action bar and title
		setupActionBar();
		// Setup the view content
		setupView();

	}

	/**
	 * Setup the action bar
	 */
	private void setupActionBar() {
		// Set up content for the left top button and title
		getActivityHelper().setupActionLeftButton("返回", null, this);
		getActivityHelper().setActionBarTitle("通讯录");
	}

	private void setupView() {
		listView = (ListView) findViewById(R.id.list);
		sidebar = (Sidebar) findViewById(R.id.sidebar);
		sidebar.setListView(listView);
		adapter = new ContactAdapter(this, R.layout.row_contact, ContactAdapter.rows(datalist), sidebar);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		
	}
	
	/**
	 * Index 0 is reserved for the new-friends entry; the real contacts follow, sorted.
	 */
	List<ContactItem> datalist = new ArrayList<ContactItem>();
	
	private void reloading() {
		// Both lists are emptied, so each reload rebuilds everything from scratch.
		datalist.clear();
		adapter.clear();
		if (!PetApplication.getInstance().isTourist() && mContactsManager != null
				&& mContactsManager.getContacts() != null) {
			// Sorting this copy leaves the manager's own collection in its original order.
			Collection<ContactItem> copy = mContactsManager.getContacts();
			for (ContactItem contact : copy) {
				datalist.add(contact);
			}
			Collections.sort(datalist, new Comparator<ContactItem>() {

				@Override
				public int compare(ContactItem lhs, ContactItem rhs) {
					// Sorts ascending by header string. Collections.sort is stable, so contacts
					// with equal headers keep the manager's order.
					return lhs.getHeader().compareTo(rhs.getHeader());
				}

			});
		}

		// 添加新的朋友显示在联系人列表第一行
		ContactItem newFriendsItem = new ContactItem("item_new_friends",
				"item_new_friends");
		// 将对象添加到源数据List中
		datalist.add(0, newFriendsItem);
		// 设置头像
		adapter.putAllAvator(mVCardManager.getAvators());

		adapter.notifyDataSetChanged();
		// This can only run after the insert at index 0, otherwise the count would land on a real
		// contact.
		datalist.get(0).setUnreadMsgCount(
				mNoticeTable.getNoReadCount(userName));
		adapter.notifyDataSetChanged();
	}

	private void initDeleteDialog(final int position) {
		DialogInterface.OnClickListener btnLeftListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ContactsFragment.deleteFriend(userName, adapter.getItem(position).getName());
			}
		};

		DialogInterface.OnClickListener btnRightListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// cancel() also fires any cancel listener on the dialog, while the left button
				// only dismisses it.
				dialog.cancel();

			}
		};
		BaseDialog mDeleteDialog = BaseDialog.getDialog(this, "提示",
				"确认要删除此联系人么?", "确认", btnLeftListener, "取消", btnRightListener);
		mDeleteDialog.show();
	}
	

	
	    @Override
	    public void onResume() {
	        super.onResume();
	      	// Tourists are counted under a separate page name; onPause must end the same name.
	      	if(PetApplication.getInstance().isTourist())
	    		MobclickAgent.onPageStart("TouristMyFriendsActivity");
	    	else
	    		MobclickAgent.onPageStart("MyFriendsActivity");
	    }
	 
	    @Override
	    public void onPause() {
	        super.onPause();
	        if(PetApplication.getInstance().isTourist())
	    		MobclickAgent.onPageEnd("TouristMyFriendsActivity");
	    	else
	    		MobclickAgent.onPageEnd("MyFriendsActivity");
	    	
	    }

	@Override
	public void onDestroy() {
		super.onDestroy();		
		if (!PetApplication.getInstance().isTourist()) {
			mVCardManager.removeVCardListener(this);
			// Removed twice to match the two addManager calls in onCreate.
			xclient.removeMangaer(this);	
			xclient.removeMangaer(this);
			mNoticeTable.removeOnTableListener(this);
		}
	}

	
	@Override
	public void onDataChage() {
		if (mContactsManager != null)
			mHandler.sendEmptyMessage(STATUS_ADAPTER_CHAGE);
	}

	@Override
	public void onVCardChanged(String jid, String hash) {
		// A changed avatar triggers a full reload, so the adapter picks up the new avatar map.
		if (mContactsManager != null)
			mHandler.sendEmptyMessage(STATUS_ADAPTER_RELOAD);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Row 0 is the new-friends entry; any other row opens the friend.
		if (position > 0) {
			startActivity(new Intent(this, UserDetailActivity.class).putExtra("user",
					adapter.getItem(position).getName()));
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Row 0, the new-friends entry, cannot be deleted.
		if (position > 0) {
			initDeleteDialog(position);
		}
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

	@Override
	public void onRefrensh(Type type) {
		 if (type != null && type == Type.Roster) {
	            // Reloads vCards after a roster refresh; any avatar changes come back through
	            // onVCardChanged.
	            mVCardManager.load(false);
	        }
	}

	@Override
	public void presenceChanged(Presence presence) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_left: {
			finish();
			break;
		}
		default:
			break;
		}

	}
}
