/*
 * Lets a user reset a forgotten password by phone. It asks the SMS SDK to send a verification code
 * and then checks the code the user typed. Only after the SDK confirms the code does it send the
 * new password, MD5-encoded, to the server. SDK callbacks and network results become message codes
 * posted to one Handler, which updates the countdown button, toasts and loading dialog. The SMS
 * event handler is registered once the activity is created and unregistered in onDetach.
 */
package com.pet.client.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.pet.client.PetApplication;
import com.pet.client.net.HttpConfig;
import com.pet.client.net.JSONAsClient;
import com.pet.client.net.JSONPacket;
import com.pet.client.net.JsonResultListener;
import com.pet.client.net.Md5;
import com.pet.client.net.State;
import com.pet.client.net.protocol.UserNameProtocol;
import com.pet.client.util.NetworkHelper;
import com.pet.client.util.ProgressDialogHelper;
import com.pet.client.util.SPHelper;
import com.pet.client.util.StringHelper;
import com.pet.client.util.ToastHelper;
import com.pet.client.view.SimpleListDialog;
import com.x.clinet.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 手机号码找回密码
 */
@SuppressLint("HandlerLeak")
public class FindPwdPhoneFragment extends Fragment implements View.OnClickListener,SimpleListDialog.onSimpleListItemClickListener,JsonResultListener {

	/**
	 * Message codes for the Handler. The countdown tick uses 0, so these must stay distinct from 0
	 * and from each other.
	 */
	private final int RESULT_COMPLETE = 4;
	private final int RESULT_ERROR = 5;
	private final int RESULT_CODE_COMPLETE = 6;
	private final int RESULT_CODE_ERROR = 7;
	private final int RESULT_CHANGE_PWD_SUCC = 10;
	private final int RESULT_CHANGE_PWD_FAIL =11;
	private View mView;
	private String mAreaCode = "+86";
	/**
	 * Seconds left before the verify-code button is enabled again. Each countdown tick lowers it,
	 * and it is reset to 60 when the countdown ends.
	 */
	private int mReSendTime = 60;
	private EditText mEtPhone;
	private EditText mEtVerifyCode;
	private EditText mEtNewPwd;
	private EditText mEtNewPWd2;
	private Button mBtnVerifyCode;	
	private Button mBtnBack;
	private Button mBtnNext;
	private String[] mCountryCodes;
	private TextView tv_AreaCode;
	ProgressDialogHelper dialogHelper;
	/**
	 * Drops the toast when the fragment has no activity or the message is null or empty.
	 */
	private void showToast(String message){
		if(getActivity()==null){
			return;
		}
		if(message==null || message.equals("")){
			return;
		}
		ToastHelper.showTextToast(getActivity(), message);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ft_findpwdphone, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The root view from onCreateView; setupView looks up every field in it.
		mView = getView();
		setupRootLayout();
		dialogHelper=new ProgressDialogHelper(getActivity());
	}

	private void setupRootLayout() {
		setupView();
		initSms();
	}

	private void initSms() {
		// The SDK is initialized before the event handler is registered with it.
		SMSSDK.initSDK(getActivity(), "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
		SMSSDK.registerEventHandler(eventHandler); // 注册短信回调
	}
	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the registration in initSms, so SDK callbacks stop reaching this fragment
		// after it detaches.
		SMSSDK.unregisterEventHandler(eventHandler);
	}
	private void setupView() {

		mEtPhone = (EditText) mView.findViewById(R.id.et_find_pwd_phone);
		mEtVerifyCode = (EditText) mView.findViewById(R.id.et_find_pwd_verifycode);
		mEtNewPwd = (EditText) mView.findViewById(R.id.et_find_pwd_new_pwd);
		mEtNewPWd2 = (EditText) mView.findViewById(R.id.et_find_pwd_new_pwd2);
		mBtnVerifyCode = (Button) mView.findViewById(R.id.btn_find_pwd_verifycode);
		mBtnBack=(Button)mView.findViewById(R.id.findpwdphone_btn_back);
		mBtnNext=(Button)mView.findViewById(R.id.findpwdphone_btn_next);
		//返回
		mBtnBack.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
		mBtnVerifyCode.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_find_pwd_verifycode:
			if(!NetworkHelper.isNetworkAvailable(getActivity())){
				showToast("手机还没有联网哦");
				return;
			}
			String mobile = mEtPhone.getText().toString();
			//验证手机号码格式
			if(validatePhone(mobile)){
				// The request uses the fixed country code 86.
				SMSSDK.getVerificationCode("86", mobile);
				// Starts the countdown at once, without waiting for the SDK's result. Message 0
				// re-posts itself every second.
				handler.sendEmptyMessage(0);
			}
			break;
		case R.id.findpwdphone_btn_back:
			getActivity().finish();
			break;
		case R.id.findpwdphone_btn_next:
			if(!NetworkHelper.isNetworkAvailable(getActivity())){
				showToast("手机还没有联网哦");
				return;
			}
			next();
			break;

		}
	}
	/**
	 * 验证电话号码
	 */
	private boolean validatePhone(String mobile){
		// The empty check reads the trimmed field text, while the format check uses the untrimmed
		// mobile string.
		boolean b=false;
		if (this.isNull(this.mEtPhone)) {
			showToast("请填写新手机号");
			mEtPhone.requestFocus();
		} else if (!this.matchPhone(mobile)) {
			showToast( "手机号码格式不正确");
			mEtPhone.requestFocus();
		}else{
			b=true;
		}
		return b;
	}
	private boolean isNull(EditText editText) {
		String s = editText.getText().toString().trim();
		// Text made only of whitespace counts as empty after trim.
		if (s== null || s.length() <= 0)
			return true;
		return false;
	}
	private boolean matchPhone(String str) {
		// The whole string must be exactly 11 digits, such as "12345678901", or "+" followed by
		// three or more digits, such as "+861234567".
		Pattern p = Pattern.compile("(\\d{11})|(\\+\\d{3,})");
		Matcher m = p.matcher(str);
		return m.matches();
	}
	/**
	 * Checks the fields in order and stops at the first failure. Here only the code goes to the
	 * SDK; the password is sent later by submitPwd, once RESULT_CODE_COMPLETE arrives.
	 */
	private void next(){
		if (isNull( mEtVerifyCode)) {
			showToast("验证码不能为空");
			mEtVerifyCode.requestFocus();
		}else if (isNull( mEtNewPwd)) {
			showToast("新密码不能为空");
			mEtNewPwd.requestFocus();
		}else if (isNull( mEtNewPWd2)) {
			showToast("新密码不能为空");
			mEtNewPWd2.requestFocus();
		}else{
			String pwd=mEtNewPwd.getText().toString();
			String pwd2=mEtNewPWd2.getText().toString();
			if(!pwd.equals(pwd2)){
				showToast("两次输入密码不一致");
			}else{
				String code=mEtVerifyCode.getText().toString();
				String phone=mEtPhone.getText().toString();
				// The dialog stays up across the SDK check and the server call. The
				// RESULT_CODE_ERROR, RESULT_CHANGE_PWD_SUCC and RESULT_CHANGE_PWD_FAIL cases
				// dismiss it.
				dialogHelper.showLoadingDialog("修改密码中.....");
				SMSSDK.submitVerificationCode("86", phone, code);
			}
		}
	}
	/**
	 * Maps the get-code and submit-code events, each with a complete or error result, onto handler
	 * codes. Any other event or result value posts nothing.
	 */
	EventHandler eventHandler = new EventHandler() {
		public void afterEvent(int event, int result, Object data) {			
			if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE){
				if (result == SMSSDK.RESULT_COMPLETE) {
					handler.sendEmptyMessage(RESULT_COMPLETE);
				}else if(result==SMSSDK.RESULT_ERROR){
					handler.sendEmptyMessage(RESULT_ERROR);
				}
			}else if(event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE){
				if(result == SMSSDK.RESULT_COMPLETE) {					
					handler.sendEmptyMessage(RESULT_CODE_COMPLETE);
				}else if(result==SMSSDK.RESULT_ERROR){
					handler.sendEmptyMessage(RESULT_CODE_ERROR);
				}
			}
		}
	};	
	//修改密码
	private void submitPwd(){
		// Reads the phone and password from the fields again at call time and hashes the password
		// before building the URL. The reply comes back to this fragment through onResultSucc or
		// onResultFail.
		UserNameProtocol userName =new UserNameProtocol(10);
		String phone=mEtPhone.getText().toString();
		String pwd=mEtNewPwd.getText().toString();
		String _url = HttpConfig.buildForgetPwd(phone, Md5.encode(pwd));  
		userName.setUrl(_url);
		JSONAsClient client = new JSONAsClient(userName, getActivity());
		client.setRquestMethod((byte) 1);
		client.setResultListener(this); // 设置网络监听器
		PetApplication.getInstance().runInBackground(client);
	}
	@Override
	public void onItemClick(int position) {
		// Builds the area-code label from the chosen mCountryCodes entry and mAreaCode, then shows
		// it.
		String string = StringHelper.getCountryCodeBracketsInfo(mCountryCodes[position],mAreaCode);
		tv_AreaCode.setText(string);
	}
	/*
	 * 网络请求结果回调函数
	 */
	@Override
	public void onResultSucc(State state, JSONPacket jsonPacket) {
	
		// Success needs the SUCC state and a non-null UserNameProtocol packet with a non-null user
		// name. Anything else falls through to the fail message.
		if (state == State.SUCC // 返回数据成功
				&& jsonPacket != null // 数据不空
				&& UserNameProtocol.class.isInstance(jsonPacket)) { // 类型检查
			UserNameProtocol userNameProtocol=(UserNameProtocol)jsonPacket;
			String userName=userNameProtocol.getUserName();
			if(userName!=null){
				Message msg=handler.obtainMessage();
				// The server's reply text travels in msg.obj. The handler treats "true" as success
				// and any other text as the failure reason.
				msg.obj=userName;
				msg.what=RESULT_CHANGE_PWD_SUCC;
				handler.sendMessage(msg);
				return;
			}
		}
		handler.sendEmptyMessage(RESULT_CHANGE_PWD_FAIL);
	}
	@Override
	public void onResultFail(State state, Exception ex) {
		// Any exception or network failure is reported the same way as a rejected reply.
		Message msg=handler.obtainMessage();
		msg.what=RESULT_CHANGE_PWD_FAIL;
		handler.sendMessage(msg);
	}

	Handler handler=new Handler(){
	
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
			// 重新发送倒计时
				if (mReSendTime > 1) {
					mReSendTime -= 1;
					mBtnVerifyCode.setEnabled(false);
					mBtnVerifyCode.setText("获取验证码(" + mReSendTime + ")");
					handler.sendEmptyMessageDelayed(0, 1000);
				} else {
					mReSendTime = 60;
					mBtnVerifyCode.setEnabled(true);
					mBtnVerifyCode.setText("获取验证码");
				}
				break;
			case RESULT_COMPLETE:
				showToast("验证码发送成功,请注意查收");
				break;
			case RESULT_ERROR:
				showToast("验证码获取失败，请重新获取");
				break;
			case RESULT_CODE_COMPLETE:
				// The new password goes to the server only after the SDK has confirmed the code.
				submitPwd();
				break;
			case RESULT_CODE_ERROR:
				dialogHelper.dismissLoadingDialog();
				showToast("验证码验证失败");
				break;
			case RESULT_CHANGE_PWD_SUCC:
				String reply = (String)msg.obj;
				
				if(reply.equals("true")){
					dialogHelper.dismissLoadingDialog();
					// After a successful change, the phone number and the plain new password are
					// saved locally.
					SPHelper.saveAccountPwd(getActivity(), mEtPhone.getText().toString(), mEtNewPwd.getText().toString());
					showToast("修改密码成功");
				}else{
					dialogHelper.dismissLoadingDialog();
					showToast("修改密码失败:"+reply);
				}
				break;
			case RESULT_CHANGE_PWD_FAIL :
				dialogHelper.dismissLoadingDialog();
				showToast("修改密码失败");
				break;
			}
		}
	};



}
