package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Umeng social's sign-in service (no registry serves the SDK, and no WeChat, QQ or
 * Weibo can be reached here). Signing in with a platform always succeeds for the one user that
 * the setting social.user gives (system property, default "demo"): its uid is
 * "&lt;platform&gt;-&lt;user&gt;", its profile has that user as nickname, gender 男. Answers come
 * on the main thread. Sharing reaches no platform: the stand-in keeps the last platform shared to
 * in the system property umeng.shared.
 */
public class UMSocialService {

	private final SocializeConfig config = new SocializeConfig();

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static String uid(SHARE_MEDIA platform) {
		return platform.name().toLowerCase() + "-" + System.getProperty("social.user", "demo");
	}

	public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onStart(platform);
				Bundle value = new Bundle();
				value.putString("uid", uid(platform));
				listener.onComplete(value, platform);
			}
		});
	}

	public void getPlatformInfo(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMDataListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onStart();
				Map<String, Object> info = new HashMap<String, Object>();
				String user = System.getProperty("social.user", "demo");
				boolean weixin = platform == SHARE_MEDIA.WEIXIN;
				info.put(weixin ? "openid" : "uid", uid(platform));
				info.put(weixin ? "sex" : "gender", "男");
				info.put(weixin ? "nickname" : "screen_name", user);
				info.put(weixin ? "headimgurl" : "profile_image_url", "http://www.petapp.example:81/petsource/avatar/" + user);
				listener.onComplete(200, info);
			}
		});
	}

	public void deleteOauth(Context context, SHARE_MEDIA platform, final SocializeListeners.SocializeClientListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onStart();
				listener.onComplete(200, null);
			}
		});
	}

	public void postShare(Context context, SHARE_MEDIA platform) {
		System.setProperty("umeng.shared", platform.name());
	}

	public SocializeConfig getConfig() {
		return config;
	}
}
