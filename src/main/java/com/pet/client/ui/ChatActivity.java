/*
 * Runs a one-to-one chat screen with the participant passed as the "user" intent extra. It loads
 * the stored conversation into a cursor-backed list and sends text, emoticon codes, pictures and
 * press-to-speak voice clips through the chat and file managers. Every send is gated by isSend,
 * which checks the network, the connectStatus field kept current by the XMPP connection callbacks,
 * and whether the participant is a contact; when sending is blocked, a banner explains why.
 * Message-table change callbacks are posted to mHandler so the list requeries on the main thread.
 * A failed voice send starts an async re-login, and its result callback rebuilds the chat and
 * hands the client listener back to the application.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pet.client.ClientCache;
import com.pet.client.PetActivityManager;
import com.pet.client.PetApplication;
import com.pet.client.chatfile.ChatFileManager;
import com.pet.client.data.MessageTable;
import com.pet.client.data.NoticeTable;
import com.pet.client.data.OnTableListener;
import com.pet.client.data.RosterTable;
import com.pet.client.data.SessionTable;
import com.pet.client.error.FileLengthOverflowException;
import com.pet.client.net.Md5;
import com.pet.client.settings.ChatSettings;
import com.pet.client.ui.adapter.MessageAdapter;
import com.pet.client.util.ChatHideInput;
import com.pet.client.util.FileUtils;
import com.pet.client.util.NetworkHelper;
import com.pet.client.util.PhotoUtils;
import com.pet.client.util.RecorderManager;
import com.pet.client.util.SPHelper;
import com.pet.client.util.StringHelper;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;
import com.quarafen.core.XClient;
import com.quarafen.core.account.Account;
import com.quarafen.core.cache.Cache;
import com.quarafen.core.chat.SingleChatManager;
import com.quarafen.core.listener.AvatarItem;
import com.quarafen.core.listener.ClientListener;
import com.quarafen.core.roster.ContactsManager;
import com.quarafen.core.smackext.MediaInfo;
import com.quarafen.core.time.TimeManager;
import com.quarafen.core.util.MessageUtil;
import com.quarafen.core.util.StringUtils2;
import com.quarafen.core.vcard.VCardHttpManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Implements the listener interfaces itself, so this one instance receives view clicks, emoticon
 * grid taps, long presses on messages, message-table changes, XMPP connection events and login
 * results.
 */
@SuppressLint("ClickableViewAccessibility")
public class ChatActivity extends BaseActivity implements OnClickListener,
		OnItemClickListener, OnTableListener, OnItemLongClickListener,
		ConnectionListener, ClientListener {

	/**
	 * Participant address after getServiceName; it is the recipient of every send and the key for
	 * roster checks, read marking and message deletion.
	 */
	private String user;
	/**
	 * Created in onCreate and recreated by reSendMessage; its participant keys the message cursor,
	 * session entries and stored sent messages.
	 */
	private Chat mChat;
	/**
	 * Own JID from the client; its parsed local part keys the chat-settings lookup and the message
	 * list query.
	 */
	private String mAccount;

	/**
	 * 调用相机拍照的 摄像头标识符
	 */
	public static final int REQUEST_CODE_CAMERA = 1;

	/**
	 * 从图库或者其他图库获取照片后返回标识
	 */
	public static final int REQUEST_CODE_LOCAL = 2;

	private InputMethodManager manager;
	private ListView lv_chat;
	private Cursor messageCursor;
	private Button btn_more, btn_send;
	private EditText et_input;
	private LinearLayout btnContainer;
	private ImageView iv_emoticons_normal;
	private ImageView iv_emoticons_checked;
	private RelativeLayout edittext_layout;
	private View more;
	MessageAdapter messageAdapter;

	// 表情
	private GridView mFaceGridView;
	private LinearLayout mFaceLayout;

	private Button buttonSetModeKeyboard;
	private LinearLayout buttonPressToSpeak;
	private Button buttonSetModeVoice;

	// 照相相关
	private ImageView iv_take_picture;
	private ImageView iv_picture;
	private ImageView iv_location;
	private ImageView iv_video;

	/**
	 * Set by takePicture and read when the camera result arrives; a null or empty value aborts the
	 * send with a toast.
	 */
	private String mTakePicturePath;

	// 录音管理
	private RecorderManager mRecorderManager;

	// 加载图片
	ImageLoader mImageLoader;

	SessionTable mSessionTable;

	SingleChatManager mChatManager;
	VCardHttpManager mVCardManager;
	ContactsManager mContactsManager;
	ChatFileManager mChatFileManager;

	private ImageView mic_image;
	/**
	 * Microphone animation, started on press-to-speak down and stopped on release.
	 */
	AnimationDrawable ad;

	private View recordingContainer;
	private TextView recordingHint;
	private TextView news_tv;
	/**
	 * Filled by faceAdapter with drawable ids found by reflection; onItemClick reads it at the
	 * tapped position modulo its length, and an entry stays 0 if its lookup failed.
	 */
	private int[] imageIds = new int[21];

	/**
	 * Counts background load attempts. Each load method adds one and onLoadingStarted adds one
	 * more, so one try raises it by 2: the first try reaches 2, a failure retries, the retry
	 * reaches 4, and a second failure falls back to white.
	 */
	int mBackgroundCount = 0;

	/**
	 * Shared by both background loaders; its failure callback re-enters setupChatBackground, which
	 * forms the bounded retry loop.
	 */
	ImageLoadingListener backgroundLoadingListener =  new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			mBackgroundCount++;
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			// With the double increment per try, this allows exactly one retry after the first
			// failure before the window is painted plain white.
			if (mBackgroundCount < 4) {
				setupChatBackground();
			} else {
				getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.WHITE));
			}
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			getWindow().setBackgroundDrawable(
					new BitmapDrawable(loadedImage));
			// Reset on success so a later reload starts with the full retry budget.
			mBackgroundCount = 0;
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {

		}
	};

	/**
	 * Clears the internal cache, launches the welcome screen by explicit component, tells the
	 * analytics agent the process is ending, removes every managed activity and finishes this one.
	 * Any exception is only printed. It is called when onCreate setup throws.
	 */
	private void restartApp() {
		ComponentName componetName = new ComponentName("com.x.clinet",
				"com.pet.client.ui.WelcomeActivity");
		try {

			// 清除内部内存
			FileUtils.cleanInternalCache(this);

			Intent intent = new Intent();
			intent.setComponent(componetName);
			startActivity(intent);
			MobclickAgent.onKillProcess(this);
			PetActivityManager.getInstance().RemoveAll();
			finish();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any exception during setup (missing extra, no client, null managers) is routed to restartApp
	 * instead of leaving a half-built screen. setContentView and setUpRootLayout must run before
	 * the adapter is attached, because lv_chat is only assigned in setupViews.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Intent intent = getIntent();
			mChatFileManager = PetApplication.getInstance()
					.getChatFileManager();
			user = intent.getStringExtra("user");
			user = getServiceName(user);
			mSessionTable = SessionTable.getInstance();
			mImageLoader = PetApplication.getInstance().getImageLoader();
			mAccount = getXClient().getJID();
			mChatManager = getXClient().getChatManager();
			mVCardManager = getXClient().getVCardHttpManager();
			mContactsManager = getXClient().getRosterManager();

			manager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Keeps the soft keyboard closed when the screen opens, so the message list is visible
			// first.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			setContentView(R.layout.root_chat_layout);
			setUpRootLayout();
			AvatarItem avatarItem = mVCardManager
					.getAvatarItem(StringUtils2.parseName(user));

			// Uses the vCard nickname as the title when it is non-empty; otherwise the title is
			// the local part of the participant address.
			if (avatarItem != null && avatarItem.getNickName() != null
					&& !avatarItem.getNickName().equals("")) {
				getActivityHelper().setActionBarTitle(avatarItem.getNickName());
			} else {
				getActivityHelper().setActionBarTitle(
						StringUtils2.parseName(user));
			}

			mChat = mChatManager.createChat(user, null);
			// Records the open conversation's participant with the application; onDestroy clears
			// it with an empty string.
			PetApplication.getInstance()
					.updateOpenChat(mChat.getParticipant());
			messageCursor = MessageTable.getInstance().list(StringUtils2.parseName(mAccount),
					StringUtils2.parseName(mChat.getParticipant()));
			// Hands the cursor to the activity lifecycle, so the activity deactivates and
			// requeries it along with its own state changes.
			startManagingCursor(messageCursor);
			messageAdapter = new MessageAdapter(this, messageCursor);
			messageAdapter.setParticipant(mChat.getParticipant());
			messageAdapter.putAllAvator(mVCardManager.getAvators());
			lv_chat.setAdapter(messageAdapter);
			// Anchors the list to its bottom, so the newest messages are in view and new rows push
			// older ones up.
			lv_chat.setStackFromBottom(true);
			// Registers for table changes (delivered to onDataChage); onDestroy removes the
			// registration, so this instance is not kept after destruction.
			MessageTable.getInstance().addOnTableListener(this);

			ClientCache cache = PetApplication.getInstance()
					.getClientCache();
			mRecorderManager = new RecorderManager(this, cache.getChatFile());
			// Resets the retry counter before the first background load; otherwise a value left
			// from a retry would cut the budget.
			mBackgroundCount = 0;
			setupChatBackground();

		} catch (Exception e) {
			restartApp();
		}

	}

	/**
	 * Reads chat settings keyed by MD5 of the own and partner local names. Type 0 loads through
	 * loadMyPhotosBackground and type 1 or 2 through loadHostPhotosBackground. If that
	 * conversation's url is empty, it rereads using the account hash for both keys, which gives an
	 * account-wide default. Any other type leaves the background unchanged.
	 */
	private void setupChatBackground() {
		String _Accountmd5 = Md5.encode(StringUtils2.parseName(mAccount));
		String _md5 = Md5.encode(StringUtils2.parseName(user));

		HashMap<String, Object> hashMap = ChatSettings.read(this, _Accountmd5,
				_md5);
		File _photoFile = null;

		// The photo cache directory may be unavailable; the loaders then skip the local cache
		// lookup.
		XClient _client = getXClient();
		if (_client != null) {
			Cache _cache = _client.getCache();
			if (_cache != null) {
				_photoFile = _cache.getPhotos();
			}
		}

		int type = (Integer) hashMap.get("type");

		if (type == 0) {
			if (StringHelper.isText(hashMap.get("url").toString())) {
				loadMyPhotosBackground(_photoFile, hashMap.get("url")
						.toString());
			} else {
				hashMap = ChatSettings.read(this, _Accountmd5, _Accountmd5);
				if (StringHelper
						.isText(hashMap.get("url").toString())) {
					loadMyPhotosBackground(_photoFile, hashMap.get("url")
							.toString());
				}
			}
		} else if (type == 1 || type == 2) {
			if (StringHelper.isText(hashMap.get("url").toString())) {
				loadHostPhotosBackground(_photoFile, hashMap.get("url")
						.toString());
			} else {
				hashMap = ChatSettings.read(this, _Accountmd5, _Accountmd5);
				if (StringHelper
						.isText(hashMap.get("url").toString())) {
					loadHostPhotosBackground(_photoFile, hashMap.get("url")
							.toString());
				}
			}
		}

	}

	/**
	 * Looks in the photo cache for a file named by the SHA-1 of the url and loads it as a file URI
	 * when present; otherwise it loads from the remote photo folder. A trailing "_thumb" is
	 * removed to ask for the full image, e.g. "abc_thumb" becomes "abc". The target size is the
	 * screen size.
	 */
	private void loadMyPhotosBackground(File _photoFile, String _url) {
		if (mImageLoader != null) {
			mBackgroundCount++;
			String _sha = com.quarafen.core.util.StringHelper.sha1(_url);
			if (_photoFile != null) {
				File _file = new File(_photoFile, _sha);
				if (_file.exists()) {
					String _imgurl = "file://" + _file.toString();

					if (_imgurl.endsWith("_thumb")) {
						_imgurl = _imgurl.replace("_thumb", "");
					}

					ImageSize _size = new ImageSize(mScreenWidth,
							mScreenHeight);
					mImageLoader.loadImage(_imgurl, _size, PetApplication.getInstance()
							.getOptionsNoRounde(), backgroundLoadingListener);
				} else {
					String _imgurl = _url;

					if (_imgurl.endsWith("_thumb")) {
						_imgurl = _imgurl.replace("_thumb", "");
					}
					ImageSize _size = new ImageSize(mScreenWidth,
							mScreenHeight);
					mImageLoader.loadImage("http://bbs.petchat.example:81/uphoto/"
							+ _imgurl, _size, PetApplication.getInstance()
							.getOptionsNoRounde(), backgroundLoadingListener);
				}
			} else {
				String _imgurl = _url;

				if (_imgurl.endsWith("_thumb")) {
					_imgurl = _imgurl.replace("_thumb", "");
				}
				ImageSize _size = new ImageSize(mScreenWidth, mScreenHeight);
				mImageLoader.loadImage("http://bbs.petchat.example:81/uphoto/"
						+ _imgurl, _size, PetApplication.getInstance()
						.getOptionsNoRounde(), backgroundLoadingListener);
			}
		}
	}

	/**
	 * Uses the same cache lookup as loadMyPhotosBackground, but when the cached copy is missing
	 * the url is treated as a local file path and loaded as a file URI, with no "_thumb" handling.
	 */
	private void loadHostPhotosBackground(File _photoFile, String _url) {
		if (mImageLoader != null) {
			mBackgroundCount++;
			String _sha = com.quarafen.core.util.StringHelper.sha1(_url);
			if (_photoFile != null) {
				File _file = new File(_photoFile, _sha);
				if (_file.exists()) {

					String _imgurl = "file://" + _file.toString();

					ImageSize _size = new ImageSize(mScreenWidth,
							mScreenHeight);
					mImageLoader.loadImage(_imgurl, _size, PetApplication
							.getInstance().getOptionsNoRounde(), backgroundLoadingListener);

				} else {
					File file = new File(_url);
					String _imgurl = "file://" + file.toString();
					ImageSize _size = new ImageSize(mScreenWidth,
							mScreenHeight);
					mImageLoader.loadImage(_imgurl, _size, PetApplication
							.getInstance().getOptionsNoRounde(), backgroundLoadingListener);
				}
			} else {
				File file = new File(_url);
				String _imgurl = "file://" + file.toString();
				ImageSize _size = new ImageSize(mScreenWidth, mScreenHeight);
				mImageLoader.loadImage(_imgurl, _size, PetApplication
						.getInstance().getOptionsNoRounde(), backgroundLoadingListener);
			}
		}
	}

	/**
	 * Marks this conversation's messages read; it is called on both resume and pause, so messages
	 * that arrived while the screen was open are covered.
	 */
	private void makeAsRead(boolean isNotify) {
		MessageTable.getInstance().markItemRead(mAccount,
				user, isNotify);
	}

	/**
	 * Binds every view and listener. It must run before anything uses lv_chat, et_input, more or
	 * news_tv, since all of them are assigned only here.
	 */
	private void setupViews() {

		// 通讯录状态提示view
		this.news_tv = (TextView) findViewById(R.id.news_tv);
		this.news_tv.setOnClickListener(this);

		this.recordingContainer = findViewById(R.id.recording_container);
		this.recordingHint = (TextView) findViewById(R.id.recording_hint);

		// 发送按钮
		btn_send = (Button) findViewById(R.id.chat_send);
		// 输入框
		et_input = (EditText) findViewById(R.id.chat_input);
		// ListView 聊天显示
		lv_chat = (ListView) findViewById(R.id.list);
		lv_chat.setOnItemLongClickListener(this);
		btn_send.setOnClickListener(this);

		// 表情
		mFaceLayout = (LinearLayout) findViewById(R.id.chat_conversation_face_view);
		mFaceGridView = (GridView) findViewById(R.id.chat_conversation_face_gridview);
		mFaceGridView.setOnItemClickListener(this);
		mFaceGridView.setAdapter(faceAdapter());

		// 加号按钮
		btn_more = (Button) findViewById(R.id.btn_more);
		btn_more.setOnClickListener(this);

		more = findViewById(R.id.more);
		btnContainer = (LinearLayout) findViewById(R.id.ll_btn_container);

		iv_emoticons_normal = (ImageView) findViewById(R.id.iv_emoticons_normal);
		iv_emoticons_checked = (ImageView) findViewById(R.id.iv_emoticons_checked);
		iv_emoticons_normal.setVisibility(View.VISIBLE);
		iv_emoticons_checked.setVisibility(View.INVISIBLE);
		buttonSetModeKeyboard = (Button) findViewById(R.id.btn_set_mode_keyboard);
		buttonSetModeVoice = (Button) findViewById(R.id.btn_set_mode_voice);
		buttonPressToSpeak = (LinearLayout) findViewById(R.id.btn_press_to_speak);
		edittext_layout = (RelativeLayout) findViewById(R.id.edittext_layout);
		iv_take_picture = (ImageView) findViewById(R.id.btn_take_picture);
		iv_picture = (ImageView) findViewById(R.id.btn_picture);
		iv_location = (ImageView) findViewById(R.id.btn_location);
		iv_video = (ImageView) findViewById(R.id.btn_video);

		iv_emoticons_normal.setOnClickListener(this);
		iv_emoticons_checked.setOnClickListener(this);
		buttonSetModeKeyboard.setOnClickListener(this);
		buttonSetModeVoice.setOnClickListener(this);
		// The press-to-speak area uses touch rather than click, because recording follows the
		// down, move and up phases.
		buttonPressToSpeak.setOnTouchListener(new PressToSpeakListen());
		et_input.setOnClickListener(this);
		iv_take_picture.setOnClickListener(this);
		iv_picture.setOnClickListener(this);
		iv_location.setOnClickListener(this);
		iv_video.setOnClickListener(this);

		mic_image = (ImageView) findViewById(R.id.mic_image);
		ad = (AnimationDrawable) getResources().getDrawable(R.drawable.mic_anim);// 录音过程中的动画
		mic_image.setBackgroundDrawable(ad);

		// 监听文字框
		et_input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(s)) {
					buttonSetModeVoice.setVisibility(View.GONE);
					btn_send.setVisibility(View.VISIBLE);
				} else {
					if (buttonSetModeKeyboard.getVisibility() != View.VISIBLE) {
						buttonSetModeVoice.setVisibility(View.VISIBLE);
						btn_send.setVisibility(View.GONE);
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void setUpRootLayout() {
		// 初始化ActionBar
		setupActionBar();
		// 初始化界面按钮
		setupViews();
	}

	// 初始化ActionBar
	private void setupActionBar() {
		// The left action-bar button is handled in onClick under actionbar_btn_left, where it
		// finishes the activity.
		getActivityHelper().setupActionLeftButton("返回", null, this);
	}

	/**
	 * Builds 20 grid items whose drawables are found by reflected field names padded to three
	 * digits: i=7 gives "f007" and i=12 gives "f012". A failed lookup is printed and leaves that
	 * id 0. Each item maps "image" to the grid cell image view.
	 */
	@SuppressWarnings("static-access")
	private SimpleAdapter faceAdapter() {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < 20; i++) {
			try {
				if (i < 10) {

					imageIds[i] = Integer.parseInt(R.drawable.class
							.getDeclaredField("f00" + i).get(null).toString());

				} else {
					if (i < 100) {
						imageIds[i] = Integer.parseInt(R.drawable.class
								.getDeclaredField("f0" + i).get(null)
								.toString());

					} else {

						imageIds[i] = Integer.parseInt(R.drawable.class
								.getDeclaredField("f" + i).get(null).toString());

					}
				}

			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", imageIds[i]);
			listItems.add(listItem);
		}

		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems,
				R.layout.chat_conversation_face_gridview_item,
				new String[] { "image" },
				new int[] { R.id.chat_conversation_face_gridview_image });
		return simpleAdapter;
	}

	/**
	 * Turns the tapped emoticon position into the same padded code, e.g. pos 5 gives "f005". The
	 * image span is attached, but toString on the SpannableString returns plain text, so only the
	 * four-character code is sent, and only when isSend allows it.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {

		if (adapter == mFaceGridView) {
			Bitmap bitmap = null;
			bitmap = BitmapFactory.decodeResource(this.getResources(),
					imageIds[pos % imageIds.length]);
			ImageSpan imageSpan = new ImageSpan(this, bitmap);
			String sendBody;
			if (pos < 10) {
				sendBody = "f00" + pos;

			} else {
				if (pos < 100) {
					sendBody = "f0" + pos;

				} else {
					sendBody = "f" + pos;
				}
			}
			SpannableString spannableString = new SpannableString(sendBody);
			// 前两个参数是图片覆盖的文字范围，SPAN_EXCLUSIVE_EXCLUSIVE
			// 在范围的开头或结尾插入文字时不会扩展
			spannableString.setSpan(imageSpan, 0, 4,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			if (isSend()) {
				sendChatMessage(spannableString.toString());
			}
		}
	}

	/**
	 * Removes every stored message for this account and participant, deletes the chat-file folder
	 * named by the participant's local part, then requeries so the list empties right away.
	 */
	public void deleteAllMessage() {
		XClient _client = getXClient();
		String _account = mAccount;
		String _user = user;
		MessageTable.getInstance().removeAllMessage(_account,
				_user);

		Cache _cache = _client.getCache();

		if (_cache != null) {
			File _path = new File(_cache.getChatFile() + File.separator
					+ StringUtils2.parseName(_user));
			com.pet.client.util.FileUtils.deleteDir(_path.toString());
		}

		if (messageCursor != null) {
			messageCursor.requery();
		}
		messageAdapter.notifyDataSetChanged();
	}

	/**
	 * Treats index as a position in the adapter cursor. It reads the row id and message before
	 * deleting anything, removes the local media file when the body is a file message, deletes the
	 * row and requeries. The order matters because the cursor row cannot be read after removal.
	 */
	public void deleteMessage(int index) {
		Cursor cursor = messageAdapter.getCursor();
		cursor.moveToPosition(index);
		long _id = MessageTable.getId(cursor);
		org.jivesoftware.smack.packet.Message _item = MessageTable
				.formatMessage(cursor);
		if (MessageUtil.isFileMessage(_item.getBody())) {
			MediaInfo mediaInfo = MessageUtil.formToMediaInfo(_item.getBody());
			if (mediaInfo != null && StringHelper.isText(mediaInfo.mFilePath)) {
				File _file = new File(mediaInfo.mFilePath);
				_file.delete();
			}
		}
		MessageTable.getInstance().removeMessage(_id);

		if (messageCursor != null) {
			messageCursor.requery();
		}
		messageAdapter.notifyDataSetChanged();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_left:
			finish();
			break;

		case R.id.btn_more:
			more();
			break;

		case R.id.chat_input:
			// Scrolls to the last message when the input is tapped and closes the extra panel if
			// it is open.
			lv_chat.setSelection(lv_chat.getCount() - 1);
			if (more.getVisibility() == View.VISIBLE) {
				more.setVisibility(View.GONE);
				iv_emoticons_normal.setVisibility(View.VISIBLE);
				iv_emoticons_checked.setVisibility(View.INVISIBLE);
			}
			break;

		case R.id.iv_emoticons_normal:
			ChatHideInput.hideInput(this);
			more.setVisibility(View.VISIBLE);
			iv_emoticons_normal.setVisibility(View.INVISIBLE);
			iv_emoticons_checked.setVisibility(View.VISIBLE);
			btnContainer.setVisibility(View.GONE);
			mFaceLayout.setVisibility(View.VISIBLE);
			break;

		case R.id.iv_emoticons_checked:
			iv_emoticons_normal.setVisibility(View.VISIBLE);
			iv_emoticons_checked.setVisibility(View.INVISIBLE);
			btnContainer.setVisibility(View.VISIBLE);
			mFaceLayout.setVisibility(View.GONE);
			more.setVisibility(View.GONE);
			break;

		case R.id.btn_set_mode_voice:
			setModeVoice(v);
			break;

		case R.id.btn_set_mode_keyboard:
			setModeKeyboard(v);
			break;

		case R.id.chat_send:
			String _msg = et_input.getText().toString();
			// Sends only non-empty text that isSend allows. The input is cleared only on success,
			// so text that failed to send stays for a retry.
			if (_msg.length() > 0 && isSend()) {
				if (sendChatMessage(_msg)) {
					et_input.setText("");
				}
			}
			break;

		case R.id.btn_take_picture:
			if (isSend()) {
				takePicture();
			}
			break;

		case R.id.btn_picture:
			if (isSend()) {
				chosePhoto();
			}
			break;

		case R.id.btn_location:
			location();
			break;

		case R.id.btn_video:
			video();
			break;

		// Offers the friend-request dialog only when the network is up and the connection is
		// authenticated (status 0).
		case R.id.news_tv:
			if (!NetworkHelper.isNetworkAvailable(this)) {
				showToast("还没有连接上网络哦！");
			} else {
				if (connectStatus == 0) {
					//恢复好友关系
					showVerifyDiaolg();
				}
			}

			break;
		}
	}

	/**
	 * Empty verification text shows a toast and keeps the dialog open. Otherwise it sends the
	 * subscription, hides the banner and dismisses the dialog.
	 */
	private void showVerifyDiaolg() {
		final AlertDialog dialog = new AlertDialog.Builder(
				ChatActivity.this).create();
		View view = LayoutInflater.from(ChatActivity.this).inflate(
				R.layout.dialog_verify, null);
		dialog.setView(view, 0, 0, 0, 0);
		final EditText et_content = (EditText) view
				.findViewById(R.id.et_content);
		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = et_content.getText().toString();

				if (!StringHelper.isText(content)) {
					//信息不能为空
					showToast("请输入验证信息");
				} else {
					showToast("宠友申请已发出");
					String serviceName = getServiceName(user);
					//发送请求
					sendSubscribe(serviceName, content);
					//更新聊天界面UI
					news_tv.setVisibility(View.GONE);
					dialog.dismiss();
				}
			}

		});
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Sends a subscription presence carrying the verification text, then stores a local chat-type
	 * notice of the pending request under the own username, with type value 1.
	 */
	private void sendSubscribe(String serviceName, String content) {
		getXClient().getPresenceManager().sendSubscribe(serviceName, content);
		XClient _client = PetApplication.getXClient();
		String account = _client.getAccount().getUsername();
		NoticeTable table = NoticeTable.getInstance();
		org.jivesoftware.smack.packet.Message _msg = new org.jivesoftware.smack.packet.Message();
		_msg.setTo(serviceName);
		_msg.setFrom(_client.getJID());
		_msg.setBody("宠友申请已发出,等待验证:" + content);
		_msg.setType(org.jivesoftware.smack.packet.Message.Type.chat);
		table.saveMessage(account, serviceName, _msg, 1);
	}

	/**
	 * Checks in this order: network, connectStatus, server roster, then the local roster table. It
	 * returns true only from the two roster branches. Every false path, including any exception,
	 * shows news_tv with the reason, so callers need not report failure themselves.
	 */
	private boolean isSend() {
		boolean sendable = false;
		try {

			// 判断是否有网络连接
			if (!NetworkHelper.isNetworkAvailable(this)) {

				news_tv.setText("手机还没有联网哦！");
				news_tv.setVisibility(View.VISIBLE);
				PetApplication.getXClient().d(TAG,"手机还没有联网哦");

			} else if (this.connectStatus != 0) {

				news_tv.setText("连接断开，重新连接中，请稍后.状态码:" + connectStatus);
				news_tv.setVisibility(View.VISIBLE);
				PetApplication.getXClient().d(TAG,
						"状态码:" + connectStatus);

			} else if (this.mContactsManager != null
					&& this.mContactsManager.isRoster(user)) {

				news_tv.setVisibility(View.GONE);
				PetApplication.getXClient().d(TAG,"是服务器好友:" + user);
				sendable = true;

			} else if (RosterTable.getInstance().hasRoster(user)) {

				news_tv.setVisibility(View.GONE);
				PetApplication.getXClient().d(TAG,"是通讯录好友:" + user);
				sendable = true;

			} else {

				news_tv.setText("您还不是TA的宠友，" + "请先发送好友验证请求，对方验证通过后，才能聊天," + "点我发送验证请求!");
				news_tv.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();

			news_tv.setText("其他错误，请重新尝试");
			news_tv.setVisibility(View.VISIBLE);
			PetApplication.getXClient().d(TAG,"其他错误:");
		}
		return sendable;
	}

	private void video() {

	}

	private void location() {

	}

	/**
	 * Request code 1001 is handled in onActivityResult, which reads the chosen image from the
	 * returned URI.
	 */
	private void chosePhoto() {
		Intent FalleryIntent = new Intent(ChatActivity.this,
				ActivityGallery.class);
		startActivityForResult(FalleryIntent, 1001);
	}

	/**
	 * Needs external storage; PhotoUtils returns the path the camera will write, which is kept for
	 * the camera result.
	 */
	private void takePicture() {
		if (!FileUtils.isExitsSdcard()) {
			showToast("SD卡不存在，不能拍照");
			return;
		}
		mTakePicturePath = PhotoUtils.takePicture(this);
	}

	/**
	 * Hides the text input, keyboard and panels, and shows the press-to-speak area. The tapped
	 * voice button hides itself and the keyboard-mode button appears in its place.
	 */
	public void setModeVoice(View view) {
		edittext_layout.setVisibility(View.GONE);
		hideKeyboard();
		more.setVisibility(View.GONE);
		view.setVisibility(View.GONE);
		buttonSetModeKeyboard.setVisibility(View.VISIBLE);
		buttonPressToSpeak.setVisibility(View.VISIBLE);

		iv_emoticons_normal.setVisibility(View.VISIBLE);
		iv_emoticons_checked.setVisibility(View.INVISIBLE);
		btnContainer.setVisibility(View.VISIBLE);
		mFaceLayout.setVisibility(View.GONE);
	}

	/**
	 * A camera result is forwarded to the gallery activity with request 1001, so taken and chosen
	 * pictures return through the same branch. There the URI is queried for file path and
	 * orientation; an orientation of "90", for example, becomes a 90-degree rotation. When the
	 * query yields no cursor, the URI path is used with no rotation.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_CAMERA:// 发送照片
				if (resultCode == RESULT_OK) {
					if (mTakePicturePath == null || mTakePicturePath.equals("")) {
						showToast("未获取到图片，请选择其他方式获取");
						return;
					}
					Intent intent = new Intent(ChatActivity.this,
							ActivityGallery.class);
					intent.putExtra("filePath", mTakePicturePath);
					startActivityForResult(intent, 1001);
				}
				break;
			case 1000: // 传送照片 路径
			case 1001:
				if (data != null && resultCode == RESULT_OK) {
					if (!FileUtils.isSdcardExist()) {
						showToast("SD卡不可用,请检查");
						return;
					}
					Uri uri = data.getData();
					if (uri != null) {
						String[] proj = { MediaStore.Images.Media.DATA,

						MediaStore.Images.ImageColumns.ORIENTATION

						};

						// A managed cursor is closed with the activity, so it is not closed here.
						Cursor cursor = managedQuery(uri, proj, null, null,
								null);
						if (cursor != null) {
							int column_index = cursor
									.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

							int orientation_index = cursor
									.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);

							if (cursor.getCount() > 0 && cursor.moveToFirst()) {
								String path = cursor.getString(column_index);
								String orientation = cursor
										.getString(orientation_index);
								int angle = 0;
								if (orientation != null
										&& !"".equals(orientation)) {
									angle = Integer.parseInt(orientation);
								}
								sendPicture(path, angle);

							}
						} else {

							String path = uri.getPath();
							sendPicture(path, 0);

						}
					} else {
						showToast("未获取到图片，请选择其他方式获取");
					}
					
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Requires a file manager, a participant and an authenticated connection. It decodes through
	 * createBitmap with argument 1, rotates by angle when non-zero, saves into the chat-file
	 * folder, rewrites that file as JPEG at quality 40 and sends that file. Each failure kind
	 * shows its own coded toast and nothing is sent.
	 */
	@SuppressLint("NewApi")
	private void sendPicture(String path, int angle) {
		if (mChatFileManager != null && this.user != null) {
			if (connectStatus == 0) {

				try {

					Bitmap bm = PhotoUtils.createBitmap(path, 1);

					if (angle != 0) {
						Matrix m = new Matrix();
						m.setRotate(angle);
						bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
								bm.getHeight(), m, true);
					}

					String s = PhotoUtils.savePhotoToSDCard(
							bm,
							PetApplication.getInstance().getClientCache()
									.getChatFile().getPath());

					// The saved file is overwritten here, so the file sent is this quality-40
					// JPEG.
					FileOutputStream fos = new FileOutputStream(new File(s));
					try {
						bm.compress(CompressFormat.JPEG, 40, fos);
						fos.flush();
					} finally {
						fos.close();
					}

					mChatFileManager.sendImage(mChat, this.user, s);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					showToast("图片发送失败,CODE 632");
				} catch (FileLengthOverflowException fe) {
					fe.printStackTrace();
					showToast("图片太大发送失败,CODE 696");
				} catch (Exception e) {
					e.printStackTrace();
					showToast("图片发送失败,CODE 635");
				}

			} else {

				showToast("连接状态码:" + connectStatus);
				return;
			}
		} else {
			showToast("未找到图片");
		}
	}

	/**
	 * time is the recording length as text from sampleLength. Sending happens only at status 0,
	 * and each failure kind gets its own coded toast.
	 */
	private void sendAudioMessage(String file, String time) {

		if (connectStatus == 0) {

			try {
				mChatFileManager.sendAudio(mChat, this.user, file, time);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				showToast("录音文件发送失败,CODE 655");
			} catch (FileLengthOverflowException fe) {
				fe.printStackTrace();
				showToast("录音文件太大发送失败,CODE 696");
			} catch (Exception e) {
				e.printStackTrace();
				showToast("录音文件发送失败,CODE 658");
			}

		} else {

			showToast("连接状态码:" + connectStatus);
			return;
		}

	}

	/**
	 * The reverse of setModeVoice: it shows the text input, gives it focus, hides press-to-speak
	 * and restores the voice button.
	 */
	public void setModeKeyboard(View view) {
		edittext_layout.setVisibility(View.VISIBLE);
		more.setVisibility(View.GONE);
		view.setVisibility(View.GONE);
		buttonSetModeVoice.setVisibility(View.VISIBLE);
		et_input.requestFocus();
		buttonPressToSpeak.setVisibility(View.GONE);
	}

	/**
	 * Builds a chat message from the own JID to user, stamps it with TimeManager's time and sends
	 * it through mChat. Only after the send succeeds is it stored in the session table (then
	 * requeried) and in the message table, so a failed send leaves no stored copy. Only
	 * NotConnectedException is caught here; it rebuilds the chat and returns false.
	 */
	private boolean sendChatMessage(String text) {

		try {
			boolean _rc = false;

			org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
			msg.setFrom(mAccount);
			msg.setBody(String.valueOf(text));
			msg.setTo(this.user);
			msg.setType(org.jivesoftware.smack.packet.Message.Type.chat);

			MessageUtil.writeTime(msg, TimeManager.getInstance()
					.getTime());

			mChat.sendMessage(msg);

			String account = PetApplication.getXClient().getAccount()
					.getUsername();

			mSessionTable.saveSessionItem(account, msg.getTo(),
					mChat.getParticipant(), msg);

			mSessionTable.requery(account);

			// This local name hides the field and holds just the local part of the participant,
			// which is the key the message table uses.
			String user = StringUtils2.parseName(mChat
					.getParticipant());

			MessageTable.getInstance().saveMySendMessage(account,
					user, msg);

			_rc = true;

			return _rc;

		} catch (SmackException.NotConnectedException e) {

			showToast("连接发生错误,重新连接中,请稍后重试");
			reSendMessage();
			e.printStackTrace();
			return false;

		}

	}

	/**
	 * Rebuilds the account from stored preferences (username and password), fixed host, port 5222
	 * and resource, and points client and cache at it. It registers this activity as client
	 * listener so onAuthorized or onAuthorizFail receive the async login result.
	 */
	private void ReLogin() {
		HashMap<String, String> hashMap = SPHelper.getAccountPwd(this);
		XClient client = PetApplication.getXClient();
		client.setClientListener(this);
		ClientCache cache = PetApplication.getInstance()
				.getClientCache();
		Account mAccount = new Account();
		mAccount.setHost("www.petchat.example");
		mAccount.setUsername(SPHelper.readString(this, "Account"));
		mAccount.setPassword(hashMap.get("pwd"));
		mAccount.setPort(5222);
		mAccount.setResource("PetClient");
		client.setCache(cache);
		client.setAccount(mAccount);
		cache.setAccount(SPHelper.readString(this, "Account"));

		PetApplication.getInstance().setTourist(false);
		client.prepareAsynlogin();
	}

	/**
	 * Re-reads the participant from the launching intent, refreshes the managers and account JID
	 * from the client, recreates mChat and updates the open-chat record. No message is resent, so
	 * the caller's message is dropped.
	 */
	private void reSendMessage() {
		Intent intent = getIntent();
		mChatFileManager = PetApplication.getInstance()
				.getChatFileManager();
		user = intent.getStringExtra("user");
		user = getServiceName(user);
		mSessionTable = SessionTable.getInstance();
		mAccount = getXClient().getJID();
		mChatManager = getXClient().getChatManager();
		mVCardManager = getXClient().getVCardHttpManager();

		mChat = mChatManager.createChat(user, null);

		PetApplication.getInstance()
				.updateOpenChat(mChat.getParticipant());
	}

	/**
	 * Message codes for mHandler: refresh the list, or hide the status banner.
	 */
	final private int STATUS_APDATER_CHAGE = 0X001;
	final private int NEWS_STATUS = 0X002;

	/**
	 * Created with the activity, so it runs on the main thread; callbacks use it to reach the
	 * cursor and views.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case STATUS_APDATER_CHAGE:
				messageCursor.requery();
				messageAdapter.notifyDataSetChanged();
				break;
			case NEWS_STATUS:
				if (news_tv != null) {
					news_tv.setVisibility(View.GONE);
				}
				break;
			}
		};
	};

	/**
	 * Posts instead of requerying directly, so the cursor and adapter are touched only on the main
	 * thread.
	 */
	@Override
	public void onDataChage() {
		mHandler.sendEmptyMessage(STATUS_APDATER_CHAGE);
	}

	/**
	 * When the panel is closed, it opens with the attachment buttons. When it is open on
	 * emoticons, it switches to the buttons. When it is open on the buttons, it closes.
	 */
	public void more() {
		if (more.getVisibility() == View.GONE) {
			hideKeyboard();
			more.setVisibility(View.VISIBLE);
			btnContainer.setVisibility(View.VISIBLE);
			mFaceLayout.setVisibility(View.GONE);
		} else {
			if (mFaceLayout.getVisibility() == View.VISIBLE) {
				mFaceLayout.setVisibility(View.GONE);
				btnContainer.setVisibility(View.VISIBLE);
				iv_emoticons_normal.setVisibility(View.VISIBLE);
				iv_emoticons_checked.setVisibility(View.INVISIBLE);
			} else {
				more.setVisibility(View.GONE);
			}
		}
	}

	private void hideKeyboard() {
		// Hides the keyboard only if something has focus, because a window token is needed.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Stops any playback the adapter holds, marks messages read and drops the connection listener;
	 * errors from a missing client or connection are ignored. While paused, connectStatus receives
	 * no updates.
	 */
	@Override
	protected void onPause() {
		if (messageAdapter != null) {
			messageAdapter.stopRecorder();
		}
		try {
			makeAsRead(true);
			getXClient().getXMPPConnection().removeConnectionListener(this);
		} catch (Exception e) {
		}
		super.onPause();

		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristChatActivity");
		} else {
			MobclickAgent.onPageEnd("ChatActivity");
		}
		MobclickAgent.onPause(this);
	}

	/**
	 * Re-registers for connection events. connectStatus keeps whatever value it had before the
	 * pause until the next event.
	 */
	@Override
	protected void onResume() {
		try {
			makeAsRead(true);
			getXClient().getXMPPConnection().addConnectionListener(this);
		} catch (Exception e) {
		}
		super.onResume();

		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristChatActivity");
		} else {
			MobclickAgent.onPageStart("ChatActivity");
		}
		MobclickAgent.onResume(this);
	}

	/**
	 * Clears the open-chat record and the table listener. If a re-login is still pending, it hands
	 * the client listener back to the application.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		PetApplication.getInstance().updateOpenChat("");
		MessageTable.getInstance().removeOnTableListener(this);
		if (isReLogin) {
			PetApplication.getXClient().setClientListener(PetApplication.getInstance());
		}
	}

	/**
	 * Returns true to consume the long press, so no item click follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		ShowDeleteDialog(position);
		return true;
	}

	/**
	 * Offers three choices: delete this message, delete the whole conversation, or cancel.
	 */
	private void ShowDeleteDialog(final int index) {

		BaseDialog Dialog = BaseDialog.getDialog(this, "提示", "确认要删除聊天记录?", "确认",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteMessage(index);
					}
				}, "删除全部", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteAllMessage();
					}
				}, "取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		Dialog.show();
	}

	private final String TAG = "ChatActivity";

	/**
	 * Connection events map to codes: connected but not authenticated 6, authenticated 0, closed
	 * 5, closed on error 1, reconnecting 2, reconnected 3, reconnection failed 4. Only 0 lets
	 * isSend and the send methods proceed, so even after reconnection sending waits for
	 * authentication.
	 */
	@Override
	public void connected(XMPPConnection connection) {
		connectStatus = 6;

	}

	@Override
	public void authenticated(XMPPConnection connection) {
		connectStatus = 0;
		// Hides the banner through the handler, so the view change runs on the main thread.
		mHandler.sendEmptyMessage(NEWS_STATUS);

	}

	@Override
	public void connectionClosed() {
		connectStatus = 5;

	}

	@Override
	public void connectionClosedOnError(Exception e) {
		connectStatus = 1;

	}

	@Override
	public void reconnectingIn(int seconds) {
		connectStatus = 2;

	}

	@Override
	public void reconnectionSuccessful() {
		connectStatus = 3;

	}

	@Override
	public void reconnectionFailed(Exception e) {
		connectStatus = 4;

	}

	// 0 表示已登录可发送，其他值为连接状态码
	int connectStatus = 0;

	/**
	 * On down, it needs external storage and starts recording under a timestamp name only if
	 * isSend allows, but returns true either way so move and up still arrive. Moving above the
	 * view (y < 0) switches the hint to release-to-cancel. On up above the view, the recording is
	 * stopped and not sent. Otherwise it is sent when both its length and file size are positive.
	 */
	class PressToSpeakListen implements OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				if (!FileUtils.isExitsSdcard()) {
					showToast("发送语音需要sdcard支持！");
					return false;
				}

				if (isSend()) {
					ad.start();
					v.setPressed(true);
					recordingContainer.setVisibility(View.VISIBLE);
					recordingHint.setText(getString(R.string.move_up_to_cancel));
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
					mRecorderManager.startRecording(ChatActivity.this,
							String.valueOf(System.currentTimeMillis()));
				}

				return true;

			case MotionEvent.ACTION_MOVE:
				if (event.getY() < 0) {
					recordingHint
							.setText(getString(R.string.release_to_cancel));
					recordingHint
							.setBackgroundResource(R.drawable.recording_text_hint_bg);
				} else {
					recordingHint.setText(getString(R.string.move_up_to_cancel));
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
				}
				return true;

			case MotionEvent.ACTION_UP:

				v.setPressed(false);
				ad.stop();

				recordingContainer.setVisibility(View.INVISIBLE);

				if (event.getY() < 0) {
					// discard the recorded audio.
					try {
						mRecorderManager.stopRecording();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						mRecorderManager.stopRecording();

						if (isSend()) {
							File audioFile = mRecorderManager.sampleFile();
							final int length = mRecorderManager.sampleLength();
							if (length > 0) {

								// A positive length with an empty file is treated as blocked
								// microphone access.
								if (audioFile.length() > 0) {
									sendAudioMessage(audioFile.toString(),
											String.valueOf(length));
								} else {

									showToast("发送失败，已被禁止录音，请开放权限");
								}

							} else {
								showToast("录音时间太短");
							}
						}
					} catch (Exception e) {
						showToast("连接发生错误,重新连接中,请稍后重试");

						// Starts at most one re-login at a time; isReLogin is cleared by the login
						// result callbacks.
						if (!isReLogin) {
							isReLogin = true;
							ReLogin();
						}
					}
				}
				return true;
			default:
				return false;
			}
		}
	};

	/**
	 * True while a re-login started from this screen is pending; it decides whether onDestroy must
	 * restore the application's client listener.
	 */
	boolean isReLogin = false;

	@Override
	public void onDisconnect() {

	}

	@Override
	public void onConnection() {

	}

	@Override
	public void onConnected() {

	}

	/**
	 * Runs whatever the value of succ: it rebuilds the chat, clears the pending flag and gives the
	 * client listener back to the application.
	 */
	@Override
	public void onAuthorized(boolean succ) {
		reSendMessage();
		isReLogin = false;
		PetApplication.getXClient().setClientListener(PetApplication.getInstance());

	}

	/**
	 * Clears the pending flag and restores the application listener so later login events go
	 * there, without rebuilding the chat.
	 */
	@Override
	public void onAuthorizFail(Exception ex) {

		isReLogin = false;
		PetApplication.getXClient().setClientListener(PetApplication.getInstance());

	}
}
