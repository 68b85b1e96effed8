package cn.sharesdk.analysis;

/**
 * Stand-in for ShareSDK's page statistics (no registry serves the SDK, and there is no
 * statistics server here): the app reports page starts and ends; nothing is kept.
 */
public class MobclickAgent {

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}
}
