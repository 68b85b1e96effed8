/*
 * Runs the app's entry screen and its login flow. A returning logged-in user is sent straight to
 * HomeActivity or logged in again. Otherwise a grid of 18 bundled images and two buttons appear:
 * the user button opens LoginActivity, and the tourist button or any grid cell starts an anonymous
 * XMPP login through doTouristLogin. Authorization callbacks and HTTP results become messages on
 * mHandler, where a successful login triggers a moments-categories request and either outcome ends
 * in showAuthorizedOk, which saves the login flag and opens HomeActivity, while login errors show
 * a dialog.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.pet.client.ClientCache;
import com.pet.client.PetApplication;
import com.pet.client.PetSettings;
import com.pet.client.net.HttpConfig;
import com.pet.client.net.JSONAsClient;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.JsonResultListener;
import com.pet.client.net.Md5;
import com.pet.client.net.State;
import com.pet.client.net.bean.MomentsCategories;
import com.pet.client.net.bean.TouristEntity;
import com.pet.client.net.protocol.MomentsCategoriesProtocol;
import com.pet.client.ui.adapter.TouristGridAdapter;
import com.pet.client.util.FileUtils;
import com.pet.client.util.NetworkHelper;
import com.pet.client.util.PhotoUtils;
import com.pet.client.util.ProgressDialogHelper;
import com.pet.client.util.SPHelper;
import com.pet.client.util.ToastHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.x.clinet.R;
import com.quarafen.core.XClient;
import com.quarafen.core.account.Account;
import com.quarafen.core.listener.ClientListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.SmackException;

/**
 * 游客逛逛功能
 */
@SuppressLint("HandlerLeak")
public class TouristActivity extends BaseActivity implements View.OnClickListener, ClientListener, AdapterView.OnItemClickListener, JsonResultListener {

	private GridView tourist_gv;
	private List<TouristEntity> list = new ArrayList<TouristEntity>();
	private TouristGridAdapter adapter;

	ProgressDialogHelper dialogHelper;
	/**
	 * Handler message codes; -1 is an extra internal code that starts the categories fetch.
	 */
	private final int STATUS_LOGIN_SUCC = 1;
	private final int STATUS_LOGIN_FAIL = 2;
	private final int STATUS_LOGIN_ACOUNT_ERROR = 3;
	private final int STATUS_XMPP_SERVICE_ERROR = 4;
	private final int RESULT_CATEGORIES_SUCC = 6;
	private final int RESULT_CATEGORIES_FAIL = 7;
	private static final int SUCC = 5;

	/**
	 * Bound to the looper of the thread that constructs the activity, so callbacks post their
	 * results here and the dialogs, views and activity starts run on that thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				getMomentsCategoriesInfo();
				break;
			case STATUS_LOGIN_SUCC:
				// Login success waits 1000 ms before the categories fetch, and that fetch's
				// result, success or failure, then ends in showAuthorizedOk.
				mHandler.sendEmptyMessageDelayed(-1, 1000);
				break;
			case STATUS_LOGIN_FAIL:
				showAuthorizedNoOk();
				break;
			case STATUS_LOGIN_ACOUNT_ERROR:
				showAuthorizedAccountError();
				break;
			case STATUS_XMPP_SERVICE_ERROR:
				showAuthorizedXmppServiceError();
				break;
			case SUCC:
				list = (List<TouristEntity>) msg.obj;
				adapter = new TouristGridAdapter(TouristActivity.this, list, mScreenWidth);
				tourist_gv.setAdapter(adapter);
				tourist_gv.setOnItemClickListener(TouristActivity.this);
				break;
			case RESULT_CATEGORIES_SUCC:
				List<MomentsCategories> momentsCategories = (List<MomentsCategories>) msg.obj;
				PetApplication.getInstance().setForumData(momentsCategories);
				// falls through: login finishes whether or not categories were loaded
			case RESULT_CATEGORIES_FAIL:
				showAuthorizedOk();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setCleckLoginStatus(false);
		super.onCreate(savedInstanceState);

		// When logged in with no XClient held, it logs in again anonymously or with the saved
		// account, chosen by the tourist flag, and with a client it goes straight to HomeActivity.
		// When not logged in, it checks for updates only if FileUtils reports an SD card, then
		// builds the entry screen and deletes leftover photo files.
		if (isLogin()) {
			if (PetApplication.getXClient() == null) {
				if (PetApplication.getInstance().isTourist()) {
					doTouristLogin("Anonymous", "Anonymous");
				} else {
					HashMap<String, String> hashMap = SPHelper.getAccountPwd(this);
					doTouristLogin(SPHelper.readString(this, "Account"), hashMap.get("pwd"));
				}
			} else {
				Intent mIm = new Intent(PetApplication.getInstance(), HomeActivity.class);
				startActivity(mIm);
				finish();
			}

		} else {
			if (FileUtils.isSdcardExist()) {
				UmengUpdateAgent.update(this);
			} else {
				ToastHelper.showTextToast(this, "SCard不存在未检测更新");
			}
			dialogHelper = new ProgressDialogHelper(this);
			setContentView(R.layout.root_tourist);
			setupRootLayout();
			PhotoUtils.deleteImageFile();
			PhotoUtils.deleteSendImage();
		}

	}

	/**
	 * Builds the categories URL from the logged-in username and the MD5 of the password and runs
	 * the request in the background; onResultSucc or onResultFail receives the result.
	 */
	private void getMomentsCategoriesInfo() {
		Account account = PetApplication.getXClient().getAccount();
		MomentsCategoriesProtocol mMomentsCategoriesProtocol = new MomentsCategoriesProtocol(10);
		String _url = HttpConfig.budildMomentsCategoriesGetUrl(account.getUsername(), Md5.encode(account.getPassword()));
		mMomentsCategoriesProtocol.setUrl(_url);
		JSONAsClient client = new JSONAsClient(mMomentsCategoriesProtocol, this);
		client.setRquestMethod((byte) 1);
		client.setResultListener(this);
		PetApplication.getInstance().runInBackground(client);
	}

	private void setupRootLayout() {
		setupActionBar();
		setupView();
	}

	/** Setup the action bar */
	private void setupActionBar() {
		// initialize action bar abstraction
		getActivityHelper().setActionBarTitle(getString(R.string.app_name));
	}

	/**
	 * Builds the grid entries from the drawables t1 to t18, looked up by name.
	 */
	private List<TouristEntity> addImgData() {
		List<TouristEntity> list = new ArrayList<TouristEntity>();
		for (int i = 0; i < 18; i++) {
			TouristEntity entity = new TouristEntity();
			try {
				// i from 0 to 17 gives the names t1 to t18, and field.get(null) reads the static
				// int, so i = 0 yields the id of R.drawable.t1 through toString and parseInt.
				Field field = R.drawable.class.getDeclaredField("t" + (i + 1));
				int resourceId = Integer.parseInt(field.get(null).toString());
				entity.setImgRes(resourceId);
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
			// Added outside the try, so a failed lookup still adds an entry with its image
			// resource unset and the grid always gets 18 cells.
			list.add(entity);
		}
		return list;
	}

	private void setupView() {
		tourist_gv = (GridView) findViewById(R.id.tourist_gv);
		// Grid taps and both buttons are handled by this activity.
		adapter = new TouristGridAdapter(TouristActivity.this, addImgData(), mScreenWidth);
		tourist_gv.setAdapter(adapter);
		tourist_gv.setOnItemClickListener(this);

		Button user_login_btn = (Button) findViewById(R.id.user_login_btn);
		user_login_btn.setOnClickListener(this);

		Button tourist_login_btn = (Button) findViewById(R.id.tourist_login_btn);
		tourist_login_btn.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_login_btn:
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.tourist_login_btn:
			// Checks connectivity before showing the loading dialog, which is closed by the result
			// dialogs, by showAuthorizedOk or by onResume.
			if (NetworkHelper.isNetworkAvailable(this)) {
				dialogHelper.showLoading("登录中.....");

				doTouristLogin("Anonymous", "Anonymous");
			} else {
				ToastHelper.showTextToast(this, "手机还没有联网哦!");
			}
			break;
		default:
			break;
		}
	}

	private void doTouristLogin(String userName, String password) {
		XClient client = PetApplication.getXClient();
		ClientCache cache = PetApplication.getInstance().getClientCache();
		// The account is built fresh on each call and set on both the client and its cache before
		// the login is prepared; 5222 is the standard XMPP client port.
		Account mAccount = new Account();
		mAccount.setHost("xmpp.example");
		// 游客模式
		mAccount.setUsername(userName);
		mAccount.setPassword(password);

		mAccount.setPort(5222);
		mAccount.setResource("PetClient");
		client.setCache(cache);
		client.setAccount(mAccount);
		cache.setAccount(userName);
		// The literal "Anonymous" selects anonymous login, and any other name uses credential
		// login. Both branches keep login_status false until showAuthorizedOk saves it. The tourist
		// flag set here decides which credentials onCreate uses on the next start.
		if (userName.equals("Anonymous")) {
			PetApplication.getInstance().setTourist(true);
			SPHelper.saveBoolean(this, "login_status", false);
			SPHelper.saveBoolean(this, "login_tourist", true);
			client.prepareAsynloginAnonymously();
		} else {
			PetApplication.getInstance().setTourist(false);
			SPHelper.saveBoolean(this, "login_status", false);
			SPHelper.saveBoolean(this, "login_tourist", false);
			client.prepareAsynlogin();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A loading dialog still showing when the screen resumes is dismissed, and the null check
		// covers the logged-in path of onCreate, where dialogHelper is never created.
		if (dialogHelper != null) {
			dialogHelper.dismissDialog();
		}
		// Registers with the application while visible and unregisters in onPause.
		PetApplication.getInstance().addManager(this);
		MobclickAgent.onPageStart("TouristActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PetApplication.getInstance().removeManager(this);
		MobclickAgent.onPageEnd("TouristActivity");
		MobclickAgent.onPause(this);
	}

	/**
	 * Connection-state callbacks are left empty, so only the two authorization callbacks drive
	 * this screen.
	 */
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
		// Settings are built for the account name in both cases but only stored in the application
		// on success.
		PetSettings userSettings = new PetSettings(PetApplication.getInstance(), _user);
		if (succ) {
			mHandler.sendEmptyMessage(STATUS_LOGIN_SUCC);
			PetApplication.getInstance().updatemUserPetSettings(userSettings);
		} else
			mHandler.sendEmptyMessage(STATUS_LOGIN_FAIL);
	}

	@Override
	public void onAuthorizFail(Exception _error) {
		// No-response, connection and not-connected errors show the service-unavailable dialog,
		// while SecurityRequiredException and every other type show the wrong-account dialog.
		if (SmackException.NoResponseException.class.isInstance(_error)) {// 服务不可用
			mHandler.sendEmptyMessage(STATUS_XMPP_SERVICE_ERROR);
		} else if (SmackException.SecurityRequiredException.class.isInstance(_error)) {// 账号错误
			mHandler.sendEmptyMessage(STATUS_LOGIN_ACOUNT_ERROR);
		} else if (SmackException.ConnectionException.class.isInstance(_error)) {// 服务不可用
			mHandler.sendEmptyMessage(STATUS_XMPP_SERVICE_ERROR);
		} else if (SmackException.NotConnectedException.class.isInstance(_error)) {// 服务不可用
			mHandler.sendEmptyMessage(STATUS_XMPP_SERVICE_ERROR);
		} else {
			mHandler.sendEmptyMessage(STATUS_LOGIN_ACOUNT_ERROR);
		}
	}

	/** 显示登录成功 */
	private void showAuthorizedOk() {
		if (dialogHelper != null) {
			dialogHelper.dismissDialog();
		}
		// The only place here that saves login_status as true, and doTouristLogin saves false, so
		// it stays false until authorization and the categories step have both returned.
		SPHelper.saveBoolean(this, "login_status", true);
		Intent intent = new Intent(PetApplication.getInstance(), HomeActivity.class);
		intent.putExtra("select", 1);
		startActivity(intent);
		finish();
	}

	private void showAuthorizedNoOk() {
		if (dialogHelper != null) {
			dialogHelper.dismissDialog();
		}
		// Generic failure dialog for onAuthorized(false), with one button that only closes it.
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle("提示");
		alert.setMessage("登录失败");
		alert.setButton("返回", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

	private void showAuthorizedAccountError() {
		if (dialogHelper != null) {
			dialogHelper.dismissDialog();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		// Message reads: login failed, wrong username or password.
		builder.setMessage("登录失败,用户名或密码错误");
		builder.setPositiveButton("返回", null);
		builder.create();
		if (builder != null) {
			builder.show();
		}
	}

	private void showAuthorizedXmppServiceError() {
		if (dialogHelper != null) {
			dialogHelper.dismissDialog();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		// Message reads: login failed, service unavailable.
		builder.setMessage("登录失败，服务不可用");
		builder.setPositiveButton("返回", null);
		builder.create();
		if (builder != null) {
			builder.show();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android
	 * .widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every cell, whatever its position, starts the same anonymous login as the tourist
		// button.
		if (NetworkHelper.isNetworkAvailable(this)) {
			dialogHelper.showLoading("登录中.....");
			doTouristLogin("Anonymous", "Anonymous");
		} else {
			ToastHelper.showTextToast(this, "手机还没有联网哦");
		}
	}

	@Override
	public void onResultSucc(State state, JSONPacket jsonPacket) {
		// Acts only on State.SUCC with a categories packet, and a null list is posted as a failure
		// so login still completes; any other state or packet type posts nothing.
		if (state == State.SUCC && jsonPacket != null) {
			if (MomentsCategoriesProtocol.class.isInstance(jsonPacket)) {
				MomentsCategoriesProtocol mMomentsCategoriesProtocol = (MomentsCategoriesProtocol) jsonPacket;
				List<MomentsCategories> momentsCategories = mMomentsCategoriesProtocol.getMomentsCategories();
				if (momentsCategories != null) {
					Message msg = mHandler.obtainMessage();
					msg.obj = momentsCategories;
					msg.what = RESULT_CATEGORIES_SUCC;
					mHandler.sendMessage(msg);
				} else {
					Message msg = mHandler.obtainMessage();
					msg.what = RESULT_CATEGORIES_FAIL;
					mHandler.sendMessage(msg);
				}

			}
		}

	}

	@Override
	public void onResultFail(State state, Exception ex) {
		// A failed categories request still posts RESULT_CATEGORIES_FAIL, which shows the login as
		// successful and opens the home screen.
		Message msg = mHandler.obtainMessage();
		msg.what = RESULT_CATEGORIES_FAIL;
		mHandler.sendMessage(msg);

	}
}
