/*
 * Changes the user's password in two stages. The user service checks the old password and stores
 * the new one; only after it replies "true" is the XMPP account changed, and only if both steps
 * succeed is the new password saved for the next sign-in. The network work runs in the background,
 * and the outcome is posted to a main-thread handler for the toast and for finishing the screen.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.pet.client.PetApplication;
import com.pet.client.net.HttpConfig;
import com.pet.client.net.JSONAsClient;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.JsonResultListener;
import com.pet.client.net.Md5;
import com.pet.client.net.State;
import com.pet.client.net.protocol.UserNameProtocol;
import com.pet.client.util.SPHelper;
import com.x.clinet.R;

/**
 * Changes the password: the user service checks the old one and takes the new one, then the XMPP
 * account takes it too, and the new password is kept for the next sign-in.
 */
@SuppressLint("HandlerLeak")
public class ChangePwdActivity extends BaseActivity implements View.OnClickListener, JsonResultListener {
	private static final int CHANGE_SUCC = 1;
	private static final int CHANGE_FAIL = 2;
	private EditText et_old_pwd, et_new_pwd, et_confirm_pwd;
	/**
	 * The account name is read once in onCreate from the current XMPP account.
	 */
	private String account;
	/**
	 * The new password is kept in a field because the result callback needs it for the XMPP change
	 * and for saving it.
	 */
	private String newPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_change_pwd);
		getActivityHelper().setupActionLeftButton("返回", null, this);
		getActivityHelper().setActionBarTitle(R.string.changePwd);
		et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
		et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
		et_confirm_pwd = (EditText) findViewById(R.id.et_confirm_pwd);
		findViewById(R.id.btn_change_pwd).setOnClickListener(this);
		account = getXClient().getAccount().getUsername();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_left:
			finish();
			break;
		case R.id.btn_change_pwd:
			String oldPwd = et_old_pwd.getText().toString();
			newPwd = et_new_pwd.getText().toString();
			// The checks run in order: the old password must be present, the new one must be
			// present, and the confirmation must match; the first one that fails shows its toast.
			if (oldPwd.length() == 0) {
				showToast("请输入原密码");
			} else if (newPwd.length() == 0) {
				showToast("请输入新密码");
			} else if (!newPwd.equals(et_confirm_pwd.getText().toString())) {
				showToast(getString(R.string.password_inconsistent));
			} else {
				UserNameProtocol protocol = new UserNameProtocol(0);
				// Both the old and the new password are MD5-encoded before they are placed in the
				// request URL.
				protocol.setUrl(HttpConfig.buildChangePwd(account, Md5.encode(oldPwd), Md5.encode(newPwd), "", ""));
				JSONAsClient client = new JSONAsClient(protocol, this);
				client.setRquestMethod((byte) 1);
				client.setResultListener(this);
				// The request runs in the background, and its outcome arrives through onResultSucc
				// or onResultFail.
				PetApplication.getInstance().runInBackground(client);
			}
			break;
		}
	}

	/** Runs on the request's thread, so the XMPP change runs there too. */
	@Override
	public void onResultSucc(State state, JSONPacket jsonPacket) {
		// A reply counts only when the state is SUCC and the packet is a UserNameProtocol; any
		// other case yields null and is treated as a failure.
		String reply = state == State.SUCC && jsonPacket instanceof UserNameProtocol
				? ((UserNameProtocol) jsonPacket).getUserName() : null;
		// Because of short-circuiting, the XMPP password is changed only after the service has
		// returned "true".
		if ("true".equals(reply) && getXClient().changePassword(newPwd)) {
			// The saved password is updated only when both changes have succeeded.
			SPHelper.saveAccountPwd(this, account, newPwd);
			mHandler.sendEmptyMessage(CHANGE_SUCC);
		} else {
			mHandler.sendEmptyMessage(CHANGE_FAIL);
		}
	}

	@Override
	public void onResultFail(State state, Exception ex) {
		// A failed request shows the same failure toast as a rejected change.
		mHandler.sendEmptyMessage(CHANGE_FAIL);
	}

	/**
	 * The handler is built on the main thread, so the toasts and finish run there even though the
	 * callbacks come from the request thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == CHANGE_SUCC) {
				showToast("密码修改成功");
				finish();
			} else {
				showToast("密码修改失败");
			}
		}
	};
}
