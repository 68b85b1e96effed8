/*
 * Manages multi-user chat rooms over the client's XMPP connection: discovering conference services
 * and their rooms, creating and configuring rooms, joining rooms, and reading occupants, members
 * and admins. Rooms that are created or joined are cached in mMultiUserChats, keyed by
 * StringUtils2.parseName of the room name. A repeated create or join with the same key therefore
 * returns the cached instance without contacting the server. Each cached room gets its own message
 * listener, which forwards to processPacket and on to the client's GroupChatMessageListener. Room
 * creation, joining and member lookups print server failures and return null or empty results
 * instead of throwing.
 */
package com.quarafen.core.groupchat;

import com.quarafen.core.ClientContext;
import com.quarafen.core.XClient;
import com.quarafen.core.smackext.MUCInfo;
import com.quarafen.core.util.StringUtils2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

public final class GroupChatManager extends ClientContext implements
		PacketListener {
	/**
	 * Supplies the connection, the debug logging and the group-chat message listener used
	 * throughout.
	 */
	private final XClient mXClient;

	public GroupChatManager(XClient xmpp) {
		this.mXClient = xmpp;
	}

	@Override
	public void shutdown() {
	}

	/**
	 * Static, so it is shared by every instance; addAll replaces its contents only when given a
	 * non-empty list, and null or empty input leaves the old entries.
	 */
	private static List<MUCInfo> mMUCInfos = new ArrayList<MUCInfo>();

	public static final void addAll(List<MUCInfo> list) {
		if (list != null && list.size() > 0) {
			if (mMUCInfos.size() > 0)
				mMUCInfos.clear();
			mMUCInfos.addAll(list);
		}
	}

	/**
	 * Refilled by getMucListSyn; getRoomInfos returns a read-only view that reflects later
	 * refills.
	 */
	private List<RoomInfo> mRoomInfos = new ArrayList<RoomInfo>();

	public List<RoomInfo> getRoomInfos() {
		return Collections.unmodifiableList(mRoomInfos);
	}

	private Map<String, MultiUserChat> mMultiUserChats = new HashMap<String, MultiUserChat>();
	/**
	 * Returns a copy of the cached rooms, so rooms joined later do not appear in a collection
	 * already returned.
	 */
	public Collection<MultiUserChat> getMultiUserChats() {
		return Collections.unmodifiableList(new ArrayList<MultiUserChat>(
				mMultiUserChats.values()));
	}

	public void load(boolean isTourist) {
		getXMPPConnection();
	}
	String TAG = "MUCManager";

	/**
	 * Runs discovery synchronously on the calling thread. With no connection it returns an empty
	 * list and leaves mRoomInfos untouched. Otherwise it clears mRoomInfos and adds every room
	 * whose info resolves. An exception midway leaves both lists holding the rooms gathered so
	 * far.
	 */
	public List<RoomInfo> getMucListSyn() {
		List<RoomInfo> _list = new ArrayList<RoomInfo>();
		XMPPConnection conn = getXMPPConnection();
		if (null == conn) {
			return _list;
		}
		try {
			mRoomInfos.clear();
			List<String> col = getConferenceServices(conn.getServiceName(),
					conn);
			for (String service : col) {
				Collection<HostedRoom> rooms = MultiUserChat.getHostedRooms(
						conn, service);
				for (HostedRoom room : rooms) {
					mXClient.d(TAG, "->rootName:" + room.getName() + "-->"
							+ room.getJid());
					RoomInfo roomInfo = MultiUserChat.getRoomInfo(conn,
							room.getJid());
					if (roomInfo != null) {
						mRoomInfos.add(roomInfo);
						_list.add(roomInfo);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return _list;
	}

	/**
	 * Entity IDs starting with "conference" or "private" are accepted without a query; other items
	 * are asked for their features and kept only if they advertise the MUC protocol. An
	 * XMPPException on one item skips that item, while other exceptions propagate to the caller.
	 */
	public static List<String> getConferenceServices(String server,
			XMPPConnection connection) throws Exception {
		List<String> answer = new ArrayList<String>();
		ServiceDiscoveryManager discoManager = ServiceDiscoveryManager
				.getInstanceFor(connection);
		DiscoverItems items = discoManager.discoverItems(server);
		List<DiscoverItems.Item> it = items.getItems();
		for (DiscoverItems.Item item : it) {
			if (item.getEntityID().startsWith("conference")
					|| item.getEntityID().startsWith("private")) {
				answer.add(item.getEntityID());
			} else {
				try {
					DiscoverInfo info = discoManager.discoverInfo(item
							.getEntityID());
					if (info.containsFeature("http://jabber.org/protocol/muc")) {
						answer.add(item.getEntityID());
					}
				} catch (XMPPException ex) {
					continue;
				}

			}
		}
		return answer;
	}

	final String ROOM_PASSWORD = "000000";

	/**
	 * 创建聊天室
	 * */
	public MultiUserChat createRoom(String roomName, String password) {
		XMPPConnection conn = mXClient.getXMPPConnection();
		if (conn == null) {
			return null;
		}
		// If the key is already cached, the creation block is skipped and the cached room is
		// returned unchanged, with no new configuration sent.
		MultiUserChat muc = mMultiUserChats.get(StringUtils2.parseName(roomName));
		try {
			if (muc == null) {
				// 创建一个MultiUserChat
				muc = new MultiUserChat(
						conn,
						roomName + "@conference." + conn.getServiceName());
				// 创建聊天室
				muc.create(roomName);

				// 获得聊天室的配置表单
				Form form = muc.getConfigurationForm();
				// 根据原始表单创建一个要提交的新表单。
				Form submitForm = form.createAnswerForm();
				// 向要提交的表单添加默认答复
				List<FormField> fields = form.getFields();
				// Every non-hidden field that has a variable gets its default answer, so fields
				// not set explicitly below keep the server's defaults.
				for (FormField field : fields) {
					if (!"hidden".equals(field.getType())
							&& field.getVariable() != null) {
						// 设置默认值作为答复
						submitForm.setDefaultAnswer(field.getVariable());
					}
				}
				// 设置聊天室的所有者
				List<String> owners = new ArrayList<String>();
				// The current user is the only owner submitted.
				owners.add(conn.getUser());
				submitForm.setAnswer("muc#roomconfig_roomowners", owners);
				// 设置聊天室是持久聊天室，即将要被保存下来
				submitForm.setAnswer("muc#roomconfig_persistentroom", true);
				// 房间仅对成员开放
				submitForm.setAnswer("muc#roomconfig_membersonly", false);
				// 允许占有者邀请其他人
				submitForm.setAnswer("muc#roomconfig_allowinvites", true);
				// An empty password leaves the room unprotected. password must not be null,
				// because equals is called on it and a NullPointerException is not caught here.
				if (!password.equals("")) {
					// 进入是否需要密码
					submitForm.setAnswer("muc#roomconfig_passwordprotectedroom",
							true);
					// 设置进入密码
					submitForm.setAnswer("muc#roomconfig_roomsecret",
							password);
				}
				submitForm.setAnswer("muc#roomconfig_enablelogging", true);// 允许登录会话内容
				submitForm.setAnswer("x-muc#roomconfig_reservednick", true);// 仅允许注册的昵称登录
				submitForm.setAnswer("x-muc#roomconfig_canchangenick", false);// 允许使用者修改昵称
				submitForm.setAnswer("x-muc#roomconfig_registration", false);// 允许用户注册房间

				// 设置到服务器
				muc.sendConfigurationForm(submitForm);
				// The listener is attached and the room cached only after the configuration is
				// sent; any caught failure returns null and caches nothing.
				muc.addMessageListener(roomListener());
				mMultiUserChats.put(StringUtils2.parseName(roomName), muc);
				return muc;
			}
		} catch (XMPPException e1) {
			e1.printStackTrace();
			muc = null;
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
			muc = null;
		} catch (SmackException e) {
			e.printStackTrace();
			muc = null;
		}
		return muc;
	}

	/**
	 * 参加会议室
	 * 
	 */
	public MultiUserChat createMultiUserChat(String nickName, String roomsName) {
		XMPPConnection conn = mXClient.getXMPPConnection();
		if (conn == null) {
			return null;
		}
		MultiUserChat muc = null;
		try {
			// Unlike createRoom, roomsName is passed to MultiUserChat as the full room address,
			// while the cache key is still its parseName form.
			muc = mMultiUserChats.get(StringUtils2.parseName(roomsName));
			if (muc == null) {
				// 使用XMPPConnection创建一个MultiUserChat窗口
				muc = new MultiUserChat(conn, roomsName);
				DiscussionHistory history = new DiscussionHistory();
				// Zero characters of history are requested, so joining does not replay earlier
				// room messages.
				history.setMaxChars(0);
				// 用户加入聊天室
				muc.join(nickName, null, history,
						SmackConfiguration.getDefaultPacketReplyTimeout());
				muc.addMessageListener(roomListener());
				mXClient.d("MultiUserChat", "会议室【" + roomsName + "】加入成功........");
				// The room is cached only after join succeeds. An XMPPException logs the failure
				// and returns null; NoResponseException and NotConnectedException also return
				// null, but without that log line.
				mMultiUserChats.put(StringUtils2.parseName(roomsName), muc);
			}
			return muc;
		} catch (XMPPException e) {
			e.printStackTrace();
			mXClient.d("MultiUserChat", "会议室【" + roomsName + "】加入失败........");
			return null;
		} catch (SmackException.NoResponseException e1) {
			e1.printStackTrace();
		} catch (SmackException.NotConnectedException e1) {
			e1.printStackTrace();
		}
		return null;

	}

	/***
	 * 加入一个多人会议室
	 * 
	 * @param nickName
	 * @param roomsName
	 * @param password
	 * @return
	 */
	public MultiUserChat createMultiUserChat(String nickName, String roomsName,
			String password) {
		XMPPConnection conn = mXClient.getXMPPConnection();
		if (conn == null) {
			return null;
		}
		try {
			MultiUserChat muc = null;
			// Identical to the two-argument join, except that the password is passed to join.
			muc = mMultiUserChats.get(StringUtils2.parseName(roomsName));
			if (muc == null) {
				// 使用XMPPConnection创建一个MultiUserChat窗口
				muc = new MultiUserChat(conn, roomsName);
				// 不接收历史记录
				DiscussionHistory history = new DiscussionHistory();
				history.setMaxChars(0);
				// 用户加入聊天室
				muc.join(nickName, password, history,
						SmackConfiguration.getDefaultPacketReplyTimeout());
				muc.addMessageListener(roomListener());
				mXClient.d("MultiUserChat", "会议室【" + roomsName + "】加入成功........");
				mMultiUserChats.put(StringUtils2.parseName(roomsName), muc);
			}
			return muc;
		} catch (XMPPException e) {
			e.printStackTrace();
			mXClient.d("MultiUserChat", "会议室【" + roomsName + "】加入失败........");
			return null;
		} catch (SmackException.NoResponseException e1) {
			e1.printStackTrace();
		} catch (SmackException.NotConnectedException e1) {
			e1.printStackTrace();
		}
		return null;

	}

	/**
	 * Returns the resource part of each occupant address, which is the occupant's nickname in the
	 * room. It returns null rather than an empty list when there is no connection, and muc must
	 * not be null.
	 */
	public List<String> findMulitUser(MultiUserChat muc) {
		XMPPConnection conn = mXClient.getXMPPConnection();
		if (conn == null) {
			return null;
		}
		List<String> listUser = new ArrayList<String>();
		List<String> it = muc.getOccupants();
		for (String _str : it) {
			listUser.add(StringUtils.parseResource(_str));
		}
		return listUser;
	}

	/**
	 * <b>取得群成员</b>
	 * 
	 * <p>
	 * 如果缓存中存在此群ID，则取得MultiUserChat，利用它获得聊天室成员；<br>
	 * 获取失败或缓存中不存在此群ID时，返回空集合
	 * 
	 * @param _roomJabberId
	 *            roomJabberId
	 * @return Collection of {@link Affiliate}<br>
	 */
	public final Collection<Affiliate> getGroupChatMembers(String _roomJabberId) {
		final String _unMucJabberId = StringUtils2.parseName(_roomJabberId);
		// Uses the same parseName key as the create and join methods, so only rooms cached by this
		// manager are found; anything else yields an empty list.
		MultiUserChat muc = mMultiUserChats.get(_unMucJabberId);
		if (muc != null) {
			MultiUserChat _muc = muc;
			try {
				return _muc.getMembers();
			} catch (XMPPException e) {
				e.printStackTrace();
			} catch (SmackException.NoResponseException e) {
				e.printStackTrace();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
		return new ArrayList<Affiliate>();
	}

	/**
	 * Static and independent of the cache; a null room or a failed request yields an empty list.
	 */
	public static final Collection<Affiliate> toAdmins(MultiUserChat muc) {
		if (muc != null) {
			MultiUserChat _muc = muc;
			try {
				return _muc.getAdmins();
			} catch (XMPPException e) {
				e.printStackTrace();
			} catch (SmackException.NoResponseException e) {
				e.printStackTrace();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
		return new ArrayList<Affiliate>();
	}

	/**
	 * Smack keeps one registration per listener object, so each room gets its own listener that
	 * hands its messages on to processPacket.
	 */
	private PacketListener roomListener() {
		return new PacketListener() {
			public void processPacket(Packet packet) {
				GroupChatManager.this.processPacket(packet);
			}
		};
	}

	public void processPacket(Packet _packet) {
		// The cast relies on receiving only Message packets, as the per-room listeners do; another
		// packet type would throw ClassCastException.
		Message _msg = (Message) _packet;
		if (mXClient != null) {
			mXClient.d(TAG, "_packet-->from: " + _msg.getFrom() + " to:"
					+ _msg.getTo() + " msg:" + _msg.getBody());
			GroupChatMessageListener _listener = mXClient
					.getGroupChatMessageListener();
			// Without a registered group-chat listener, the message is only logged.
			if (_listener != null) {
				_listener.onGroupChatMessage(_msg);
			}
		}
	}

}
