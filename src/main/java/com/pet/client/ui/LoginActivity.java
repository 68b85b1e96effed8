/*
 * Drives the login screen through two paths that both end in an XMPP login and a jump to the home
 * screen. A phone-number login asks the server for the matching user name, stores it with the
 * typed password, and logs in. A WeChat, QQ or Sina Weibo login authorizes through the social SDK,
 * looks the platform uid up on the server, and registers a new account from the platform profile
 * if none exists. Every network and login callback posts a code to mHandler, so all later steps
 * run on the main thread, while isClick blocks a second attempt until a path fails or finishes.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.analysis.util.DeviceHelper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pet.client.ClientCache;
import com.pet.client.PetApplication;
import com.pet.client.PetSettings;
import com.pet.client.net.HttpConfig;
import com.pet.client.net.HttpFileAsClient;
import com.pet.client.net.HttpFileResultLisener;
import com.pet.client.net.HttpPostAsClient;
import com.pet.client.net.JSONAsClient;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.JsonResultListener;
import com.pet.client.net.Md5;
import com.pet.client.net.State;
import com.pet.client.net.bean.DeviceInfo;
import com.pet.client.net.bean.MomentsCategories;
import com.pet.client.net.bean.PetLoveUser;
import com.pet.client.net.protocol.MomentsCategoriesProtocol;
import com.pet.client.net.protocol.UserNameProtocol;
import com.pet.client.ui.register.RegisterActivity;
import com.pet.client.umeng.UmengManager;
import com.pet.client.util.DateTimeFormatter;
import com.pet.client.util.NetworkHelper;
import com.pet.client.util.ProgressDialogHelper;
import com.pet.client.util.SPHelper;
import com.pet.client.util.StringHelper;
import com.pet.client.util.ToastHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMSsoHandler;
import com.x.clinet.R;
import com.quarafen.core.XClient;
import com.quarafen.core.account.Account;
import com.quarafen.core.listener.ClientListener;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.json.JSONObject;

/**
 * Runs the whole login state machine; the fields below are shared between click handlers, the
 * social SDK listeners, the HTTP result callbacks and mHandler.
 */
@SuppressLint("HandlerLeak")
public class LoginActivity extends BaseActivity implements View.OnClickListener, ClientListener, View.OnFocusChangeListener, JsonResultListener,HttpFileResultLisener {

	/**
	 * Bound in initView, which onCreate skips when a session already exists, so these stay null in
	 * that case.
	 */
	EditText etUser, etPw;
	TextView btn_forgot_password;
	Button butLogin;
	RelativeLayout reg_login_rl;
	CheckBox cbSavePw;
	ProgressDialogHelper dialogHelper;
	ImageLoader mImageLoader;
	// 完成注册
	private final int STATUS_REGISTER_SUCC = 7;
	/**
	 * Message codes 7 and 8 come from the register upload callbacks; codes 1 to 4 further down
	 * come from the XMPP login callbacks, and -1 starts the category fetch.
	 */
	private final int STATUS_REGISTER_FAIL = 8;
	// 用户名，用户名对应的UID
	private final int RESULT_USERNAME_SUCC = 10;
	private final int RESULT_USERNAME_FAIL = 11;
	/**
	 * Result codes for the lookup of an account by social platform uid, also used as the task id
	 * that tells the two UserNameProtocol requests apart in onResultSucc.
	 */
	private final int RESULT_USERNAME_FOR_UID_SUCC = 12;
	private final int RESULT_USERNAME_FOR_UID_FAIL = 13;
	/**
	 * Outcome of the forum category fetch that follows a successful login; either one ends the
	 * flow on the home screen.
	 */
	private final int RESULT_CATEGORIES_SUCC = 14;
	private final int RESULT_CATEGORIES_FAIL = 15;

	/**
	 * Every asynchronous result arrives here as msg.what, so UI work and the next request in a
	 * chain always start on the main thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// No break: a successful fetch stores the categories and then falls into the failure
			// case, so both outcomes clear isClick and go to the home screen.
			case RESULT_CATEGORIES_SUCC:
				List<MomentsCategories> mCategories = (List<MomentsCategories>) msg.obj;
				PetApplication.getInstance().setForumData(mCategories);
			case RESULT_CATEGORIES_FAIL:
				isClick = false;
				showAuthorizedOk();
				break;
			case RESULT_USERNAME_SUCC:
				String userName = (String) msg.obj;
				// The server can answer with a string carrying "error" instead of a name; it is
				// shown to the user and the attempt ends.
				if (userName.contains("error")) {
					dialogHelper.dismissDialog();
					showToast("获取用户名失败" + userName);
					isClick = false;
				} else {
					// Keeps the password typed in onClick but replaces the phone number with the
					// server's user name, because doLogin reads both back from storage.
					HashMap<String, String> hashMap = SPHelper.getAccountPwd(LoginActivity.this);
					SPHelper.saveAccountPwd(LoginActivity.this, userName, hashMap.get("pwd"));
					doLogin();
				}
				break;
			case RESULT_USERNAME_FAIL:
				dialogHelper.dismissDialog();
				showToast("获取用户名失败");
				isClick = false;
				break;
			case RESULT_USERNAME_FOR_UID_SUCC:
				JSONObject json;
				try {
					json = new JSONObject((String) msg.obj);
					// An "error" key means the uid has no account yet, so the platform profile is
					// fetched via umDataListener for registration, using the platform picked from
					// type.
					if (json.has("error")) {
						// 未注册
						if (type == 1) {
							UmengManager.getInstance().getLoginSocialService(LoginActivity.this)
									.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.WEIXIN, umDataListener);
						} else if (type == 2) {
							UmengManager.getInstance().getLoginSocialService(LoginActivity.this)
									.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.QQ, umDataListener);
						} else if (type == 3) {
							UmengManager.getInstance().getLoginSocialService(LoginActivity.this)
									.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.SINA, umDataListener);
						}
					} else {
						String account = json.getString("jid");
						String password = json.getString("passwd");
						// Stored credentials come from the server, not from the user, so the
						// password checkbox is reset to unchecked for the next visit.
						SPHelper.saveBoolean(LoginActivity.this, "LoginCheck", false);
						SPHelper.saveAccountPwd(LoginActivity.this, account, password);
						doLogin();
					}
				} catch (Exception e) {
					e.printStackTrace();
					dialogHelper.dismissDialog();
					showToast("获取用户名密码失败");
					isClick = false;
				}
				break;
			case RESULT_USERNAME_FOR_UID_FAIL:
				dialogHelper.dismissDialog();
				showToast("获取用户名密码失败");
				isClick = false;
				break;
			case STATUS_LOGIN_SUCC:

				// Waits one second and then posts -1, which fetches the forum categories before
				// leaving this screen.
				mHandler.sendEmptyMessageDelayed(-1, 1000);
				break;
			case STATUS_LOGIN_FAIL:
				isClick = false;
				showAuthorizedNoOk();
				break;
			case STATUS_LOGIN_ACOUNT_ERROR:
				isClick = false;
				showAuthorizedAccountError();
				break;
			case STATUS_XMPP_SERVICE_ERROR:
				isClick = false;
				showAuthorizedXmppServiceError();
				break;
			case STATUS_REGISTER_SUCC:
				dialogHelper.dismissDialog();
				String result = (String) msg.obj;
				// A null result, from an empty list in onResultSuccess, or an empty string shows
				// the failure toast with the marker 1.
				if (result != null && !"".equals(result)) {
					try {
						json = new JSONObject(result);
						if (json.has("error")) {
							showToast("注册失败:" + json.getString("error"));
							isClick = false;
						} else {
							String account = json.getString("jid");
							String password = json.getString("passwd");
							SPHelper.saveAccountPwd(LoginActivity.this, account, password);
							// Device info is sent in the background and doLogin does not wait for
							// it.
							httpUploadDeviceInfo(account);
							dialogHelper.showLoading("注册成功，登录中.....");
							doLogin();
						}
					} catch (Exception e) {
						e.printStackTrace();
						showToast("注册失败:" + result);
						isClick = false;
					}

				} else {
					showToast("注册失败:" + 1);
					isClick = false;
				}

				break;
			case STATUS_REGISTER_FAIL:
				dialogHelper.dismissDialog();
				showToast("注册失败");
				isClick = false;
				break;
			case -1:
				getMomentsCategoriesInfo();
				break;
			default:
				break;
			}
		}

	};
	/**
	 * Set when a login or authorization starts and cleared on every failure path, so repeated taps
	 * on the login or social buttons are ignored while a request runs.
	 */
	boolean isClick = false;
	/**
	 * Platform uid from the last authorization; umDataListener falls back to it when the profile
	 * carries no usable uid.
	 */
	String mUid = "";
	/**
	 * Used with deleteOauth in UMLogout; once the social SDK reports the removal, the category
	 * fetch is posted one second later, as after a login.
	 */
	SocializeListeners.SocializeClientListener listener = new SocializeListeners.SocializeClientListener() {
		@Override
		public void onStart() {
		}

		@Override
		public void onComplete(int arg0, SocializeEntity arg1) {

			mHandler.sendEmptyMessageDelayed(-1, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Login status is reset before BaseActivity runs its own onCreate.
		setCleckLoginStatus(false);
		super.onCreate(savedInstanceState);
		// With a session already present the screen is skipped and no views or dialog helper are
		// created.
		if (isLogin()) {
			startHomeActivity();
		} else {
			dialogHelper = new ProgressDialogHelper(this);
			initView();
		}
	}

	private void initView() {
		setContentView(R.layout.root_login);
		getActivityHelper().setActionBarTitle("登陆");
		ImageView iv_icon = (ImageView) findViewById(R.id.iv_icon);
		// An icon URI saved under LOGIN_ICON is shown; with none stored the layout's default image
		// stays.
		String _imguri = SPHelper.readString(this, "LOGIN_ICON");
		if (_imguri != null && !_imguri.equals("")) {
			mImageLoader = PetApplication.getInstance().getImageLoader();
			mImageLoader.displayImage(_imguri, iv_icon, PetApplication.getInstance().getOptions());
		}
		etUser = (EditText) findViewById(R.id.et_user);
		etUser.setOnFocusChangeListener(this);
		etPw = (EditText) findViewById(R.id.et_passwd);
		etPw.setOnFocusChangeListener(this);
		butLogin = (Button) findViewById(R.id.btn_login);
		reg_login_rl = (RelativeLayout) findViewById(R.id.reg_login_rl);
		cbSavePw = (CheckBox) findViewById(R.id.cb_save_pw);
		btn_forgot_password = (TextView) findViewById(R.id.btn_forgot_password);
		btn_forgot_password.setOnClickListener(this);  
		butLogin.setOnClickListener(this);
		reg_login_rl.setOnClickListener(this);
		RelativeLayout weixin_login_rl = (RelativeLayout) findViewById(R.id.weixin_login_rl);
		weixin_login_rl.setOnClickListener(this);
		RelativeLayout qq_login_rl = (RelativeLayout) findViewById(R.id.qq_login_rl);
		qq_login_rl.setOnClickListener(this);
		RelativeLayout sina_login_rl = (RelativeLayout) findViewById(R.id.sina_login_rl);
		sina_login_rl.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (dialogHelper != null) {
			dialogHelper.dismissDialog();
		}
		// Only the password login (type 0) pre-fills the fields; the password is restored only
		// when the save checkbox was left on, which is also its default.
		if (SPHelper.readInt(this, "LOGIN_TYPE", 0) == 0) {
			HashMap<String, String> hashMap = SPHelper.getAccountPwd(LoginActivity.this);
			etUser.setText(hashMap.get("account"));
			boolean Check = SPHelper.readBoolean(this, "LoginCheck", true);
			cbSavePw.setChecked(Check);
			if (Check) {
				etPw.setText(hashMap.get("pwd"));
			}

		}
		// Registers with the application while visible and unregisters in onPause, so the two must
		// stay paired.
		PetApplication.getInstance().addManager(this);
		MobclickAgent.onPageStart("LoginActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PetApplication.getInstance().removeManager(this);
		MobclickAgent.onPageEnd("LoginActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			// Checks run in order: empty user name, empty password, then network; each failure
			// returns before isClick is set.
			if (!isClick) {
				String phoneNumber = etUser.getText().toString();
				String _pw = etPw.getText().toString();
				if (!StringHelper.isText(phoneNumber)) {
					etUser.setError(getString(R.string.alert_input_username));
					etUser.requestFocus();
					ToastHelper.showTextToast(this, R.string.alert_input_username);
					return;
				}

				if (!StringHelper.isText(_pw)) {
					etPw.setError(getString(R.string.alert_input_password));
					ToastHelper.showTextToast(this, R.string.alert_input_password);
					etPw.requestFocus();
					return;
				}
				boolean savepw = cbSavePw.isChecked();
				// Credentials are saved before the request because the RESULT_USERNAME_SUCC step
				// and doLogin read the password back from storage.
				SPHelper.saveBoolean(this, "LoginCheck", savepw);
				SPHelper.saveAccountPwd(this, phoneNumber, _pw);
				if (NetworkHelper.isNetworkAvailable(this)) {
					isClick = true;
					getUserName(phoneNumber);
				} else {
					ToastHelper.showTextToast(this, "手机还没有联网哦");
				}
			}
			break;
		case R.id.btn_forgot_password:
			Intent mIy = ForgotPasswdActivity.createIntent(LoginActivity.this);
			startActivity(mIy);
			break;
		case R.id.weixin_login_rl:
			if (!isClick) {
				// WeChat authorization needs its client app, so the package is looked for first;
				// QQ and Sina start without this check.
				if (isAvilible("com.tencent.mm")) {
					// LOGIN_TYPE is saved before authorization so onResume and UMLogout know which
					// login path was used.
					SPHelper.saveInt(this, "LOGIN_TYPE", 1);
					UmengManager.getInstance().getLoginSocialService(this).doOauthVerify(this, SHARE_MEDIA.WEIXIN,
							umAuthListener);

				} else {
					showToast("未安装微信客户端！");
				}
			}
			break;
		case R.id.qq_login_rl:
			if (!isClick) {
				SPHelper.saveInt(this, "LOGIN_TYPE", 2);
				UmengManager.getInstance().getLoginSocialService(this).doOauthVerify(this, SHARE_MEDIA.QQ,
						umAuthListener);
			}
			break;
		case R.id.sina_login_rl:
			if (!isClick) {
				SPHelper.saveInt(this, "LOGIN_TYPE", 3);
				UmengManager.getInstance().getLoginSocialService(this).doOauthVerify(this, SHARE_MEDIA.SINA,
						umAuthListener);
			}
			break;
		case R.id.reg_login_rl:
			// Registration counts as a password login, so type 0 makes onResume pre-fill the
			// fields on return.
			SPHelper.saveInt(this, "LOGIN_TYPE", 0);
			Intent mIm = RegisterActivity.createIntent(LoginActivity.this);
			mIm.putExtra("phoneNumber", "");
			startActivity(mIm);
			break;

		default:
			break;
		}

	}

	/**
	 * Scans every installed package and compares names ignoring case; returns false when the list
	 * is empty.
	 */
	private boolean isAvilible(String packageName) {
		final PackageManager packageManager = getPackageManager();// 获取packagemanager
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		boolean found = false;
		for (int i = 0; i < pinfo.size(); i++) {
			if (pinfo.get(i).packageName.equalsIgnoreCase(packageName)) {
				found = true;
				break;
			}
		}
		return found;
	}

	// 上传注册用户的设备信息
	private void httpUploadDeviceInfo(String jid) {
		// The record carries the new jid and the platform type, 1 to 3, from the current flow.
		DeviceInfo info = new DeviceInfo(DeviceHelper.getInstance(getApplicationContext()), jid, type);
		String url = HttpConfig.buildDeviceInfo(info);
		HttpPostAsClient http = new HttpPostAsClient(50, "http://bbs.pet-service.example:8081/petlove_bbs/statistics.do?",
				url.getBytes(), this);
		PetApplication.getInstance().runInBackground(http);
	}

	/**
	 * Removes the stored authorization of the platform saved under LOGIN_TYPE; type 0, the
	 * password login, has none and does nothing.
	 */
	private void UMLogout() {
		switch (SPHelper.readInt(this, "LOGIN_TYPE", 0)) {
		case 1:
			UmengManager.getInstance().getLoginSocialService(this).deleteOauth(this, SHARE_MEDIA.WEIXIN, listener);
			break;
		case 2:
			UmengManager.getInstance().getLoginSocialService(this).deleteOauth(this, SHARE_MEDIA.QQ, listener);
			break;
		case 3:
			UmengManager.getInstance().getLoginSocialService(this).deleteOauth(this, SHARE_MEDIA.SINA, listener);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the result of a platform's single sign-on screen to the social SDK; without this,
		// umAuthListener would never be called for those logins.
		UMSsoHandler ssoHandler = UmengManager.getInstance().getLoginSocialService(this).getConfig()
				.getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * 根据手机号获取用户名
	 * 
	 * @param userName
	 *            手机号码
	 */
	private void getUserName(String userName) {
		// Clears isCategories so a failure of this request is reported by onResultFail as a user
		// name failure.
		isCategories = false;
		// The task id RESULT_USERNAME_SUCC marks this as the phone-number lookup when the result
		// reaches onResultSucc.
		UserNameProtocol userNameProtocol = new UserNameProtocol(RESULT_USERNAME_SUCC);
		String url = HttpConfig.buildGetUserName(userName);
		userNameProtocol.setUrl(url);
		JSONAsClient jsonAsClient = new JSONAsClient(userNameProtocol, this);
		byte method = 1;
		jsonAsClient.setRquestMethod(method);
		jsonAsClient.setResultListener(this);
		dialogHelper.showLoading("登录中.....");
		PetApplication.getInstance().runInBackground(jsonAsClient);
	}

	/**
	 * 获取主题帖分类信息
	 */
	private void getMomentsCategoriesInfo() {
		// Set so that onResultFail reports a failure as RESULT_CATEGORIES_FAIL, which still ends
		// on the home screen.
		isCategories = true;
		Account mAccount = PetApplication.getXClient().getAccount();
		MomentsCategoriesProtocol momentsCategoriesProtocol = new MomentsCategoriesProtocol(RESULT_CATEGORIES_SUCC);
		// Needs the account set by doLogin, as it runs only after a successful XMPP login; the
		// stored password is MD5-hashed for the request.
		String url = HttpConfig.budildMomentsCategoriesGetUrl(mAccount.getUsername(), Md5.encode(mAccount.getPassword()));
		momentsCategoriesProtocol.setUrl(url);
		JSONAsClient jsonAsClient = new JSONAsClient(momentsCategoriesProtocol, this);
		byte method = 1;
		jsonAsClient.setRquestMethod(method);
		jsonAsClient.setResultListener(this);
		PetApplication.getInstance().runInBackground(jsonAsClient);
	}

	/**
	 * Builds the XMPP account from the stored credentials and starts an asynchronous login whose
	 * outcome comes back through onAuthorized or onAuthorizFail.
	 */
	private void doLogin() {
		HashMap<String, String> hashMap = SPHelper.getAccountPwd(LoginActivity.this);
		String phone = hashMap.get("account");
		String pwd = hashMap.get("pwd");
		SPHelper.saveString(this, "Account", phone);
		// The client and cache are read after reCreate, so the account is set on whatever objects
		// reCreate leaves in place.
		PetApplication.getInstance().reCreate();
		XClient client = PetApplication.getXClient();
		ClientCache cache = PetApplication.getInstance().getClientCache();
		Account mAccount = new Account();
		mAccount.setHost("www.pet-service.example");
		mAccount.setUsername(phone);
		mAccount.setPassword(pwd);
		// 5222 is the standard XMPP client port.
		mAccount.setPort(5222);
		mAccount.setResource("PetClient");
		client.setCache(cache);
		client.setAccount(mAccount);
		cache.setAccount(phone);
		PetApplication.getInstance().setTourist(false);
		SPHelper.saveBoolean(this, "login_tourist", false);
		// Returns at once; the login result arrives later on another path through the
		// ClientListener callbacks.
		client.prepareAsynlogin();

	}

	private void startHomeActivity() {
		// Marks the session as a logged-in, non-guest one and finishes this screen so back does
		// not return to it.
		SPHelper.saveBoolean(this, "login_status", true);
		SPHelper.saveBoolean(this, "login_tourist", false);
		Intent mIm = new Intent(PetApplication.getInstance(), HomeActivity.class);
		startActivity(mIm);
		finish();
	}

	private void showAuthorizedOk() {
		dialogHelper.dismissDialog();
		// Saves type, set only by a social login and 0 otherwise, so the next visit knows how the
		// user last logged in.
		SPHelper.saveInt(this, "LOGIN_TYPE", type);
		startHomeActivity();
	}

	private void showAuthorizedNoOk() {
		dialogHelper.dismissDialog();
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle("提示");
		alert.setMessage("登录失败");
		// Both a dialog and a toast report the failure.
		alert.setButton("返回", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert.show();
		ToastHelper.showTextToast(this, R.string.login_fail);
	}

	private void showAuthorizedAccountError() {
		if (dialogHelper != null) {
			dialogHelper.dismissDialog();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		builder.setTitle("提示");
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
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
		builder.setTitle("提示");
		builder.setMessage("登录失败，服务不可用");
		builder.setPositiveButton("返回", null);
		builder.create();
		if (builder != null) {
			builder.show();
		}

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

	/**
	 * Settings keyed by the logged-in user name are applied only when authorization succeeded.
	 */
	@Override
	public void onAuthorized(boolean item) {
		XClient client = PetApplication.getXClient();
		String _user = client.getAccount().getUsername();
		PetSettings userSettings = new PetSettings(PetApplication.getInstance(), _user);
		if (item) {
			mHandler.sendEmptyMessage(STATUS_LOGIN_SUCC);
			PetApplication.getInstance().updatemUserPetSettings(userSettings);
		} else {
			mHandler.sendEmptyMessage(STATUS_LOGIN_FAIL);
		}
	}

	@Override
	public void onAuthorizFail(Exception _error) {
		// Smack errors for no response, a failed connection and a lost connection count as service
		// errors; a security-required error and any other exception count as a wrong user name or
		// password.
		if (SmackException.NoResponseException.class.isInstance(_error)) {
			mHandler.sendEmptyMessage(STATUS_XMPP_SERVICE_ERROR);
		} else if (SmackException.SecurityRequiredException.class.isInstance(_error)) {
			mHandler.sendEmptyMessage(STATUS_LOGIN_ACOUNT_ERROR);
		} else if (SmackException.ConnectionException.class.isInstance(_error)) {
			mHandler.sendEmptyMessage(STATUS_XMPP_SERVICE_ERROR);
		} else if (SmackException.NotConnectedException.class.isInstance(_error)) {
			mHandler.sendEmptyMessage(STATUS_XMPP_SERVICE_ERROR);
		} else {
			mHandler.sendEmptyMessage(STATUS_LOGIN_ACOUNT_ERROR);

		}

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Each field's hint is hidden while it has focus and put back when focus leaves.
		switch (v.getId()) {
		case R.id.et_user:
			if (hasFocus) {
				etUser.setHint("");
			} else {
				etUser.setHint("注册手机号");
			}
			break;
		case R.id.et_passwd:
			if (hasFocus) {
				etPw.setHint("");
			} else {
				etPw.setHint("登录密码");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResultSucc(State state, JSONPacket jsonPacket) {
		// Only SUCC states are handled here; the protocol class and its task id decide which
		// handler code is sent.
		if (state == State.SUCC) {
			if (jsonPacket != null && UserNameProtocol.class.isInstance(jsonPacket)) {
				UserNameProtocol userNameProtocol = (UserNameProtocol) jsonPacket;
				String userName = userNameProtocol.getUserName();
				// A null name from the phone lookup is a failure, while an empty one still goes on
				// to the RESULT_USERNAME_SUCC case.
				if (userNameProtocol.getTaskId() == RESULT_USERNAME_SUCC) {
					if (userName != null) {
						Message msg = mHandler.obtainMessage();
						msg.obj = userName;
						msg.what = RESULT_USERNAME_SUCC;
						mHandler.sendMessage(msg);
					} else {
						Message msg = mHandler.obtainMessage();
						msg.what = RESULT_USERNAME_FAIL;
						mHandler.sendMessage(msg);
					}
				} else if (userNameProtocol.getTaskId() == RESULT_USERNAME_FOR_UID_SUCC) {
					// For the uid lookup an empty string also counts as failure, since the handler
					// must parse it as JSON.
					if (userName != null && !userName.equals("")) {
						Message msg = mHandler.obtainMessage(RESULT_USERNAME_FOR_UID_SUCC);
						msg.obj = userName;
						mHandler.sendMessage(msg);
					} else {
						Message msg = mHandler.obtainMessage();
						msg.what = RESULT_USERNAME_FOR_UID_FAIL;
						mHandler.sendMessage(msg);
					}
				}
			} else if (jsonPacket != null && MomentsCategoriesProtocol.class.isInstance(jsonPacket)) {
				MomentsCategoriesProtocol momentsCategoriesProtocol = (MomentsCategoriesProtocol) jsonPacket;
				List<MomentsCategories> momentsCategories = momentsCategoriesProtocol.getMomentsCategories();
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
		Message msg = mHandler.obtainMessage();
		// The failure carries no protocol, so the last value written to isCategories decides the
		// code; a failed uid lookup is reported as a phone-name failure.
		if (isCategories) {
			msg.what = RESULT_CATEGORIES_FAIL;
		} else {
			msg.what = RESULT_USERNAME_FAIL;

		}
		mHandler.sendMessage(msg);
	}

	/**
	 * 新浪、微信授权
	 */
	SocializeListeners.UMAuthListener umAuthListener = new SocializeListeners.UMAuthListener() {
		@Override
		public void onStart(SHARE_MEDIA share_media) {
			showToast("开始授权");
			isClick = true;
		}

		@Override
		public void onError(SocializeException e, SHARE_MEDIA share_media) {
			showToast("授权发生错误" + e.getErrorCode());
			isClick = false;
		}

		// A missing or empty uid ends the attempt; otherwise type records the platform, as 3 for
		// Sina, 2 for QQ and 1 for WeChat, before the uid is checked.
		@Override
		public void onComplete(Bundle value, SHARE_MEDIA share_media) {
			if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
				if (share_media == SHARE_MEDIA.SINA) {
					type = 3;
				} else if (share_media == SHARE_MEDIA.QQ) {
					type = 2;
				} else if (share_media == SHARE_MEDIA.WEIXIN) {
					type = 1;
				}
				showToast("校验授权ID中...");
				// Appending an empty string turns the uid into a String for the lookup URL.
				authlogin(value.getString("uid") + "");
			} else {
				showToast("授权失败");
				isClick = false;
			}
		}

		@Override
		public void onCancel(SHARE_MEDIA share_media) {
			showToast("取消授权");
			isClick = false;
		}
	};
	// 注册流程过程所需类型，1：微信，2：QQ，3：新浪微博
	private int type = 0;
	/**
	 * Fills registerItem from the platform profile and uploads it; status 200 with a profile map
	 * is required.
	 */
	SocializeListeners.UMDataListener umDataListener = new SocializeListeners.UMDataListener() {
		@Override
		public void onStart() {
			dialogHelper.showLoading("注册中,请稍后...");
		}

		@Override
		public void onComplete(int status, Map<String, Object> info) {
			if (status == 200 && info != null) {
				String uid, gender, screen_name, avatarUrl;
				// WeChat names its profile keys differently from QQ and Sina, so type picks the
				// key set.
				if (type == 1) {
					// Concatenating with an empty string turns a missing key into the text "null",
					// which is why the uid check also tests for that text.
					uid = info.get("openid") + "";
					gender = info.get("sex") + "";
					screen_name = info.get("nickname") + "";
					avatarUrl = info.get("headimgurl") + "";
				} else {
					uid = info.get("uid") + "";
					gender = info.get("gender") + "";
					screen_name = info.get("screen_name") + "";
					avatarUrl = info.get("profile_image_url") + "";
				}
				registerItem.setAvatar(avatarUrl + ".png");
				// Example: a profile with no uid gives "null", so the uid from authorization in
				// mUid is used instead.
				if (uid == null || uid.equals("null") || "".equals(uid)) {
					uid = mUid;
				}
				registerItem.setUid(uid);
				String sex = gender;
				// Only the two gender words are mapped, 男 to 1 and 女 to 0; any other value is sent
				// unchanged.
				if (sex.equals("男")) {
					sex = "1";
				} else if (sex.equals("女")) {
					sex = "0";
				}
				registerItem.setSexuality(sex);
				String createtime = DateTimeFormatter.formatCurrTime(System.currentTimeMillis());
				registerItem.setCreatetime(createtime);
				registerItem.setLatitude(PetApplication.getInstance().getLatitude());
				registerItem.setLongitude(PetApplication.getInstance().getLongtitude());
				// New social accounts get a fixed birthday of 1 January 1990.
				Date mSelectDate = DateTimeFormatter.getDate("19900101");
				String brithday = DateTimeFormatter.formatAsDate(mSelectDate);
				registerItem.setBirthday(brithday);
				registerItem.setNickname(screen_name);
				// The server's login type is one above type: QQ, type 2, is sent as 3, and WeChat,
				// type 1, as 2.
				registerItem.setLoginType(type + 1);
				registerItem.setMobilephone("");
				registerItem.setPassword("");
				register();
			} else {
				dialogHelper.dismissDialog();
				showToast("获取信息发生错误：" + status);
				isClick = false;
			}
		}
	};
	private final int STATUS_LOGIN_SUCC = 1;
	private final int STATUS_LOGIN_FAIL = 2;
	private final int STATUS_LOGIN_ACOUNT_ERROR = 3;
	private final int STATUS_XMPP_SERVICE_ERROR = 4;
	private boolean isCategories = false;
	private PetLoveUser registerItem;

	public LoginActivity() {
		// The registration record is created once with the activity, so umDataListener can fill it
		// in place.
		registerItem = new PetLoveUser();

	}

	/**
	 * 新浪微信授权后验证ID
	 */
	private void authlogin(String uid) {
		// Stores the uid for umDataListener and tags the request RESULT_USERNAME_FOR_UID_SUCC so
		// onResultSucc sends its reply to the uid branch.
		mUid = uid;
		isCategories = false;
		UserNameProtocol userNameProtocol = new UserNameProtocol(RESULT_USERNAME_FOR_UID_SUCC);
		String url = HttpConfig.buildAuthloginUrl(uid);
		userNameProtocol.setUrl(url);
		JSONAsClient jsonAsClient = new JSONAsClient(userNameProtocol, this);
		byte method = 1;
		jsonAsClient.setRquestMethod(method);
		jsonAsClient.setResultListener(this);
		PetApplication.getInstance().runInBackground(jsonAsClient);
	}

	/**
	 * 注册
	 */
	public void register() {
		// Uploads registerItem to a URL built from its uid; the reply comes back through
		// onResultSuccess or onResultFailure.
		HttpFileAsClient fileAsClient = new HttpFileAsClient(100, HttpConfig.buildRegisterUser(registerItem.getUid()), this, "",
				"my", registerItem);
		fileAsClient.setHttpFileResultLisener(this);
		PetApplication.getInstance().runInBackground(fileAsClient);
	}

	@Override
	public void onResultSuccess(int mHttpId, List<String> result) {
		Message msg = mHandler.obtainMessage(STATUS_REGISTER_SUCC);
		// Only the first returned string is passed on; an empty or null list leaves msg.obj null,
		// which the handler reports as a failed registration.
		if (result != null && result.size() > 0) {
			msg.obj = result.get(0);
		} 
		mHandler.sendMessage(msg);
	}

	@Override
	public void onResultFailure(int mHttpId) {
		mHandler.sendEmptyMessage(STATUS_REGISTER_FAIL);

	}
}
