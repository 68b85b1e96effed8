/*
 * Accepts each incoming XMPP file offer and stores the file in a per-sender folder under the chat
 * cache directory. When the transfer completes, it builds a chat message that points at the saved
 * file and hands it to the client's message-save listener. fileTransferRequest reads the size and
 * sender from the offer description and checks that the folder and file resolve inside the cache.
 * It then starts the receive and launches a polling thread, which calls onSaveFileComplete under
 * the instance lock once the status is complete. cacheHMessage and mExtension are shared between
 * the handler and that thread, so the thread restores them from captured copies first.
 */
package com.quarafen.core.chat.file;

import com.quarafen.core.XClient;
import com.quarafen.core.chat.MessageSaveListener;
import com.quarafen.core.smackext.OfflineFileExtension;
import com.quarafen.core.time.TimeManager;
import com.quarafen.core.util.FileHelper;
import com.quarafen.core.util.MessageUtil;
import com.quarafen.core.util.StringHelper;
import com.quarafen.core.util.StringUtils2;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.StringTokenizer;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

public class ChatFileInTransferListener implements FileTransferListener {
	private String TAG = "ChatFileInTransferListener";
	private XClient iXmpp;

	public ChatFileInTransferListener(XClient xmpp) {
		this.iXmpp = xmpp;
		// Fixed at construction from the cache's chat-file location; every received file goes into
		// a subfolder of this path named after the sender.
		CHAT_PATH = iXmpp.getCache().getChatFile().toString();
	}

	private String CHAT_PATH;
	/**
	 * Message describing the most recently accepted file; reset at the start of each request and
	 * read by onSaveFileComplete.
	 */
	Message cacheHMessage = null;
	/**
	 * Set only when the offer description contains a "from:" token; when present, a presence
	 * carrying it is sent after the file is saved.
	 */
	OfflineFileExtension mExtension = null;

	/**
	 * 远程传输文件通知
	 */
	public synchronized void fileTransferRequest(final FileTransferRequest request) {
		iXmpp.d(TAG, "fileTransferRequest-->" + request.getRequestor());
		iXmpp.d(TAG, "fileTransferRequest--FileSize:" + request.getFileSize());
		iXmpp.d(TAG, "fileTransferRequest--MimeType:" + request.getMimeType());
		iXmpp.d(TAG, "fileTransferRequest--FileName:" + request.getFileName());
		// Cleared before accepting, so a request that fails or is rejected cannot leave the
		// previous file's message or extension to be saved.
		cacheHMessage = null;
		mExtension = null;
		// The offer is accepted before the folder and name are checked, so each rejection below
		// has to cancel the transfer explicitly.
		final IncomingFileTransfer transfer = request.accept();
		iXmpp.d(TAG,
				"IncomingFileTransfer-AmountWritten:"
						+ transfer.getAmountWritten());
		iXmpp.d(TAG, "IncomingFileTransfer--FileSize:" + transfer.getFileSize());
		iXmpp.d(TAG, "IncomingFileTransfer--FileName:" + transfer.getFileName());
		iXmpp.d(TAG, "IncomingFileTransfer--Peer:" + transfer.getPeer());
		iXmpp.d(TAG, "IncomingFileTransfer--Status:" + transfer.getStatus());
		iXmpp.d(TAG, "IncomingFileTransfer--Exception:"
				+ transfer.getException());

		final String requestor = request.getRequestor();
		String descript = request.getDescription();
		String JID = StringUtils.parseBareAddress(requestor);
		String fileName = request.getFileName();
		String size = "";
		// After the first nextToken(",") the delimiter is a comma, so the description is split on
		// commas; for example "length:2048,from:user1" gives size "2048", JID "user1@" plus the
		// service name, and an extension naming the file.
		if (StringHelper.isText(descript)) {
			StringTokenizer to = new StringTokenizer(descript);
			while (to.hasMoreTokens()) {
				String str = to.nextToken(",");
				if (str.indexOf("length:") > -1) {
					String len = str.replaceAll("length:", "");
					// Removes the literal "null", so "length:null" leaves the size empty.
					size = len.replaceAll("null", "");
				} else if (str.indexOf("to:") > -1) {
					str.replaceAll("to:", "");
				} else if (str.indexOf("from:") > -1) {
					StringBuffer user = new StringBuffer();
					user.append(str.replaceAll("from:", ""));
					user.append("@");
					user.append(iXmpp.getServiceName());
					JID = user.toString();
					mExtension = new OfflineFileExtension();
					mExtension.setFileName(fileName);
				}
			}

			// A description shorter than six characters is taken whole as the size, for example
			// "2048", replacing anything parsed from tokens.
			int len = descript.length();
			if (len < 6) {
				size = descript;
			}
		}

		String JIDName = StringUtils2.parseName(JID);
		request.getMimeType();
		File path = new File(CHAT_PATH + "/" + JIDName);
		// allowSame is true here, so a name that resolves to the cache root itself is accepted,
		// but one that resolves outside it, such as "..", cancels the transfer.
		if (!isWithin(new File(CHAT_PATH), path, true)) {
			iXmpp.d(TAG, "fileTransferRequest--invalid folder:" + JIDName);
			transfer.cancel();
			return;
		}

		if (!path.exists()) {
			path.mkdirs();
		}

		try {
			final String _kzm = FileHelper.getSuffix(fileName);
			// Names longer than ten characters are replaced by the current time, "_", a random
			// number from 0 to 99 and the original suffix, for example "<time>_42.jpg".
			if (fileName.length() > 10) {
				int rename = (int) (Math.random() * 100);
				StringBuffer rn = new StringBuffer();
				rn.append(TimeManager.getInstance().getTime());
				rn.append("_").append(rename).append(".").append(_kzm);
				fileName = rn.toString();
			}
			final File _file = new File(path, fileName);
			// allowSame is false, so the file must lie strictly inside the sender folder; a name
			// that resolves to the folder itself or to a path outside it is rejected.
			if (!isWithin(path, _file, false)) {
				iXmpp.d(TAG, "fileTransferRequest--invalid file name:"
						+ fileName);
				transfer.cancel();
				return;
			}

			// The message is addressed to the logged-in user and marked as from the sender. Its
			// body is a URI whose scheme comes from the suffix, whose scheme-specific part is the
			// file path and whose fragment is the size. If building the URI fails, the body stays
			// unset but the message is still cached.
			final Message imageMsg = new Message(iXmpp.getXMPPConnection()
					.getUser());
			imageMsg.setType(Message.Type.chat);
			try {
				URI iChat = new URI(MessageUtil.mimeName(_kzm),
						_file.toString(), size);
				imageMsg.setBody(iChat.toString());
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			imageMsg.setFrom(JID);

			cacheHMessage = imageMsg;
			iXmpp.d(TAG, "fileType->" + _kzm + " ->path:" + _file.toString());
			iXmpp.d(TAG, "File-From:" + imageMsg.getFrom());
			iXmpp.d(TAG, "File-descript:" + descript);

			transfer.recieveFile(_file);

			// Captured because a later request resets mExtension before this transfer finishes.
			final OfflineFileExtension _ext = mExtension;
			new Thread() {
				public void run() {
					// Polls every 1.5 seconds until isDone; only the complete status leads to a
					// save, and any other finished status ends the thread without saving.
					while (true) {
						if (!transfer.isDone()) {
							iXmpp.d(TAG, "recieveFile-Status-->"
									+ transfer.getStatus());
							iXmpp.d(TAG, "recieveFile-Progress-->"
									+ transfer.getProgress());
							iXmpp.d(TAG, "recieveFile-Done-->"
									+ transfer.isDone());
							iXmpp.d(TAG, "recieveFile-Error-->"
									+ transfer.getError());
							try {
								sleep(1500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							iXmpp.d(TAG, "recieveFile-OK");
							iXmpp.d(TAG, "recieveFile-Progress-->"
									+ transfer.getProgress());
							iXmpp.d(TAG, "recieveFile-Done-->"
									+ transfer.isDone());
							iXmpp.d(TAG, "recieveFile-Error-->"
									+ transfer.getError());

							if (transfer.getStatus() == FileTransfer.Status.complete) {
								// Locking the listener keeps the restore-and-save step from
								// interleaving with fileTransferRequest, which is synchronized on
								// the same object.
								synchronized (ChatFileInTransferListener.this) {
									cacheHMessage = imageMsg;
									mExtension = _ext;
									onSaveFileComplete(_kzm, _file.toString());
								}
							}
							break;
						}
					}
				};
			}.start();
		} catch (Exception e1) {
			// Any failure while naming, building the message or starting the receive clears the
			// shared state and cancels the transfer.
			e1.printStackTrace();
			cacheHMessage = null;
			mExtension = null;
			transfer.cancel();
		}

	}

	/**
	 * Compares canonical paths, so ".." segments are resolved first. Appending a separator to the
	 * base prevents "/cache/ab" from counting as inside "/cache/a". An IOException from either
	 * path returns false.
	 */
	private static boolean isWithin(File base, File file, boolean allowSame) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (allowSame && filePath.equals(basePath)) {
				return true;
			}
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 文件保存成功以后通知
	 * 
	 * @param type
	 *            (文件后缀类型)
	 * @param file
	 *            文件完整路径
	 */
	public void onSaveFileComplete(String type, String file) {
		iXmpp.d(TAG, "onSaveFileComplete");
		iXmpp.d(TAG, "type-->" + type + "-->file:" + file);
		// The presence is sent only when both a cached message and an extension exist, which means
		// the offer named a sender.
		if (cacheHMessage != null) {
			if (mExtension != null) {
				Presence p = new Presence(Presence.Type.available);
				p.addExtension(mExtension);
				try {
					iXmpp.getXMPPConnection().sendPacket(p);
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
			}
		}

		MessageSaveListener save = iXmpp.getMessageSaveListener();
		if (save != null) {
			// Passes whatever cacheHMessage holds, which can be null if no message was cached.
			save.onSaveChatMessage(null, cacheHMessage);
		}
		// Only the extension is cleared; cacheHMessage keeps the last message until the next
		// request.
		mExtension = null;
	}

}
