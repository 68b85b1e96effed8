package com.pet.client.umeng;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

/**
 * The app's entry to Umeng social: the service that signs in with WeChat, QQ or Weibo, and the one
 * that shares.
 */
public final class UmengManager {

	private static final UmengManager instance = new UmengManager();

	private UMSocialService loginService;
	private UMSocialService shareService;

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

	public synchronized UMSocialService getShareSocialService(Activity activity) {
		if (shareService == null) {
			shareService = UMServiceFactory.getUMSocialService("com.umeng.share");
		}
		return shareService;
	}

	public void Share(Activity activity, SHARE_MEDIA platform) {
		getShareSocialService(activity).postShare(activity, platform);
	}
}
