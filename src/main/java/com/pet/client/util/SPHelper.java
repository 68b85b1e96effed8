/*
 * Stores and reads app settings in one private SharedPreferences file named by USER: a
 * first-launch flag, saved account credentials, and generic string, int and boolean values. Writes
 * use commit, which saves synchronously before returning, and reads fall back to empty strings or
 * caller-supplied defaults when a key is missing.
 */
package com.pet.client.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class SPHelper {
	private static String USER= "PET_XIN";
	public static boolean isFristIn(Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences(USER,
				Context.MODE_PRIVATE);		
		// Defaults to true, so a fresh install reports a first launch until setGuided stores
		// false.
		return mPrefs.getBoolean("isFristIn", true);			
	}
	public static void setGuided(Context context) {
		SharedPreferences mPrefs=context.getSharedPreferences(USER, Context.MODE_PRIVATE);
		if (mPrefs != null) {
			SharedPreferences.Editor mEditor = mPrefs.edit();
			mEditor.putBoolean("isFristIn",false);//设置引导信息状态
			mEditor.commit();
		}		
	}
	
	public static void saveAccountPwd(Context context,String account,String pwd){
		SharedPreferences mPrefs=context.getSharedPreferences(USER, Context.MODE_PRIVATE);
		if (mPrefs != null) {
			SharedPreferences.Editor mEditor = mPrefs.edit();
			// Both values go under the fixed keys account and pwd, which getAccountPwd reads back.
			mEditor.putString("account", account);
			mEditor.putString("pwd", pwd);
			mEditor.commit();
		}	
	}
	
	public static HashMap<String, String> getAccountPwd(Context context){
		SharedPreferences mPrefs=context.getSharedPreferences(USER, Context.MODE_PRIVATE);
		HashMap<String, String> hashMap=new HashMap<String, String>();
		// Missing keys map to empty strings, so the map always holds both entries.
		hashMap.put("account",mPrefs.getString("account", ""));
		hashMap.put("pwd", mPrefs.getString("pwd", ""));
		return hashMap;
	}
	
	public static void saveString(Context context,String key,String value){
		SharedPreferences mPrefs=context.getSharedPreferences(USER, Context.MODE_PRIVATE);
		if (mPrefs != null) {
			SharedPreferences.Editor mEditor = mPrefs.edit();
			// Shares the file with the fixed keys above, so a caller key equal to account, pwd or
			// isFristIn overwrites those values.
			mEditor.putString(key, value);
			mEditor.commit();
		}	
	}
	
	public static String readString(Context context,String key){
		SharedPreferences mPrefs=context.getSharedPreferences(USER, Context.MODE_PRIVATE);
		 // Returns an empty string when the key is absent.
		 return mPrefs.getString(key, "");
	}
	
	
	public static void saveInt(Context context,String key,int value){
		SharedPreferences mPrefs=context.getSharedPreferences(USER, Context.MODE_PRIVATE);
		if (mPrefs != null) {
			SharedPreferences.Editor mEditor = mPrefs.edit();
			mEditor.putInt(key, value);
			mEditor.commit();
		}	
	}
	
	public static int readInt(Context context,String key,int defValue){
		SharedPreferences mPrefs=context.getSharedPreferences(USER, Context.MODE_PRIVATE);
		 // getInt throws ClassCastException if the key holds a non-int value.
		 return mPrefs.getInt(key,defValue);
	}
	
	
	public static void saveBoolean(Context context,String key,boolean value){
		SharedPreferences mPrefs=context.getSharedPreferences(USER, Context.MODE_PRIVATE);
		if (mPrefs != null) {
			SharedPreferences.Editor mEditor = mPrefs.edit();
			mEditor.putBoolean(key, value);
			mEditor.commit();
		}	
	}
	
	public static boolean readBoolean(Context context,String key,boolean defValue){
		SharedPreferences mPrefs=context.getSharedPreferences(USER, Context.MODE_PRIVATE);
		 return mPrefs.getBoolean(key,defValue);
	}
}
