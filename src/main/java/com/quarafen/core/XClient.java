/*
 * Serves as the shared base for an Android XMPP client built on Smack. A lazily created singleton
 * holds the connection, the account, the logger, the cache and the feature managers, and
 * subclasses install these through protected setters. Construction registers Smack IQ and
 * extension parsers before any connection exists. Once a connection is set,
 * initializedBeforeLanding attaches ping, subscription and presence-status packet listeners, while
 * initOMM and initFTM pull offline messages and start file transfer. Login, logout and shutdown
 * are left abstract, and helpers such as sendPacket and regist check connection state and report
 * the outcome through return values rather than exceptions.
 */
package com.quarafen.core;

import android.content.Context;

import com.quarafen.core.account.Account;
import com.quarafen.core.cache.Cache;
import com.quarafen.core.chat.MessageSaveListener;
import com.quarafen.core.chat.SingleChatManager;
import com.quarafen.core.chat.file.ChatFileInTransferListener;
import com.quarafen.core.groupchat.GroupChatManager;
import com.quarafen.core.groupchat.GroupChatMessageListener;
import com.quarafen.core.listener.BaseManagerInterface;
import com.quarafen.core.listener.ClientListener;
import com.quarafen.core.logger.Logger;
import com.quarafen.core.moments.MomentsManager;
import com.quarafen.core.presence.PresenceListener;
import com.quarafen.core.presence.PresenceManager;
import com.quarafen.core.presence.PresenceStatusFilter;
import com.quarafen.core.presence.PresenceStatusListener;
import com.quarafen.core.presence.SubscribeCache;
import com.quarafen.core.presence.SubscribedPacketFilter;
import com.quarafen.core.roster.ContactsManager;
import com.quarafen.core.search.SearchManager;
import com.quarafen.core.smackext.listener.PingAndLastPacketListener;
import com.quarafen.core.smackext.packet.PingExtension;
import com.quarafen.core.smackext.provider.MUCPacketExtensionProvider;
import com.quarafen.core.time.TimeManager;
import com.quarafen.core.vcard.VCardCache;
import com.quarafen.core.vcard.VCardHttpManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.disco.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.disco.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.offline.OfflineMessageManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;

public abstract class XClient implements ConnectionListener
{
	public static boolean DEBUG = true;

	public static final String APP_NAME = "XClient";

	public static final String APP_VERSION = "1.0.0";

	public static final String ClientName = "PetDroidClient";

	/**
	 * vcard
	 */
	public final static String KEY_VCARD_TIME = "vcard-time";

	private static String TAG = "XClient";

	/**
	 * Set only by setLogger, and checked by d and e so they never call into a null mLogger.
	 */
	private boolean hasLog = false;

	private Context mContext;

	// i am on line, default is true
	private boolean sendOnlinePresence = true;

	private Logger mLogger;

	private Cache mCache;

	private Account mAccount;

	private XMPPConnection mXmppConnection;

	private SmackAndroid mSmackAndroid;

	private SingleChatManager mChatManager;

	private GroupChatManager mUcManager;

	private ContactsManager mRosterManager;

	private PresenceManager mPresenceManager;

	private SearchManager mSearchManager;

	private MomentsManager mMomentsManager;

	private VCardHttpManager mVCardHttpManager;

	private SubscribeCache mSubscribeCache;

	private static VCardCache mVCardCache = null;

	private GroupChatMessageListener mGroupChatMessageListener;

	private MessageSaveListener mMessageSaveListener;

	private ClientListener mClientListener;

	private AbsNetwork mAbsNetwork;

	/**
	 * Starts as an unavailable presence until a caller stores another one through setPresence.
	 */
	private Presence mPresence = new Presence(Presence.Type.unavailable);

	/**
	 * Copy-on-write, so listeners can be added or removed from any thread while another thread
	 * iterates over a snapshot, for example one obtained through copyMessageListener.
	 */
	private List<MessageListener> messageListeners = new CopyOnWriteArrayList<MessageListener>();

	private FileTransferManager transferManager;

	private FileTransferListener mFileTransferListener;

	private PacketListener mPingListener;

	private PingManager mPingManager;

	private PacketListener mPresenceListener;

	/**
	 * Protected, so instances come only from subclasses or the getInstance overloads. Parser
	 * registration in smackload runs on every construction, before any connection exists, and the
	 * value returned by TimeManager.getInstance is discarded here.
	 */
	protected XClient() {
		this.smackload();
		TimeManager.getInstance();
	}

	/**
	 * Shared client returned by both getInstance overloads; once it is set, this class never
	 * replaces it.
	 */
	private static XClient instance = null;

	/**
	 * Lazily creates a DabberClient on the first call and returns that same object afterwards. A
	 * subclass chosen through getInstance(Class) takes effect only if that overload runs first.
	 */
	public static XClient getInstance() {

		if (instance == null) {

			return instance = new DabberClient();

		}

		return instance;
	}

	/**
	 * Builds the client reflectively through clazz's accessible no-argument constructor, and only
	 * when no instance exists yet; otherwise clazz is ignored. Any failure is printed, and the
	 * finally block then calls getInstance(), which stores the default client in instance, so a
	 * failed reflective build still yields that default client.
	 */
	@SuppressWarnings("unchecked")
	public static XClient getInstance(Class<? extends XClient> clazz) {

		if (instance == null) {
			try {
				instance = clazz.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (instance == null) {
					XClient.getInstance();
				}
			}
		}
		return instance;
	}

	/**
	 * Untyped registry: managers of any class can be added, and getManagers filters them by type
	 * later. Duplicates are kept, and removal drops only the first equal entry, following
	 * ArrayList.remove(Object).
	 */
	private final ArrayList<Object> registeredManagers = new ArrayList<Object>();

	public void addManager(Object manager) {
		this.registeredManagers.add(manager);
	}

	public void removeMangaer(Object manager) {
		this.registeredManagers.remove(manager);
	}

	/**
	 * Returns a new read-only collection of the registered managers that are instances of
	 * managerType, in registration order. For example, with the registry [A, B, C], where only A
	 * and C implement managerType, the result is [A, C].
	 */
	@SuppressWarnings("unchecked")
	public <T extends BaseManagerInterface> Collection<T> getManagers(
			Class<T> managerType) {

		Collection<T> result = null;

		if (result == null) {
			result = new ArrayList<T>();

			for (Object manager : this.registeredManagers) {
				if (managerType.isInstance(manager)) {
					result.add((T) manager);
				}
			}

			result = Collections.unmodifiableCollection(result);
		}

		return result;
	}

	public void addChatMessageListener(MessageListener add) {
		messageListeners.add(add);
	}

	public void removeChatMessageListener(MessageListener remove) {
		messageListeners.remove(remove);
	}

	/**
	 * Returns a read-only live view rather than a copy. Because the backing list is copy-on-write,
	 * each iteration sees the listeners present when that iteration began.
	 */
	public Collection<MessageListener> copyMessageListener() {
		return Collections.unmodifiableList(messageListeners);
	}

	/**
	 * A cached pool creates threads on demand and reuses idle ones for later tasks.
	 */
	private final ExecutorService backgroundExecutor = Executors
			.newCachedThreadPool();

	/**
	 * An exception thrown by the task is printed and swallowed inside the wrapper, so it never
	 * reaches the pool thread; the Future returned by submit is discarded.
	 */
	public final void runInBackground(final Runnable runnable) {
		if (backgroundExecutor != null) {
			backgroundExecutor.submit(new Runnable() {
				public void run() {
					try {
						runnable.run();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			Thread thread = new Thread(runnable);
			thread.start();
		}
	}

	/**
	 * Debug output that does nothing until setLogger has received a non-null logger.
	 */
	public void d(String tag, String msg) {
		if (hasLog) {
			mLogger.d(tag, msg);
		}
	}

	public void e(String tag, String msg) {
		if (hasLog) {
			mLogger.e(tag, msg);
		}
	}

	public void e(String tag, Exception msg) {
	}

	public Logger getLogger() {

		return mLogger;
	}

	protected boolean isLog() {
		return this.hasLog;
	}

	/**
	 * Passing null turns logging off, so d and e stop forwarding instead of failing on a null
	 * logger.
	 */
	public void setLogger(Logger logger) {

		this.mLogger = logger;

		if (logger != null) {
			this.hasLog = true;
		} else {
			this.hasLog = false;
		}
	}

	public Cache getCache() {
		return mCache;
	}

	public void setCache(Cache iCache) {
		this.mCache = iCache;
	}

	public Account getAccount() {
		return mAccount;
	}

	public void setAccount(Account account) {
		this.mAccount = account;
	}

	public XMPPConnection getXMPPConnection() {
		return mXmppConnection;
	}

	/**
	 * Sends only when a connection exists and reports itself connected. Returns false without
	 * sending otherwise, and also returns false if Smack throws NotConnectedException between the
	 * check and the send.
	 */
	public boolean sendPacket(Packet packet) {
		boolean flag = false;
		if (this.getXMPPConnection() != null
				&& this.getXMPPConnection().isConnected()) {
			try {
				this.getXMPPConnection().sendPacket(packet);
				flag = true;
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
		return flag;
	}

	/**
	 * Replacing the connection leaves the listeners added by initPacketListener and initFTM on the
	 * connection that was current when those methods ran.
	 */
	protected void setXMPPConnection(XMPPConnection xmppConnection) {
		this.mXmppConnection = xmppConnection;
	}

	/**
	 * Uses Smack's AccountManager on the current connection. The stored account password is
	 * updated only after changePassword returns without throwing, so any listed failure leaves it
	 * untouched and returns false. Without a connection the method returns false at once.
	 */
	public boolean changePassword(String password) {

		boolean flag = false;
		if (mXmppConnection != null) {
			try {

				AccountManager accountManager = AccountManager
						.getInstance(mXmppConnection);
				accountManager.changePassword(password);
				// 修改系统密码时，更新用户密码
				mAccount.setPassword(password);

				flag = true;
			} catch (XMPPException e) {

				e.printStackTrace();
			} catch (SmackException.NoResponseException e) {
				e.printStackTrace();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
		return flag;
	}

	/**
	 * Runs from the constructor. It turns off Java-object properties in JivePropertiesManager, so
	 * property payloads are not read as serialized Java objects, then registers the vCard IQ
	 * parser and the remaining parsers.
	 */
	protected void smackload() {

		JivePropertiesManager.setJavaObjectEnabled(false);
		// Add the vcard privider of smack
		ProviderManager.addIQProvider("vCard", "vcard-temp",
				new VCardProvider());
		configureConnection();
	}

	/**
	 * 增加扩展
	 */
	public void configureConnection() {
		// ProviderManager is static, so these disco#items and disco#info query parsers apply to
		// every connection created later in the process.
		if (true) {
			ProviderManager
					.addIQProvider("query",
							"http://jabber.org/protocol/disco#items",
							new DiscoverItemsProvider());
			ProviderManager
					.addIQProvider("query",
							"http://jabber.org/protocol/disco#info",
							new DiscoverInfoProvider());
		}
		if (true) {
			ProviderManager
					.addIQProvider("query",
							"http://jabber.org/protocol/disco#items",
							new DiscoverItemsProvider());
			ProviderManager
					.addIQProvider("query",
							"http://jabber.org/protocol/disco#info",
							new DiscoverInfoProvider());
			// One provider instance serves all five chat-state elements, each registered under its
			// own element name within the same chatstates namespace.
			ChatStateExtension.Provider chatState = new ChatStateExtension.Provider();
			ProviderManager.addExtensionProvider("active",
					"http://jabber.org/protocol/chatstates", chatState);
			ProviderManager.addExtensionProvider("composing",
					"http://jabber.org/protocol/chatstates", chatState);
			ProviderManager.addExtensionProvider("paused",
					"http://jabber.org/protocol/chatstates", chatState);
			ProviderManager.addExtensionProvider("inactive",
					"http://jabber.org/protocol/chatstates", chatState);
			ProviderManager.addExtensionProvider("gone",
					"http://jabber.org/protocol/chatstates", chatState);
		}
		if (true) {
			// Registers a custom parser, so IQ payloads whose element is "muc" in the namespace
			// given here are handed to MUCPacketExtensionProvider.
			ProviderManager
					.addIQProvider("muc",
							"YANG",
							new MUCPacketExtensionProvider());

		}

	}

	public ContactsManager getRosterManager() {
		return mRosterManager;
	}

	protected void setRosterManager(ContactsManager rosterManager) {
		this.mRosterManager = rosterManager;
	}

	public String getServiceName() {
		return mServiceName;
	}

	public void setServiceName(String serviceName) {
		this.mServiceName = serviceName;
	}

	public SearchManager getSearchManager() {
		return mSearchManager;
	}

	public void setSearchManager(SearchManager searchManager) {
		this.mSearchManager = searchManager;
	}

	public GroupChatManager getGroupChatManager() {
		return mUcManager;
	}

	public void setGroupChatManager(GroupChatManager ucManager) {
		this.mUcManager = ucManager;
	}

	public PresenceManager getPresenceManager() {
		return mPresenceManager;
	}

	public void setPresenceManager(PresenceManager presenceManager) {
		this.mPresenceManager = presenceManager;
	}

	public MomentsManager getMomentsManager() {
		return mMomentsManager;
	}

	public void setMomentsManager(MomentsManager momentsManager) {
		this.mMomentsManager = momentsManager;
	}

	public Presence getPresence() {
		return mPresence;
	}

	public void setPresence(Presence presence) {
		this.mPresence = presence;
	}

	public String getJID() {
		return mJID;
	}

	public void setJID(String jID) {
		this.mJID = jID;
	}

	void initFeatures() {
	}

	private String mDeviceid;

	private String mJID;
	private String mServiceName;

	/**
	 * Requires a non-null connection, so call it only after setXMPPConnection. It adds three
	 * listeners: ping packets matched by PingExtension type, packets selected by
	 * SubscribedPacketFilter, and packets selected by PresenceStatusFilter. Each call creates new
	 * listener objects.
	 */
	private void initPacketListener() {

		mPingListener = new PingAndLastPacketListener();
		mPresenceListener = new PresenceListener(this);
		PacketFilter pingFilter = new PacketTypeFilter(PingExtension.class);
		this.getXMPPConnection().addPacketListener(mPingListener, pingFilter);
		this.getXMPPConnection().addPacketListener(mPresenceListener,
				new SubscribedPacketFilter());
		PresenceStatusListener presenceStatusListener = new PresenceStatusListener(
				this);
		this.getXMPPConnection().addPacketListener(presenceStatusListener,
				new PresenceStatusFilter());
	}

	/**
	 * The order matters: feature setup comes first, then packet listeners on the current
	 * connection, then initBDT. The connection must already be set, because initPacketListener
	 * dereferences it.
	 */
	protected void initializedBeforeLanding() {
		initFeatures();
		initPacketListener();
		initBDT();
	}

	private void initBDT() {

	}

	/**
	 * Fetches the stored offline messages and passes the whole list to the save listener with a
	 * null first argument. The server copies are deleted only after the listener returns, so they
	 * stay on the server when no listener is set or the list is empty. Any exception, including
	 * one thrown by the listener, is printed and skips the deletion.
	 */
	protected void initOMM() {

		OfflineMessageManager offlineManager = new OfflineMessageManager(this.getXMPPConnection());
		try {
			MessageSaveListener listener = this.getMessageSaveListener();
			List<Message> result = offlineManager.getMessages();
			if (listener != null && result != null && result.size() > 0) {
				listener.onSaveChatOfflineMessage(null, result);
				offlineManager.deleteMessages();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Creates a Smack file-transfer manager on the current connection and attaches an
	 * incoming-transfer listener bound to this client. Each call replaces transferManager with a
	 * new manager.
	 */
	protected void initFTM() {
		transferManager = new FileTransferManager(this.getXMPPConnection());
		mFileTransferListener = new ChatFileInTransferListener(this);
		transferManager.addFileTransferListener(mFileTransferListener);
	}

	public FileTransferManager getFileTransferManager() {
		return this.transferManager;
	}

	void discoverServerFeatures() {

	}

	void initPEP() {
	}

	public String getDeviceId() {
		return mDeviceid;
	}

	public void setDeviceId(String deviceid) {
		this.mDeviceid = deviceid;
	}

	public SingleChatManager getChatManager() {
		return this.mChatManager;
	}

	protected void setChatManager(SingleChatManager chatManager) {
		this.mChatManager = chatManager;
	}

	public boolean isSendOnlinePresence() {
		return sendOnlinePresence;
	}

	public void setSendOnlinePresence(boolean sendOnlinePresence) {
		this.sendOnlinePresence = sendOnlinePresence;
	}

	public MessageSaveListener getMessageSaveListener() {
		return mMessageSaveListener;
	}

	public void setMessageSaveListener(MessageSaveListener assistant) {
		this.mMessageSaveListener = assistant;
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		this.mContext = context;
	}

	public AbsNetwork getAbsNetwork() {
		return mAbsNetwork;
	}

	public void setAbsNetwork(AbsNetwork mAbsNetwork) {
		this.mAbsNetwork = mAbsNetwork;
	}

	/**
	 * True only when a connection exists and Smack reports it authenticated; a null connection
	 * yields false instead of throwing.
	 */
	public final boolean isAuthenticated() {
		return (getXMPPConnection() != null && getXMPPConnection()
				.isAuthenticated()) ? true : false;
	}

	/**
	 * 检查连接
	 */
	public final boolean isConnected() {
		return (getXMPPConnection() != null && getXMPPConnection()
				.isConnected()) ? true : false;
	}

	/**
	 * Sends an available presence carrying the status text only while authenticated; otherwise it
	 * logs an error and sends nothing.
	 */
	public void changeStateMessage(String status) {
		if (isAuthenticated()) {
			if (getXMPPConnection() != null) {
				Presence presencePacket = new Presence(Presence.Type.available);
				presencePacket.setStatus(status);
				try {
					getXMPPConnection().sendPacket(presencePacket);
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
				d(TAG, "changeStateMessage-->succ");
			}
		} else {
			e(TAG, "changeStateMessage-->未登陆");
		}
	}

	/**
	 * 新用户注册
	 * 
	 * @param account
	 * @param password
	 * @return 0: 连接服务器失败 1: 注册成功 2: 注册失败, 用户已存在 3: 注册失败
	 */
	public String regist(String account, String password, String nickName) {
		// Returns "0" before building the request when there is no connection.
		if (getXMPPConnection() == null) {
			return "0";
		}
		// Builds an in-band registration IQ of type set, addressed to the server's service name,
		// with username, password and nickname attributes.
		Registration reg = new Registration();
		reg.setType(IQ.Type.SET);
		reg.setTo(getXMPPConnection().getServiceName());
		reg.setInstructions(ClientName);
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("username", account);
		maps.put("password", password);
		maps.put("nickname", nickName);
		reg.setAttributes(maps);
		// The collector is created before sending, so an immediate reply is not missed; it matches
		// only IQs that carry this request's packet ID.
		PacketFilter filter = new AndFilter(new PacketIDFilter(reg.getPacketID()), new PacketTypeFilter(IQ.class));
		PacketCollector collector = getXMPPConnection().createPacketCollector(filter);
		try {
			getXMPPConnection().sendPacket(reg);
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}

		// Blocks for up to Smack's default reply timeout, then cancel unregisters the collector
		// whatever the outcome. A timeout gives null and maps to "0", the same code used for a
		// missing connection.
		IQ result = (IQ) collector.nextResult(SmackConfiguration.getDefaultPacketReplyTimeout());
		collector.cancel();
		if (result == null) {
			e("regist", "No response from server.");
			return "0";
		} else if (result.getType() == IQ.Type.RESULT) {
			d("regist", "regist success.");
			return "1";
		} else {
			// Error mapping: an error whose text equals "conflict(409)", ignoring case, means the
			// user already exists and returns "2"; any other error returns "3".
			if (result.getError().toString().equalsIgnoreCase("conflict(409)")) {
				e("regist", "IQ.Type.ERROR: " + result.getError().toString());
				return "2";
			} else {
				e("regist", "IQ.Type.ERROR: " + result.getError().toString());
				return "3";
			}
		}
	}

	/**
	 * Connection lifecycle operations that each concrete client must supply.
	 */
	public abstract void shutdown();

	public abstract void preparelogin();

	public abstract void preparelogout();

	public abstract void prepareAsynlogout();

	public abstract void prepareloginAnonymously();

	public abstract void prepareAsynlogin();

	public abstract void prepareAsynloginAnonymously();

	public GroupChatMessageListener getGroupChatMessageListener() {
		return mGroupChatMessageListener;
	}

	public void setGroupChatMessageListener(
			GroupChatMessageListener conferenceMessageListener) {
		this.mGroupChatMessageListener = conferenceMessageListener;
	}

	public ClientListener getClientListener() {
		return mClientListener;
	}

	public void setClientListener(ClientListener mXClientListener) {
		this.mClientListener = mXClientListener;
	}

	protected abstract void initManager(boolean landing);

	/**
	 * Copies this client's cache, logger and current connection, plus the given client, into a
	 * manager's context; a null context is ignored.
	 */
	protected void setupManager(XClient client, ClientContext context) {
		if (context != null) {
			context.setCache(this.getCache());
			context.setLogger(this.getLogger());
			context.setXclient(client);
			context.setXMPPConnection(this.getXMPPConnection());
		}
	}

	/**
	 * Static, so every client instance shares one vCard cache, unlike the per-instance Cache set
	 * through setCache.
	 */
	public static VCardCache getVCardCache() {
		return mVCardCache;
	}

	public static void setVCardCache(VCardCache vCardCache) {
		mVCardCache = vCardCache;
	}

	public abstract void sendVCardChagePresence(String nickName);

	public SubscribeCache getSubscribeCache() {
		return mSubscribeCache;
	}

	public void setSubscribeCache(SubscribeCache subscribeCache) {
		this.mSubscribeCache = subscribeCache;
	}

	public PingManager getPingManager() {
		return this.mPingManager;
	}

	public void setPingManager(PingManager manager) {
		this.mPingManager = manager;
	}

	public SmackAndroid getSmackAndroid() {
		return mSmackAndroid;
	}

	protected void setSmackAndroid(SmackAndroid smackAndroid) {
		this.mSmackAndroid = smackAndroid;
	}

	public VCardHttpManager getVCardHttpManager() {
		return mVCardHttpManager;
	}

	protected void setVCardHttpManager(VCardHttpManager vCardHttpManager) {
		this.mVCardHttpManager = vCardHttpManager;
	}

}
