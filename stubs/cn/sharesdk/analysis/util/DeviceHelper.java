/*
 * Reads device facts from Android's Build values, package manager, resources and default locale
 * through one shared instance. Carrier, location, MAC address, app key and channel always come
 * back empty, and the network type is always "wifi", whatever the device.
 */
package cn.sharesdk.analysis.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for ShareSDK's analytics DeviceHelper, which no registry serves: the device facts the
 * app uploads as statistics, read from Android itself.
 */
public class DeviceHelper {

	private static DeviceHelper instance;

	private final Context context;

	private DeviceHelper(Context context) {
		this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
	}

	public static synchronized DeviceHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceHelper(context);
		}
		return instance;
	}

	private PackageInfo packageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	public String getFactory() {
		return Build.MANUFACTURER;
	}

	public String getCarrier() {
		return "";
	}

	public String getSysVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getDeviceID() {
		return Build.SERIAL == null ? "" : Build.SERIAL;
	}

	public String getDeviceKey() {
		return Integer.toHexString((Build.FINGERPRINT + getDeviceID()).hashCode());
	}

	public String getLatitude() {
		return "";
	}

	public String getLongitude() {
		return "";
	}

	public String getMacAddress() {
		return "";
	}

	public String getManuID() {
		return Build.ID;
	}

	public String getManuTime() {
		return String.valueOf(Build.TIME);
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getNetworkType() {
		return "wifi";
	}

	public String getPackageName() {
		return context.getPackageName();
	}

	/** The class name of the activity in front, or the package name when none is known. */
	public String getActivityName() {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am == null ? null : am.getRunningTasks(1);
		return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
				? tasks.get(0).topActivity.getClassName() : context.getPackageName();
	}

	public String getScreenSize() {
		DisplayMetrics m = context.getResources().getDisplayMetrics();
		return m.widthPixels + "x" + m.heightPixels;
	}

	public String getTime() {
		return String.valueOf(System.currentTimeMillis());
	}

	public String getTimeZone() {
		return TimeZone.getDefault().getID();
	}

	public String getVersionCode() {
		PackageInfo info = packageInfo();
		return info == null ? "" : String.valueOf(info.versionCode);
	}

	public String getVersionName() {
		PackageInfo info = packageInfo();
		return info == null ? "" : info.versionName;
	}

	public String getAppKey() {
		return "";
	}

	public String getChannel() {
		return "";
	}

	public String getCpuName() {
		return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
	}

	public String getCurVersion() {
		return getVersionName();
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
