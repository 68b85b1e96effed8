/*
 * Queues chat media work and runs it on one background thread started in the constructor. The send
 * methods and receive check their input on the caller's thread, build a ChatFileEntity and put it
 * on a shared unbounded queue. The worker takes entries one at a time: a Send entry is uploaded as
 * a multipart POST and the outcome is reported to the SingleChatManager. A Download entry fetches
 * the list of pending files for the client's own JID, downloads each file into a per-sender cache
 * folder, asks the server to delete its copy, and hands one chat Message per file to the client's
 * save listener. Credentials and URLs come from the inherited setters, so those must be set before
 * work reaches the queue.
 */
package com.pet.client.chatfile;

import com.alibaba.fastjson.JSON;
import com.pet.client.PetApplication;
import com.pet.client.error.FileLengthOverflowException;
import com.pet.client.net.Md5;
import com.pet.client.util.HttpHelper;
import com.pet.client.util.L;
import com.pet.client.util.StringHelper;
import com.quarafen.core.XClient;
import com.quarafen.core.cache.Cache;
import com.quarafen.core.chat.MessageSaveListener;
import com.quarafen.core.chat.SingleChatManager;
import com.quarafen.core.util.FileHelper;
import com.quarafen.core.util.MessageUtil;
import com.quarafen.core.util.StringUtils2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;

/**
 * ChatFileManager实现
 */
public final class ChatFileManagerImpl extends ChatFileManager implements Runnable {

    private String TAG = ChatFileManagerImpl.class.getSimpleName();

    /**
     * Checked only after each take returns or is interrupted, so setting it alone does not stop a
     * worker blocked on an empty queue.
     */
    private boolean mQuit = Boolean.FALSE;

    /**
     * 多媒体消息发送/下载队列
     */
    private LinkedBlockingQueue<ChatFileEntity> queue = new LinkedBlockingQueue<ChatFileEntity>();

    private Thread mTask;

    /**
     * Every instance starts its own consumer thread at once, so entries added right after
     * construction are processed without any further call.
     */
    public ChatFileManagerImpl () {
        super();
        mTask = new Thread(this);
        mTask.start();
    }

    /**
     * The interrupt wakes a blocked take(); run catches the InterruptedException, then sees mQuit
     * set and leaves its loop.
     */
    public void quit () {
        try {
            mQuit = Boolean.TRUE;
            mTask.interrupt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The queue has no bound, so add never blocks and never fails for lack of room.
     */
    void addQueue (ChatFileEntity _entity) {
        queue.add(_entity);
    }

    /**
     * A RuntimeException from one entry is caught, so a single bad entry does not end the loop;
     * entries are handled strictly in queue order.
     */
    @Override
    public synchronized void run () {
        L.d2(TAG, "run--->start");
        do {
            try {
                ChatFileEntity _entity = queue.take();
                runChatFileEntity(_entity);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } while (!mQuit);
        L.d2(TAG, "run--->exit");
    }

    /**
     * Entities whose type is neither Send nor Download are taken off the queue and dropped.
     */
    private void runChatFileEntity (ChatFileEntity _entity) {
        if (_entity.getType() == ChatFileEntity.Type.Send) {
            sendFileImpl(_entity);
        } else if (_entity.getType() == ChatFileEntity.Type.Download) {
            downloadFileImpl(_entity);
        }
    }

    /**
     * Three outcomes: a parsed body flagged as a success is saved with the four-argument call; a
     * parsed body flagged as a failure, or a null response, is saved with the extra true argument.
     * A body that parses to null saves nothing.
     */
    void sendFileImpl (ChatFileEntity _entity) {
        String _result = sendChatFile(getUrl(), getUserName(), Md5.encode(getPassWord()), _entity);
        L.d2(TAG, "sendFileImpl-Reuslt: " + _result);
        if (_result != null) {
            SendResultBody mResult = JSON.parseObject(_result, SendResultBody.class);
            if (mResult != null) {
                if (mResult.isSendSucc()) {
                    SingleChatManager scm = getSingleChatManager();
                    if (scm != null) {
                        scm.onSaveSendFileMessage(_entity.getChat(), _entity.getTo(), new File(
                                _entity.getFile()), _entity.getDesc());
                    }
                } else {
                    SingleChatManager scm = getSingleChatManager();
                    if (scm != null) {
                        scm.onSaveSendFileMessage(_entity.getChat(), _entity.getTo(), new File(
                                _entity.getFile()), _entity.getDesc(), true);
                    }
                }
            }
        } else {
            SingleChatManager scm = getSingleChatManager();
            if (scm != null) {
                scm.onSaveSendFileMessage(_entity.getChat(), _entity.getTo(), new File(
                        _entity.getFile()), _entity.getDesc(), true);
            }
        }
    }

    void downloadFileImpl (ChatFileEntity _entity) {
        List<Message> _saveMessage = new ArrayList<Message>();
        XClient _client = PetApplication.getXClient();
        Cache _cache = _client.getCache();
        String mJID = _client.getJID();
        String _result = getChatFile(getGetFileUrl(), mJID, getUserName(), Md5.encode(getPassWord()),
                _entity);
        // Builds a delete address template whose "$path" marker is later replaced by each file
        // name in downloadFileMessage.
        StringBuffer delFileUrl = new StringBuffer();
        delFileUrl.append(getDeleteFileUrl());
        delFileUrl.append("?path=$path&touser=");
        delFileUrl.append(StringUtils2.parseBareAddress2(mJID));
        delFileUrl.append("&username=").append(getUserName()).append("&passwd=");
        delFileUrl.append(Md5.encode(getPassWord()));
        L.d2(TAG, "downloadFileImpl-->" + _result);
        // getChatFile returns "" rather than null when the request fails, so this text check is
        // what skips parsing in that case.
        if (StringHelper.isText(_result)) {
            ChatFileResult _fileResult = JSON.parseObject(_result, ChatFileResult.class);
            if (_fileResult != null && _fileResult.getData() != null) {
                List<Message> _list = downloadFileMessage(mJID, delFileUrl.toString(),
                        _fileResult.getData(), _cache.getChatFile());
                _saveMessage.addAll(_list);
            }
        }
        // Each message is saved on its own inside a try, so one failing save does not stop the
        // rest; no Chat is passed.
        MessageSaveListener save = _client.getMessageSaveListener();
        if (save != null) {
            for (Message _msg : _saveMessage) {
                try {
                    save.onSaveChatMessage(null, _msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 下载文件消息
     */
    List<Message> downloadFileMessage (String _userJabberId, String delfileUrl,
            List<FileData> _list, File path) {
        List<Message> _saveMessage = new ArrayList<Message>();
        for (FileData _item : _list) {
            // Files land in one subfolder per sender, named from parseName of the item's from
            // value.
            File _file = new File(path + File.separator + StringUtils2.parseName(_item.getFrom()));
            String _name = _item.getFilename();
            File saveFile = new File(_file, _name);
            // Both checks resolve canonical paths, so a file name such as "../x" or a sender name
            // that leaves the cache folder causes the item to be skipped.
            if (!isWithin(path, _file) || !isWithin(_file, saveFile)) {
                L.d2(TAG, "skip file outside cache: " + _name);
                continue;
            }
            if (!_file.exists()) {
                // mkdir creates only the last level, so the cache folder itself must already
                // exist.
                _file.mkdir();
            }
            String kzm = FileHelper.getSuffix(_name);
            String desc = _item.getDesc();
            // The file name is appended directly to the download base address, with no separator
            // or encoding added.
            String downUrl = getDownFileUrl() + _name;
            L.d2(TAG, "url:" + downUrl);
            try {
                // A null body means no file, no message and no delete request for this item.
                byte[] bytes = HttpHelper.getHttpData(PetApplication.getInstance(), downUrl);
                if (bytes != null) {
                    if (!saveFile.exists()) {
                        saveFile.createNewFile();
                    }
                    // Opening the stream replaces any earlier content of a file with the same
                    // name.
                    FileOutputStream _out = new FileOutputStream(saveFile);
                    try {
                        _out.write(bytes);
                        _out.flush();
                    } finally {
                        _out.close();
                    }
                    Message imageMsg = new Message(_userJabberId);
                    imageMsg.setType(Message.Type.chat);
                    String _fileAddr;
                    try {
                        // The body becomes scheme:path#desc, with the scheme taken from the file
                        // suffix via mimeName. If building the URI throws, the body stays unset
                        // but the message is still added.
                        _fileAddr = new URI(MessageUtil.mimeName(kzm), saveFile.toString(), desc)
                                .toString();
                        imageMsg.setBody(_fileAddr);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    imageMsg.setFrom(_item.getFrom());
                    // Sent time must parse as a long; a NumberFormatException is not caught here,
                    // so it leaves this method and the messages gathered so far are not saved.
                    if (StringHelper.isText(_item.getSenttime())) {
                        MessageUtil.writeTime(imageMsg, Long.parseLong(_item.getSenttime()));
                    }
                    _saveMessage.add(imageMsg);
                    // 下载完成后删除服务端文件
                    String del = delfileUrl.replace("$path", _name);
                    String delResult = HttpHelper.getHttpDataAsString(PetApplication.getInstance(),
                            del);
                    L.d2(TAG, "DeleteReuslt:" + delResult);
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return _saveMessage;
    }

    void deleteServiceFile (String delurl) {
    }

    /**
     * Equal paths count as inside. The separator is added before the prefix test, so "/cache2/x"
     * is not treated as inside "/cache". Any IOException counts as outside.
     */
    private static boolean isWithin (File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (filePath.equals(basePath)) {
                return true;
            }
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath
                    + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The entity is not used to build the query; the server is asked for every pending file
     * addressed to the bare form of the client's JID.
     */
    private static final String getChatFile (String url, String jid, String username,
            String password, ChatFileEntity _entity) {
        String mString = "";
        StringBuffer _url = new StringBuffer();
        _url.append(url).append("?");
        _url.append("touser=").append(StringUtils2.parseBareAddress2(jid));
        _url.append('&').append("username=").append(username);
        _url.append('&').append("passwd=").append(password);
        try {
            mString = HttpHelper.getHttpDataAsString(PetApplication.getInstance(), _url.toString());
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mString;
    }

    /**
     * 发送多媒体消息节点
     * 
     * @param url
     * @param username
     * @param passwd
     * @param _entity
     * @return 服务端响应内容, 失败时为null
     */
    public static final String sendChatFile (String url, String username, String passwd,
            ChatFileEntity _entity) {
        // Connecting may take up to 30 seconds and each read may wait up to 60 seconds.
        BasicHttpParams httpParameters = new BasicHttpParams();
        // 设置连接超时和 Socket 超时
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);

        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpPost httppost = new HttpPost(url);
        String reuslt = null;
        try {
            File _file = new File(_entity.getFile());
            FileBody bin = new FileBody(_file);
            MultipartEntity reqEntity = new MultipartEntity();
            reqEntity.addPart("upload", bin);
            reqEntity.addPart("username", new StringBody(username));
            reqEntity.addPart("passwd", new StringBody(passwd));
            if (_entity != null) {
                reqEntity.addPart("from", new StringBody(_entity.getFrom()));
                reqEntity.addPart("to", new StringBody(_entity.getTo()));
                reqEntity.addPart("desc", new StringBody(_entity.getDesc()));
                // The length sent is measured from the file on disk, not taken from the entity's
                // length field.
                reqEntity.addPart("length", new StringBody(String.valueOf(_file.length())));
                reqEntity.addPart("mine", new StringBody(_entity.getMine()));
            }
            httppost.setEntity(reqEntity);
            HttpResponse response = httpclient.execute(httppost);
            // Any status other than 200 leaves the result null, which sendFileImpl records as a
            // failed send.
            if (response.getStatusLine().getStatusCode() == 200) // 服务器响应成功
            {
                HttpEntity mEntity = response.getEntity();
                reuslt = EntityUtils.toString(mEntity);
            }

            // Aborting after the body has been read releases the connection held by this client.
            httppost.abort();
        } catch (UnknownHostException ue) {
            ue.printStackTrace();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return reuslt;
    }

    /**
     * The existence and size checks throw on the caller's thread; the upload itself happens later
     * on the worker.
     */
    @Override
    public void sendImage (Chat _chat, String _jabberId, String file) throws FileNotFoundException,
            FileLengthOverflowException {
        File _file = new File(file);
        if (!_file.exists()) {
            throw new FileNotFoundException("FileNotFoundException: " + file);
        }
        // With the default limit of 8888888 bytes, a 9000000-byte file throws here and nothing is
        // queued.
        if (_file.length() > ChatFileManagerImpl.getSendFileMaxLength()) {
            throw new FileLengthOverflowException(" send file max length:"
                    + ChatFileManagerImpl.getSendFileMaxLength() + " file-length:"
                    + _file.length());
        }

        L.d2(TAG, "sendImage-->");
        ChatFileEntity _entity = new ChatFileEntity();
        _entity.setTo(_jabberId);
        _entity.setFrom(getUser());
        _entity.setFile(file);
        // 发送图片
        _entity.setMine("image/jpg");
        _entity.setType(ChatFileEntity.Type.Send);
        _entity.setDesc("");
        _entity.setLength("");
        _entity.setChat(_chat);
        addQueue(_entity);
    }

    @Override
    public void sendAudio (Chat _chat, String _jabberId, String file, String time)
            throws FileNotFoundException, FileLengthOverflowException {
        L.d2(TAG, "sendAudio-->");
        File _file = new File(file);
        if (!_file.exists()) {
            throw new FileNotFoundException("FileNotFoundException: " + file);
        }
        if (_file.length() > ChatFileManagerImpl.getSendFileMaxLength()) {
            throw new FileLengthOverflowException(" send file max length:"
                    + ChatFileManagerImpl.getSendFileMaxLength() + " file-length:"
                    + _file.length());
        }
        ChatFileEntity _entity = new ChatFileEntity();
        _entity.setTo(_jabberId);
        _entity.setFrom(getUser());
        _entity.setFile(file);
        _entity.setMine("audio/amr");
        _entity.setType(ChatFileEntity.Type.Send);
        // The recording length travels in the desc field; a time of "5" gives "length:5".
        _entity.setDesc("length:" + time);
        _entity.setLength("");
        _entity.setChat(_chat);
        addQueue(_entity);
    }

    @Override
    public void sendVideo (Chat _chat, String _jaaberId, String file)
            throws FileNotFoundException, FileLengthOverflowException {
        L.d2(TAG, "sendVideo-->");
        File _file = new File(file);
        if (!_file.exists()) {
            throw new FileNotFoundException("FileNotFoundException: " + file);
        }
        if (_file.length() > ChatFileManagerImpl.getSendFileMaxLength()) {
            throw new FileLengthOverflowException(" send file max length:"
                    + ChatFileManagerImpl.getSendFileMaxLength() + " file-length:"
                    + _file.length());
        }

        ChatFileEntity _entity = new ChatFileEntity();
        _entity.setTo(_jaaberId);
        _entity.setFile(file);
        _entity.setFrom(getUser());
        _entity.setMine("video/mp4");
        _entity.setType(ChatFileEntity.Type.Send);
        _entity.setDesc("");
        _entity.setLength("");
        _entity.setChat(_chat);
        addQueue(_entity);
    }

    /**
     * Only from, to and type are set, and the download path shown reads none of from or to, so
     * each call triggers a full fetch of pending files.
     */
    @Override
    public void receive (Message msg) {
        L.d2(TAG, "receive-->");
        ChatFileEntity _entity = new ChatFileEntity();
        _entity.setType(ChatFileEntity.Type.Download);
        _entity.setFrom(msg.getFrom());
        _entity.setTo(msg.getTo());
        addQueue(_entity);
    }

}
