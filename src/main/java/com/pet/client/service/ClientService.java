/*
 * Runs as a started Android service that stores and announces incoming chat traffic. In onCreate
 * it registers itself with the shared XClient as chat, save, group-chat and manager listener and
 * caches the table singletons; onDestroy undoes the registrations. One-to-one messages are
 * filtered by sender, moment-reply marker and roster membership, then written to the session and
 * message tables, and may trigger vibration, sound or a status notification according to
 * PetSettings. Subscription presences are handed to a Handler with a one-second delay, where the
 * local roster table, the server roster and earlier notices decide whether the request is
 * answered, recorded as accepted or shown as a new request.
 */
package com.pet.client.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.pet.client.PetActivityManager;
import com.pet.client.PetApplication;
import com.pet.client.PetSettings;
import com.pet.client.chatfile.ChatFileManager;
import com.pet.client.data.AvatorTable;
import com.pet.client.data.GroupMessageTable;
import com.pet.client.data.MessageTable;
import com.pet.client.data.MomentReplyTable;
import com.pet.client.data.NoticeTable;
import com.pet.client.data.RosterTable;
import com.pet.client.data.SessionTable;
import com.pet.client.entity.RosterItem;
import com.pet.client.util.DeviceHelper;
import com.pet.client.util.NotificationUitl;
import com.pet.client.util.RecorderManager;
import com.pet.client.util.SessionUtil;
import com.pet.client.util.StringHelper;
import com.quarafen.core.XClient;
import com.quarafen.core.chat.MessageSaveListener;
import com.quarafen.core.chat.SingleChatManager;
import com.quarafen.core.groupchat.GroupChatMessageListener;
import com.quarafen.core.listener.AvatarItem;
import com.quarafen.core.listener.ClientListener;
import com.quarafen.core.listener.onSaveAvatorListener;
import com.quarafen.core.moments.MomentsReplyItem;
import com.quarafen.core.moments.MomentsReplySaveListener;
import com.quarafen.core.presence.FriendsListener;
import com.quarafen.core.presence.PresenceUtil;
import com.quarafen.core.presence.SubscribeCache;
import com.quarafen.core.roster.ContactsManager;
import com.quarafen.core.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;

public class ClientService extends Service implements MessageListener, ClientListener, MessageSaveListener,
		onSaveAvatorListener, GroupChatMessageListener, FriendsListener, MomentsReplySaveListener {

	/**
	 * Tag passed to client.d for the subscription debug logs.
	 */
	String TAG = ClientService.class.getSimpleName();

	/**
	 * Set in onCreate, so getInstance returns null until the service has been created; the Handler
	 * uses it as the Context for sounds and notifications.
	 */
	private static ClientService instance = null;

	/**
	 * Plays the system notification sound for messages and friend notices; created at the end of
	 * onCreate.
	 */
	RecorderManager mRecorderManager;

	/**
	 * The table fields hold singletons fetched in onCreate and stay null before that.
	 */
	SessionTable mSessionTable = null;

	MessageTable messageTable = null;

	AvatorTable mAvatorTable = null;

	MomentReplyTable mReplyTable = null;

	GroupMessageTable mMucChatMessageTable = null;

	/**
	 * Returning null means clients cannot bind; the service is only started.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public static final ClientService getInstance() {
		return instance;
	}

	/**
	 * The same XClient on which onCreate registers this service as listener and onDestroy removes
	 * it.
	 */
	private XClient client;

	@Override
	public void onCreate() {
		// Assigned before any registration, so callbacks that reach getInstance during setup
		// already see this service.
		instance = this;
		super.onCreate();
		client = PetApplication.getXClient();
		client.addChatMessageListener(this);
		mSessionTable = SessionTable.getInstance();
		messageTable = MessageTable.getInstance();
		mAvatorTable = AvatorTable.getInstance();
		mReplyTable = MomentReplyTable.getInstance();
		mMucChatMessageTable = GroupMessageTable.getInstance();
		PetApplication.getInstance().addManager(this);

		client.setMessageSaveListener(this);
		client.addManager(this);
		client.setGroupChatMessageListener(this);

		mRecorderManager = new RecorderManager(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Reverses the registrations made in onCreate; the save and group-chat listeners are
		// cleared by setting them to null.
		client.removeChatMessageListener(this);
		PetApplication.getInstance().removeManager(this);
		client.setMessageSaveListener(null);
		client.setGroupChatMessageListener(null);
		client.removeMangaer(this);
		client.removeMangaer(this);
		client.removeMangaer(this);
	}

	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	/*
	 * 如果service进程被系统杀掉后，系统会自动重启，同时拿到之前保存的Intent。
	 * 
	 * START_STICKY：如果service进程被kill掉，保留service的状态为开始状态，但不保留传递的Intent对象，
	 * 隨後系统会试图重新创建service，由于service保留在开始状态，在创建service后会调用onStartCommand。
	 * 如果在此期间没有任何启动命令被传递到service，那么参数Intent将为null。适用于明确启动运行或者被停止的media player。
	 * START_NOT_STICKY：不创建service，除非有Pending intent。 对于不重要的事情，或者可以明确地在应用程序某个地方重启。 避免在不必要时消耗内存。
	 * START_REDELIVER_INTENT：如果service进程被kill掉，保留service的状态为开始状态，
	 * 以及传递的Intent对象，隨後系统会试图重新创建service，并传递给它保存的intent。 适用于主动执行的工作，例如下载文件。
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is never read, so a null intent after a restart by the system does not
		// matter.
		return START_STICKY;
	}

	/**
	 * Created with the no-argument constructor, so it runs on the thread that built the service;
	 * only what == 0, posted by onSubscribe with a Presence, is handled.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				Presence p = (Presence) msg.obj;
				String account = PetApplication.getXClient().getAccount().getUsername();
				String user = StringUtils2.parseName(p.getFrom());
				RosterTable rosterTable = RosterTable.getInstance();

				SubscribeCache _SubscribeCache = PetApplication.getXClient().getSubscribeCache();
				// Whether the user is in the subscribe cache is only logged here and does not
				// affect the branches below.
				boolean send = _SubscribeCache.hasSubscribeJabberId(user);

				client.d(TAG, "hasRoster:" + RosterTable.getInstance().hasRoster(user));

				client.d(TAG, "isRoster:" + ContactsManager.getInstance().isRoster(p.getFrom()));

				client.d(TAG, "send:" + send);

				client.d(TAG, "user:" + user);

				client.d(TAG, "to:" + p.getTo());

				// Case table: local roster has the user but the server roster does not, so the
				// request is accepted and a subscription is sent back; both have the user, so an
				// "added" notice is stored and the cache entry cleared.
				if (rosterTable.hasRoster(user)) {
					if (!ContactsManager.getInstance().isRoster(p.getFrom())) {
						client.getPresenceManager().sendSubscribed(p.getFrom());
						client.getPresenceManager().sendSubscribe(p.getFrom());
					} else {
						addNotice("已添加为宠友", p, account, user, 1);
						_SubscribeCache.delSubscribeJabberId(user);
						mRecorderManager.startSystemNotification(ClientService.instance);
					}
				} else {
					// 本地不存在好友
					if (!ContactsManager.getInstance().isRoster(p.getFrom())) {
						NoticeTable table = NoticeTable.getInstance();
						// Any earlier notice whose from or to equals this JID marks an exchange
						// already under way, which is then treated as an accepted friendship.
						List<NoticeTable.NoticeItem> items = table.requery(account, user);
						boolean has = false;
						for (int i = 0; i < items.size(); i++) {
							NoticeTable.NoticeItem item = items.get(i);
							if (item.getFrom().equals(p.getFrom())) {
								has = true;
							}
							if (item.getTo().equals(p.getFrom())) {
								has = true;
							}
						}

						if (has) {
							addFriendToTable(account, p.getFrom());
							addNotice("已添加为宠友", p, account, user, 1);
							_SubscribeCache.delSubscribeJabberId(user);
							mRecorderManager.startSystemNotification(ClientService.instance);
						} else {
							// No earlier exchange: the presence is stored as a pending request and
							// a notification shows its verification text.
							addNotice("申请加为宠友", p, account, user, 1);
							NotificationUitl.showSubscribeNotification(ClientService.instance, p.getFrom(),
									PresenceUtil.readAuthText(p));
							mRecorderManager.startSystemNotification(ClientService.instance);
						}
					} else {
						// The server roster already holds the contact but the local table does
						// not, so the contact is copied into the local roster.
						addFriendToTable(account, p.getFrom());
						addNotice("已添加为宠友", p, account, user, 1);
						_SubscribeCache.delSubscribeJabberId(user);
						mRecorderManager.startSystemNotification(ClientService.instance);
					}
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Copies eleven named values of the extension into a new reply item; the packet ID is not set
	 * here and callers add it.
	 */
	public static MomentsReplyItem getData(DefaultPacketExtension m) {
		MomentsReplyItem item = new MomentsReplyItem();
		item.setReplyName(m.getValue("replyName"));
		item.setReplyHead(m.getValue("replyHead"));
		item.setReplyContent(m.getValue("replyContent"));
		item.setReplyTime(m.getValue("replyTime"));
		item.setMomentUser(m.getValue("momentUser"));
		item.setTid(m.getValue("tid"));
		item.setLable(m.getValue("lable"));
		item.setSubject(m.getValue("subject"));
		item.setPhoto(m.getValue("photo"));
		item.setFrom(m.getValue("from"));
		item.setTo(m.getValue("to"));
		return item;
	}

	/** ChatManager的回调 **/

	@Override
	public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message msg) {
		// A message without a text body is only used when it is a file message from a roster
		// contact other than the "petlove" sender, which goes to the ChatFileManager; every such
		// message then ends here.
		if (msg == null || !StringHelper.isText(msg.getBody())) {
			if (msg != null) {
				if (msg.getFrom() != null && !msg.getFrom().equals("") && !msg.getFrom().equals("petlove")) {
					if (RosterTable.getInstance().hasRoster(StringUtils2.parseName(msg.getFrom()))) {
						if (SingleChatManager.isFileMesasge(msg)) {
							ChatFileManager _cfm = PetApplication.getInstance().getChatFileManager();
							_cfm.receive(msg);
						}
					}
				}
			}
			return;
		}
		if (msg.getFrom() == null || msg.getFrom().equals("") || msg.getFrom().equals("petlove")) {
			return;
		}

		String account = PetApplication.getXClient().getAccount().getUsername();
		// The conversation key is taken from the chat participant, not from the message sender.
		String user = StringUtils2.parseName(chat.getParticipant());

		// A body equal to the reply marker plus an extension element x in the moments:x:reply
		// namespace is stored as a moment reply with state 1 and produces no alert; if the
		// extension is missing or of another type, handling falls through to the normal path.
		if (msg != null && msg.getBody() != null && msg.getBody().equals("moment:x:reply")) {
			PacketExtension extension = msg.getExtension("x", "moments:x:reply");
			if (extension != null) {
				if (extension instanceof DefaultPacketExtension) {
					DefaultPacketExtension m = (DefaultPacketExtension) extension;
					MomentsReplyItem item1 = getData(m);
					item1.setPacketID(msg.getPacketID());
					mReplyTable.saveMessage(account, StringUtils2.parseName(item1.getFrom()), item1, 1);
					return;
				}
			}
		}

		// Senders not in the local roster table are dropped before anything is stored.
		if (!RosterTable.getInstance().hasRoster(StringUtils2.parseName(msg.getFrom()))) {
			return;
		}

		// Session and message are saved first, then the session list is requeried for the account.
		mSessionTable.saveSessionItem(account, user, chat.getParticipant(), msg);
		messageTable.saveMessage(account, user, msg);
		mSessionTable.requery(account);

		PetSettings settings = PetApplication.getInstance().getUserPetSettings();

		// With no settings the message is stored but no alert is given.
		if (settings != null) {
			String _to = StringUtils2.parseName(msg.getTo());
			String _from = StringUtils2.parseName(msg.getFrom());

			// Resolves the other party: for account "alice", from "bob@h/r" and to "alice@h", the
			// session is "bob" and the JID "bob@h/r"; if neither side matches, both stay empty.
			String _session = "";
			String _sessionJID = "";
			if (account.equals(_to)) {
				_session = _from;
				_sessionJID = msg.getFrom();
			} else if (account.equals(_from)) {
				_session = _to;
				_sessionJID = msg.getTo();
			}
			// No alert while the chat with this JID is open.
			if (PetApplication.getInstance().isOpenChat(_sessionJID)) {
				return;
			}
			// With notifications on (default true), vibration lasts 1000 ms and sound plays, but a
			// status notification is skipped while the app's activity is shown.
			if (settings.getFiled("notification", true)) {
				if (settings.getVibration()) {
					DeviceHelper.Vibrate(this, 1000L);
				}
				if (settings.getSoundAlerts()) {
					mRecorderManager.startSystemNotification(this);
				}
				if (PetActivityManager.getInstance().isShow()) {
					return;
				}
			} else {
				return;
			}

			// The "msg" setting (default true) decides whether the notification shows the body or
			// a fixed generic text.
			if (settings.getFiled("msg", true)) {
				NotificationUitl.showChatMessageNotification(getApplicationContext(), _session, _sessionJID,
						msg.getBody());
			} else {
				NotificationUitl.showChatMessageNotification(getApplicationContext(), _session, _sessionJID,
						"有新消息哦");
			}
		}
	}

	@Override
	public void onAuthorized(boolean _authorize) {
		// A successful login reloads the session list for the current account.
		if (_authorize) {
			mSessionTable.requery(PetApplication.getXClient().getAccount().getUsername());
		}
	}

	@Override
	public void onAuthorizFail(Exception _error) {
	}

	@Override
	public void onConnected() {

	}

	@Override
	public void onDisconnect() {
	}

	@Override
	public void onConnection() {
	}

	@Override
	public void onGroupChatMessage(org.jivesoftware.smack.packet.Message msg) {
		if (msg != null) {
			String account = PetApplication.getXClient().getAccount().getUsername();
			// The session JID from SessionUtil serves as both the user key and the participant for
			// the session row.
			String sessionJID = SessionUtil.getSessionJID(account, msg.getFrom(), msg.getTo());
			mSessionTable.saveSessionItem(account, sessionJID, sessionJID, msg);
			mMucChatMessageTable.saveMessage(account, sessionJID, msg);
			mSessionTable.requery(account);
		}
	}

	@Override
	public void onSaveChatOfflineMessage(Chat _chat, List<org.jivesoftware.smack.packet.Message> _msg) {
		// Handles a batch of offline messages with one alert at most for the whole batch.
		if (_msg != null) {
			String account = PetApplication.getXClient().getAccount().getUsername();
			List<Boolean> _save = new ArrayList<Boolean>();
			boolean isFileChat = false;
			org.jivesoftware.smack.packet.Message _fileMessage = null;

			// A moment reply is saved to the reply table, and the loop goes on with the rest of the
			// batch.
			for (org.jivesoftware.smack.packet.Message msg : _msg) {
				if (msg != null && msg.getBody() != null && msg.getBody().equals("moment:x:reply")) {
					PacketExtension extension = msg.getExtension("x", "moments:x:reply");
					if (extension != null) {
						if (extension instanceof DefaultPacketExtension) {
							DefaultPacketExtension m = (DefaultPacketExtension) extension;
							MomentsReplyItem item = getData(m);
							item.setPacketID(msg.getPacketID());
							mReplyTable.saveMessage(account, StringUtils2.parseName(item.getFrom()), item, 1);
							continue;
						}
					}
				}
				// A message from outside the roster ends the whole method, so later messages, the
				// pending file message and the alert are all skipped.
				if (!RosterTable.getInstance().hasRoster(StringUtils2.parseName(msg.getFrom()))) {
					return;
				}
				boolean saved = false;
				// File messages are not saved here; only the last one in the batch is kept and
				// passed to the ChatFileManager after the loop.
				if (SingleChatManager.isFileMesasge(msg)) {
					isFileChat = true;
					_fileMessage = msg;
				} else {
					saved = saveChatMessageImpl(_chat, msg, account);
				}
				// Only true results are added, so the list size counts saved text messages.
				if (saved) {
					_save.add(saved);
				}
			}
			if (isFileChat) {
				if (_fileMessage != null) {
					ChatFileManager _cfm = PetApplication.getInstance().getChatFileManager();
					_cfm.receive(_fileMessage);
				}
			}

			// Alerts here use vibration and sound only, without the open-chat check or a status
			// notification.
			if (_save.size() > 0) {
				PetSettings settings = PetApplication.getInstance().getUserPetSettings();
				if (settings == null || !settings.getFiled("notification", true)) {
					return;
				} else {
					if (settings.getVibration()) {
						DeviceHelper.Vibrate(this, 1000L);
					}
					if (settings.getSoundAlerts()) {
						mRecorderManager.startSystemNotification(this);
					}
				}
			}
		}
	}

	@Override
	public void onSaveChatMessage(Chat _chat, org.jivesoftware.smack.packet.Message msg) {
		// Messages without a text body are not saved or announced.
		if (msg == null || !StringHelper.isText(msg.getBody())) {
			return;
		}

		String account = PetApplication.getXClient().getAccount().getUsername();
		boolean saved = saveChatMessageImpl(_chat, msg, account);
		playerSoundImpl(msg, account, saved);
	}

	/**
	 * Alert logic shared with processMessage: nothing happens unless the message was saved, and
	 * missing settings end it early.
	 */
	private void playerSoundImpl(org.jivesoftware.smack.packet.Message msg, String account, boolean saved) {
		if (!saved) {
			return;
		}
		PetSettings settings = PetApplication.getInstance().getUserPetSettings();

		String _to = StringUtils2.parseName(msg.getTo());
		String _from = StringUtils2.parseName(msg.getFrom());

		String _session = "";
		String _sessionJID = "";
		if (account.equals(_to)) {
			_session = _from;
			_sessionJID = msg.getFrom();
		} else if (account.equals(_from)) {
			_session = _to;
			_sessionJID = msg.getTo();
		}

		if (PetApplication.getInstance().isOpenChat(_sessionJID)) {
			return;
		}
		if (settings == null || !settings.getFiled("notification", true)) {
			return;
		} else {
			if (settings.getVibration()) {
				DeviceHelper.Vibrate(this, 1000L);
			}
			if (settings.getSoundAlerts()) {
				mRecorderManager.startSystemNotification(this);
			}

			if (PetActivityManager.getInstance().isShow()) {
				return;
			}
		}

		if (settings.getFiled("msg", true)) {
			NotificationUitl.showChatMessageNotification(getApplicationContext(), _session, _sessionJID,
					msg.getBody());
		} else {
			NotificationUitl.showChatMessageNotification(getApplicationContext(), _session, _sessionJID, "有新消息哦");
		}
	}

	/**
	 * Returns true once the session and message rows are written, whether or not a chat exists.
	 */
	private boolean saveChatMessageImpl(Chat _chat, org.jivesoftware.smack.packet.Message msg, String account) {
		boolean saved = false;
		// Without a chat the participant is the side that is not the account: account "alice", to
		// "alice@h", from "bob@h/r" gives participant "bob@h/r" and user "bob".
		if (_chat == null) {
			String _to = msg.getTo();
			String _from = msg.getFrom();

			String Participant = _from;
			if (account.equals(StringUtils2.parseName(_to))) {
				Participant = _from;
			} else {
				Participant = _to;
			}
			String user = StringUtils2.parseName(Participant);
			mSessionTable.saveSessionItem(account, user, Participant, msg);
			messageTable.saveMessage(account, user, msg);
			mSessionTable.requery(account);
			saved = true;
		} else {
			String user = StringUtils2.parseName(_chat.getParticipant());
			mSessionTable.saveSessionItem(account, user, _chat.getParticipant(), msg);
			messageTable.saveMessage(account, user, msg);
			mSessionTable.requery(account);
			saved = true;
		}
		return saved;
	}

	@Override
	public void onSaveAvator(String _account, String _jabberId, String _nickName, String _avatorFile,
			String _acatorHash, String _vcardFile) {
		mAvatorTable.save(_account, _jabberId, _nickName, _avatorFile, _acatorHash, _vcardFile);
	}

	@Override
	public void onSubscribed(Presence p) {
		client.d(TAG, "onSubscribed---------to:" + p.getTo());
		client.d(TAG, "onSubscribed---------from:" + p.getFrom());
	}

	@Override
	public void onSubscribe(Presence p) {
		// The presence is handled one second later on the Handler's thread.
		android.os.Message message = mHandler.obtainMessage(0);
		message.obj = p;
		mHandler.sendMessageDelayed(message, 1000);
	}

	private void addNotice(String authText, Presence p, String account, String user, int state) {
		// Body is the given text, plus ",验证信息: " and the verification text when one is present.
		StringBuffer body = new StringBuffer(authText);
		String auth = PresenceUtil.readAuthText(p);
		if (StringHelper.isText(auth)) {
			body.append(",").append("验证信息: ").append(auth);
		}
		// The notice is saved as a message that keeps the presence's from, to and packet ID.
		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
		msg.setTo(p.getTo());
		msg.setFrom(p.getFrom());
		msg.setPacketID(p.getPacketID());
		msg.setBody(body.toString());
		NoticeTable noticeTable = NoticeTable.getInstance();
		noticeTable.saveMessage(account, user, msg, state);
	}

	private void addFriendToTable(String account, String jid) {
		// Builds the roster entry from the vCard avatar item: the JID's local part as name, its
		// nickname, header and avatar file.
		AvatarItem avatarItem = client.getVCardHttpManager().getAvatarItem(jid);
		RosterItem _item = new RosterItem();
		_item.setName(StringUtils2.parseName(jid));
		_item.setNickName(avatarItem.getNickName());
		_item.setUpHeader(StringHelper.getUpHeader(avatarItem.getNickName()));
		_item.setUserHead(avatarItem.getAvatorFile());
		RosterTable.getInstance().saveRosterMessage(account, jid, _item);
	}

	@Override
	public void onUnsubscribed(Presence p) {
	};

	@Override
	public void onUnsubscribe(Presence p) {
	}

	@Override
	public void onSaveReply(MomentsReplyItem item) {
		// Stored with state 1, the same state used for moment replies found in chat messages.
		String account = PetApplication.getXClient().getAccount().getUsername();
		String user = StringUtils2.parseName(item.getFrom());
		mReplyTable.saveMessage(account, user, item, 1);
	};

}
