package com.umeng.update;

/**
 * Part of the Umeng update stand-in (see UmengUpdateAgent): told the result of each check.
 */
public interface UmengUpdateListener {

	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
