/*
 * Base class for the app's screens. It reports each lifecycle step to the shared
 * PetActivityManager, records the screen size and warns when offline during onCreate. It also
 * offers login-state helpers built on PetApplication's XClient, plus a dialog that logs out and
 * returns to the login screen.
 */
package com.pet.client.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.pet.client.PetActivityManager;
import com.pet.client.PetApplication;
import com.pet.client.util.NetworkHelper;
import com.pet.client.util.ToastHelper;
import com.umeng.message.PushAgent;
import com.x.clinet.R;
import com.quarafen.core.XClient;
import com.quarafen.core.util.StringHelper;

public class BaseActivity extends Activity {
	final PetActivityManager mPetActivityManager = PetActivityManager
			.getInstance();
	/**
	 * Created during construction, before onCreate runs, with this activity as its owner.
	 */
	final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);
	/**
	 * Filled in onCreate from the default display's metrics, in pixels.
	 */
	protected int mScreenWidth;
	protected int mScreenHeight;

	// 列表数据发生变化
	protected static final int STATUS_ADAPTER_CHAGE = 10;

	@Override
	protected void onStart() {
		super.onStart();
		// Each lifecycle callback forwards to the manager after the platform method has run.
		mPetActivityManager.addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPetActivityManager.onResumeActivty(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPetActivityManager.onPauseActivty(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mPetActivityManager.onStopActivty(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPetActivityManager.onDestroyActivity(this);
	}

	protected ActivityHelper getActivityHelper() {
		return mActivityHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		mScreenWidth = metric.widthPixels;
		mScreenHeight = metric.heightPixels;
		// 判断网络
		if (!NetworkHelper.isNetworkAvailable(this)) {
			showToast("手机还没有联网哦");
		} else {
			// 网络逻辑
			if (isCleckLoginStatus()&&getXClient().isConnected()) {
				if (isCleckLoginStatus() && !isLogin()) {
				}
			}
		}
	}

	protected void showNotLoggedInError() {
		Toast.makeText(this, R.string.error_no_login, Toast.LENGTH_LONG).show();
	}

	protected void showToast(String text) {
		ToastHelper.showTextToast(this, text);
	}

	protected final XClient getXClient() {
		return PetApplication.getXClient();
	}

	/**
	 * 是否已经登录
	 * 
	 * @return
	 */
	protected final boolean isLogin() {
		// Returns false when no client exists, so callers need no null check.
		return (getXClient() != null && getXClient().isAuthenticated()) == true;
	}

	protected final String getAccountName() {
		return isLogin() ? getXClient().getAccount().getUsername() : null;
	}

	/**
	 * 当前登录账号的完整JID
	 **/
	protected final String getAccountFullName() {
		return isLogin() ? getXClient().getJID() : null;
	}

	/**
	 * 为用户名补全服务器域名
	 * **/
	protected final String getServiceName(final String user) {
		// Appends the server domain only when StringHelper.isText accepts the name, it has no @
		// and a client exists. For example, "user1" becomes "user1@" plus the service name, while
		// "user1@host" comes back unchanged.
		return StringHelper.isText(user) && user.indexOf("@") <= -1
				&& this.getXClient() != null ? user + "@"
				+ this.getXClient().getServiceName() : user;
	}

	/**
	 * whether chelcked login status while create activty
	 */
	private boolean mCleckLoginStatus = true;

	/**
	 * Defaults to true; onCreate checks it before asking whether the client is connected.
	 */
	public boolean isCleckLoginStatus() {
		return mCleckLoginStatus;
	}

	/**
	 * setting whether chelcked login status while create activty
	 * 
	 * @param mCleckLoginStatus
	 */
	public void setCleckLoginStatus(boolean mCleckLoginStatus) {
		this.mCleckLoginStatus = mCleckLoginStatus;
	}

	/**
	 * 重新登录框
	 */
	public void showRegisterDialog() {
		// Confirm logs out asynchronously, closes every tracked activity and opens the login
		// screen; cancel only closes the dialog.
		BaseDialog mBackDialog = BaseDialog.getDialog(this, "提示",
				"登录后才可以操作哦,游客只能查看哦！", "登录", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						XClient.getInstance().prepareAsynlogout();
						end();
						dialog.dismiss();
					}
				}, "取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		mBackDialog.show();

	}

	private void end() {
		// Clears the manager's activities before starting login, then finishes this activity too.
		PetActivityManager.getInstance().RemoveAll();
		Intent mIm = new Intent(BaseActivity.this, LoginActivity.class);
		startActivity(mIm);
		finish();
	}
}
