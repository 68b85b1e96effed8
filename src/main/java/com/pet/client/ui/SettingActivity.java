/*
 * Settings screen with on/off switches for notifications, sound, vibration and message content,
 * and links to chat background, password change and account switching. Each switch is a pair of
 * open/close icons: setupView sets their visibility from PetSettings, and onClick reads that
 * visibility to decide the new state and writes it back. Turning notifications off collapses the
 * sound, vibration and message-content rows and their three labels. Switching account or exiting
 * shows a progress dialog, uploads device info and starts the asynchronous logout. After 1500 ms
 * mHandler calls end() to clear the activity stack and login flags and open TouristActivity.
 */
package com.pet.client.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.analysis.util.DeviceHelper;

import com.pet.client.PetActivityManager;
import com.pet.client.PetApplication;
import com.pet.client.PetSettings;
import com.pet.client.net.HttpConfig;
import com.pet.client.net.HttpPostAsClient;
import com.pet.client.net.bean.DeviceInfo;
import com.pet.client.util.SPHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.x.clinet.R;
import com.quarafen.core.XClient;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Built in onCreate from getAccountFullName(). It must exist before setupView reads the stored
	 * switch states.
	 */
	private PetSettings settings;
	private RelativeLayout rl_switch_notification;
	private RelativeLayout rl_switch_sound;
	private RelativeLayout rl_switch_vibrate;
	private RelativeLayout rl_switch_msg_content;
	private RelativeLayout rl_background;
	private RelativeLayout rl_changePwd;
	private RelativeLayout rl_blacklist;
	private RelativeLayout rl_changeID;
	private Button btn_exit;
	private ImageView iv_switch_open_notification;
	private ImageView iv_switch_close_notification;
	private ImageView iv_switch_open_sound;
	private ImageView iv_switch_close_sound;
	private ImageView iv_switch_open_vibrate;
	private ImageView iv_switch_close_vibrate;
	private ImageView iv_switch_open_msg_content;
	private ImageView iv_switch_close_msg_content;
	/**
	 * Labels for the notification sub-rows; they are hidden and shown together with those rows.
	 */
	private TextView tv1,tv2,tv3;
	
	/**
	 * Message code posted with a delay to mHandler to trigger end().
	 */
	private final int STATUS_LOGOUT_SUCC = 0;
	@Override
	protected void onResume() {
		super.onResume();
		// Tourist sessions are tracked under a separate page name. onPause picks the name the same
		// way, so start and end events match.
		if(PetApplication.getInstance().isTourist()){
			MobclickAgent.onPageStart("TouristSettingActivity"); //统计页面
		}else {
			MobclickAgent.onPageStart("SettingActivity"); //统计页面
		}
		
		MobclickAgent.onResume(this);          //统计时长
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(PetApplication.getInstance().isTourist()){
			MobclickAgent.onPageEnd("TouristSettingActivity"); 
		}else {
			MobclickAgent.onPageEnd("SettingActivity"); 
		}
		
		MobclickAgent.onPause(this);

	}

	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.root_setting);
		
		// settings is assigned before setupRootLayout because setupView reads it immediately.
		settings = new PetSettings(this, getAccountFullName());
		setupRootLayout();
	}

	private void setupRootLayout() {
		setupActionBar();
		setupView();
	}

	private void setupView() {
		rl_switch_notification = (RelativeLayout) findViewById(R.id.rl_switch_notification);
		rl_switch_sound = (RelativeLayout) findViewById(R.id.rl_switch_sound);
		rl_switch_vibrate = (RelativeLayout) findViewById(R.id.rl_switch_vibrate);
		rl_switch_msg_content = (RelativeLayout) findViewById(R.id.rl_switch_msg_content);
		rl_background = (RelativeLayout) findViewById(R.id.rl_background);
		rl_changePwd = (RelativeLayout) findViewById(R.id.rl_changePwd);
		rl_blacklist = (RelativeLayout) findViewById(R.id.rl_blacklist);
		rl_changeID = (RelativeLayout) findViewById(R.id.rl_changeID);
		btn_exit = (Button) findViewById(R.id.btn_exit);
		iv_switch_open_notification = (ImageView) findViewById(R.id.iv_switch_open_notification);
		iv_switch_close_notification = (ImageView) findViewById(R.id.iv_switch_close_notification);
		iv_switch_open_sound = (ImageView) findViewById(R.id.iv_switch_open_sound);
		iv_switch_close_sound = (ImageView) findViewById(R.id.iv_switch_close_sound);
		iv_switch_open_vibrate = (ImageView) findViewById(R.id.iv_switch_open_vibrate);
		iv_switch_close_vibrate = (ImageView) findViewById(R.id.iv_switch_close_vibrate);
		iv_switch_open_msg_content = (ImageView) findViewById(R.id.iv_switch_open_msg_content);
		iv_switch_close_msg_content = (ImageView) findViewById(R.id.iv_switch_close_msg_content);
		tv1 = (TextView) findViewById(R.id.textview2);
		tv2 = (TextView) findViewById(R.id.textview3);
		tv3 = (TextView) findViewById(R.id.textview4);
		
		// For each switch exactly one of the open/close icons is visible. onClick relies on this
		// pairing to tell the current state.
		if(settings.getSoundAlerts()){
			iv_switch_open_sound.setVisibility(View.VISIBLE);
			iv_switch_close_sound.setVisibility(View.INVISIBLE);
		}else{
			iv_switch_open_sound.setVisibility(View.INVISIBLE);
			iv_switch_close_sound.setVisibility(View.VISIBLE); 
		}
		
		if(settings.getVibration()){
			iv_switch_open_vibrate.setVisibility(View.VISIBLE);
			iv_switch_close_vibrate.setVisibility(View.INVISIBLE);
		}else{
			iv_switch_open_vibrate.setVisibility(View.INVISIBLE);
			iv_switch_close_vibrate.setVisibility(View.VISIBLE); 
		}
		
		// msg and notification count as on when nothing has been stored.
		if(settings.getFiled("msg", true)){
			iv_switch_open_msg_content.setVisibility(View.VISIBLE);
			iv_switch_close_msg_content.setVisibility(View.INVISIBLE);
		}else{
			iv_switch_open_msg_content.setVisibility(View.INVISIBLE);
			iv_switch_close_msg_content.setVisibility(View.VISIBLE); 
		}
		
		// With notifications off, the dependent rows and labels use GONE and take no space. The
		// icons use INVISIBLE and keep their place.
		if(settings.getFiled("notification", true)){
			iv_switch_open_notification.setVisibility(View.VISIBLE);
			iv_switch_close_notification.setVisibility(View.INVISIBLE);
			rl_switch_sound.setVisibility(View.VISIBLE);
			rl_switch_vibrate.setVisibility(View.VISIBLE);
			rl_switch_msg_content.setVisibility(View.VISIBLE);
			tv1.setVisibility(View.VISIBLE);
			tv2.setVisibility(View.VISIBLE);
			tv3.setVisibility(View.VISIBLE);
		}else{
			iv_switch_open_notification.setVisibility(View.INVISIBLE);
			iv_switch_close_notification.setVisibility(View.VISIBLE); 
			rl_switch_sound.setVisibility(View.GONE);
			rl_switch_vibrate.setVisibility(View.GONE);
			rl_switch_msg_content.setVisibility(View.GONE);
			tv1.setVisibility(View.GONE);
			tv2.setVisibility(View.GONE);
			tv3.setVisibility(View.GONE);
		}
		
		// Listeners are attached even to rows that start out GONE, so those rows respond as soon
		// as notifications are turned back on.
		rl_switch_notification.setOnClickListener(this);
		rl_switch_sound.setOnClickListener(this);
		rl_switch_vibrate.setOnClickListener(this);
		rl_switch_msg_content.setOnClickListener(this);

		rl_background.setOnClickListener(this);
		rl_changePwd.setOnClickListener(this);
		rl_blacklist.setOnClickListener(this);
		rl_changeID.setOnClickListener(this);
		btn_exit.setOnClickListener(this);
	}

	private void setupActionBar() {
		getActivityHelper().setActionBarTitle(getString(R.string.setting));
		// This activity is passed as the click listener; onClick finishes the screen on
		// actionbar_btn_left.
		getActivityHelper().setupActionLeftButton("返回", null, this);
	}
	
	SocializeListeners.SocializeClientListener listener = new SocializeListeners.SocializeClientListener() {
		@Override
		public void onStart() {
		}

		@Override
		public void onComplete(int arg0, SocializeEntity arg1) {

		}
	};

	 @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_left:
			this.finish();
			break;
			
		case R.id.rl_switch_notification:
			// The visible icon is taken as the current state. The branch flips the icons, shows or
			// collapses the dependent rows, and persists the new value.
			if(iv_switch_open_notification.getVisibility()==View.VISIBLE){
				iv_switch_open_notification.setVisibility(View.INVISIBLE);
				iv_switch_close_notification.setVisibility(View.VISIBLE);
				rl_switch_sound.setVisibility(View.GONE);
				rl_switch_vibrate.setVisibility(View.GONE);
				rl_switch_msg_content.setVisibility(View.GONE);
				tv1.setVisibility(View.GONE);
				tv2.setVisibility(View.GONE);
				tv3.setVisibility(View.GONE);
				settings.setFiled("notification", false);
			}else{
				iv_switch_open_notification.setVisibility(View.VISIBLE);
				iv_switch_close_notification.setVisibility(View.INVISIBLE);
				rl_switch_sound.setVisibility(View.VISIBLE);
				rl_switch_vibrate.setVisibility(View.VISIBLE);
				rl_switch_msg_content.setVisibility(View.VISIBLE);
				tv1.setVisibility(View.VISIBLE);
				tv2.setVisibility(View.VISIBLE);
				tv3.setVisibility(View.VISIBLE);
				settings.setFiled("notification", true);
			}
			break;
			
		case R.id.rl_switch_sound:
			if(iv_switch_open_sound.getVisibility()==View.VISIBLE){
				iv_switch_open_sound.setVisibility(View.INVISIBLE);
				iv_switch_close_sound.setVisibility(View.VISIBLE);
				settings.setSoundAlerts(false);
			}else{
				iv_switch_open_sound.setVisibility(View.VISIBLE);
				iv_switch_close_sound.setVisibility(View.INVISIBLE);
				settings.setSoundAlerts(true);
			}
			break;
			
		case R.id.rl_switch_vibrate:
			if(iv_switch_open_vibrate.getVisibility()==View.VISIBLE){
				iv_switch_open_vibrate.setVisibility(View.INVISIBLE);
				iv_switch_close_vibrate.setVisibility(View.VISIBLE);
				settings.setVibration(false);
			}else{
				iv_switch_open_vibrate.setVisibility(View.VISIBLE);
				iv_switch_close_vibrate.setVisibility(View.INVISIBLE);
				settings.setVibration(true);
			}
			break;
		case R.id.rl_switch_msg_content:
			if(iv_switch_open_msg_content.getVisibility()==View.VISIBLE){
				iv_switch_open_msg_content.setVisibility(View.INVISIBLE);
				iv_switch_close_msg_content.setVisibility(View.VISIBLE);
				settings.setFiled("msg", false);
			}else{
				iv_switch_open_msg_content.setVisibility(View.VISIBLE);
				iv_switch_close_msg_content.setVisibility(View.INVISIBLE);
				settings.setFiled("msg", true);
			}
			break;
			
		// Tourists get the register prompt instead of the chat-background and password screens.
		case R.id.rl_background:
			if(PetApplication.getInstance().isTourist()){
				showRegisterDialog();
			}else{
				Intent mIm = new Intent(SettingActivity.this,
						SettingChatBackgroundActivity.class);
				startActivity(mIm);
			}
			break;
			
		case R.id.rl_changePwd:
			if(PetApplication.getInstance().isTourist()){
				showRegisterDialog();
			}else{
				Intent mIm = new Intent(SettingActivity.this,
						ChangePwdActivity.class);
				startActivity(mIm);
			}
			break;	
		// Switch account and exit share one path and both end on the tourist screen.
		case R.id.rl_changeID:
		case R.id.btn_exit:
			dialog = new ProgressDialog(SettingActivity.this);
			dialog.setTitle("提示");
			dialog.setMessage("切换帐号中...");
			dialog.show();
			// The upload and the logout are started without waiting on either. end() runs on a
			// fixed 1500 ms timer, not on their completion.
			httpUploadDeviceInfo();
				XClient.getInstance().prepareAsynlogout();
				mHandler.sendEmptyMessageDelayed(STATUS_LOGOUT_SUCC, 1500);
			
			break;
		default:
			break;
		}

	}
	 private void httpUploadDeviceInfo(){
		// Login type defaults to 0 and the username comes from the saved Account value. A tourist
		// login reports the name Anonymous instead.
		int logintype = SPHelper.readInt(getApplicationContext(), "LOGIN_TYPE", 0);
		String username = SPHelper.readString(SettingActivity.this, "Account");
		
		boolean isLoginAsTourist = SPHelper.readBoolean(getApplicationContext(), "login_tourist", false);
	    if(isLoginAsTourist){
	    	username = "Anonymous";
	    }
		 DeviceInfo info = new DeviceInfo(DeviceHelper.getInstance(
					getApplicationContext()), logintype, username);
		 // The body string is sent as bytes in the platform default charset through the
		 // application's background runner.
		 String body = HttpConfig.buildDeviceInfo(info);
			HttpPostAsClient http = new HttpPostAsClient(50,
					"http://bbs.pet-service.example:8081/bbs/statistics.do?", body.getBytes(), SettingActivity.this);
			PetApplication.getInstance().runInBackground(http);
	 }
	 
     /**
      * Ends the session locally. It dismisses and clears the progress dialog, removes the
      * activities tracked by PetActivityManager, blanks user_id and sets login_status false. It
      * then opens TouristActivity and finishes this screen.
      */
     private void end(){
		   if(dialog !=null){
			   dialog.dismiss();
			   dialog = null;
		   }
		   
		   PetActivityManager.getInstance().RemoveAll();
			SPHelper.saveString(SettingActivity.this, "user_id", "");
			SPHelper.saveBoolean(SettingActivity.this, "login_status", false);
			Intent mIm = new Intent(SettingActivity.this, TouristActivity.class);
			startActivity(mIm);
			finish();
     }
	 
	/**
	 * Runs end() when the delayed STATUS_LOGOUT_SUCC arrives, on the thread that created the
	 * activity; other codes are ignored.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STATUS_LOGOUT_SUCC:
				end();
				break;

			default:
				break;
			}
		}

	};
	/**
	 * Progress dialog shared by onClick and end(). It starts null, is set when logout begins and
	 * is reset to null in end().
	 */
	ProgressDialog dialog = null;

}
