/*
 * Serves as the process-wide hub for the chat client: onCreate publishes the static instance and
 * sets up the account cache, the image loader, a five-thread background pool, the database table
 * singletons and the push handlers. It also registers itself as the XClient listener and starts
 * ClientService off the main thread. Connection callbacks from XClient are fanned out to every
 * registered manager implementing ClientListener, and onAuthorized then wires PhotoManager and
 * ChatFileManager to the logged-in account and starts a repeating ping alarm that onDisconnect
 * cancels. getInstance, handler, saveBundle and registeredManagers stay null until onCreate runs.
 */
package com.pet.client;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.pet.client.chatfile.ChatFileManager;
import com.pet.client.data.AvatorTable;
import com.pet.client.data.DataBaseManager;
import com.pet.client.data.GroupMessageTable;
import com.pet.client.data.MessageTable;
import com.pet.client.data.MomentReplyTable;
import com.pet.client.data.NoticeTable;
import com.pet.client.data.RosterTable;
import com.pet.client.data.SessionTable;
import com.pet.client.net.bean.MomentsCategories;
import com.pet.client.net.bean.MomentsCategoriesList;
import com.pet.client.net.bean.PetInfo;
import com.pet.client.photo.PhotoManager;
import com.pet.client.service.ClientService;
import com.pet.client.umeng.UmengFeedbackAgentManager;
import com.pet.client.util.CrashHandler;
import com.pet.client.util.L;
import com.pet.client.util.PhotoUtils;
import com.pet.client.util.SPHelper;
import com.pet.client.util.StringHelper;
import com.pet.xmpp.vcard.VCardCoreImpl;
import com.umeng.fb.push.FBMessage;
import com.umeng.fb.push.FeedbackPush;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.x.clinet.R;
import com.quarafen.core.XClient;
import com.quarafen.core.account.Account;
import com.quarafen.core.cache.Cache;
import com.quarafen.core.listener.BaseManagerInterface;
import com.quarafen.core.listener.ClientListener;
import com.quarafen.core.time.TimeManager;
import com.quarafen.core.util.StringUtils2;
import com.quarafen.core.vcard.VCardHttpManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public final class PetApplication extends Application implements ClientListener {

	private String TAG = "PetApplication";
	/**
	 * Assigned at the very start of onCreate; getInstance returns null before that.
	 */
	private static PetApplication instance = null;
	private PetSettings mUserPetSettings;
	private Handler handler;
	private DisplayImageOptions options;
	/**
	 * Objects registered through addManager, created in onCreate; getManagers filters them by
	 * interface for event dispatch.
	 */
	private ArrayList<Object> registeredManagers;
	/**
	 * Five-thread pool used by runInBackground and given to the image loader; null after
	 * shutdownThreadPool until runInBackground rebuilds it.
	 */
	private ExecutorService backgroundExecutor;
	private ImageLoader mImageLoader;
	PetActivityManager mPetActivityManager;
	private PhotoManager mPhotoManager;
	/**
	 * Holds int values for saveBundle and readBundle in memory only; it is created in onCreate, so
	 * both throw NullPointerException if called earlier.
	 */
	private Bundle saveBundle;

	/**
	 * Location stays 0, 0 with an empty city until setLocation is called.
	 */
	private double latitude = 0;
	private double longtitude = 0;
	private String city = "";
	private String ip = "";
	private boolean isTourist = true;
	private List<PetInfo> petInfos = new ArrayList<PetInfo>();
	private List<HashMap<String, String>> forumlist = new ArrayList<HashMap<String, String>>();
	/**
	 * Shared singleton: onCreate sets its four server endpoints and onAuthorized sets its
	 * credentials, user and chat manager.
	 */
	private ChatFileManager mChatFileManager = ChatFileManager.getInstance();;
	/**
	 * Name part of the peer whose chat is currently open, as stored by updateOpenChat.
	 */
	private String openChat;
	/**
	 * Set to true by the background task only after startService returns, so it can still read
	 * false shortly after onCreate.
	 */
	private boolean mClientServiceStart = false;

	public final void setLocation(double latitude, double longtitude, String city) {
		this.latitude = latitude;
		this.longtitude = longtitude;
		this.city = city;
	}

	public final double getLatitude() {
		return latitude;
	}

	public final double getLongtitude() {
		return longtitude;
	}

	public final String getCity() {
		return city;
	}

	// 用户id
	public String getUserId_2() {

		return SPHelper.readString(PetApplication.getInstance(), "user_id");
	}

	// 用户id
	public void setUserId(String user_id) {

		SPHelper.saveString(PetApplication.getInstance(), "user_id", user_id);
	}

	// 用户头像路径
	public String getHttpUserHeadPath() {

		return SPHelper.readString(PetApplication.getInstance(),
				"http_user_head_path");
	}

	public void setHttpUserHeadPath(String headPath) {

		SPHelper.saveString(PetApplication.getInstance(), "http_user_head_path",
				headPath);
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public List<PetInfo> getPetInfos() {
		return petInfos;
	}

	public void setPetInfos(List<PetInfo> petInfos) {
		this.petInfos = petInfos;
	}

	public List<HashMap<String, String>> getForumlist() {
		return forumlist;
	}

	/**
	 * Decodes a fresh Bitmap from resources on every call; nothing is cached.
	 */
	public Bitmap getCacheDefauleBitmap() {

		return BitmapFactory.decodeResource(getResources(), R.drawable.morentoux);
	}

	public void setForumData(List<MomentsCategories> _list) {

		// Flattens every category's forums into one list of id and name maps in category order;
		// two categories with 2 and 3 forums give 5 maps.
		List<HashMap<String, String>> mForumlist = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < _list.size(); i++) {

			List<MomentsCategoriesList> list = _list.get(i).getForumlist();

			for (int j = 0; j < list.size(); j++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", list.get(j).getId());
				map.put("name", list.get(j).getName());
				mForumlist.add(map);
			}
		}
		// The new list is swapped in whole, so a list taken earlier from getForumlist keeps the
		// old entries; a null argument throws before the swap.
		forumlist = mForumlist;
	}

	public boolean isTourist() {
		return isTourist;
	}

	public void setTourist(boolean isTourist) {
		this.isTourist = isTourist;
	}

	public final static PetApplication getInstance() {
		return instance;
	}

	public void saveBundle(String key, int index) {
		saveBundle.putInt(key, index);
	}

	/**
	 * Bundle.getInt returns 0 for a key that was never saved.
	 */
	public int readBundle(String key) {
		return saveBundle.getInt(key);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	public boolean isUiShow() {
		return mPetActivityManager.isShow();
	}

	public void shutdownThreadPool() {

		if (backgroundExecutor != null) {
			// shutdown lets queued tasks finish but rejects new ones, so the field is cleared and
			// runInBackground builds a new pool.
			backgroundExecutor.shutdown();
			backgroundExecutor = null;
		}
	}

	public void shutdownImageLoader() {

		if (mImageLoader != null) {
			// After this, getImageLoader re-runs initImageLoader, which also empties the disk
			// cache folder.
			mImageLoader.clearMemoryCache();
			mImageLoader = null;
		}
	}

	void rebuildThreadPool() {

		if (backgroundExecutor == null) {

			// Pool size is fixed at five, independent of the CPU count logged in onCreate.
			backgroundExecutor = Executors.newFixedThreadPool(5);
		}
	}

	public final ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			initImageLoader(getApplicationContext());
		}
		return mImageLoader;
	}

	public final DisplayImageOptions getOptions() {

		if (options == null) {
			// Built once with a 25-pixel corner radius and reused on later calls.
			options = getOptions(25);
		}
		return options;
	}
	
	public final DisplayImageOptions getOptionsFinds() {


		// Returns a new options object on each call; new Handler() binds to the calling thread's
		// Looper, so this must run on a thread that has one, such as the main thread.
		return new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.morentoux)
			.cacheInMemory(true).cacheOnDisk(true)
			.considerExifParams(false)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new RoundedBitmapDisplayer(25)).handler(new Handler())
			.resetViewBeforeLoading(false)// 设置图片在下载前是否重置，复位
			.build();
	}

	public final DisplayImageOptions getOptionsNoRounde() {
		// Same caching and failure image as the rounded options, but with no displayer, so corners
		// stay square, and the image is stretched to the exact view size.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.morentoux)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(false)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).handler(new Handler())
				.resetViewBeforeLoading(false).build();

		return options;
	}

	public final DisplayImageOptions getOptions(int rounde) {
		// rounde is the corner radius handed to RoundedBitmapDisplayer; IN_SAMPLE_POWER_OF_2
		// decodes at a downscale factor of 1, 2, 4 and so on, and RGB_565 uses two bytes per
		// pixel.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.morentoux)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(false)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)// 设置图片缩放方式
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
				.displayer(new RoundedBitmapDisplayer(rounde))
				.handler(new Handler())
				.resetViewBeforeLoading(false)// 设置图片在下载前是否重置，复位
				.build();

		return options;
	}

	public final PhotoManager getPhotoManager() {

		return this.mPhotoManager;
	}

	public final ChatFileManager getChatFileManager() {

		return mChatFileManager;
	}

	public void initImageLoader(Context context) {

		 File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(),
		 "imageloader/Cache");

		 // The cache folder is emptied on every init, so images cached on disk never survive a
		 // restart or a reinit.
		 PhotoUtils.DeleteFile(cacheDir);

		 ImageLoaderConfiguration config = new
		 ImageLoaderConfiguration.Builder(context)
		 .threadPriority(Thread.NORM_PRIORITY - 2)
		 .denyCacheImageMultipleSizesInMemory()
		 .diskCacheFileNameGenerator(new Md5FileNameGenerator())
		 .diskCacheSize(50 * 1024 * 1024) // 50 Mb
		 .diskCacheFileCount(100)
		 .tasksProcessingOrder(QueueProcessingType.LIFO)
		 .taskExecutor(backgroundExecutor)
		 .threadPriority(Thread.NORM_PRIORITY - 2)
		 .tasksProcessingOrder(QueueProcessingType.FIFO)
		 .denyCacheImageMultipleSizesInMemory()
		 .discCacheFileCount(20)
		 .diskCache(createDiskCache(cacheDir))// 自定义缓存路径
		 .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
		 .memoryCacheSize(2 * 1024 * 1024)// 设置可用RAM大小
		 .memoryCacheSizePercentage(13)// 设置RAM大小百分比
		 .writeDebugLogs()
		 .build();

		// ImageLoader is a process-wide singleton, so this configures the same instance that
		// mImageLoader then points to.
		ImageLoader.getInstance().init(config);

		mImageLoader = ImageLoader.getInstance();

	}

	private DiskCache createDiskCache(File cacheDir) {
		try {
			return new LruDiscCache(cacheDir, new Md5FileNameGenerator(), 50 * 1024 * 1024);
		} catch (IOException e) {
			// If the LRU disk cache cannot be opened, null is handed to the builder instead.
			return null;
		}
	}

	/**
	 * Rebuilds the account cache at the internal files folder, discarding any location
	 * loadmakeFiles chose, and registers the vCard core and vCard cache with XClient again.
	 */
	public void reCreate() {

		this.mClientCache = new ClientCache();
		this.mClientCache.initAppFile(getFilesDir());
		VCardHttpManager.setVCardCore(new VCardCoreImpl());
		XClient.setVCardCache(AvatorTable.getInstance());

	}

	@Override
	public void onCreate() {

		// Published before super.onCreate and all other setup, so code reached from here can
		// already call getInstance.
		PetApplication.instance = this;
		saveBundle = new Bundle();
		XClient.DEBUG = false;
		super.onCreate();
		FeedbackPush.getInstance(this).init(false);
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());

		this.mClientCache = new ClientCache();
		this.mClientCache.initAppFile(getFilesDir());
		initImageLoader(getApplicationContext());
		mPetActivityManager = PetActivityManager.getInstance();
		handler = new Handler();
		registeredManagers = new ArrayList<Object>();
		// CPU 核心数
		int cpuCount = Runtime.getRuntime().availableProcessors();

		// cpuCount is only logged below; it does not size the pool.
		if (cpuCount < 0) {
			cpuCount = 1;
		}
		getXClient().d(TAG, "cpuCount-->" + cpuCount);
		rebuildThreadPool();

		// Registers this object as XClient's listener, which is how onAuthorized, onConnected and
		// the other callbacks reach it.
		XClient.getInstance().setLogger(new L());
		XClient.getInstance().setContext(this);
		XClient.getInstance().setSendOnlinePresence(true);
		XClient.getInstance().setClientListener(this);
		VCardHttpManager.setVCardCore(new VCardCoreImpl());

		// 数据库
		SessionTable.getInstance();
		MessageTable.getInstance();
		AvatorTable.getInstance();
		NoticeTable.getInstance();
		RosterTable.getInstance();
		MomentReplyTable.getInstance();
		GroupMessageTable.getInstance();

		// Every table singleton above is touched first, so they all exist before DataBaseManager
		// loads.
		DataBaseManager.getInstance().onLoad();
		// The vCard cache is registered only after the database has loaded.
		XClient.setVCardCache(AvatorTable.getInstance());

		
		if(!mClientServiceStart){
			// The service is started on a pool thread, not the main thread.
			runInBackground(new Runnable() {
				@Override
				public void run() {

					startClientService();
					mClientServiceStart = true;
				}
			});

		}

		// Sets the endpoints ChatFileManager uses for upload, lookup, download base and removal.
		mChatFileManager.setUrl("http://files.example:8080/xupload/addfile.json");
		mChatFileManager.setGetFileUrl("http://files.example:8080/xupload/getfile.json");
		mChatFileManager.setDownFileUrl("http://files.example:81/petsource/temp_view/");
		mChatFileManager.setDeleteFileUrl("http://files.example:8080/xupload/remove.json");

		UmengMessageHandler mMessageHandler = new UmengMessageHandler() {
			@Override
			public void dealWithCustomMessage(final Context context, final UMessage msg) {
				// Only custom messages that the feedback push accepts trigger a notify with 1;
				// others are ignored here.
				if (FeedbackPush.getInstance(context).dealFBMessage(new FBMessage(msg.custom))) {
					UmengFeedbackAgentManager.getInstance().notifyReplyChangeListener(1);
				}

			}
		};
		PushAgent.getInstance(this).setMessageHandler(mMessageHandler);


		// Tapping a notification with a custom action notifies the same listeners with 0.
		UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
			@Override
			public void dealWithCustomAction(Context context, UMessage msg) {
				UmengFeedbackAgentManager.getInstance().notifyReplyChangeListener(0);
			}
		};

		PushAgent.getInstance(this).setNotificationClickHandler(notificationClickHandler);
	}

	final void setSaveCacheAlarmImpl(int i) {

		// Cancelling first keeps a single alarm: the PendingIntent below matches the cancelled one
		// because the action, target and request code 0 are the same.
		setCancelSaveCacheAlarm();
		AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intentToFire = new Intent("com.pet.client.service.PING_SERVICE");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				intentToFire, 0);
		// The first fire comes i ms after TimeManager's current time, then every i ms;
		// onAuthorized passes 30000, so pings go out every 30 seconds as a wakeup RTC alarm.
		alarms.setRepeating(AlarmManager.RTC_WAKEUP,
				TimeManager.getInstance().getTime() + i, i, pendingIntent);
	}

	final void setCancelSaveCacheAlarm() {

		AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intentToFire = new Intent("com.pet.client.service.PING_SERVICE");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				intentToFire, 0);
		alarms.cancel(pendingIntent);
	}

	public final void updatemUserPetSettings(PetSettings mUserPetSettings) {
		this.mUserPetSettings = mUserPetSettings;
	}

	public final PetSettings getUserPetSettings() {
		return mUserPetSettings;
	}


	public void updateOpenChat(String open) {
		this.openChat = StringUtils2.parseName(open);
	}

	public boolean isOpenChat(String from) {
		boolean open = false;
		// Returns true only when the stored and incoming addresses both yield non-empty names that
		// are equal; a null from or an unset openChat gives false.
		if (from != null && StringHelper.isText(openChat)) {
			String JID = StringUtils2.parseName(from);
			if (StringHelper.isText(JID) && openChat.equals(JID)) {
				open = true;
			}
		}
		return open;

	}

	private void startClientService() {
		Intent mIm = new Intent(this, ClientService.class);
		startService(mIm);
	}

	public void addManager(Object manager) {
		// Duplicates are kept, so a manager added twice is returned twice by getManagers and gets
		// every callback twice; removeManager drops one occurrence per call.
		registeredManagers.add(manager);
	}

	public void removeManager(Object manager) {
		registeredManagers.remove(manager);
	}


	public void onError(String error) {
	}

	/**
	 * Return registered managers which are sub-interface of the manager
	 * interface
	 */
	@SuppressWarnings("unchecked")
	public <T extends BaseManagerInterface> Collection<T> getManagers(final Class<T> managerInterface) {

		// Collects the matches into a fresh list and wraps it read-only, so callers get a snapshot
		// that later addManager or removeManager calls do not change.
		Collection<T> subList = new ArrayList<T>();
		for (Object manager : registeredManagers) {
			if (managerInterface.isInstance(manager)) {
				((Collection<BaseManagerInterface>) subList).add((T) manager);
			}
		}
		return Collections.unmodifiableCollection(subList);
	}

	public void runInBackground(Runnable runnable) {
		// If the pool was shut down it is rebuilt, so a task is never dropped for lack of an
		// executor.
		if (backgroundExecutor != null) {
			backgroundExecutor.execute(runnable);
		} else {
			rebuildThreadPool();
			backgroundExecutor.execute(runnable);
		}
	}

	public void runOnUiThread(Runnable runnable) {
		// handler was created in onCreate on the main thread, so posted runnables run there; calls
		// made before onCreate throw NullPointerException.
		handler.post(runnable);
	}

	public void runOnUiThreadDelay(Runnable runnable, long delayMillis) {
		handler.postDelayed(runnable, delayMillis);
	}

	@Override
	public void onAuthorized(boolean resumed) {

		getXClient().d(TAG, "-->onAuthorized");
		// Managers are notified first, before XClient is reconfigured and the photo and file
		// managers are wired.
		Collection<ClientListener> subList = new ArrayList<ClientListener>(
                getManagers(ClientListener.class));
		getXClient().d(TAG, "-->onAuthorized-inface:" + subList.size() );
		for (ClientListener xChatListener : subList) {
			xChatListener.onAuthorized(resumed);
		}
		
		XClient.getInstance().setLogger(new L());
		XClient.getInstance().setContext(this);
		XClient.getInstance().setSendOnlinePresence(true);
		XClient.getInstance().setClientListener(this);

		// With no cache, PhotoManager stays cleared and gets no photo or gif folder.
		Cache _cache = getXClient().getCache();
		
		mPhotoManager = PhotoManager.getInstance();
		mPhotoManager.clearAll();
		if (_cache != null) {
			mPhotoManager.setPhotoFile(_cache.getPhotos());
			mPhotoManager.setGifFile(_cache.getUserTmp());
		}
		
		// getAccount must return an account here; a null result throws on the next line.
		Account _account = getXClient().getAccount();
		mChatFileManager.setUserName(_account.getUsername());
		mChatFileManager.setPassWord(_account.getPassword());
		mChatFileManager.setUser(getXClient().getJID());
		mChatFileManager.setSingleChatManager(getXClient().getChatManager());
		mPhotoManager.set_account(_account);
		// Photo loading starts asynchronously once PhotoManager has the account and folders.
		mPhotoManager.loadPhotoAysn();

		getXClient().d(TAG, "onAuthorized");
		setSaveCacheAlarmImpl(30000);
	}
	@Override
	public void onAuthorizFail(Exception _error) {
		getXClient().d(TAG, "-->onAuthorizFail");

		Collection<ClientListener> subList = new ArrayList<ClientListener>(
				getManagers(ClientListener.class));
		for (ClientListener xChatListener : subList) {
			xChatListener.onAuthorizFail(_error);
		}

	}

	@Override
	public void onDisconnect() {
		getXClient().d(TAG, "-->onDisconnect");
		
		
		Collection<ClientListener> subList = new ArrayList<ClientListener>(
				getManagers(ClientListener.class));
		for (ClientListener xChatListener : subList) {
			xChatListener.onDisconnect();
		}
		// Stops the ping alarm started in onAuthorized.
		setCancelSaveCacheAlarm();

		Cache _cache = getXClient().getCache();
		if (_cache != null) {
			// File.delete removes a folder only if it is empty, so a photos folder that still
			// holds files stays in place.
			_cache.getPhotos().delete();
		}

		
	}

	@Override
	public void onConnected() {
		getXClient().d(TAG, "-->onConnected");
		
		Collection<ClientListener> subList = new ArrayList<ClientListener>(getManagers(ClientListener.class));
		for (ClientListener xChatListener : subList) {
			xChatListener.onConnected();
		}
	}

	@Override
	public void onConnection() {
		getXClient().d(TAG, "-->onConnection");
		
		Collection<ClientListener> subList = new ArrayList<ClientListener>(getManagers(ClientListener.class));
		for (ClientListener xChatListener : subList) {
			xChatListener.onConnection();
		}

	}

	public static XClient getXClient() {
		return XClient.getInstance();
	}

	private ClientCache mClientCache;

	public ClientCache getClientCache() {

		return mClientCache;
	}

	public boolean isClientServiceStart() {

		return mClientServiceStart;
	}

}
