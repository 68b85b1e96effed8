/*
 * Binds a phone number in two steps: asking for an SMS code, then submitting the typed code. SDK
 * callbacks are turned into handler messages so that all UI work runs on the main thread. A
 * countdown blocks a second request for about a minute. Only after the SDK reports that the code
 * was verified does the screen return the number in "content".
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.pet.client.util.ChatHideInput;
import com.x.clinet.R;

/**
 * Binds a phone number: a code goes to it by SMS, and once the typed code is verified the number
 * goes back to the caller as "content".
 */
@SuppressLint("HandlerLeak")
public class BindingMobileActivity extends BaseFragmentActivity implements View.OnClickListener {
	/**
	 * These are the message codes the handler switches on; the SDK events are mapped onto them in
	 * afterEvent.
	 */
	private static final int COUNTDOWN = 0;
	private static final int RESULT_COMPLETE = 1;
	private static final int RESULT_ERROR = 2;
	private static final int RESULT_CODE_COMPLETE = 3;
	private static final int RESULT_CODE_ERROR = 4;
	private EditText et_new_content, et_code;
	private Button btn_getcode;
	private String mobile;
	/**
	 * This is the countdown length in seconds, and it is set back to 60 when the countdown ends.
	 */
	private int mReSendTime = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_binding_mobile);
		et_new_content = (EditText) findViewById(R.id.et_new_content);
		et_code = (EditText) findViewById(R.id.et_code);
		btn_getcode = (Button) findViewById(R.id.btn_getcode);
		btn_getcode.setOnClickListener(this);
		findViewById(R.id.linearLayout1).setOnClickListener(this);
		findViewById(cn.smssdk.R.id.btn_submit).setOnClickListener(this);
		SMSSDK.initSDK(getApplicationContext(), "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
		// The handler is registered here and unregistered in onDestroy, so no SDK callback reaches
		// a screen that has been destroyed.
		SMSSDK.registerEventHandler(eventHandler);
	}

	@Override
	protected void onDestroy() {
		// Unregistering happens before super.onDestroy so that no callback arrives while the
		// screen is being torn down.
		SMSSDK.unregisterEventHandler(eventHandler);
		super.onDestroy();
	}

	// event 2: 获取验证码, event 3: 提交验证码; result -1: 成功, 0: 失败
	EventHandler eventHandler = new EventHandler() {
		// Only the events for requesting a code and submitting a code are handled, and any other
		// event is ignored.
		@Override
		public void afterEvent(int event, int result, Object data) {
			if (event == 2) {
				handler.sendEmptyMessage(result == -1 ? RESULT_COMPLETE : RESULT_ERROR);
			} else if (event == 3) {
				handler.sendEmptyMessage(result == -1 ? RESULT_CODE_COMPLETE : RESULT_CODE_ERROR);
			}
		}
	};

	/**
	 * The handler is created during construction on the main thread, so it is bound to the main
	 * looper.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RESULT_COMPLETE:
				showToast("验证码发送成功,请注意查收");
				break;
			case RESULT_ERROR:
				showToast("验证码获取失败，请重新获取");
				break;
			case RESULT_CODE_COMPLETE:
				setResult(RESULT_OK, new Intent().putExtra("content", mobile));
				finish();
				break;
			case RESULT_CODE_ERROR:
				showToast("验证码验证失败");
				break;
			// The countdown works as follows: starting at 60, each message lowers the count and
			// posts itself again after a second, so the button shows 59 down to 1. When the count
			// is 1, it is reset to 60 and the button is enabled again.
			case COUNTDOWN:
				if (mReSendTime > 1) {
					mReSendTime--;
					btn_getcode.setEnabled(false);
					btn_getcode.setText("获取验证码(" + mReSendTime + ")");
					handler.sendEmptyMessageDelayed(COUNTDOWN, 1000);
				} else {
					mReSendTime = 60;
					btn_getcode.setEnabled(true);
					btn_getcode.setText("获取验证码");
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the outer layout hides the keyboard and closes the screen without setting a
		// result, so the caller receives RESULT_CANCELED.
		case R.id.linearLayout1:
			ChatHideInput.hideInput(this);
			finish();
			break;
		case R.id.btn_getcode:
			String phone = et_new_content.getText().toString().trim();
			// Exactly 11 digits are required and nothing else is checked; for example,
			// "1380013800" with 10 digits is rejected.
			if (!phone.matches("\\d{11}")) {
				showToast("手机号码格式不正确");
			} else {
				// The number is saved only when a code is requested, so a later submit uses this
				// number even if the field has been edited since.
				mobile = phone;
				// The code is requested with the country code 86.
				SMSSDK.getVerificationCode("86", mobile);
				handler.sendEmptyMessage(COUNTDOWN);
			}
			break;
		case cn.smssdk.R.id.btn_submit:
			String code = et_code.getText().toString().trim();
			// The value stays null until a valid code request, which blocks a submit when no code
			// has been asked for.
			if (mobile == null) {
				showToast("请先获取验证码");
			} else if (code.length() == 0) {
				showToast("请填写验证码");
			} else {
				SMSSDK.submitVerificationCode("86", mobile, code);
			}
			break;
		}
	}
}
