/*
 * Reads the device's own phone number from TelephonyManager, first probing over reflection for a
 * per-slot SIM state method to tell dual-SIM devices from single-SIM ones. Any reflection failure
 * switches to the single-SIM path, and an empty string comes back whenever no non-empty number is
 * found.
 */
package com.pet.client.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 双卡手机卡号工具类
 */
@TargetApi(value = 18)
public class PhoneNumberUtil {
	/**
	 * Shared static flag, set true on each call and cleared when the reflective probe fails; it
	 * decides which branch below reads the number.
	 */
	static boolean isDouble = false;
	static String SIMCARD_1;
	static String SIMCARD_2;
	static String SIMCARD;
	static String ISDOUBLE ;

	// 读取本机号码（区分双卡/单卡），取不到时返回空字符串
	public static String initIsDoubleTelephone(Context context) {
		isDouble = true;
		Object simStateGemini0 = null;
		Object simStateGemini1 = null;
		TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// If the first slot's probe succeeds but the second throws, isDouble is still cleared, so
		// the null slot states are never read below.
		try {
			Method getSimStateGemini = TelephonyManager.class.getMethod(
					"getSimStateGemini", int.class);
			simStateGemini0 = (Object) getSimStateGemini.invoke(
					mTelephonyManager, new Integer(0));
			simStateGemini1 = (Object) getSimStateGemini.invoke(
					mTelephonyManager, new Integer(1));
		} catch (SecurityException e) {
			isDouble = false;
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			isDouble = false;
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			isDouble = false;
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			isDouble = false;
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			isDouble = false;
			e.printStackTrace();
		} catch (Exception e) {
			isDouble = false;
			e.printStackTrace();
		}
		String number;
		if (isDouble) {
			// Every branch reads the same getLine1Number; only the case where neither slot state
			// reads "5" skips straight to the empty result.
			if (simStateGemini0.toString().equals("5")
					&& simStateGemini1.toString().equals("5")) { // 设备有两个激活的卡槽
				number = mTelephonyManager.getLine1Number();
				if(number!=null&&!number.equals("")){
					return number;
				}
			} else if (!simStateGemini0.toString().equals("5")
					&& simStateGemini1.toString().equals("5")) { // 设备只有第二个卡槽激活
				number = mTelephonyManager.getLine1Number();
				if(number!=null&&!number.equals("")){
					return number;
				}
			} else if (simStateGemini0.toString().equals("5")
					&& !simStateGemini1.toString().equals("5")) {// 设备只有第一个卡槽激活
				number = mTelephonyManager.getLine1Number();
				if(number!=null&&!number.equals("")){
					return number;
				}
			}
		} else {
			number = mTelephonyManager.getLine1Number();
			if(number!=null&&!number.equals("")){
				return number;
			}
		}
		return "";
	}	
}
