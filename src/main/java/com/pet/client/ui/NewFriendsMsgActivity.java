/*
 * Shows the signed-in account's notices (friend requests and notifications), newest first, and
 * keeps the list current while the screen is visible. onCreate builds the list and adapter.
 * onResume registers this activity as a table and client listener and marks the notices read, and
 * onPause undoes both. Every change signal (a table change, a roster refresh, a presence change or
 * a deletion) posts message 10 to mHandler, which re-reads the table into the shared datalist and
 * refreshes the adapter. Tapping a row opens the details screen with that row's name and body, and
 * a long press asks before deleting the row.
 */
package com.pet.client.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pet.client.PetApplication;
import com.pet.client.data.NoticeTable;
import com.pet.client.data.NoticeTable.NoticeItem;
import com.pet.client.data.OnTableListener;
import com.pet.client.ui.adapter.NoticeAdapter;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.listener.OnRefreshListener;
import com.quarafen.core.listener.PresenceListener;
import com.quarafen.core.listener.Type;
import com.quarafen.core.presence.PresenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

/**
 * 通知
 *
 */
public class NewFriendsMsgActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, OnTableListener,
		AdapterView.OnItemLongClickListener,OnRefreshListener, PresenceListener{

	private ListView listView;
	private NoticeAdapter mNoticeAdapter;
	/**
	 * Backing list held by mNoticeAdapter; it is cleared and refilled in place rather than
	 * replaced, so the adapter keeps seeing the same list object.
	 */
	private List<NoticeItem> datalist = new ArrayList<NoticeItem>();
	NoticeTable mNoticeTable = NoticeTable.getInstance();
	private String account;
	PresenceManager mPresenceManager;

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * whichever thread sends message 10; this lets listener callbacks trigger list updates that
	 * touch views.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 10:
				List<NoticeItem> copy = mNoticeTable.requery(account);
				datalist.clear();
				datalist.addAll(copy);
				mNoticeAdapter.notifyDataSetChanged();
				break;
			}

		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The account must be known before setupRootLayout, whose first query uses it.
		account = getAccountName();
		setContentView(R.layout.root_new_friends_msg);
		setupRootLayout();
		listView = (ListView)findViewById(R.id.list);
		mPresenceManager = getXClient().getPresenceManager();
		// mNoticeAdapter is already set here because setupRootLayout called runOnUiThread from the
		// UI thread, which runs the Runnable at once instead of queuing it.
		mNoticeAdapter.putAllAvator(getXClient().getVCardHttpManager().getAvators());
		mNoticeAdapter.setActivity(this);
	}

	@Override
	protected void onResume() {
		// Listeners are registered only when an account exists; onPause checks the same condition,
		// so registration and removal stay paired.
		if(mNoticeTable!=null && account!=null){
			mNoticeTable.addOnTableListener(this);
			getXClient().addManager(this);
			mNoticeTable.markAsAllRead(account);
		}
		super.onResume();
		if(PetApplication.getInstance().isTourist()){
			MobclickAgent.onPageStart("TouristNewFriendsMsgActivity");
		}else{
			MobclickAgent.onPageStart("NewFriendsMsgActivity");
		}
		MobclickAgent.onResume(this);
		// Reloads on every resume to pick up changes made while paused, when no listener was
		// attached.
		mHandler.sendEmptyMessage(10);
	}

	@Override
	protected void onPause() {
		if(mNoticeTable!=null && account!=null){
			getXClient().removeMangaer(this);
			mNoticeTable.removeOnTableListener(this);
			// Marks notices read again on leaving, so notices that arrived while the screen was
			// open do not count as unread.
			mNoticeTable.markAsAllRead(account);

		}
		super.onPause();
		if(PetApplication.getInstance().isTourist()){
			MobclickAgent.onPageEnd("TouristNewFriendsMsgActivity");
		}else{
			MobclickAgent.onPageEnd("NewFriendsMsgActivity");
		}
		MobclickAgent.onPause(this);
	}

	private void setupRootLayout() {
		setupActionBar();
		setupView();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				List<NoticeItem> copy = mNoticeTable.requery(account);
				datalist.clear();
				datalist.addAll(copy);
				// Newest first: comparing rhs to lhs reverses the natural order, so times 5 and 9
				// are listed as 9, then 5.
				Collections.sort(datalist, new Comparator<NoticeItem>(){

					@Override
					public int compare(NoticeItem lhs, NoticeItem rhs) {
						return rhs.getTime().compareTo(lhs.getTime());
					}});
				mNoticeAdapter = new NoticeAdapter(NewFriendsMsgActivity.this,
						datalist);
				listView.setAdapter(mNoticeAdapter);
			}
		});
		
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	private void setupView() {
		listView = (ListView) findViewById(R.id.list);
	}

	private void setupActionBar() {
		getActivityHelper().setActionBarTitle(
				"申请与通知");

		getActivityHelper().setupActionLeftButton(R.string.back, this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_left:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reads from the adapter, so the position maps to the order currently shown.
		NoticeItem _item = (NoticeItem) mNoticeAdapter.getItem(position);
		Intent _mIm = new Intent(this, NewFriendsMsgDetailsActivity.class);
		// These extras are read back as user and msg in NewFriendsMsgDetailsActivity.onCreate.
		_mIm.putExtra("user", _item.getName());
		_mIm.putExtra("msg", _item.getBody());
		this.startActivity(_mIm);
		
	}

	@Override
	public void onDataChage() {
		mHandler.sendEmptyMessage(10);		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
			initDeleteDialog(position);
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	private void initDeleteDialog(final int position) {
		BaseDialog mDeleteDialog = BaseDialog.getDialog(this, "提示",
				"确认要删除此消息记录么?",  "确认",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The position is captured when the dialog opens, but the item is looked
						// up only when the user confirms.
						NoticeItem noticeItem = (NoticeItem) mNoticeAdapter
								.getItem(position);
						// Deletion is keyed by the account and the item's name; the list is then
						// reloaded through message 10.
						mNoticeTable.deleteNoticeItem(account,
								noticeItem.getName());
						mHandler.sendEmptyMessage(10);
					}
				}, "取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		mDeleteDialog.show();
	}

	@Override
	public void onRefrensh(Type type) {
		 if (type != null) {
			 // Only roster refreshes reload the list; a null type or any other type is ignored.
			 if (type == Type.Roster) {
				 mHandler.sendEmptyMessage(10);
			 }
			
		 }
	}

	@Override
	public void presenceChanged(Presence presence) {
		// Any presence change reloads the whole list.
		mHandler.sendEmptyMessage(10);
	}
}
