/*
 * Splash screen that decides where the app goes at startup. onCreate turns on push and, when the
 * network is up, uploads device statistics. It then either logs in again through the shared
 * XClient, as the stored user or anonymously, or requests a network location and posts message 1
 * after three seconds. Login results come back through the ClientListener callbacks and category
 * results through the JsonResultListener callbacks. Each callback posts a code to mHandler, which
 * then fetches categories or opens the home, login, guide or tourist screen.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.sharesdk.analysis.util.DeviceHelper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.pet.client.ClientCache;
import com.pet.client.PetApplication;
import com.pet.client.PetSettings;
import com.pet.client.net.HttpConfig;
import com.pet.client.net.HttpPostAsClient;
import com.pet.client.net.JSONAsClient;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.JsonResultListener;
import com.pet.client.net.Md5;
import com.pet.client.net.State;
import com.pet.client.net.bean.DeviceInfo;
import com.pet.client.net.bean.MomentsCategories;
import com.pet.client.net.protocol.MomentsCategoriesProtocol;
import com.pet.client.util.FileUtils;
import com.pet.client.util.LocationHelper;
import com.pet.client.util.NetworkHelper;
import com.pet.client.util.SPHelper;
import com.pet.client.util.ToastHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.x.clinet.R;
import com.quarafen.core.XClient;
import com.quarafen.core.account.Account;
import com.quarafen.core.listener.ClientListener;

import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.SmackException;

@SuppressLint("HandlerLeak")
public class WelcomeActivity extends BaseActivity implements BDLocationListener, ClientListener,JsonResultListener{
	
	private static final String TAG = "WelcomeActivity";
	
	/**
	 * Message codes handled by mHandler; the literal 1 posted with a 3000 ms delay must stay
	 * distinct from these values.
	 */
	private final int STATUS_LOGIN_SUCC = 0x02;
	
	private final int STATUS_LOGIN_FAIL = 0x03;
	
	private final int STATUS_LOGIN_ACOUNT_ERROR = 0x04;
	
	private final int STATUS_XMPP_SERVICE_ERROR = 0x05;
	
	private final int RESULT_CATEGORIES_SUCC = 0x06;
	
	private final int RESULT_CATEGORIES_FAIL = 0x07;
	
	private String test = "qwe";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setCleckLoginStatus(false);
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.root_welcome, null);
		setContentView(view);
		
		PetApplication.getInstance().shutdownImageLoader();
		//获得推送服务开启实例
		PushAgent mPushAgent = PushAgent.getInstance(this);
		//开启推送服务
		mPushAgent.enable();

		
        if (NetworkHelper.isNetworkAvailable(this) ) {
        	httpUploadDeviceInfo();
        	/**
        	 * 是否打印友盟错误日志
        	 */
        	MobclickAgent.setDebugMode(false);
        	MobclickAgent.openActivityDurationTrack(false);
        	MobclickAgent.updateOnlineConfig(this);
        	// login_status is set true by doLogin and cleared when the network is down or the
        	// stored account is unusable; true means an automatic login is attempted and no
        	// delayed message 1 is posted, so leaving this screen depends on the login callbacks.
        	boolean status = SPHelper.readBoolean(this, "login_status", false);
    		if(status){
    			FileUtils.cleanInternalCache(this);
    			// A missing login_tourist flag defaults to true here, so an unknown session type
    			// logs in as Anonymous.
    			if (SPHelper.readBoolean(this, "login_tourist", true)) {
    				doLogin("Anonymous", "Anonymous");
    			} else {
    				HashMap<String, String> hashMap = SPHelper.getAccountPwd(this);
    				String account = SPHelper.readString(this, "Account");
    					// An account string containing "error" is treated as unusable; clearing
    					// login_status makes goActivity, run by the delayed message, route to the
    					// guide or tourist screen.
    					if (!account.contains("error")) {
							doLogin(account, hashMap.get("pwd"));
						} else {
							SPHelper.saveBoolean(this, "login_status", false);
							/**
							 * 获取地位信息并缓存
							 */
							LocationHelper.requestLocationAsNet(this, this);
			        		mHandler.sendEmptyMessageDelayed(1, 3000);
						}
    			}
    		}else {
    			/**
    			 * 获取地位信息并缓存
    			 */
    			LocationHelper.requestLocationAsNet(this, this);
        		// goActivity runs after 3 seconds and does nothing while login_status is true.
        		mHandler.sendEmptyMessageDelayed(1, 3000);
			}
		} else {
			ToastHelper.showTextToast(this, "手机还没有联网哦!");
			// Clearing the flag guarantees goActivity leaves this screen once the delay expires,
			// even for a user who was logged in before.
			SPHelper.saveBoolean(this, "login_status", false);
			mHandler.sendEmptyMessageDelayed(1, 3000);
		}
	}
	
	
	/**
	 * 上行设备信息
	 */
	private void httpUploadDeviceInfo() {
		// Unlike onCreate, a missing login_tourist flag defaults to false here, so the stored
		// account name is reported unless the user is known to be a tourist.
		int status = SPHelper.readInt(getApplicationContext(), "LOGIN_TYPE", 0);
		String acc = SPHelper.readString(this, "Account");
		if(SPHelper.readBoolean(getApplicationContext(), "login_tourist", false))
			acc = "Anonymous";
		DeviceInfo deviceInfo = new DeviceInfo(DeviceHelper.getInstance(getApplicationContext()), status, acc);
		String jsonContent = HttpConfig.buildDeviceInfo(deviceInfo);
		HttpPostAsClient httpPostAsClient = new HttpPostAsClient(50, "http://bbs.pet.example:8081/petlove_bbs/statistics.do?", jsonContent.getBytes(), this);
		PetApplication.getInstance().runInBackground(httpPostAsClient);
	}
	
	
	@SuppressWarnings("unused")
	private void SystemOutDeviceInfo() {
		DeviceHelper deviceHelper = DeviceHelper.getInstance(getApplicationContext());
		System.out.println("ActivityName:"+deviceHelper.getActivityName());
		System.out.println("AppKey:"+deviceHelper.getAppKey());
		System.out.println("Carrier:"+deviceHelper.getCarrier());
		System.out.println("Channel:"+deviceHelper.getChannel());
		System.out.println("CpuName:"+deviceHelper.getCpuName());
		System.out.println("CurVersion:"+deviceHelper.getCurVersion());
		System.out.println("DeviceID:"+deviceHelper.getDeviceID());
		System.out.println("DeviceKey:"+deviceHelper.getDeviceKey());
		System.out.println("Factory:"+deviceHelper.getFactory());
		System.out.println("Language:"+deviceHelper.getLanguage());
		System.out.println("Latitude:"+deviceHelper.getLatitude());
		System.out.println("Longitude:"+deviceHelper.getLongitude());
		System.out.println("MacAddress:"+deviceHelper.getMacAddress());
		System.out.println("ManuID:"+deviceHelper.getManuID());
		System.out.println("ManuTime:"+deviceHelper.getManuTime());
		System.out.println("Model:"+deviceHelper.getModel());
		System.out.println("NetworkType:"+deviceHelper.getNetworkType());
		System.out.println("PackageName:"+deviceHelper.getPackageName());
		System.out.println("ScreenSize:"+deviceHelper.getScreenSize());
		System.out.println("SysVersion:"+deviceHelper.getSysVersion());
		System.out.println("Time:"+deviceHelper.getTime());
		System.out.println("TimeZone:"+deviceHelper.getTimeZone());
		System.out.println("VersionCode:"+deviceHelper.getVersionCode());
		System.out.println("VersionName:"+deviceHelper.getVersionName());
	}
	

	/**
	 * Configures the shared XClient account (port 5222, resource PetClient) and the client cache,
	 * then starts an asynchronous login whose outcome arrives in onAuthorized or onAuthorizFail.
	 * The name "Anonymous" selects the anonymous login and marks the app as tourist. Both stored
	 * flags are written before the outcome is known.
	 */
	private void doLogin(String userName, String password) {
		XClient client = PetApplication.getXClient();
		ClientCache cache = PetApplication.getInstance()
				.getClientCache();
		Account mAccount = new Account();
		mAccount.setHost("www.pet.example");
		mAccount.setUsername(userName);
		mAccount.setPassword(password);
		mAccount.setPort(5222);
		mAccount.setResource("PetClient");
		client.setCache(cache);
		client.setAccount(mAccount);
		cache.setAccount(userName);
		if (userName.equals("Anonymous")) {
			PetApplication.getInstance().setTourist(true);
			SPHelper.saveBoolean(this, "login_status", true);
			SPHelper.saveBoolean(this, "login_tourist", true);
			client.prepareAsynloginAnonymously();
		} else {
			PetApplication.getInstance().setTourist(false);
			SPHelper.saveBoolean(this, "login_status", true);
			SPHelper.saveBoolean(this, "login_tourist", false);
			client.prepareAsynlogin();
		}
	}
	
	
	/**
	 * Reads the username and password back from the account set in doLogin and puts the MD5 of the
	 * password in the request URL; the response is delivered to onResultSucc or onResultFail.
	 */
	private void getMomentsCategoriesInfo(){
		Account account = PetApplication.getXClient().getAccount();
		MomentsCategoriesProtocol categoriesProtocol = new MomentsCategoriesProtocol(10);
		String _url = HttpConfig.budildMomentsCategoriesGetUrl(account.getUsername(), Md5.encode(account.getPassword()));
		categoriesProtocol.setUrl(_url);
		JSONAsClient client = new JSONAsClient(categoriesProtocol,this);
		client.setRquestMethod((byte)1);
		client.setResultListener(this);
		PetApplication.getInstance().runInBackground(client);
	}

	/**
	 * 已授权
	 */
	private void showAuthorizedOk(){
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * 未授权
	 */
	private void showAuthorizedNoOk(){
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Dispatch on the main thread: 1 runs goActivity, login success starts the categories fetch,
	 * and the three login error codes open LoginActivity. Categories success stores the list and
	 * falls through, so both category outcomes open HomeActivity.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				goActivity();
				break;
			case STATUS_LOGIN_SUCC:
				getMomentsCategoriesInfo();
				break;
			case STATUS_LOGIN_FAIL:
				showAuthorizedNoOk();
				break;
			case STATUS_LOGIN_ACOUNT_ERROR:
				showAuthorizedNoOk();
				break;
			case STATUS_XMPP_SERVICE_ERROR:
				showAuthorizedNoOk();
				break;
			case RESULT_CATEGORIES_SUCC:
				@SuppressWarnings("unchecked")
				List<MomentsCategories> categories = (List<MomentsCategories>) msg.obj;
				PetApplication.getInstance().setForumData(categories);
				// falls through: the home screen opens in both cases
			case RESULT_CATEGORIES_FAIL:
				showAuthorizedOk();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Acts only when no login is stored. A first launch goes to GuideActivity and any later launch
	 * goes to TouristActivity. Location updates are stopped before leaving, because this activity
	 * is the registered listener.
	 */
	private void goActivity(){
		boolean isLogin = SPHelper.readBoolean(this, "login_status", false);
		if(!isLogin){
			Intent mIm = null;
			boolean isFristIn = SPHelper.isFristIn(this);
			if (isFristIn) {
				mIm = new Intent(this, GuideActivity.class);
			}else{
				mIm = new Intent(this, TouristActivity.class);
			}
			if (mIm != null) {
				LocationHelper.unRegisterListener(this);
				LocationHelper.stopRequestLocation();
				startActivity(mIm);
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Dropping pending messages keeps the delayed message 1 or a late login or category result
		// from starting another screen after this one is gone.
		mHandler.removeCallbacksAndMessages(null);
		LocationHelper.unRegisterListener(this);
		LocationHelper.stopRequestLocation();
		super.onDestroy();
	}

	
	@Override
	public void onReceiveLocation(BDLocation location) {
		// A coordinate equal to Double.MIN_VALUE is treated as no fix, and the listener stays
		// registered for the next report. A valid fix caches position and city in the application
		// and stops further updates.
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		if (lat == Double.MIN_VALUE || lon == Double.MIN_VALUE) {
			return;
		}
		String city = location.getCity();
		PetApplication.getInstance().setLocation(lat, lon, city);
		LocationHelper.unRegisterListener(this);
		LocationHelper.stopRequestLocation();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Page tracking and manager registration are paired with the matching calls in onPause.
		MobclickAgent.onPageStart("WelcomeActivity");
		PetApplication.getInstance().addManager(this);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("WelcomeActivity");
		PetApplication.getInstance().removeManager(this);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDisconnect() {
		
	}

	@Override
	public void onConnection() {
		
	}

	@Override
	public void onConnected() {
		
	}

	@Override
	public void onAuthorized(boolean succ) {
		XClient client = PetApplication.getXClient();
		String _user = client.getAccount().getUsername();
		PetSettings userSettings = new PetSettings(PetApplication.getInstance(), _user);
		if (succ) {
			mHandler.sendEmptyMessage(STATUS_LOGIN_SUCC);
			PetApplication.getInstance().updatemUserPetSettings(userSettings);
		} else {
			mHandler.sendEmptyMessage(STATUS_LOGIN_FAIL);
		}
	}

	@Override
	public void onAuthorizFail(Exception error) {
		if (SmackException.NoResponseException.class.isInstance(error)) {
			mHandler.sendEmptyMessage(STATUS_XMPP_SERVICE_ERROR);
		} else if (SmackException.SecurityRequiredException.class.isInstance(error)) {
			mHandler.sendEmptyMessage(STATUS_LOGIN_ACOUNT_ERROR);
		} else if (SmackException.ConnectionException.class.isInstance(error)) {
			mHandler.sendEmptyMessage(STATUS_XMPP_SERVICE_ERROR);
		}else if (SmackException.NotConnectedException.class.isInstance(error)) {
			mHandler.sendEmptyMessage(STATUS_XMPP_SERVICE_ERROR);
		}else {
			mHandler.sendEmptyMessage(STATUS_LOGIN_ACOUNT_ERROR);
		}
	}
	
	
	@Override
	public void onResultSucc(State state, JSONPacket jsonPacket) {
		// Only a SUCC result carrying a MomentsCategoriesProtocol posts a message. A null list
		// posts the failure code, which still opens the home screen. Other states or packet types
		// post nothing.
		if (state == State.SUCC && jsonPacket != null&&MomentsCategoriesProtocol.class.isInstance(jsonPacket)) {
			MomentsCategoriesProtocol categoriesProtocol = (MomentsCategoriesProtocol)jsonPacket;
			List<MomentsCategories> momentsCategories = categoriesProtocol.getMomentsCategories();
			if (momentsCategories != null) {
				Message msg = mHandler.obtainMessage();
				msg.obj = momentsCategories;
				msg.what = RESULT_CATEGORIES_SUCC;
				mHandler.sendMessage(msg);
			}else {
				Message msg = mHandler.obtainMessage();
				msg.what = RESULT_CATEGORIES_FAIL;
				mHandler.sendMessage(msg);
			}
		}
	}



	@Override
	public void onResultFail(State state, Exception ex) {
		Message msg = mHandler.obtainMessage();
		msg.what = RESULT_CATEGORIES_FAIL;
		mHandler.sendMessage(msg);
	}
}
