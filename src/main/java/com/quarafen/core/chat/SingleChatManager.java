/*
 * Manages one-to-one XMPP chats on the client's connection: it caches Chat objects per
 * participant, sends text, and sends files along with a locally saved record. The constructor
 * makes the instance the static singleton and the ChatManager's listener, so chatCreated attaches
 * a forwarding listener to every chat and stores it in the synchronized map that createChat and
 * sendMessage read. Sent messages go to the client's MessageSaveListener when one is set. File
 * sends check existence and size, pick the peer's full JID or a file-helper JID, and watch the
 * transfer on a background thread.
 */
package com.quarafen.core.chat;

import com.quarafen.core.ClientContext;
import com.quarafen.core.XClient;
import com.quarafen.core.presence.PresenceManager;
import com.quarafen.core.time.TimeManager;
import com.quarafen.core.util.FileHelper;
import com.quarafen.core.util.MessageUtil;
import com.quarafen.core.util.PacketUtil;
import com.quarafen.core.util.StringHelper;
import com.quarafen.core.util.StringUtils2;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateListener;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * 用于管理消息的发送,接收等工作.单聊管理器
 * 
 */
public final class SingleChatManager extends ClientContext implements
		ChatManagerListener, ChatStateListener {
	private String TAG = "SingleChatManager";
	final XClient mXClient;
	private ChatManager mChatManager;
	/**
	 * Set by the constructor, so getInstance returns null until an instance is built and returns
	 * the most recently built one afterwards.
	 */
	private static SingleChatManager singleton;
	private String conferenceService;

	/**
	 * Needs XClient to already hold a connection; registering here means chatCreated runs for
	 * every chat the ChatManager creates, whether locally or for an incoming conversation.
	 */
	public SingleChatManager() {
		singleton = this;
		mXClient = XClient.getInstance();
		mChatManager = ChatManager.getInstanceFor(mXClient.getXMPPConnection());
		mChatManager.addChatListener(this);
	}

	public static SingleChatManager getInstance() {
		return singleton;
	}

	@Override
	public void shutdown() {

	}

	// 将用户聊天的好友进行存储
	private Map<String, Chat> createChatMap = Collections.synchronizedMap(new HashMap<String, Chat>());

	/**
	 * Each listener's exception is caught and printed, so one failing listener does not stop
	 * delivery to the rest.
	 */
	private void notifyMessageListeners(Chat chat, Message msg) {
		Collection<MessageListener> col = mXClient.copyMessageListener();
		for (MessageListener l : col) {
			try {
				l.processMessage(chat, msg);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void load(boolean isTourist) {
		// Only warms the conference-service cache; isTourist is not used.
		getDefaultConferenceService();
	}
	
	/**
	 * 创建用户之间的聊天
	 * */
	public Chat createChat(String user){
		// Looks the chat up by the bare name from parseName; otherwise the ChatManager creates one
		// without a listener, and its chatCreated callback then stores it in the map under that
		// bare name.
		ChatManager cm = mChatManager;
		Chat _chat = null;
		//获取用户的名字
		String _unJid = StringUtils2.parseName(user);
		//是否存在了该用户的名称，如果存在则不需要新建该Chat
		if (createChatMap.containsKey(_unJid)) {
			_chat = createChatMap.get(_unJid);
		}else{
			//不存在的话需要新建该对象
			_chat = cm.createChat(user, null);
		}
		return _chat;
	}

	/**
	 * 获取默认的群聊服务名称
	 * */
	public String getDefaultConferenceService()
	{
		// A found name is cached for later calls; if none is found or discovery fails the field
		// stays null, so the next call queries again.
		if (conferenceService==null) {
			try
			{
				Collection<String> col = MultiUserChat.getServiceNames(mXClient.getXMPPConnection());
				if(col.size() > 0){
					// Takes the first name in the collection's iteration order.
					conferenceService = col.iterator().next();
				}
			}catch (SmackException.NoResponseException e){
				e.printStackTrace();
			}
			catch (SmackException.NotConnectedException e){
				e.printStackTrace();
			}catch (XMPPException e){
				mXClient.e(TAG, e);
			}
		}
		return conferenceService;
	}

	/**
	 * 获取chat 信息
	 */
	public Chat createChat(String user,MessageListener listener) {
		// Unlike the one-argument overload, this looks up the key exactly as passed, e.g.
		// "bob@host/res" and "bob" are different entries.
		Chat _chat = createChatMap.get(user);
		if (_chat != null) {
			//如果已经存在的chat中没有该消息监听器，那么需要添加新的监听器
			if(listener!=null){
				//传入的监听器不为空,并且如果_chat 中监听列表中不存在该监听器
				Collection<MessageListener> lists = _chat.getListeners();
				// Adds the listener only if not already registered, so repeated calls with the
				// same listener do not deliver messages twice.
				if (lists != null && !lists.contains(listener))
					_chat.addMessageListener(listener);
			}
		} else {
			Chat newChat = createChat(user);
			// Adding this instance routes the chat's messages into processMessage's debug output
			// as well.
			newChat.addMessageListener(this);
			if(listener!=null){
				newChat.addMessageListener(listener);
			}
			createChatMap.put(user,newChat);
			_chat = newChat;
		}
		return _chat;
	}
	
	void sendFile(Chat chat, String user, String fileName, String descript)
			throws FileNotFoundException, SmackException, URISyntaxException {
		if (fileName == null) {
			throw new FileNotFoundException(fileName
					+ " FileNotFoundException ");
		}
		File file = new File(fileName);
		if (!file.exists()) {
			throw new FileNotFoundException(fileName
					+ " FileNotFoundException 文件不存在 ");
		}

		// Both limits are equal and neither is -1, so any file of 8888888 bytes or more sets
		// hasOut and the method returns without sending or throwing; a limit of -1 disables its
		// check.
		long maxsize = 8888888l;
		long warningsize = 8888888l;
		boolean hasOut = false;
		if ((file.length() >= maxsize) && (maxsize != -1))
			hasOut = true;
		else if ((file.length() >= warningsize) && (warningsize != -1))
			hasOut = true;

		if (!hasOut) {
			PresenceManager mPresenceManager = mXClient.getPresenceManager();
			// 用户在线
			if (mPresenceManager != null && mPresenceManager.isOnline(user)) {
				// 设置发送
				String fullJID = mPresenceManager.getFullyQualifiedJID(user);
				// 根据全地址连接逇不一样来进行文件的发送
				onSaveSendFileMessage(chat, user, file, descript, descript,
						fullJID);// 发送文件
			} else {
				// 用户处于离线状态，使用文件助手
				String fullJID = "filehelper";
				// Builds filehelper@<service name>/Smack as the transfer target when the peer is
				// offline or presence is unavailable.
				StringBuffer filehelp = new StringBuffer();
				filehelp.append(fullJID);
				filehelp.append("@");
				filehelp.append(mXClient.getServiceName());
				filehelp.append("/").append("Smack");
				// Arguments swap roles here: descript becomes the saved record's fragment, while
				// the transfer description carries the real recipient, e.g. descript "12" and user
				// "bob" give "length:12,to:bob".
				onSaveSendFileMessage(chat, user, file, descript,
						new StringBuilder().append("length:").append(descript)
						.append(",to:").append(user).toString(),
						filehelp.toString());// 将该文件发送给文件助手
			}
		}
	}

	public void sendVideoMessage(String user, String file) {

	}

	/**
	 * The record body is URI(scheme, path, fragment) text, e.g. scheme s, path /tmp/a.png and
	 * descript 3 give "s:/tmp/a.png#3"; if the URI fails, the body stays unset but the message is
	 * still saved. A separate bodiless message then tells the peer the file name.
	 */
	public void onSaveSendFileMessage(Chat chat, String jabberId, File file,
			String descript) {
		Message msg = new Message(jabberId);
		msg.setFrom(getXMPPConnection().getUser());
		URI uri;
		try {
			uri = new URI(MessageUtil.mimeName(FileHelper.getSuffix(file)),
					file.toString(), descript);
			msg.setBody(uri.toString());//将文件设置为Message消息体
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Stamps the record with TimeManager's time, not with the moment the file is delivered.
		MessageUtil.writeTime(msg, TimeManager.getInstance().getTime());
		MessageSaveListener save = mXClient.getMessageSaveListener();
		if (save != null) {
			// 保存消息到数据库
			save.onSaveChatMessage(chat, msg);
		}
		if (chat != null) {
			// 将文件推送给对方
			Message _fileMessage = new Message(jabberId);
			// Carries the name only as the filechat property; isFileMesasge detects such messages
			// by that property.
			PacketUtil.addProperty(_fileMessage, "filechat", file.getName());
			try {
				chat.sendMessage(_fileMessage);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 判断Message消息是不是文件信息
	 * */
	public static boolean isFileMesasge(Message _msg){
		// True only when StringHelper.isText accepts the filechat property, so ordinary messages
		// without it return false.
		String _filechat = PacketUtil.getProperty(_msg,"filechat");
		return StringHelper.isText(_filechat)?true:false;
	}

	/**
	 * Same as the four-argument overload, except the filechat notice is sent only when
	 * sendPushMesage is true; false just saves the record.
	 */
	public void onSaveSendFileMessage(Chat chat, String jabberId, File file,
			String descript, boolean sendPushMesage) {
		//将文件存储为message
		Message msg = new Message(jabberId);
		msg.setFrom(getXMPPConnection().getUser());
		URI uri;
		try {
			uri = new URI(MessageUtil.mimeName(FileHelper.getSuffix(file)),
					file.toString(), descript);
			msg.setBody(uri.toString());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		MessageUtil.writeTime(msg, TimeManager.getInstance().getTime());
		MessageSaveListener save = mXClient.getMessageSaveListener();
		if (save != null) {
			// 保存消息到数据库
			save.onSaveChatMessage(chat, msg);
		}
		if (chat != null && sendPushMesage) {
			// 将文件推送给对方
			Message _fileMessage = new Message(jabberId);
			PacketUtil.addProperty(_fileMessage, "filechat", file.getName());
			try {
				chat.sendMessage(_fileMessage);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @param chat
	 *            --聊天会话
	 * @param user
	 *            -- 接收者信息
	 * @param file
	 *            ---文件地址
	 * @param size
	 *            ---文件附加信息
	 * @param descript
	 *            --- 文件描述
	 * @param fullJID
	 *            ---根据全地址来进行文件的传输
	 * @throws SmackException
	 * @throws URISyntaxException
	 */
	private void onSaveSendFileMessage(final Chat chat, String user, final File file,
			String size, final String descript, final String fullJID)
			throws SmackException, URISyntaxException {

		// Starts the transfer, hands monitoring to a thread, and saves the record right away
		// without waiting for the outcome; a URISyntaxException thrown further down escapes after
		// the transfer has already begun.
		final FileTransferManager mTransferManager = mXClient
				.getFileTransferManager();

		OutgoingFileTransfer transfer = mTransferManager
				.createOutgoingFileTransfer(fullJID);
		// Smack's sendFile returns once negotiation is started in the background, so the status
		// logged next is usually an early state.
		transfer.sendFile(file, descript);
		d(TAG, "sendFile-JID-->" + fullJID);
		d(TAG, "sendFile-Status-->" + transfer.getStatus().name());
		d(TAG, "sendFile-Error-->" + transfer.getError());
		d(TAG, "sendFile-FileSize-->" + file.length());
		final OutgoingFileTransfer firstTransfer = transfer;
		// 单独开启文件传输状态监视线程
		Thread t = new Thread() {

			@Override
			public void run() {
				// Polls every 500 ms until the transfer finishes or reaches in_progress, so an
				// error from negotiation is visible before the retry decision.
				OutgoingFileTransfer transferCopy = firstTransfer;
				// Waits for negotiation to end, then retries once with a fresh transfer.
				// The second attempt's error is not checked.
				while (!transferCopy.isDone()
						&& transferCopy.getStatus() != FileTransfer.Status.in_progress) {
					try {
						sleep(500l);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The failed transfer is cancelled before a single retry with a new transfer to
				// the same JID; if the retry cannot start, the thread ends.
				if (transferCopy.getError() != null) {
					// 如果上传不成功，则在尝试重新传一次
					transferCopy.cancel();
					transferCopy = mTransferManager.createOutgoingFileTransfer(fullJID);
					try {
						transferCopy.sendFile(file, descript);
					} catch (SmackException e) {
						e.printStackTrace();
						return;
					}
				}
				// 等待文件相关上传信息
				while (!transferCopy.isDone()) {
					d(TAG, "sendFile-Status-->" + transferCopy.getStatus());
					d(TAG, "sendFile-Progress-->" + transferCopy.getProgress());
					d(TAG, "sendFile-Done-->" + transferCopy.isDone());
					d(TAG, "sendFile-Error-->" + transferCopy.getError());
					try {
						sleep(1500l);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}

				// 传输结束后输出传输状态
				{
					// Runs once the transfer is done, whatever its outcome; the logged error shows
					// whether it failed.
					d(TAG, "sendFile-OK");
					d(TAG, "sendFile-Progress-->" + transferCopy.getProgress());
					d(TAG, "sendFile-Done-->" + transferCopy.isDone());
					d(TAG, "sendFile-Error-->" + transferCopy.getError());
				}
			}
		};
		// Starting the watcher lets this method return without blocking on the transfer.
		t.start();
		// 将文件存储成message
		Message msg = new Message(user);
		msg.setFrom(getXMPPConnection().getUser());

		URI uri;
		uri = new URI(MessageUtil.mimeName(FileHelper.getSuffix(file)),
				file.toString(), size);
		msg.setBody(uri.toString());
		MessageUtil.writeTime(msg, TimeManager.getInstance().getTime());
		MessageSaveListener save = mXClient.getMessageSaveListener();
		if (save != null) {
			// 保存消息到数据库
			save.onSaveChatMessage(chat, msg);
		}

	}

	/**
	 * 声音消息
	 * 
	 * @param _chat
	 * @param user
	 * @param file
	 * @param time
	 * @throws SmackException
	 */
	public void setAudioMessage(Chat _chat,String user, String file, String time)
			throws FileNotFoundException, SmackException, URISyntaxException {
		// The time string becomes both the saved fragment and, for an online peer, the transfer
		// description.
		sendFile(_chat, user, file, time);
	}

	public void setImageMessage(Chat _chat, String user, String file)
			throws FileNotFoundException, SmackException, URISyntaxException {
		// Sends the image with an empty description.
		sendFile(_chat, user, file, "");

	}

	/**
	 * 发送飞短信息
	 * 
	 * @param user
	 * @param msessage
	 */
	public void sendMessage(String user, String msessage) {
			// When there is no live connection the message is dropped without sending or saving.
			if (mXClient != null && mXClient.getXMPPConnection() != null && mXClient.getXMPPConnection().isConnected()) {
			MessageSaveListener save = mXClient.getMessageSaveListener();
			
			Chat _chat;
			// Keyed by the user string exactly as given, matching the entries the two-argument
			// createChat stores.
			_chat = createChatMap.get(user);
			if (_chat == null) {
				// 新建一个消息通道
				SingleChatManager _cm = SingleChatManager.getInstance();
				// The new chat also passes through chatCreated, so it carries the forwarding
				// listener as well as this instance.
				Chat newChat = _cm.createChat(user);
				newChat.addMessageListener(this);
				createChatMap.put(user, newChat);
				try {
					Message send = new Message(user);
					send.setBody(msessage);

					send.setFrom(mXClient.getXMPPConnection().getUser());
					// The save runs only after sendMessage returns; a NotConnectedException skips
					// it, so unsent text is never recorded.
					newChat.sendMessage(send);
					if (save != null) {
						// 保存消息到数据库
						save.onSaveChatMessage(newChat, send);
					}
				} catch (org.jivesoftware.smack.SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
			} else {
				try {
					Message send = new Message(user);
					send.setBody(msessage);

					send.setFrom(mXClient.getXMPPConnection().getUser());
					_chat.sendMessage(send);
					if (save != null) {
						// 保存消息到数据库
						save.onSaveChatMessage(_chat, send);
					}
				} catch (org.jivesoftware.smack.SmackException.NotConnectedException e) {
					e.printStackTrace();
				}

			}
		}
	}

	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		// Every chat, local or incoming, gets this forwarder, so all client-level message
		// listeners see its messages.
		chat.addMessageListener(new MessageListener() {
			@Override
			public void processMessage(Chat _chat, Message msg) {
				// 消息监听
				XClient.getInstance().d(
						TAG,
						new StringBuilder().append("participant:")
								.append(_chat.getParticipant()).append("from:")
								.append(msg.getFrom()).append("-->to:")
								.append(msg.getTo()).append("->message:")
								.append(msg.getBody()).toString());
				
				notifyMessageListeners(_chat, msg);
			}
		});
		// Stored under the bare name, which is the key the one-argument createChat looks up.
		createChatMap.put(StringUtils2.parseName(chat.getParticipant()), chat);
	}

	@Override
	public void processMessage(Chat chat, Message msg) {
		// Only writes debug output; receiving and forwarding are handled by the listener added in
		// chatCreated.
		if (XClient.DEBUG) {
			System.out.println("MsgListener:->processMessage");
			System.out.println(new StringBuilder("MsgListener:->from:")
					.append(msg.getFrom()).append("->to").append(msg.getTo())
					.append("->body").append(msg.getBody()).toString());			
		}
	}

	@Override
	public void stateChanged(Chat chat, ChatState state) {
		// Chat states are only logged in debug mode and otherwise ignored.
		if (XClient.DEBUG) {
			System.out.println("MsgListener:->stateChanged");
		}
	}
}
