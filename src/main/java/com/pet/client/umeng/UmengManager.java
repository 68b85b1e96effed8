package com.pet.client.umeng;

import android.app.Activity;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

/**
 * The app's entry to Umeng social: the service that signs in with WeChat, QQ or Weibo.
 */
public final class UmengManager {

	private static final UmengManager instance = new UmengManager();

	private UMSocialService loginService;

	private UmengManager() {
	}

	public static UmengManager getInstance() {
		return instance;
	}

	public synchronized UMSocialService getLoginSocialService(Activity activity) {
		if (loginService == null) {
			loginService = UMServiceFactory.getUMSocialService("com.umeng.login");
		}
		return loginService;
	}
}
