/*
 * Shows the signed-in user's contact list, with two fixed rows at the top for new-friend notices
 * and groups, followed by contacts sorted by their header letter. Contacts pulled from the server
 * roster are first written into RosterTable, and the list is always rebuilt from that table.
 * Roster refreshes, vCard changes and table changes from other threads all post a message to
 * mHandler, which rebuilds the list through addData on the handler's thread. Long-pressing a
 * contact deletes it from the roster and from every local table that holds it. In tourist mode no
 * listeners are registered.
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
import android.widget.ListView;

import com.pet.client.PetActivityManager;
import com.pet.client.PetApplication;
import com.pet.client.data.MessageTable;
import com.pet.client.data.NoticeTable;
import com.pet.client.data.OnTableListener;
import com.pet.client.data.RosterTable;
import com.pet.client.data.SessionTable;
import com.pet.client.entity.RosterItem;
import com.pet.client.entity.SessionItem;
import com.pet.client.ui.BaseDialog;
import com.pet.client.ui.GroupsActivity;
import com.pet.client.ui.NewFriendsMsgActivity;
import com.pet.client.ui.UserDetailActivity;
import com.pet.client.ui.adapter.ContactAdapter;
import com.pet.client.util.FileUtils;
import com.pet.client.util.StringHelper;
import com.pet.client.view.Sidebar;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.XClient;
import com.quarafen.core.listener.AvatarItem;
import com.quarafen.core.listener.OnRefreshListener;
import com.quarafen.core.listener.Type;
import com.quarafen.core.roster.ContactItem;
import com.quarafen.core.util.StringUtils2;
import com.quarafen.core.vcard.VCardHttpManager;
import com.quarafen.core.vcard.VCardListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("HandlerLeak")
public class ContactsFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, VCardListener,
		OnRefreshListener, OnTableListener {
	private static final String TAG = "ContactsFragment";
	private ListView listView;
	private ContactAdapter adapter;
	XClient xclient;
	NoticeTable mNoticeTable;
	RosterTable mRosterTable;
	VCardHttpManager mVCardManager;
	private Sidebar sidebar;
	String userName;
	private final int STATUS_ADAPTER_CHAGE = 1;
	private final int STATUS_FRIST_LOAD = 2;
	private final int STATUS_ADAPTER_RELOAD = 3;
	View rootView;

	public static ContactsFragment newInstance() {
		ContactsFragment fragment = new ContactsFragment();
		return fragment;
	}

	/**
	 * Clears the internal cache, launches WelcomeActivity by explicit component, tells analytics
	 * the process is ending, and then closes every tracked activity and the host activity. Any
	 * exception is printed and swallowed, so a failed restart leaves the current screen in place.
	 */
	private void restartApp() {
		ComponentName componetName = new ComponentName("com.x.clinet",
				"com.pet.client.ui.WelcomeActivity");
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
		// Any failure here, including a null account, sends the user through restartApp instead of
		// leaving a fragment with half-set fields.
		try {
			xclient = XClient.getInstance();
			mNoticeTable = NoticeTable.getInstance();
			mRosterTable = RosterTable.getInstance();
			mVCardManager = xclient.getVCardHttpManager();
			// Tourists never subscribe, which is why onDestroy repeats the same tourist check
			// before unsubscribing.
			if (!PetApplication.getInstance().isTourist()) {
				mNoticeTable.addOnTableListener(this);
				mRosterTable.addOnTableListener(this);
				mVCardManager.addVCardListener(this);
				xclient.addManager(this);
			}
			userName = xclient.getAccount().getUsername();
		} catch (Exception ex) {
			restartApp();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check on mVCardManager covers an onCreate that threw before the listeners were
		// added.
		if (!PetApplication.getInstance().isTourist() && mVCardManager != null) {
			mVCardManager.removeVCardListener(this);
			xclient.removeMangaer(this);
			mNoticeTable.removeOnTableListener(this);
			mRosterTable.removeOnTableListener(this);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			rootView = getView();
			listView = (ListView) rootView.findViewById(R.id.list);
			sidebar = (Sidebar) getView().findViewById(R.id.sidebar);
			sidebar.setListView(listView);

			// 加载数据库数据, with the server roster's friends added first (the cache read first
			// tells reloading which rows are already kept)
			mRosterTable.requery(userName);
			reloading();
			datalist = mRosterTable.requery(userName);

			// 昵称与账号相同时改用头像资料中的昵称
			for (int i = 0; i < datalist.size(); i++) {
				if (StringUtils2.parseName(datalist.get(i).getName()).equals(
						datalist.get(i).getNickName())) {
					AvatarItem item = mVCardManager.getAvatarItem(datalist.get(
							i).getNickName());
					if (item != null) {
						datalist.get(i).setNickName(item.getNickName());
					}
				}
			}

			// 排序
			Collections.sort(datalist, new Comparator<RosterItem>() {

				@Override
				public int compare(RosterItem lhs, RosterItem rhs) {
					return lhs.getUpHeader().compareTo(rhs.getUpHeader());
				}

			});

			// The synthetic rows are inserted after sorting, and they get no header, so they never
			// go through compare. For three contacts, the list becomes five rows with the contacts
			// at positions 2 to 4, which is what onItemLongClick relies on.
			RosterItem item = new RosterItem();
			item.setName("item_new_friends");
			item.setNickName("item_new_friends");
			datalist.add(0, item);
			datalist.get(0).setUnreadMsgCount(
					mNoticeTable.getNoReadCount(userName));
			datalist.add(1, groupsItem());
			adapter = new ContactAdapter(getActivity(), R.layout.row_contact,
					datalist, sidebar);
			adapter.putAllAvator(mVCardManager.getAvators());
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
		} catch (Exception e) {
			restartApp();
		}

	}

	/**
	 * Copies each server roster contact into RosterTable under the full name. A nickname equal to
	 * the parsed account name is replaced by the vCard nickname when one is cached. This does
	 * nothing for tourists or when the roster manager or its contacts are null. It only writes to
	 * the table; callers must requery to see the rows.
	 */
	private void reloading() {
		if (!PetApplication.getInstance().isTourist()
				&& xclient.getRosterManager() != null
				&& xclient.getRosterManager().getContacts() != null) {
			Collection<ContactItem> copy = xclient.getRosterManager()
					.getContacts();
			RosterItem item;
			for (ContactItem contactItem : copy) {
				item = new RosterItem();
				item.setName(contactItem.getName());
				if (contactItem.getNickName().equals(
						StringUtils2.parseName(contactItem.getName()))) {
					AvatarItem avatarItem = mVCardManager
							.getAvatarItem(contactItem.getName());
					if (avatarItem != null) {
						item.setNickName(avatarItem.getNickName());
					} else {
						item.setNickName(contactItem.getNickName());
					}
				} else {
					item.setNickName(contactItem.getNickName());
				}
				item.setUpHeader(contactItem.getHeader());
				item.setUserHead(contactItem.getAvatorFile());
				xclient.d(TAG, "save:" + item.getName());
				mRosterTable.saveRosterMessage(userName, item.getName(), item);
			}
		}
	}

	/**
	 * 从数据库重新加载联系人列表
	 */
	private void addData() {
		// Refills the same datalist instance that was handed to the adapter in onActivityCreated,
		// so it needs that method to have run first. The unread notice count is read again on
		// every rebuild.
		datalist.clear();
		adapter.clear();
		datalist.addAll(mRosterTable.requery(userName));
		// 排序
		Collections.sort(datalist, new Comparator<RosterItem>() {

			@Override
			public int compare(RosterItem lhs, RosterItem rhs) {
				return lhs.getUpHeader().compareTo(rhs.getUpHeader());
			}

		});
		RosterItem item = new RosterItem();
		item.setName("item_new_friends");
		item.setNickName("item_new_friends");
		datalist.add(0, item);
		datalist.get(0).setUnreadMsgCount(mNoticeTable.getNoReadCount(userName));
		datalist.add(1, groupsItem());
		// 更新头像
		adapter.putAllAvator(mVCardManager.getAvators());
		adapter.notifyDataSetChanged();
	}

	/**
	 * The synthetic row under the new-friends row that opens the group chats.
	 */
	private static RosterItem groupsItem() {
		RosterItem groups = new RosterItem();
		groups.setName("item_groups");
		groups.setNickName("item_groups");
		return groups;
	}

	/**
	 * Row order is fixed: new-friends row at index 0, groups row at index 1, then the sorted
	 * contacts.
	 */
	List<RosterItem> datalist = new ArrayList<RosterItem>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mVm = inflater.inflate(R.layout.root_ft_contacts, container, false);
		return mVm;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Rows are told apart by the sentinel names set on the synthetic rows. Every other row
		// passes its full name as the "user" extra.
		RosterItem select = adapter.getItem(arg2);
		String username = select.getName();
		if ("item_new_friends".equals(username)) {
			startActivity(new Intent(getActivity(),
					NewFriendsMsgActivity.class));
		} else if ("item_groups".equals(username)) {
			startActivity(new Intent(getActivity(), GroupsActivity.class));
		} else {
			 startActivity(new Intent(getActivity(), UserDetailActivity.class)
				.putExtra("user", username));
		}
	}

	/**
	 * The reload is posted only after every store has dropped the contact.
	 */
	private void DeleteFirend(int position) {
		// The position is resolved to a name before the reload runs, because addData reshuffles
		// the rows.
		deleteFriend(userName, adapter.getItem(position).getName());
		mHandler.sendEmptyMessage(STATUS_ADAPTER_RELOAD);
	}

	/**
	 * Drops a friend from the roster and from this user's stores (the Contacts tab and the address
	 * book). Session and message rows are keyed by the name parsed from the JID. Roster and notice
	 * rows are keyed by the full name.
	 */
	public static void deleteFriend(String userName, String name) {
		// Steps run in this order: server roster, then session and message rows, then roster and
		// notice rows, then the subscribe cache. A session row that cannot be read back is left
		// alone, along with its messages.
		XClient xclient = XClient.getInstance();
		xclient.getRosterManager().removeUser(name);
		String id = StringUtils2.parseName(name);
		if (SessionTable.getInstance().hasSession(userName, id)) {
			SessionItem sessionItem = SessionTable.getInstance()
					.requeryItem(userName, id);
			if (sessionItem != null) {
				// A return of -1 means the user has no messages, so the bulk removal is skipped.
				if (MessageTable.getInstance().hasMessageForUser(userName, id) != -1) {
					MessageTable.getInstance().removeAllMessage(userName, id);
				}
				SessionTable.getInstance().deleteSessionItem(userName,
						sessionItem);
			}
		}
		RosterTable.getInstance().deleteItem(userName, name);
		NoticeTable.getInstance().deleteNoticeItem(userName, name);
		xclient.d(TAG, "DeleteFirend:" + name);
		xclient.getSubscribeCache().delSubscribeJabberId(id);
	}

	/**
	 * The position is captured when the dialog opens. Confirming dismisses the dialog and deletes
	 * the contact; cancelling only closes it.
	 */
	private void initDeleteDialog(final int position) {
		BaseDialog mDeleteDialog = BaseDialog.getDialog(getActivity(), "提示",
				"确认要删除此联系人么?", "确认", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						DeleteFirend(position);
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
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// Positions 0 and 1 are the synthetic new-friends and groups rows, so they cannot be
		// deleted. Returning true consumes the long press, so onItemClick does not also fire.
		if (position > 1) {
			initDeleteDialog(position);
		}
		return true;
	}

	@Override
	public void onRefrensh(Type type) {
		// Only Roster refreshes matter here. The server copy is saved on the calling thread, and
		// the list is rebuilt later through the handler.
		if (type != null) {
			if (type == Type.Roster) {
				xclient.d(TAG, "onRefrensh:花名册-通讯录有变化");
				reloading();
				mHandler.sendEmptyMessage(STATUS_ADAPTER_RELOAD);
			}
		}
	}

	@Override
	public void onVCardChanged(String jid, String hash) {
		if (mVCardManager != null && xclient.getRosterManager() != null) {
			// A bare name gets the service domain added before the roster lookup. Only confirmed
			// roster members are rewritten in RosterTable; pending subscriptions in either
			// direction and unknown JIDs are only logged.
			String _jabberId = getServiceName(jid);
			if (xclient.getRosterManager().isRoster(_jabberId)) {
				AvatarItem avatarItem = mVCardManager.getAvatarItem(jid);
				RosterItem _item = new RosterItem();
				_item.setName(StringUtils2.parseName(jid));
				_item.setNickName(avatarItem.getNickName());
				_item.setUpHeader(StringHelper.getUpHeader(avatarItem
						.getNickName()));
				_item.setUserHead(avatarItem.getAvatorFile());
				// The row is keyed by the jid as received, while its name is the parsed account
				// name.
				mRosterTable.saveRosterMessage(userName, jid, _item);
				mHandler.sendEmptyMessage(STATUS_ADAPTER_RELOAD);
				xclient.d(TAG, "宠友:" + _jabberId);
			} else if (xclient.getRosterManager().isSubscribeFrom(_jabberId)) {
				xclient.d(TAG, "对方发起的添加宠友:" + _jabberId);
			} else if (xclient.getRosterManager().isSubscribeTo(_jabberId)) {
				xclient.d(TAG, "我发起的添加好友:" + _jabberId);
			} else {
				xclient.d(TAG, "其他的JID:" + _jabberId);
			}
		}
	}

	protected final String getServiceName(String user) {
		// Appends "@" and the client's service name to text with no "@" in it. For example, "bob"
		// becomes "bob@" plus the service name, while "bob@x" and null are returned unchanged.
		return (StringHelper.isText(user) && user.indexOf("@") <= -1 && xclient != null) ? new StringBuilder(
				user).append("@").append(xclient.getServiceName()).toString()
				: user;
	}

	/**
	 * Created at field initialisation, so it runs on the looper of the thread that constructs the
	 * fragment. Table, roster and vCard callbacks therefore touch the adapter only through this
	 * handler.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Both change codes lead to the same full rebuild.
			case STATUS_ADAPTER_CHAGE:
			case STATUS_ADAPTER_RELOAD:
				addData();
				break;
			}

		}
	};

	@Override
	public void onDataChage() {
		xclient.d(TAG, "onDataChage");
		// Table changes can arrive on any thread, so the rebuild is forwarded to mHandler instead
		// of being run here.
		mHandler.sendEmptyMessage(STATUS_ADAPTER_CHAGE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name chosen here must match the one in onPause so that analytics can pair the
		// start and end events.
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristContactsFragment");
		} else {
			MobclickAgent.onPageStart("ContactsFragment");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristContactsFragment");
		} else {
			MobclickAgent.onPageEnd("ContactsFragment");
		}
	}

}
