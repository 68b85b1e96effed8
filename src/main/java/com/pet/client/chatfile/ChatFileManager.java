package com.pet.client.chatfile;

import com.pet.client.error.FileLengthOverflowException;
import com.quarafen.core.chat.SingleChatManager;

import java.io.FileNotFoundException;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;

/**
 * 多媒体信息管理器
 */
public abstract class ChatFileManager {

    private static ChatFileManager mChatFileManager;

    /**
     * 默认的发送文件最大值8M
     */
    private static long sendFileMaxLength = 8888888L;

    private String userName;

    private String passWord;

    private String mUrl;

    private String user;

    private String mGetFileUrl;

    private String mDownFileUrl;

    private SingleChatManager mSingleChatManager;

    private String mDeleteFileUrl;

    /**
     * 获取ChatFileManager实例
     */
    public final static ChatFileManager getInstance () {
        if (mChatFileManager == null) {
            mChatFileManager = new ChatFileManagerImpl();
        }
        return mChatFileManager;
    }

    /**
     * 支持自定义ChatFileManager
     */
    public final static ChatFileManager getInstance (Class<? extends ChatFileManager> _cls) {
        if (mChatFileManager == null) {
            try {
                mChatFileManager = _cls.newInstance();
            } catch (InstantiationException e) {
                throw new IllegalArgumentException("Cannot instantiate " + _cls.getName(), e);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Cannot access constructor of " + _cls.getName(), e);
            }
        }
        return mChatFileManager;
    }

    /**
     * @return the userName
     */
    public String getUserName () {
        return userName;
    }

    /**
     * @param userName
     *            the userName to set
     */
    public void setUserName (String userName) {
        this.userName = userName;
    }

    /**
     * @return the passWord
     */
    public String getPassWord () {
        return passWord;
    }

    /**
     * @param passWord
     *            the passWord to set
     */
    public void setPassWord (String passWord) {
        this.passWord = passWord;
    }

    /**
     * @return the mUrl
     */
    public String getUrl () {
        return mUrl;
    }

    /**
     * @param mUrl
     *            the mUrl to set
     */
    public void setUrl (String mUrl) {
        this.mUrl = mUrl;
    }

    /**
     * @return the user
     */
    public String getUser () {
        return user;
    }

    /**
     * @param user
     *            the user to set
     */
    public void setUser (String user) {
        this.user = user;
    }

    /**
     * @return the mSingleChatManager
     */
    public SingleChatManager getSingleChatManager () {
        return mSingleChatManager;
    }

    /**
     * @param mSingleChatManager
     *            the mSingleChatManager to set
     */
    public void setSingleChatManager (SingleChatManager mSingleChatManager) {
        this.mSingleChatManager = mSingleChatManager;
    }

    /**
     * @return the mGetFileUrl
     */
    public String getGetFileUrl () {
        return mGetFileUrl;
    }

    /**
     * @param mGetFileUrl
     *            the mGetFileUrl to set
     */
    public void setGetFileUrl (String mGetFileUrl) {
        this.mGetFileUrl = mGetFileUrl;
    }

    /**
     * @return the mDownFileUrl
     */
    public String getDownFileUrl () {
        return mDownFileUrl;
    }

    /**
     * @param mDownFileUrl
     *            the mDownFileUrl to set
     */
    public void setDownFileUrl (String mDownFileUrl) {
        this.mDownFileUrl = mDownFileUrl;
    }

    /**
     * @return the mDeleteFileUrl
     */
    public String getDeleteFileUrl () {
        return mDeleteFileUrl;
    }

    /**
     * @param mDeleteFileUrl
     *            the mDeleteFileUrl to set
     */
    public void setDeleteFileUrl (String mDeleteFileUrl) {
        this.mDeleteFileUrl = mDeleteFileUrl;
    }

    /**
     * 发送图片
     * 
     * @param _chat
     * @param _jaaberId
     * @param file
     * @throws FileNotFoundException
     * @throws FileLengthOverflowException
     */
    public abstract void sendImage (Chat _chat, String _jaaberId, String file)
            throws FileNotFoundException, FileLengthOverflowException;

    /**
     * 发送录音
     * 
     * @param _chat
     * @param _jaaberId
     * @param file
     * @param time
     *            录音长度(秒)
     * @throws FileNotFoundException
     * @throws FileLengthOverflowException
     */
    public abstract void sendAudio (Chat _chat, String _jaaberId, String file, String time)
            throws FileNotFoundException, FileLengthOverflowException;

    /**
     * 发送视频
     * 
     * @param _chat
     * @param _jabberId
     * @param file
     * @throws FileNotFoundException
     * @throws FileLengthOverflowException
     */
    public abstract void sendVideo (Chat _chat, String _jabberId, String file)
            throws FileNotFoundException, FileLengthOverflowException;

    /**
     * 接受
     * 
     * @param msg
     */
    public abstract void receive (Message msg);

    /**
     * 获取单个文件的最大发送文件
     * 
     * @return the sendFileMaxLength
     */
    public static long getSendFileMaxLength () {
        return sendFileMaxLength;
    }

    /**
     * 设置单个文件的最大发送文件
     * 
     * @param maxLength
     *            the sendFileMaxLength to set
     */
    public static void setSendFileMaxLength (long maxLength) {
        sendFileMaxLength = maxLength;
    }

}
