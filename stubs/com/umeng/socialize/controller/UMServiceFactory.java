package com.umeng.socialize.controller;

/**
 * Stand-in for Umeng social's service factory (no registry serves the SDK).
 */
public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService();
	}
}
