/*
 * Edits one profile field, chosen by the "position" extra, and hands the new text back to the
 * caller as a "content" extra through setResult. The nickname, signature and pet-nickname modes
 * return et_content directly on submit. Modes 5 and 6 (phone and email) show a second layout with
 * a new-value box and a code box, and register an SMSSDK event handler. They finish only after the
 * SDK reports that the submitted code was verified. SDK callbacks are forwarded as message codes
 * to the main-thread handler, which also drives the 60-second resend countdown, while the
 * TextWatcher methods enable submit only for non-empty input that differs from the original.
 */
package com.pet.client.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.pet.client.PetApplication;
import com.pet.client.util.ChatHideInput;
import com.pet.client.util.MatchUtil;
import com.umeng.analytics.MobclickAgent;
import com.x.clinet.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The lint warning is suppressed because handler is an anonymous inner Handler holding the
 * activity; onDestroy clears its message queue.
 */
@SuppressLint("HandlerLeak")
public class ChangeUserInfoActivity extends BaseFragmentActivity implements View.OnClickListener,TextWatcher {
	private EditText et_content;
	private TextView tv_desc,tv_count;
	private LinearLayout backLaytou;
	private Button btn_submit,btn_getcode;
	/**
	 * Original value passed in by the caller; it is the baseline for the "unchanged" checks and
	 * for the signature character count.
	 */
	private String content;
	/**
	 * Mode taken from "position"; the default 0 matches no case in setupContent, so the layout
	 * keeps its defaults.
	 */
	private int index;
	/**
	 * Message codes posted by eventHandler to handler; they must stay distinct from 0, which
	 * handler uses for countdown ticks.
	 */
	private final int RESULT_COMPLETE = 4;
	private final int RESULT_ERROR = 5;
	private final int RESULT_CODE_COMPLETE = 6;
	private final int RESULT_CODE_ERROR = 7;
	private TextView tv_title;
	private RelativeLayout phoneLayout,linearLayout2;
	private EditText et_code;
	private EditText et_new_content;	
	private String mAreaCode = "+86";
	/**
	 * Seconds left before the get-code button is re-enabled; set back to 60 when the countdown
	 * ends.
	 */
	private int mReSendTime = 60;
	/**
	 * Number that codes are requested for and verified against; it starts as content, but mode 6
	 * replaces it with the "mobile" extra because content then holds the email.
	 */
	private String mobile = "";
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Tourist sessions are reported under a separate page name, and onPause must end the same
		// name that was started here.
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageStart("TouristChangeUserInfoActivity");
		}else{
			MobclickAgent.onPageStart("ChangeUserInfoActivity");			
		}
			MobclickAgent.onResume(this);
		
	}

	
	@Override
	public void onPause() {
		super.onPause();
		if (PetApplication.getInstance().isTourist()) {
			MobclickAgent.onPageEnd("TouristChangeUserInfoActivity");
		}else{
			MobclickAgent.onPageEnd("ChangeUserInfoActivity");
		}
			MobclickAgent.onPause(this);
		
	}
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.root_change_user_info);
		setupRootLayout();
	}
	private void setupRootLayout(){
		Intent intent = getIntent();
		index = intent.getIntExtra("position", 0);
		content = intent.getStringExtra("content");
		mobile = content;
		if (index == 6) {
			mobile = intent.getStringExtra("mobile");
		}
		
		// setupView must run first because setupContent writes into the views it looks up.
		setupView();	
		setupContent();		
		// The SMS handler is registered only in modes 5 and 6, and onDestroy unregisters it under
		// the same condition, so the two checks must stay in step.
		if (index == 5 || index == 6) {
			initSms();
		}
	}
	// 注册短信SDK回调信息
	private void initSms() { 
		 SMSSDK.initSDK(getApplicationContext(),"YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
		 SMSSDK.registerEventHandler(eventHandler); 
	}
	// 初始化 eventHandler
	EventHandler eventHandler = new EventHandler() {
		@Override
		public void afterEvent(int event, int result, Object data) {
			// event 2: 获取验证码, event 3: 提交验证码; result -1: 成功, 0: 失败
			if (event == 2) {
				if (result == -1) {
					handler.sendEmptyMessage(RESULT_COMPLETE);
				} else if (result == 0) {
					handler.sendEmptyMessage(RESULT_ERROR);
				}
			} else if (event == 3) {
				if (result == -1) {
					handler.sendEmptyMessage(RESULT_CODE_COMPLETE);
				} else if (result == 0) {
					handler.sendEmptyMessage(RESULT_CODE_ERROR);
				}
			}
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case RESULT_COMPLETE:
				showToast("验证码发送成功,请注意查收");
				break;
			case RESULT_ERROR:
				showToast("验证码获取失败，请重新获取");
				break;
			case RESULT_CODE_COMPLETE:
				// After verification, the value returned is the new phone or email typed in
				// et_new_content, not et_content.
				String newInput = et_new_content.getText().toString();
				Intent mIntent = new Intent();
				mIntent.putExtra("content", newInput);
				// 设置Result处理
				ChangeUserInfoActivity.this.setResult(RESULT_OK, mIntent);
				ChangeUserInfoActivity.this.finish();
				break;
			case RESULT_CODE_ERROR:
				showToast("验证码验证失败");
				break;
			// Each tick decrements the counter and reposts itself after 1000 ms; starting from 60,
			// the button shows 59 down to 1, and at the tick that finds 1 it resets to 60 and
			// re-enables, about 59 seconds after the click.
			case 0:
				// 获取验证码按钮倒计时
				if (mReSendTime > 1) {
					mReSendTime--;
					btn_getcode.setEnabled(false);
					btn_getcode.setText("获取验证码(" + mReSendTime + ")");
					handler.sendEmptyMessageDelayed(0, 1000);
				} else {
					mReSendTime = 60;
					btn_getcode.setEnabled(true);
					btn_getcode.setText("获取验证码");
				}
			}
		}
	};

	/**
	 * 销毁短信监听
	 */
	@Override
	protected void onDestroy() {
		if ( index == 5 || index == 6) {
			SMSSDK.unregisterEventHandler(eventHandler);
		}
		// Dropping pending messages stops countdown ticks and late SDK results from touching views
		// after destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	};


	private void setupContent() {		
		switch (index) {
		case 1:
			et_content.setText(content);
			tv_desc.setText("好的昵称可以让你的朋友更容易记住你。");
			tv_title.setText("更改昵称");
			break;

		case 4://设置个性签名 文字限制在50字，在下面计算提示剩余字符数。
			et_content.setText(content);
			tv_desc.setVisibility(View.GONE);
			tv_title.setText("个性签名");
			tv_count.setVisibility(View.VISIBLE);
			// The remaining count is 50 minus the current length; for example, a 12-character
			// signature shows 38, and a null or empty one shows 50.
			if(content==null || content.equals("")){
				tv_count.setText("50");
			}else{
				tv_count.setText(String.valueOf(50 - content.length()));
			}
			break;
		case 5://更改手机号
			tv_desc.setVisibility(View.GONE);
			linearLayout2.setVisibility(View.GONE);
			phoneLayout.setVisibility(View.VISIBLE);
			et_new_content.setHint("新手机号");
			et_code.setHint("验证码");
			et_new_content.setInputType(InputType.TYPE_CLASS_PHONE);
			et_code.setInputType(InputType.TYPE_CLASS_NUMBER);
			tv_title.setText("更改手机号");
			
			break;
		case 6://更改邮箱
			tv_desc.setVisibility(View.GONE);
			linearLayout2.setVisibility(View.GONE);
			phoneLayout.setVisibility(View.VISIBLE);
			
			et_new_content.setHint("新邮箱");
			et_code.setHint("验证码");
			et_new_content.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			et_code.setInputType(InputType.TYPE_CLASS_NUMBER);
			tv_title.setText("更改邮箱");
			break;
		case 10:
			et_content.setText(content);
			tv_desc.setVisibility(View.GONE);
			tv_title.setText("更改宠物昵称");
			break;

		default:
			break;
		}
	}

	private void setupView() {
		backLaytou = (LinearLayout) findViewById(R.id.linearLayout1);	
		// The submit button and title are looked up with ids from the SDK's R class, and onClick
		// matches the submit id from that same class.
		btn_submit = (Button) findViewById(cn.smssdk.R.id.btn_submit);
		et_content = (EditText) findViewById(R.id.et_content);
		tv_desc = (TextView) findViewById(R.id.tv_desc);
		tv_title = (TextView) findViewById(cn.smssdk.R.id.tv_title);
		backLaytou.setOnClickListener( this);
		btn_submit.setOnClickListener(this);
		// Both inputs share this activity's watcher, and onTextChanged chooses which field to read
		// by index, not by which view fired.
		et_content.addTextChangedListener(this);
		tv_count = (TextView) findViewById(R.id.tv_count);
		linearLayout2 = (RelativeLayout) findViewById(R.id.linearLayout2);
		phoneLayout = (RelativeLayout) findViewById(R.id.linearLayout3);
		et_code = (EditText) findViewById(R.id.et_code);	
		btn_getcode = (Button) findViewById(R.id.btn_getcode);
		btn_getcode.setOnClickListener(this);
		et_new_content = (EditText) findViewById(R.id.et_new_content);
		et_new_content.addTextChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linearLayout1:			
				 ChatHideInput.hideInput(this);
				finish();
			break;
		case cn.smssdk.R.id.btn_submit://完成
			// In modes 5 and 6, submit only sends the code for checking; setting the result and
			// finishing happen later, when handler receives RESULT_CODE_COMPLETE.
			if(index == 5){
				if(validateNewPhone()){
					String code = et_code.getText().toString();
					SMSSDK.submitVerificationCode("86", mobile, code);//提交验证码
				}
			}else if(index == 6){
				if(validateNewEmail()){
					String code = et_code.getText().toString();
					SMSSDK.submitVerificationCode("86", mobile, code);//提交验证码			
				}
			}else{
				ChatHideInput.hideInput(this);					
				String newInput = et_content.getText().toString();				
				//创建一个Intent对象 
				Intent intent = new Intent();
				intent.putExtra("content", newInput);
				// 设置Result处理
				setResult(RESULT_OK, intent);
				finish();
			}

			break;
		case R.id.btn_getcode:
			// Requests a code for mobile, not for the newly typed value, and starts the countdown
			// at once whether or not the request succeeds.
			SMSSDK.getVerificationCode("86", mobile);//sdk用来获得验证码文本信息
			handler.sendEmptyMessage(0);
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * Checks run in this order: code, new value, format, difference from the original. The first
	 * failure shows a toast, focuses the field and returns false.
	 */
	private boolean validateNewPhone() {
		boolean isSuccess = false;
		String newphone = et_new_content.getText().toString();
		if (isNull(et_code)) {
			showToast("请填写验证码");
			et_code.requestFocus();
		} else if (isNull(et_new_content)) {
			showToast("请填写新手机号");
			et_new_content.requestFocus();
		} else if (!matchPhone(newphone)) {
			showToast("手机号码格式不正确");
			et_new_content.requestFocus();
		} else if (newphone.equals(content)) {
			showToast("新手机号码和原手机号相同");
			et_new_content.requestFocus();
		} else {
			isSuccess = true;
		}
		return isSuccess;
	}
	
	
	private boolean validateNewEmail() {
		boolean isSuccess = false;
		String newContent = et_new_content.getText().toString();
		if (isNull(et_code)) {
			showToast("请填写验证码");
			et_code.requestFocus();
		} else if (isNull(et_new_content)) {
			showToast("请填写新邮箱");
			et_new_content.requestFocus();
		} else if (!MatchUtil.matchEmail(newContent)) {
			showToast("邮箱格式不正确");
			et_new_content.requestFocus();
		} else if (newContent.equals(content)) {
			showToast("新邮箱和原邮箱相同");
			et_new_content.requestFocus();
		} else {
			isSuccess = true;
		}
		return isSuccess;
	}

	// 检查文本框是否为空
	private boolean isNull(EditText editText) {
		// Trimming makes whitespace-only input count as empty.
		String content = editText.getText().toString().trim();
		return (null == content) || content.length() <= 0;
	}

	// 检查手机号码格式
	private boolean matchPhone(String phoneNumber) {
		// Accepts exactly 11 digits, or '+' followed by three or more digits; "12345678901" passes
		// and "1234567890" (10 digits) fails.
		String phone = "(\\d{11})|(\\+\\d{3,})";
		Pattern pattern = Pattern.compile(phone);
		Matcher matcher = pattern.matcher(phoneNumber);
		return matcher.matches();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Submit is enabled only for non-empty text that differs from content; retyping the
		// original value keeps it disabled.
		if (index == 5 || index == 6) {
			String newInput = et_new_content.getText().toString();
			if (newInput.equals(content) == false && newInput.length() != 0) {
				btn_submit.setEnabled(true);
			} else {
				btn_submit.setEnabled(false);
			}
		} else {
			String newInput = et_content.getText().toString();
			if (newInput.equals(content) == false && newInput.length() != 0) {
				btn_submit.setEnabled(true);
			} else {
				btn_submit.setEnabled(false);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Always counts et_content, even when et_new_content fired; setupContent makes the counter
		// visible only in mode 4.
		String input = et_content.getText().toString();
		int len = input.length();
		int h  = 50 - len;
			tv_count.setText(String.valueOf(h));
	}

}
